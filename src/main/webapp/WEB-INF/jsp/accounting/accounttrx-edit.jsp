<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- A manual transaction on an account (or a bank account), with its balancing transaction. --%>
<% org.apache.struts.action.ActionMapping m = (org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY); %>
<html:form action="<%= m.getPath() %>">
<table>
<tr><td><bean:message key="form.accounttrx.field.account"/></td>
  <td><html:select property="property(account)"><html:option value=""/><html:optionsCollection property="accounts"/></html:select><html:errors property="property(account)"/></td></tr>
<tr><td><bean:message key="form.accounttrx.field.trx"/></td>
  <td><html:select property="property(trx)"><html:option value=""/><html:option value="DEBIT"><bean:message key="form.accounttrx.debit"/></html:option>
      <html:option value="CREDIT"><bean:message key="form.accounttrx.credit"/></html:option></html:select><html:errors property="property(trx)"/></td></tr>
<tr><td><bean:message key="form.accounttrx.field.trxAmount"/></td>
  <td><html:text property="trxCurrency" size="4"/> <html:text property="trxAmount"/><html:errors property="trxAmount"/><html:errors property="trxCurrency"/></td></tr>
<tr><td><bean:message key="form.accounttrx.field.balancingAccount"/></td>
  <td><html:select property="property(balancingAccount)"><html:option value=""/><html:optionsCollection property="allAccounts"/></html:select><html:errors property="property(balancingAccount)"/></td></tr>
<tr><td><bean:message key="form.accounttrx.field.trxcode"/></td>
  <td><html:select property="property(trxCode)"><html:option value=""/><html:optionsCollection property="trxCodes"/></html:select><html:errors property="property(trxCode)"/></td></tr>
<tr><td><bean:message key="form.accounttrx.field.trxdate"/></td><td><html:text property="property(trxDate)" size="10"/><html:errors property="property(trxDate)"/></td></tr>
<tr><td><bean:message key="form.payment.field.timePeriod"/></td>
  <td><html:select property="timePeriodKey"><html:option value=""/><html:optionsCollection property="timePeriods"/></html:select><html:errors property="timePeriodKey"/></td></tr>
<tr><td><bean:message key="form.accounttrx.field.paymentRef"/></td><td><html:text property="property(paymentRef)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<jsp:include page="buttons.jsp"/>
</html:form>
