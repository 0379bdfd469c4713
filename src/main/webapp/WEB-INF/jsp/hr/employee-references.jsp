<%@ include file="taglibs.jspf" %>
<% Class recClass = biz.raldanix.hr.EmployeeReference.class; String recPath = "/employee/reference"; %>
<%@ include file="record-head.jspf" %>
<html:form action="/employee/reference"><table class="form">
<tr><th><bean:message key="text.name"/></th><td><html:text property="property(ref.name)"/></td></tr>
<tr><th><bean:message key="form.employee.phones"/></th><td><html:text property="property(ref.phones)"/></td></tr>
<tr><th><bean:message key="form.employee.address"/></th><td><html:text property="property(ref.address)" size="50"/></td></tr>
<tr><th><bean:message key="form.employee.relationship"/></th><td><html:text property="property(ref.relation)" styleId="relation"/><datalist id="relations"></datalist></td></tr>
<tr><th><bean:message key="form.employee.reference.duration"/></th><td><html:text property="property(ref.duration)" size="5"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(ref.note)" rows="2" cols="50"/></td></tr>
</table><%@ include file="record-buttons.jspf" %></html:form>
<%@ include file="suggest.jspf" %>
<script>suggest('relation', 'relations', '/suggest/contactRelationship');</script>
