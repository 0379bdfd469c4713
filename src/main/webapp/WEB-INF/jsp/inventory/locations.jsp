<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>

<p><html:link action="/inventory/location?method=createEmpty"><bean:message key="button.new"/></html:link>
 | <html:link action="/inventory/location?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.locationForm.collection" id="row" requestURI="/do/inventory/location?method=read" pagesize="50">
  <display:column titleKey="form.location.description"><html:link action="/inventory/location?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="description"/></html:link></display:column>
  <display:column titleKey="form.location.city" property="city"/>
  <display:column titleKey="form.location.shelfIdentifier" property="shelfIdentifier"/>
  <display:column titleKey="form.location.department" property="department"/>
</display:table>
