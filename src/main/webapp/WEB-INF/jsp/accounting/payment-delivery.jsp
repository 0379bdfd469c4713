<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Delivery receipts of printed checks: date, receiver, signed, stock number ('+1' and
     '0'/'1' copy from the row above). --%>
<html:form action="/payment/deliveryReceipt">
<p><bean:message key="form.payment.field.checkNo"/> <html:text property="fromCheckNo" size="8"/> - <html:text property="toCheckNo" size="8"/>
 <html:text property="extraWhereCondition"/>
 <button type="submit" name="method" value="loadUndelivered"><bean:message key="form.payment.deliveryReceipt.load"/></button></p>
<logic:notEmpty name="paymentDeliveryReceiptForm" property="receiptBeans">
<h3><bean:write name="paymentDeliveryReceiptForm" property="resulsetHeader"/></h3>
<table><tr><th></th><th></th><th><bean:message key="form.payment.deliveryReceipt.date"/></th><th><bean:message key="form.payment.deliveryReceipt.name"/></th>
  <th><bean:message key="form.payment.deliveryReceipt.signed"/></th><th><bean:message key="form.payment.field.stockNo"/></th></tr>
<logic:iterate id="b" name="paymentDeliveryReceiptForm" property="receiptBeans" indexId="i">
<tr><td><bean:write name="b" property="checkInfo" filter="false"/></td><td><bean:write name="b" property="amount"/></td>
  <td><html:text property='<%= "receiptBeans[" + i + "].deliveryDate" %>' size="10"/></td>
  <td><html:text property='<%= "receiptBeans[" + i + "].deliveredTo" %>'/></td>
  <td><html:checkbox property='<%= "receiptBeans[" + i + "].signed" %>'/></td>
  <td><html:text property='<%= "receiptBeans[" + i + "].stockNo" %>' size="10"/></td>
  <td><html:errors property='<%= "receiptBeans[" + i + "]" %>'/></td></tr>
</logic:iterate></table>
<button type="submit" name="method" value="saveDeliveryReceipts"><bean:message key="button.save"/></button>
</logic:notEmpty>
</html:form>
