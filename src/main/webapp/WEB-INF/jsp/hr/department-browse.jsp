<%@ include file="taglibs.jspf" %>
<p><html:link action="/department?method=createEmpty"><bean:message key="button.new"/></html:link> | <html:link action="/department?method=displayOrganigramme"><bean:message key="title.department.organigramme"/></html:link></p>
<display:table name="sessionScope.departmentForm.collection" id="row" requestURI="/do/department?method=read">
 <display:column titleKey="text.name"><html:link action="/department?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="name"/></html:link></display:column>
 <display:column property="acronym" titleKey="text.code"/>
 <display:column property="city" titleKey="form.address.city"/>
 <display:column property="head.name" titleKey="form.department.head"/>
 <display:column property="parent.name" titleKey="form.department.parent"/>
 <display:column titleKey="form.department.subDepartments"><logic:iterate id="sub" name="row" property="subDepartments"><bean:write name="sub" property="name"/>; </logic:iterate></display:column>
</display:table>
