<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- The printer to send the selected checks to, or a file, or a simulation. The address typed
     here defaults to the check printer setting (printer.check.address). --%>
<% biz.raldanix.web.forms.PaymentPrintingVB f = (biz.raldanix.web.forms.PaymentPrintingVB) session.getAttribute("paymentPrintingForm");
   if (biz.raldanix.util.ConvertUtils.isBlank(f.getPrinterIpManual()))
     f.setPrinterIpManual(biz.raldanix.web.forms.ViewUtils.getStaticValue("printer.check.address")); %>
<html:form action="/payment/print">
<table>
<tr><td><bean:message key="form.checkPrinting.printer"/></td>
  <td><html:select property="printerIp"><html:option value=""/><html:optionsCollection property="checkPrinters"/></html:select>
      <html:text property="printerIpManual"/> <html:errors property="printerIp"/><html:errors property="printerIpManual"/></td></tr>
<tr><td><bean:message key="form.checkPrinting.printToFile"/></td>
  <td><html:checkbox property="printToFile"/> <html:checkbox property="printToFileOnly"/> <bean:message key="form.checkPrinting.printToFileOnly"/>
      <html:text property="printFilename" size="40"/></td></tr>
<tr><td><bean:message key="form.checkPrinting.simulation"/></td><td><html:checkbox property="simulation"/></td></tr>
</table>
<button type="submit" name="method" value="sendToPrinter"><bean:message key="button.print"/></button>
</html:form>
