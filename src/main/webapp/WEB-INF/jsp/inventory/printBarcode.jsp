<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Barcode labels of the lot just received or restocked, sent to a barcode printer. --%>
<%@ include file="crud.jspf" %>
<p><bean:message key="form.inventory.barcode"/>: <b><bean:write name="<%= mapping.getAttribute() %>" property="bean.barcode"/></b></p>
<html:form action="<%= action %>">
<table>
<tr><td><bean:message key="form.inventory.barcodePrinter"/></td>
  <td><html:select property="barcodePrinterIP"><html:optionsCollection property="barcodePrinters"/></html:select></td></tr>
<tr><td><bean:message key="form.inventory.numberOfLabels"/></td><td><html:text property="numberOfBarcodeLabelsStr"/></td></tr>
<tr><td><bean:message key="form.inventory.annotatePackages"/></td><td><html:checkbox property="annotatePackages"/></td></tr>
</table>
<button type="submit" name="method" value="printBarcode"><bean:message key="button.print"/></button>
</html:form>
