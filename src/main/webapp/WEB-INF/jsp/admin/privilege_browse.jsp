<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<logic:present role="omni,security.access.privilege.create"><p><html:link action="/privilege?method=createEmpty"><bean:message key="link.new"/></html:link></p></logic:present>
<display:table name="sessionScope.privilegeForm.collection" id="row" requestURI="/do/privilege">
  <display:column titleKey="form.description"><html:link action="/privilege?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="description"/></html:link></display:column>
  <display:column property="grouping" titleKey="form.privilege.grouping"/>
</display:table>
