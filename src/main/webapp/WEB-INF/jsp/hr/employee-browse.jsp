<%@ include file="taglibs.jspf" %>
<p><html:link action="/employee?method=createEmpty"><bean:message key="button.new"/></html:link> | <html:link action="/employee?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.employeeForm.collection" id="row" requestURI="/do/employee?method=read" pagesize="50">
 <display:column titleKey="text.name"><html:link action="/employee?method=select" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="name"/></html:link></display:column>
 <display:column property="title" titleKey="form.employee.title"/>
 <display:column property="type" titleKey="form.employee.type"/>
 <display:column property="department.name" titleKey="form.employee.department"/>
 <display:column property="active" titleKey="form.employee.active"/>
</display:table>
