<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A stored payment: its state, and the seal, void, reprint, bonus, delete and report actions. --%>
<% biz.raldanix.web.forms.PaymentVB f = (biz.raldanix.web.forms.PaymentVB) session.getAttribute("paymentForm");
   biz.raldanix.account.Payment p = f.getBean(); %>
<table>
<tr><td><bean:message key="form.payment.field.checkNo"/></td><td><%= p.isCheckNoPresent() ? p.getCheckNoPadded() : "" %></td></tr>
<tr><td><bean:message key="form.payment.field.payee"/></td><td><bean:write name="paymentForm" property="bean.payeeName"/></td></tr>
<tr><td><bean:message key="form.payment.field.netAmount"/></td><td><bean:write name="paymentForm" property="bean.netAmount"/></td></tr>
<tr><td><bean:message key="text.type"/></td><td><bean:write name="paymentForm" property="paymentType"/></td></tr>
<tr><td><bean:message key="text.status"/></td><td><bean:write name="paymentForm" property="statusMessage"/></td></tr>
<tr><td><bean:message key="form.payment.field.debitAccount"/></td><td><%= p.getDebitAccount() == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(p.getDebitAccount().toString()) %></td></tr>
<tr><td><bean:message key="form.payment.field.creditAccount"/></td><td><%= p.getCreditAccount() == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(p.getCreditAccount().toString()) %></td></tr>
<tr><td><bean:message key="form.payment.field.printDate"/></td><td><bean:write name="paymentForm" property="bean.printDateAsString"/></td></tr>
<tr><td><bean:message key="form.payment.field.stockNo"/></td><td><bean:write name="paymentForm" property="bean.checkStockNumber"/></td></tr>
<tr><td><bean:message key="form.payment.field.approvals"/></td><td>
  <logic:present name="paymentForm" property="bean.approvals"><logic:iterate id="a" name="paymentForm" property="bean.approvals">
    <bean:write name="a" property="role.name"/>: <bean:write name="a" property="status"/>;
  </logic:iterate></logic:present></td></tr>
</table>
<html:form action="/payment/write">
<p><bean:message key="text.reason"/> <input name="rezon" size="50"/></p>
<p><bean:message key="text.notes"/><br/><html:textarea property="notes" rows="3" cols="60"/><html:errors property="notes"/></p>
<button type="submit" name="method" value="displayCheckWriter"><bean:message key="button.payment.editor"/></button>
<button type="submit" name="method" value="seal"><bean:message key="button.payment.seal"/></button>
<button type="submit" name="method" value="unseal"><bean:message key="button.payment.unseal"/></button>
<logic:notEqual name="paymentForm" property="bean.voided" value="true">
<button type="submit" name="method" value="voidPayment"><bean:message key="button.payment.void"/></button>
<button type="submit" name="method" value="voidNet"><bean:message key="button.payment.voidNet"/></button>
</logic:notEqual>
<button type="submit" name="method" value="resetPrint"><bean:message key="button.payment.resetPrint"/></button>
<button type="submit" name="method" value="claimBonus"><bean:message key="button.payment.claimBonus"/></button>
<button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
<button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
</html:form>
<logic:present name="paymentForm" property="reports">
<html:form action="/payment/write"><input type="hidden" name="method" value="runReport"/>
<select name="reportKey"><logic:iterate id="r" name="paymentForm" property="reports">
  <option value="<bean:write name="r" property="key"/>"><bean:write name="r" property="name"/></option></logic:iterate></select>
<html:submit><bean:message key="button.report"/></html:submit></html:form>
</logic:present>
<p><bean:message key="text.auditTrail"/></p>
<ul><logic:iterate id="t" name="paymentForm" property="auditTrails"><li><bean:write name="t" property="datestamp" format="yyyy-MM-dd HH:mm"/>
  <bean:write name="t" property="username"/> : <bean:write name="t" property="message"/> <bean:write name="t" property="userMessage" ignore="true"/></li></logic:iterate></ul>
