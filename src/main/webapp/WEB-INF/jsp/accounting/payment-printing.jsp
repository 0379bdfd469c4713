<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Check printing: checks ready to print, printed checks to confirm (stock number) or mark
     jammed, jammed checks to reprint. --%>
<html:form action="/payment/print">
<p><bean:message key="form.payment.field.checkNo"/> <html:text property="fromCheckNo" size="8"/> - <html:text property="toCheckNo" size="8"/>
 <html:text property="extraWhereCondition"/> <html:checkbox property="loadAll"/> <bean:message key="form.checkPrinting.loadAll"/></p>
<p><button type="submit" name="method" value="loadChecksToPrint"><bean:message key="form.checkPrinting.toPrint"/> (<bean:write name="paymentPrintingForm" property="unprintedChecksQty"/>)</button>
<button type="submit" name="method" value="loadUnconfirmedChecks"><bean:message key="form.checkPrinting.toConfirm"/> (<bean:write name="paymentPrintingForm" property="unconfirmedChecksQty"/>)</button>
<button type="submit" name="method" value="loadJammedChecks"><bean:message key="form.checkPrinting.jammed"/> (<bean:write name="paymentPrintingForm" property="jammedChecksQty"/>)</button></p>
<logic:notEmpty name="paymentPrintingForm" property="pmntBeans">
<h3><bean:write name="paymentPrintingForm" property="unprintedResulsetHeader"/></h3>
<table><logic:iterate id="b" name="paymentPrintingForm" property="pmntBeans" indexId="i">
<tr><td><bean:write name="b" property="checkInfo" filter="false"/></td><td><bean:write name="b" property="amount"/></td>
  <td><html:checkbox property='<%= "pmntBeans[" + i + "].selected" %>'/></td>
  <td><html:errors property='<%= "pmntBeans[" + i + "]" %>'/></td></tr>
</logic:iterate></table>
</logic:notEmpty>
<logic:notEmpty name="paymentPrintingForm" property="unconfirmedPmntBeans">
<h3><bean:write name="paymentPrintingForm" property="unconfirmedResulsetHeader"/></h3>
<table><tr><th></th><th></th><th><bean:message key="form.payment.field.stockNo"/></th><th><bean:message key="form.checkPrinting.confirm"/></th><th><bean:message key="form.checkPrinting.jammed"/></th></tr>
<logic:iterate id="b" name="paymentPrintingForm" property="unconfirmedPmntBeans" indexId="i">
<tr><td><bean:write name="b" property="checkInfo" filter="false"/></td><td><bean:write name="b" property="amount"/></td>
  <td><html:text property='<%= "unconfirmedPmntBeans[" + i + "].stockNo" %>' size="10"/></td>
  <td><html:checkbox property='<%= "unconfirmedPmntBeans[" + i + "].confirm" %>'/></td>
  <td><html:checkbox property='<%= "unconfirmedPmntBeans[" + i + "].jammed" %>'/></td>
  <td><html:errors property='<%= "unconfirmedPmntBeans[" + i + "]" %>'/></td></tr>
</logic:iterate></table>
</logic:notEmpty>
<logic:notEmpty name="paymentPrintingForm" property="jammedPmntBeans">
<h3><bean:write name="paymentPrintingForm" property="jammedResulsetHeader"/></h3>
<table><logic:iterate id="b" name="paymentPrintingForm" property="jammedPmntBeans" indexId="i">
<tr><td><bean:write name="b" property="checkInfo" filter="false"/></td><td><bean:write name="b" property="amount"/></td>
  <td><html:checkbox property='<%= "jammedPmntBeans[" + i + "].reprint" %>'/> <bean:message key="form.checkPrinting.reprint"/></td>
  <td><html:text property='<%= "jammedPmntBeans[" + i + "].jammedNote" %>'/></td>
  <td><html:errors property='<%= "jammedPmntBeans[" + i + "]" %>'/></td></tr>
</logic:iterate></table>
</logic:notEmpty>
<button type="submit" name="method" value="processUnprintedPayments"><bean:message key="button.process"/></button>
</html:form>
