<%@ include file="taglibs.jspf" %>
<p><html:link action="/hr/holiday?method=createEmpty"><bean:message key="button.new"/></html:link></p>
<display:table name="sessionScope.holidayForm.collection" id="row" requestURI="/do/hr/holiday?method=read" pagesize="50">
 <display:column titleKey="text.date"><html:link action="/hr/holiday?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="date" format="yyyy-MM-dd"/></html:link></display:column>
 <display:column property="description" titleKey="text.description"/>
 <display:column property="observed" titleKey="form.hr.holiday.observed"/>
</display:table>
