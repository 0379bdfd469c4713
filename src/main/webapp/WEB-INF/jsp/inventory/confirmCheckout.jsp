<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The lots the check-out takes from (quantity: lot), to confirm. --%>
<table>
<logic:iterate id="item" name="inventoryForm" property="checkoutItems">
<tr><td><bean:write name="item" property="label"/></td><td><bean:write name="item" property="value" filter="false"/></td></tr>
</logic:iterate>
</table>
<html:form action="/inventory/lot">
<button type="submit" name="method" value="checkout"><bean:message key="button.checkout"/></button>
<button type="submit" name="method" value="displayCheckout"><bean:message key="button.cancel"/></button>
</html:form>
