<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>

<p><html:link action="/inventory/asset?method=createEmpty"><bean:message key="button.new"/></html:link>
 | <html:link action="/inventory/asset?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.assetForm.collection" id="row" requestURI="/do/inventory/asset?method=read" pagesize="50">
  <display:column titleKey="form.asset.assetTag"><html:link action="/inventory/asset?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="assetTagText"/></html:link></display:column>
  <display:column titleKey="form.part.description" property="part.description"/>
  <display:column titleKey="form.inventory.serialNumber" property="serialNumber"/>
  <display:column titleKey="form.asset.status" property="status"/>
  <display:column titleKey="form.asset.currentValue" property="currentValue"/>
</display:table>
