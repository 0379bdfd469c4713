<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Check writer and check editor (PaymentVB in check editor mode). --%>
<jsp:include page="suggest.jsp"/>
<% String ctx = request.getContextPath();
   biz.raldanix.web.forms.PaymentVB f = (biz.raldanix.web.forms.PaymentVB) session.getAttribute("paymentForm");
   boolean persistent = f.getBean().isPersistent();
   boolean writer = request.getAttribute("checkWriter") != null; %>
<html:form action="/payment/write">
<html:hidden property="checkEditorMode" value="true"/>
<table>
<tr><td><bean:message key="form.payment.field.payee"/></td>
  <td><input name="property(payee)" size="50" list="payees" value="<bean:write name="paymentForm" property="property(payee)"/>"
        onkeyup="suggest(this, '<%= ctx %>/do/suggest/payee')"/><datalist id="payees"></datalist>
      <html:errors property="property(payee)"/></td></tr>
<tr><td><bean:message key="form.employee.department"/></td>
  <td><html:select property="property(department)"><html:option value=""/><html:optionsCollection property="departments"/></html:select>
      <html:errors property="property(department)"/></td></tr>
<tr><td><bean:message key="form.payment.field.timePeriod"/></td>
  <td><html:select property="property(timePeriod)"><html:option value=""/><html:optionsCollection property="openPeriods"/></html:select>
      <html:errors property="property(timePeriod)"/></td></tr>
<tr><td><bean:message key="form.payment.field.grossAmount"/></td>
  <td><html:select property="property(grossCurrencyCode)"><html:option value="HTG"/><html:option value="USD"/></html:select>
      <html:text property="property(grossAmount)"/>
      <html:errors property="property(grossCurrencyCode)error"/><html:errors property="property(grossAmount)error"/></td></tr>
<tr><td><bean:message key="form.payment.field.adjustment"/></td>
  <td><html:text property="property(adjustment_amount)"/> <html:text property="property(adjustmentLabel)"/>
      <input name="property(adjustmentAccount)" size="40" list="adjAccounts" value="<bean:write name="paymentForm" property="property(adjustmentAccount)"/>"
        onkeyup="suggest(this, '<%= ctx %>/do/suggest/revenueAccount')"/><datalist id="adjAccounts"></datalist>
      <html:errors property="property(adjustment_amount)error"/><html:errors property="property(adjustmentLabel)error"/></td></tr>
