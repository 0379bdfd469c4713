<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- An inventory lot: check-in (receive), edit, and the restock of an issued article. --%>
<%@ include file="crud.jspf" %>
<%@ include file="suggest.jspf" %>
<% boolean restock = action.endsWith("restock"); String form = mapping.getAttribute(); %>
<html:form action="<%= action %>">
<table>
<tr><td><bean:message key="form.inventory.part"/></td>
  <td><input type="text" name="property(part)" size="50" list="partList" oninput="suggest(this, 'part')"
             value="<bean:write name="<%= form %>" property="property(part)" ignore="true"/>"/><datalist id="partList"></datalist></td></tr>
<tr><td><bean:message key="form.inventory.description"/></td><td><html:text property="property(description)" size="50"/></td></tr>
<tr><td><bean:message key="form.inventory.color"/></td><td><html:text property="property(color)"/></td></tr>
<tr><td><bean:message key="form.inventory.serialNumber"/></td><td><html:text property="property(serialNumber)"/></td></tr>
<tr><td><bean:message key="form.inventory.modelYear"/></td><td><html:text property="property(modelYear)"/></td></tr>
<tr><td><bean:message key="form.inventory.qty"/></td><td><html:text property="property(qty)"/></td></tr>
<tr><td><bean:message key="form.inventory.packages"/></td><td><html:text property="property(packages)"/></td></tr>
<tr><td><bean:message key="form.inventory.unitCost"/></td><td><html:text property="property(unitCost)"/> <html:text property="property(unitCostCurrencyCode)" size="3"/></td></tr>
<tr><td><bean:message key="form.inventory.storageLocation"/></td>
  <td><html:select property="storageLocationKey"><html:option value=""/><html:optionsCollection property="locations"/></html:select></td></tr>
<tr><td><bean:message key="form.employee.department"/></td>
  <td><html:select property="departmentKey"><html:option value=""/><html:optionsCollection property="departments"/></html:select></td></tr>
<tr><td><bean:message key="form.inventory.supplier"/></td><td><html:text property="property(supplier)" size="40"/></td></tr>
<tr><td><bean:message key="form.inventory.purchasedBy"/></td><td><html:text property="property(purchasedBy)" size="40"/></td></tr>
<tr><td><bean:message key="form.inventory.receivedBy"/></td><td><html:text property="property(receivedBy)" size="40"/></td></tr>
<tr><td><bean:message key="form.inventory.receivedOn"/></td><td><html:text property="property(receivedOn)"/></td></tr>
<tr><td><bean:message key="form.inventory.expirationDate"/></td><td><html:text property="property(expirationDate)"/></td></tr>
<tr><td><bean:message key="form.inventory.shipper"/></td><td><html:text property="property(shipper)"/></td></tr>
<tr><td><bean:message key="form.inventory.poNumber"/></td><td><html:text property="property(poNumber)"/></td></tr>
<tr><td><bean:message key="form.inventory.alternateRef"/></td><td><html:text property="property(alternateRef)"/></td></tr>
<% if (!stored) { %>
<tr><td><bean:message key="form.inventory.field.trxcode"/></td>
  <td><html:select property="property(trx_code)"><html:option value="1"><bean:message key="form.inventory.trxcode.manual"/></html:option>
      <html:option value="9"><bean:message key="form.inventory.trxcode.adjustment"/></html:option></html:select></td></tr>
<tr><td><bean:message key="form.inventory.snbegin.short"/> / <bean:message key="form.inventory.snend.short"/></td>
  <td><html:text property="property(trx_snBegin)"/> <html:text property="property(trx_snEnd)"/></td></tr>
<% } %>
<% if (restock) { %>
<tr><td><bean:message key="form.inventory.usedItem"/></td><td><html:checkbox property="property(usedItem)" value="true"/></td></tr>
<% } %>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<% if (restock) { %>
<logic:notEmpty name="<%= form %>" property="assets"><p><bean:message key="form.inventory.restock.assets"/>
  <logic:iterate id="a" name="<%= form %>" property="assets"><bean:write name="a" property="assetTagText"/>; </logic:iterate></p></logic:notEmpty>
<button type="submit" name="method" value="restock"><bean:message key="button.restock"/></button>
<% } else if (stored) { %>
<bean:message key="form.inventory.barcode"/>: <bean:write name="<%= form %>" property="bean.barcode"/>
<button type="submit" name="method" value="update"><bean:message key="button.update"/></button>
<button type="submit" name="method" value="showPrintBarcodeDialog"><bean:message key="button.printBarcode"/></button>
<% } else { %>
<button type="submit" name="method" value="checkin"><bean:message key="button.checkin"/></button>
<% } %>
</html:form>
