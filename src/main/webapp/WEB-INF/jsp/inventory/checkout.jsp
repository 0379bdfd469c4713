<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Check out one part, first in first out: by lot barcode or asset tag, or by part. --%>
<%@ include file="suggest.jspf" %>
<html:form action="/inventory/lot">
<table>
<tr><td><bean:message key="form.inventory.barcode"/></td><td><html:text property="property(barcode)" size="30"/></td></tr>
<tr><td><bean:message key="form.inventory.part"/></td>
  <td><input type="text" name="property(part)" size="50" list="partList" oninput="suggest(this, 'inventoryToCheckout')"
             value="<bean:write name="inventoryForm" property="property(part)" ignore="true"/>"/><datalist id="partList"></datalist></td></tr>
<tr><td><bean:message key="form.inventory.qty"/></td><td><html:text property="property(qty)"/></td></tr>
<tr><td><bean:message key="form.inventory.color"/></td><td><html:text property="property(color)"/></td></tr>
<tr><td><bean:message key="form.inventory.serialNumber"/></td><td><html:text property="property(serialNumber)"/></td></tr>
<tr><td><bean:message key="form.inventory.snbegin.short"/> / <bean:message key="form.inventory.snend.short"/></td>
  <td><html:text property="property(trx_snBegin)"/> <html:text property="property(trx_snEnd)"/></td></tr>
<tr><td><bean:message key="form.inventory.field.trxcode"/></td>
  <td><html:select property="property(trx_code)"><html:option value="1"><bean:message key="form.inventory.trxcode.manual"/></html:option>
      <html:option value="9"><bean:message key="form.inventory.trxcode.adjustment"/></html:option></html:select></td></tr>
<tr><td><bean:message key="form.asset.locationOfUse"/></td>
  <td><html:select property="property(locationOfUse)"><html:option value=""/><html:optionsCollection property="locations"/></html:select></td></tr>
<tr><td><bean:message key="form.employee.department"/></td>
  <td><html:select property="departmentKey"><html:option value=""/><html:optionsCollection property="departments"/></html:select></td></tr>
<tr><td><bean:message key="form.inventory.checkedOutBy"/></td><td><html:text property="property(checkedOutBy)" size="40"/></td></tr>
<tr><td><bean:message key="form.inventory.courrier"/></td><td><html:text property="property(courrier)" size="40"/></td></tr>
<tr><td><bean:message key="form.inventory.requisitionNo"/></td><td><html:text property="property(requisitionNo)"/></td></tr>
<tr><td><bean:message key="form.inventory.excludeRestockedItems"/></td><td><html:checkbox property="property(excludeRestockedItems)" value="true"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<button type="submit" name="method" value="prepareToCheckout"><bean:message key="button.continue"/></button>
</html:form>
