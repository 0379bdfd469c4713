<%@ include file="taglibs.jspf" %>
<% Class recClass = biz.raldanix.hr.EmployeeContact.class; String recPath = "/employee/contact"; %>
<%@ include file="record-head.jspf" %>
<html:form action="/employee/contact"><table class="form">
<tr><th><bean:message key="text.name"/></th><td><html:text property="property(contact.name)"/></td></tr>
<tr><th><bean:message key="form.employee.phones"/></th><td><html:text property="property(contact.phones)"/></td></tr>
<tr><th><bean:message key="form.employee.address"/></th><td><html:text property="property(contact.address)" size="50"/></td></tr>
<tr><th><bean:message key="form.employee.relationship"/></th><td><html:text property="property(contact.relation)" styleId="relation"/><datalist id="relations"></datalist></td></tr>
<tr><th><bean:message key="form.employee.contact.primary"/></th><td><html:checkbox property="property(contact.primary)" value="true"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(contact.note)" rows="2" cols="50"/></td></tr>
</table><%@ include file="record-buttons.jspf" %></html:form>
<%@ include file="suggest.jspf" %>
<script>suggest('relation', 'relations', '/suggest/contactRelationship');</script>
