<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- One inventory transaction; a check-out can be undone (the article comes back) with a reason. --%>
<p><bean:write name="inventoryTrxForm" property="bean.text"/></p>
<table>
<tr><td><bean:message key="form.inventory.field.trxdate"/></td><td><bean:write name="inventoryTrxForm" property="bean.transactionDate" format="yyyy-MM-dd HH:mm"/></td></tr>
<tr><td><bean:message key="form.inventory.field.trxqty"/></td><td><bean:write name="inventoryTrxForm" property="bean.transactionQty"/></td></tr>
<tr><td><bean:message key="form.inventory.field.trxcode"/></td><td><bean:write name="inventoryTrxForm" property="bean.transactionCode"/></td></tr>
<tr><td><bean:message key="form.inventory.field.checkin"/></td><td><bean:write name="inventoryTrxForm" property="bean.checkedIn"/></td></tr>
<tr><td><bean:message key="form.inventory.checkedOutBy"/></td><td><bean:write name="inventoryTrxForm" property="bean.checkedOutBy" ignore="true"/></td></tr>
<tr><td><bean:message key="form.inventory.value"/></td><td><bean:write name="inventoryTrxForm" property="bean.value" ignore="true"/></td></tr>
</table>
<html:form action="/inventory/trx">
<table>
<tr><td><bean:message key="form.inventory.requisitionNo"/></td><td><html:text property="property(requisitionNo)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
<tr><td><bean:message key="form.inventory.rezon"/></td><td><input type="text" name="rezon" size="50"/></td></tr>
</table>
<button type="submit" name="method" value="update"><bean:message key="button.update"/></button>
<button type="submit" name="method" value="undoCheckout"><bean:message key="button.undoCheckout"/></button>
</html:form>
