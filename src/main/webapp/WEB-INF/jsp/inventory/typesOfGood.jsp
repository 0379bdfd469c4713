<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>

<p><html:link action="/inventory/typeOfGood?method=createEmpty"><bean:message key="button.new"/></html:link>
 | <html:link action="/inventory/typeOfGood?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.typeOfGoodForm.collection" id="row" requestURI="/do/inventory/typeOfGood?method=read" pagesize="50">
  <display:column titleKey="form.typeOfGood.description"><html:link action="/inventory/typeOfGood?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="description"/></html:link></display:column>
  <display:column titleKey="form.typeOfGood.prefix" property="prefix"/>
  <display:column titleKey="form.typeOfGood.amortizable" property="amortizable"/>
</display:table>
