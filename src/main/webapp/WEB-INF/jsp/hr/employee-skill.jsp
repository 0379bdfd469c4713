<%@ include file="taglibs.jspf" %>
<% Class recClass = biz.raldanix.hr.EmployeeSkill.class; String recPath = "/employee/skill"; %>
<%@ include file="record-head.jspf" %>
<html:form action="/employee/skill"><table class="form">
<tr><th><bean:message key="text.description"/></th><td><html:text property="property(skill.description)" size="50"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(skill.note)" rows="2" cols="50"/></td></tr>
</table><%@ include file="record-buttons.jspf" %></html:form>
