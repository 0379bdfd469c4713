<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- A general ledger account tied to a bank account. --%>
<html:form action="/glBankAccount"><table>
<tr><td><bean:message key="form.account.field.number"/></td><td><html:text property="property(number)" size="15"/><html:errors property="property(number)"/></td></tr>
<tr><td><bean:message key="text.description"/></td><td><html:text property="property(description)" size="40"/><html:errors property="property(description)"/></td></tr>
<tr><td><bean:message key="form.account.field.currencyCode"/></td><td><html:text property="property(currencyCode)" size="4"/><html:errors property="property(currencyCode)"/></td></tr>
<tr><td><bean:message key="form.account.field.limit"/></td><td><html:text property="property(limitAmount)" size="12"/><html:errors property="property(limitAmount)"/></td></tr>
<tr><td><bean:message key="form.glbankaccount.field.bankaccountName"/></td><td><html:select property="bankAccountKey"><html:option value=""/><html:optionsCollection property="bankAccounts"/></html:select><html:errors property="bankAccountKey"/></td></tr>
<tr><td><bean:message key="form.account.field.group"/></td><td><html:select property="accountGroupKey"><html:option value=""/><html:optionsCollection property="accountGroups"/></html:select><html:errors property="accountGroupKey"/></td></tr>
<tr><td><bean:message key="form.account.field.parent"/></td><td><html:select property="parentAccountKey"><html:option value=""/><html:optionsCollection property="allAccounts"/></html:select><html:errors property="parentAccountKey"/></td></tr>
<tr><td><bean:message key="form.account.field.expenseRoles"/></td><td><html:select property="expenseRoles" multiple="true" size="4"><html:optionsCollection property="roles"/></html:select></td></tr>
<tr><td><bean:message key="form.account.field.depositRoles"/></td><td><html:select property="depositRoles" multiple="true" size="4"><html:optionsCollection property="roles"/></html:select></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table><jsp:include page="buttons.jsp"/></html:form>
