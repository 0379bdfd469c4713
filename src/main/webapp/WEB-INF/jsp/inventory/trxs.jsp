<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%-- The inventory transactions, and the reports that run on them. --%>
<p><html:link action="/inventory/trx?method=displaySearch"><bean:message key="button.search"/></html:link>
<logic:notEmpty name="inventoryTrxForm" property="reports"><logic:iterate id="r" name="inventoryTrxForm" property="reports">
 | <html:link action="/inventory/trx?method=runReport" paramId="reportKey" paramName="r" paramProperty="key"><bean:write name="r" property="title"/></html:link>
</logic:iterate></logic:notEmpty></p>
<display:table name="sessionScope.inventoryTrxForm.collection" id="row" requestURI="/do/inventory/trx?method=read" pagesize="50">
  <display:column titleKey="form.inventory.field.trxdate"><html:link action="/inventory/trx?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="transactionDate" format="yyyy-MM-dd HH:mm"/></html:link></display:column>
  <display:column titleKey="form.inventory.part" property="part.description"/>
  <display:column titleKey="form.inventory.field.trxqty" property="transactionQty"/>
  <display:column titleKey="form.inventory.field.trxcode" property="transactionCode"/>
  <display:column titleKey="form.inventory.field.checkin" property="checkedIn"/>
  <display:column titleKey="form.inventory.checkedOutBy" property="checkedOutBy"/>
  <display:column titleKey="form.inventory.requisitionNo" property="requisitionNo"/>
  <display:column titleKey="form.employee.department" property="department.name"/>
  <display:column titleKey="form.inventory.value" property="value"/>
</display:table>
