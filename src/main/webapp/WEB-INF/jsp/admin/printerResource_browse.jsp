<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<logic:present role="omni,security.access.printerResource.create"><p><html:link action="/printerResource?method=createEmpty"><bean:message key="link.new"/></html:link></p></logic:present>
<display:table name="sessionScope.printerResourceForm.collection" id="row" requestURI="/do/printerResource">
  <display:column titleKey="form.description"><html:link action="/printerResource?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="description"/></html:link></display:column>
  <display:column property="printerId" titleKey="form.printerResource.printerId"/>
  <display:column property="type" titleKey="form.printerResource.type"/>
  <display:column property="filename" titleKey="form.printerResource.file"/>
</display:table>