<% if (!writer) { %>
<tr><td><bean:message key="text.type"/></td>
  <td><html:select property="property(type)">
      <% for (biz.raldanix.account.PaymentInfo.Type t : biz.raldanix.web.forms.PaymentVBBase.PAYMENT_TYPES) { %>
        <html:option value="<%= t.toString() %>"><bean:message key="<%= t.getI18nKey() %>"/></html:option>
      <% } %></html:select></td></tr>
<tr><td><bean:message key="form.payment.field.debitAccount"/></td>
  <td><input name="property(debitAccount)" size="50" list="debitAccounts" value="<bean:write name="paymentForm" property="property(debitAccount)"/>"
        onkeyup="suggest(this, '<%= ctx %>/do/suggest/expenseAccount')"/><datalist id="debitAccounts"></datalist>
      <html:errors property="property(debitAccount)"/></td></tr>
<tr><td><bean:message key="form.payment.field.creditAccount"/></td>
  <td><html:select property="property(creditAccount)"><html:option value=""/><html:optionsCollection property="auxAccounts"/></html:select>
      <html:errors property="property(creditAccount)"/></td></tr>
<tr><td><bean:message key="form.payment.field.category"/></td>
  <td><html:select property="property(category)"><html:option value=""/><html:optionsCollection property="categories"/></html:select>
      <bean:message key="form.payment.field.classification"/> <html:text property="property(classification)"/></td></tr>
<tr><td><bean:message key="form.payment.field.description"/></td><td><html:text property="property(description)" size="60"/></td></tr>
<tr><td><bean:message key="form.payment.field.invoiceNo"/></td>
  <td><html:text property="property(invoiceNo)"/> <bean:message key="form.payment.field.purchaseOrderNo"/> <html:text property="property(purchaseOrderNo)"/>
      <bean:message key="form.payment.field.journalPage"/> <html:text property="property(journalPage)" size="8"/></td></tr>
<tr><td><bean:message key="form.payrollAdjustment.bonusPayable"/></td><td><html:checkbox property="property(bonusPayable)" value="true"/></td></tr>
<tr><td><bean:message key="form.payment.field.otherTrx"/></td><td>
  <% java.util.List<biz.raldanix.account.Payment.TrxEntry> entries = f.getTrxEntries();
     int rows = (entries == null ? 0 : entries.size()) + 2;
     for (int i = 0; i < rows; i++) {
       biz.raldanix.account.Payment.TrxEntry e = (entries != null && i < entries.size()) ? entries.get(i) : null; %>
    <input type="hidden" name="property(otherTrx.<%= i %>)" value="<%= i %>"/>
    <input name="property(otherTrxAccount.<%= i %>)" size="40" list="otherAccounts" value="<%= e == null || e.getAccount() == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(e.getAccount().toString()) %>"
        onkeyup="suggest(this, '<%= ctx %>/do/suggest/expenseAccount')"/>
    D <input name="property(otherTrxDebitAmount.<%= i %>)" size="10" value="<%= e != null && e.isDebit() ? e.getAmount().amountAsString("#,##0.00") : "" %>"/>
    C <input name="property(otherTrxCreditAmount.<%= i %>)" size="10" value="<%= e != null && e.isCredit() ? e.getAmount().amountAsString("#,##0.00") : "" %>"/>
    <input name="property(otherTrxMemo.<%= i %>)" value="<%= e == null || e.getMemo() == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(e.getMemo()) %>"/><br/>
  <% } %><datalist id="otherAccounts"></datalist><html:errors property="property(otherTrxError)"/></td></tr>
<% } %>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="3" cols="60"/><html:errors property="property(note)"/></td></tr>
</table>
<% if (!writer) { %>
  <logic:equal name="paymentForm" property="bean.sealed" value="true">
    <p><bean:message key="form.payment.field.approvals"/>:
    <logic:iterate id="a" name="paymentForm" property="bean.approvals" indexId="i">
      <html:checkbox property='<%= "approvalFlags[" + i + "]" %>'/><input type="hidden" name="approvalEnableFlags[<%= i %>]" value="true"/>
      <bean:write name="a" property="role.name"/>
    </logic:iterate></p>
  </logic:equal>
<% } %>
<% if (writer) { %>
  <button type="submit" name="method" value="showCheck"><bean:message key="button.payment.showCheck"/></button>
<% } else if (!persistent) { %>
  <button type="submit" name="method" value="previewCheck"><bean:message key="button.payment.preview"/></button>
  <button type="submit" name="method" value="createPartial"><bean:message key="button.save.continue"/></button>
  <button type="submit" name="method" value="create"><bean:message key="button.save"/></button>
<% } else { %>
  <button type="submit" name="method" value="previewCheck"><bean:message key="button.payment.preview"/></button>
  <button type="submit" name="method" value="updatePartial"><bean:message key="button.save.continue"/></button>
  <button type="submit" name="method" value="update"><bean:message key="button.save"/></button>
  <a href="<%= ctx %>/do/payment/write?method=edit&amp;key=<%= f.getBean().getKey() %>"><bean:message key="button.view"/></a>
<% } %>
<logic:equal name="paymentForm" property="actionTask" value="previewChecks">
  <p><bean:message key="form.payment.field.netAmount"/>: <bean:write name="paymentForm" property="bean.netAmount"/>
   (<bean:write name="paymentForm" property="bean.netAmountInWords"/>)</p>
</logic:equal>
</html:form>
