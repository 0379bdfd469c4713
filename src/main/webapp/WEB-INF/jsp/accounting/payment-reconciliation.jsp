<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Bank reconciliation: the printed checks of a bank account; a ticked check is reconciled, or
     unreconciled when it already is. --%>
<html:form action="/payment/reconcile">
<p><bean:message key="form.bankAccount.title"/> <html:select property="property(bankAccount)"><html:option value=""/><html:optionsCollection name="bankAccounts" label="number" value="key"/></html:select>
 <button type="submit" name="method" value="load"><bean:message key="button.refresh"/></button></p>
<logic:notEmpty name="paymentReconciliationForm" property="payments">
<table><tr><th><bean:message key="form.payment.field.checkNo"/></th><th><bean:message key="form.payment.field.payee"/></th><th><bean:message key="form.payment.field.netAmount"/></th>
  <th><bean:message key="form.payment.field.printDate"/></th><th><bean:message key="form.payment.field.reconciled"/></th><th><bean:message key="button.payment.reconcile"/></th></tr>
<logic:iterate id="p" name="paymentReconciliationForm" property="payments" indexId="i">
<tr><td><bean:write name="p" property="checkNo"/></td><td><bean:write name="p" property="payeeName"/></td><td><bean:write name="p" property="netAmount"/></td>
  <td><bean:write name="p" property="printDate" format="yyyy-MM-dd"/></td>
  <td><logic:equal name="p" property="reconciled" value="true"><bean:write name="p" property="reconciledBy"/></logic:equal></td>
  <td><html:checkbox property='<%= "reconciliationRequests[" + i + "]" %>'/></td></tr>
</logic:iterate></table>
<button type="submit" name="method" value="reconcile"><bean:message key="button.payment.reconcile"/></button>
</logic:notEmpty>
</html:form>
