<%@ include file="taglibs.jspf" %>
<html:form action="/employee">
<table class="form">
<tr><th><bean:message key="form.employee.prefix"/></th><td><html:text property="property(prefix)" size="5"/></td></tr>
<tr><th><bean:message key="form.employee.firstname"/></th><td><html:text property="property(firstName)"/> <html:errors property="property(firstName)"/></td></tr>
<tr><th><bean:message key="form.employee.middleName"/></th><td><html:text property="property(middleName)"/></td></tr>
<tr><th><bean:message key="form.employee.lastname"/></th><td><html:text property="property(lastName)"/> <html:errors property="property(lastName)"/></td></tr>
<tr><th><bean:message key="form.employee.suffix"/></th><td><html:text property="property(suffix)" size="5"/></td></tr>
<tr><th><bean:message key="form.employee.gender"/></th><td><html:select property="property(gender)"><html:option value="M"><bean:message key="text.gender.male"/></html:option><html:option value="F"><bean:message key="text.gender.female"/></html:option></html:select></td></tr>
<tr><th><bean:message key="form.employee.birthDate"/></th><td><html:text property="property(birthDate)" size="10"/> <html:errors property="property(birthDate)"/></td></tr>
<tr><th><bean:message key="form.employee.birthPlace"/></th><td><html:text property="property(birthPlace)"/></td></tr>
<tr><th><bean:message key="form.employee.nationality"/></th><td><html:text property="property(nationality)"/></td></tr>
<tr><th><bean:message key="form.employee.maritalStatus"/></th><td><html:select property="property(maritalStatus)"><html:optionsCollection property="maritalStatusList"/></html:select></td></tr>
<tr><th><bean:message key="form.employee.title"/></th><td><html:text property="property(title)"/> <html:errors property="property(title)"/></td></tr>
<tr><th><bean:message key="form.employee.type"/></th><td><html:select property="property(type)"><html:option value=""/><html:optionsCollection property="employeeTypes"/></html:select> <html:errors property="property(type)"/></td></tr>
<tr><th><bean:message key="form.employee.department"/></th><td><html:select property="property(department)"><html:option value=""/><html:optionsCollection property="departments"/></html:select> <html:errors property="property(department)"/></td></tr>
<logic:iterate id="w" collection="<%= new String[] {\"salary\", \"allowances\", \"otherAllowances\"} %>" type="java.lang.String">
<tr><th><bean:message key="<%= \"form.employee.wage.\" + w %>"/></th><td><html:text property="<%= \"property(\" + w + \"_amount)\" %>" size="10"/> <html:text property="<%= \"property(\" + w + \"_currencyCode)\" %>" size="4"/>
 <html:select property="<%= \"property(\" + w + \"_frequency)\" %>"><html:option value=""/><html:optionsCollection property="frequencies"/></html:select>
 <html:errors property="<%= \"property(\" + w + \"_amount)error\" %>"/><html:errors property="<%= \"property(\" + w + \"_currencyCode)error\" %>"/><html:errors property="<%= \"property(\" + w + \"_frequency)error\" %>"/></td></tr>
</logic:iterate>
<tr><th><bean:message key="form.employee.otherAllowancesActivated"/></th><td><html:checkbox property="property(otherAllowancesActivated)" value="true"/>
 <html:text property="property(otherAllowancesDescription)"/> <html:text property="property(otherAllowancesNote)"/> <html:errors property="property(otherAllowancesNote)"/></td></tr>
<tr><th><bean:message key="form.employee.otherAllowancesExpenseAccount"/></th><td><html:text property="property(otherAllowancesExpenseAccount)"/></td></tr>
<tr><th><bean:message key="form.employee.subsidized"/></th><td><html:checkbox property="property(subsidized)" value="true"/>
 <html:text property="property(fixedSubsidyAmount)" size="10"/> <html:text property="property(fixedSubsidyAmount_currencyCode)" size="4"/> <html:errors property="property(fixedSubsidyAmount)error"/></td></tr>
<tr><th><bean:message key="form.employee.idNo"/></th><td><html:text property="property(identification_number)"/> <html:text property="property(identification_type)" size="10"/> <html:text property="property(identification_country)" size="10"/> <html:errors property="property(identification_number)"/></td></tr>
<tr><th><bean:message key="form.employee.address"/></th><td><html:text property="property(address_street)"/> <html:text property="property(address_zone)" size="12"/> <html:text property="property(address_city)" size="12"/> <html:text property="property(address_country)" size="10"/></td></tr>
<tr><th><bean:message key="form.employee.phones"/></th><td><html:text property="property(phone_number0)" size="12"/> <html:text property="property(phone_number1)" size="12"/> <html:text property="property(phone_number2)" size="12"/></td></tr>
<tr><th><bean:message key="form.employee.email"/></th><td><html:text property="property(email)"/></td></tr>
<tr><th><bean:message key="form.employee.signer"/></th><td><html:checkbox property="property(signer)" value="true"/> <html:text property="property(sigMacroId)" size="10"/></td></tr>
<tr><th><bean:message key="form.employee.batchEnabled"/></th><td><html:checkbox property="property(batchEnabled)" value="true"/>
 <bean:message key="form.employee.managed"/> <html:checkbox property="property(managed)" value="true"/>
 <bean:message key="form.employee.strict"/> <html:checkbox property="property(strict)" value="true"/> <html:text property="property(preferredPayAccount)" size="10"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(note)" rows="3" cols="60"/></td></tr>
</table>
<logic:equal name="employeeForm" property="databean.persistent" value="true">
 <button type="submit" name="method" value="updatePartial"><bean:message key="button.save"/></button>
 <html:link action="/employee?method=select" paramId="key" paramName="employeeForm" paramProperty="databean.key"><bean:message key="button.back"/></html:link>
</logic:equal>
<logic:notEqual name="employeeForm" property="databean.persistent" value="true">
 <button type="submit" name="method" value="createPartial"><bean:message key="button.create"/></button>
</logic:notEqual>
</html:form>
