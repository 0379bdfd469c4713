<%@ include file="taglibs.jspf" %>
<html:form action="/hr/movement"><table class="form">
<tr><th><bean:message key="form.hr.employee"/></th><td><html:text property="property(employee)" styleId="employee" size="40"/><datalist id="employees"></datalist></td></tr>
<tr><th><bean:message key="text.effectiveDate"/></th><td><html:text property="property(effectiveDate)" size="10"/></td></tr>
<tr><th><bean:message key="text.type"/></th><td><html:select property="property(type)"><html:option value=""/><html:optionsCollection property="types"/></html:select></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<button type="submit" name="method" value="continueEntry"><bean:message key="button.continue"/></button>
</html:form>
<%@ include file="suggest.jspf" %>
<script>suggest('employee', 'employees', '/suggest/employee');</script>
