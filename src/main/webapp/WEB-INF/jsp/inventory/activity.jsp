<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A requisition: before posting, the parts to take (one line per part in stock); once posted, its
     lines, of which the tagged ones can be undone with a reason. --%>
<%@ page import="biz.raldanix.web.forms.InvVBActivity, biz.raldanix.inventory.InventoryTrx, org.apache.struts.util.LabelValueBean" %>
<% InvVBActivity vb = (InvVBActivity) session.getAttribute("activityForm"); %>
<html:form action="/inventory/activity">
<%@ include file="activityHeader.jspf" %>
<% if (!vb.getBean().isPosted()) { %>
<jsp:useBean id="trxForm" class="biz.raldanix.web.forms.InvVBInventoryTrx"/>
<table>
<tr><th></th><th><bean:message key="form.inventory.part"/></th><th><bean:message key="form.inventory.qty"/></th><th><bean:message key="form.inventory.unitCost"/> (HTG 5.00)</th>
  <th><bean:message key="form.inventory.barcode"/></th><th><bean:message key="form.inventory.color"/></th>
  <th><bean:message key="form.inventory.serialNumber"/></th><th><bean:message key="form.inventory.snbegin.short"/></th>
  <th><bean:message key="form.inventory.snend.short"/></th><th><bean:message key="form.asset.locationOfUse"/></th><th><bean:message key="text.notes"/></th></tr>
<% for (Object o : trxForm.getPartsLabelValue()) { LabelValueBean p = (LabelValueBean) o; String k = p.getValue();
     InventoryTrx line = InvVBActivity.retrieveItem(vb.getBean().getItems(), Long.valueOf(k)); %>
<tr><td><input type="checkbox" name="property(trx.<%= k %>)" value="true" <%= line != null ? "checked" : "" %>/></td><td><%= org.apache.struts.util.ResponseUtils.filter(p.getLabel()) %></td>
  <td><html:text property='<%= "property(trxQty." + k + ")" %>' size="5"/></td>
  <td><html:text property='<%= "property(trxUnitCost." + k + ")" %>' size="10"/></td>
  <td><html:text property='<%= "property(trxBarcode." + k + ")" %>' size="15"/></td>
  <td><html:text property='<%= "property(trxAttrColor." + k + ")" %>' size="8"/></td>
  <td><html:text property='<%= "property(trxAttrSerialNumber." + k + ")" %>' size="8"/></td>
  <td><html:text property='<%= "property(trxSnBegin." + k + ")" %>' size="5"/></td>
  <td><html:text property='<%= "property(trxSnEnd." + k + ")" %>' size="5"/></td>
  <td><select name="property(trxAttrLocationOfUse.<%= k %>)"><%= vb.getLocationOptions() %></select></td>
  <td><html:text property='<%= "property(trxNote." + k + ")" %>'/></td></tr>
<% } %>
</table>
<button type="submit" name="method" value="prepareToCheckout"><bean:message key="button.continue"/></button>
<% } else { %>
<table>
<logic:iterate id="line" name="activityForm" property="bean.itemsSorted" type="biz.raldanix.inventory.InventoryTrx">
<tr><td><input type="checkbox" name="property(trxTagged.<%= line.getPart().getKey() %>)" value="true"/></td>
  <td><bean:write name="line" property="part"/></td><td><bean:write name="line" property="transactionQty"/></td>
  <td><bean:write name="line" property="value" ignore="true"/></td><td><%= line.isReturned() ? "X" : "" %></td></tr>
</logic:iterate>
</table>
<bean:message key="form.inventory.rezon"/> <input type="text" name="rezon" size="50"/>
<button type="submit" name="method" value="undoCheckout"><bean:message key="button.undoCheckout"/></button>
<logic:notEmpty name="activityForm" property="reports"><logic:iterate id="r" name="activityForm" property="reports">
 | <html:link action="/inventory/activity?method=runReport" paramId="reportKey" paramName="r" paramProperty="key"><bean:write name="r" property="title"/></html:link>
</logic:iterate></logic:notEmpty>
<% } %>
</html:form>
