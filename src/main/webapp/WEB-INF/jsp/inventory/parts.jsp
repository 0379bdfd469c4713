<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>

<p><html:link action="/inventory/part?method=createEmpty"><bean:message key="button.new"/></html:link>
 | <html:link action="/inventory/part?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.partForm.collection" id="row" requestURI="/do/inventory/part?method=read" pagesize="50">
  <display:column titleKey="form.part.number"><html:link action="/inventory/part?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="partNumber"/></html:link></display:column>
  <display:column titleKey="form.part.description" property="description"/>
  <display:column titleKey="form.part.manufacturer" property="manufacturer.name"/>
  <display:column titleKey="form.part.group" property="group.name"/>
  <display:column titleKey="form.inventory.stock" property="stock.total"/>
</display:table>
