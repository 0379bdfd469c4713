<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>

<p><html:link action="/inventory/manufacturer?method=createEmpty"><bean:message key="button.new"/></html:link>
 | <html:link action="/inventory/manufacturer?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.manufacturerForm.collection" id="row" requestURI="/do/inventory/manufacturer?method=read" pagesize="50">
  <display:column titleKey="form.manufacturer.name"><html:link action="/inventory/manufacturer?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="name"/></html:link></display:column>
  <display:column titleKey="form.manufacturer.phone" property="phone"/>
  <display:column titleKey="form.manufacturer.contact" property="contact"/>
</display:table>
