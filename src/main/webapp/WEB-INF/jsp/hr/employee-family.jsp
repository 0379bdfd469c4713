<%@ include file="taglibs.jspf" %>
<% Class recClass = biz.raldanix.hr.EmployeeFamily.class; String recPath = "/employee/family"; %>
<%@ include file="record-head.jspf" %>
<html:form action="/employee/family"><table class="form">
<tr><th><bean:message key="text.name"/></th><td><html:text property="property(fam.name)"/></td></tr>
<tr><th><bean:message key="form.employee.gender"/></th><td><html:select property="property(fam.gender)"><html:option value=""/><html:option value="M"><bean:message key="text.gender.male"/></html:option><html:option value="F"><bean:message key="text.gender.female"/></html:option></html:select></td></tr>
<tr><th><bean:message key="form.employee.birthDate"/></th><td><html:text property="property(fam.birthDate)" size="10"/></td></tr>
<tr><th><bean:message key="form.employee.relationship"/></th><td><html:text property="property(fam.relation)" styleId="relation"/><datalist id="relations"></datalist></td></tr>
<tr><th><bean:message key="form.employee.family.householdMember"/></th><td><html:checkbox property="property(fam.householdMember)" value="true"/></td></tr>
<tr><th><bean:message key="form.employee.family.eligibleForInsurance"/></th><td><html:checkbox property="property(fam.eligibleForInsurance)" value="true"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(fam.note)" rows="2" cols="50"/></td></tr>
</table><%@ include file="record-buttons.jspf" %></html:form>
<%@ include file="suggest.jspf" %>
<script>suggest('relation', 'relations', '/suggest/contactRelationship');</script>
