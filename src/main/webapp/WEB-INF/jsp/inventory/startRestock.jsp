<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Restock: find the issued article by lot barcode or asset tag, or by part (and requisition). --%>
<%@ include file="suggest.jspf" %>
<html:form action="/inventory/restock">
<table>
<tr><td><bean:message key="form.inventory.barcode"/></td><td><html:text property="property(barcode)" size="30"/></td></tr>
<tr><td><bean:message key="form.inventory.part"/></td>
  <td><input type="text" name="property(part)" size="50" list="partList" oninput="suggest(this, 'part')"
             value="<bean:write name="inventoryRestockForm" property="property(part)" ignore="true"/>"/><datalist id="partList"></datalist></td></tr>
<tr><td><bean:message key="form.inventory.requisitionNo"/></td><td><html:text property="property(requisitionNo)"/></td></tr>
<tr><td><bean:message key="form.inventory.alternateRef"/></td><td><html:text property="property(alternateRef)"/></td></tr>
</table>
<button type="submit" name="method" value="displayRestock"><bean:message key="button.continue"/></button>
</html:form>
