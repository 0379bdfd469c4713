<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The lots each line of the requisition takes from (quantity: lot), to confirm. --%>
<table>
<logic:iterate id="item" name="activityForm" property="checkoutItems">
<tr><td><bean:write name="item" property="label"/></td><td><bean:write name="item" property="value" filter="false"/></td></tr>
</logic:iterate>
</table>
<html:form action="/inventory/activity">
<button type="submit" name="method" value="postCheckout"><bean:message key="button.checkout"/></button>
</html:form>
