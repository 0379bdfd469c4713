<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%-- The inventory lots (also the lots whose unit cost deviates). --%>
<p><html:link action="/inventory/lot?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.inventoryForm.collection" id="row" requestURI="/do/inventory/lot?method=read" pagesize="50">
  <display:column titleKey="form.part.number"><html:link action="/inventory/lot?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="part.partNumber"/></html:link></display:column>
  <display:column titleKey="form.inventory.part" property="part.description"/>
  <display:column titleKey="form.inventory.qty" property="qty"/>
  <display:column titleKey="form.inventory.remainingQty" property="remainingQty"/>
  <display:column titleKey="form.inventory.unitCost" property="unitCost"/>
  <display:column titleKey="form.inventory.storageLocation" property="storageLocation.description"/>
  <display:column titleKey="form.field.createdDate" property="createdDate" format="{0,date,yyyy-MM-dd}"/>
</display:table>
