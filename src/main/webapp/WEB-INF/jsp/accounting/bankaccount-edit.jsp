<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- A bank account, its signers and its check document (next check number). --%>
<html:form action="/bankAccount"><table>
<tr><td><bean:message key="form.account.field.number"/></td><td><html:text property="property(number)" size="15"/><html:errors property="property(number)"/></td></tr>
<tr><td><bean:message key="text.description"/></td><td><html:text property="property(description)" size="40"/><html:errors property="property(description)"/></td></tr>
<tr><td><bean:message key="form.account.field.currencyCode"/></td><td><html:text property="property(currencyCode)" size="4"/><html:errors property="property(currencyCode)"/></td></tr>
<tr><td><bean:message key="form.account.field.limit"/></td><td><html:text property="property(limitAmount)" size="12"/><html:errors property="property(limitAmount)"/></td></tr>
<tr><td><bean:message key="form.bankAccount.field.bank"/></td><td><html:select property="bankNameKey"><html:option value=""/><html:optionsCollection property="banks"/></html:select><html:errors property="bankNameKey"/></td></tr>
<%-- The five signer slots that BankAccountVB.reset makes; an account shown holds as many as its signers.
     No signer posts 0, which the load of the signers skips (a blank would post null, which empties it). --%>
<% Long[] signers = ((biz.raldanix.web.forms.BankAccountVB) session.getAttribute("bankAccountForm")).getSignerKeys();
   for (int i = 0; i < 5; i++) { String slot = "signerKeys[" + i + "]"; %>
<tr><td><bean:message key="form.bankAccount.field.signer"/></td><td><html:select property="<%= slot %>" value="<%= i < signers.length && signers[i] != null ? signers[i].toString() : \"0\" %>"><html:option value="0">&nbsp;</html:option><html:optionsCollection property="signersLabelValue"/></html:select><html:errors property="<%= slot %>"/></td></tr>
<% } %>
<tr><td><bean:message key="form.account.field.expenseRoles"/></td><td><html:select property="expenseRoles" multiple="true" size="4"><html:optionsCollection property="roles"/></html:select></td></tr>
<tr><td><bean:message key="form.account.field.depositRoles"/></td><td><html:select property="depositRoles" multiple="true" size="4"><html:optionsCollection property="roles"/></html:select></td></tr>
<tr><td><bean:message key="form.bankAccount.field.checkDocument"/></td><td><html:text property="property(checkDocumentName)" size="20"/><html:errors property="property(checkDocumentName)"/></td></tr>
<tr><td><bean:message key="form.bankAccount.field.nextCheckNo"/></td><td><html:text property="property(checkDocumentNextDocumentNumber)" size="10"/><html:errors property="property(checkDocumentNextDocumentNumber)"/></td></tr>
<tr><td><bean:message key="form.bankAccount.field.paymentRule"/></td><td><html:text property="property(checkDocumentPaymentRule)" size="20"/><html:errors property="property(checkDocumentPaymentRule)"/></td></tr>
<tr><td><bean:message key="form.bankAccount.field.handlerClass"/></td><td><html:text property="property(checkDocumentHandlerClass)" size="40"/><html:errors property="property(checkDocumentHandlerClass)"/></td></tr>
<tr><td><bean:message key="form.bankAccount.field.macroId"/></td><td><html:text property="property(checkDocumentMacroId)" size="6"/><html:errors property="property(checkDocumentMacroId)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table><jsp:include page="buttons.jsp"/></html:form>
