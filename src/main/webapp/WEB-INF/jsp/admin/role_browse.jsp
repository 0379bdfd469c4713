<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<logic:present role="omni,security.access.role.create"><p><html:link action="/role?method=createEmpty"><bean:message key="link.new"/></html:link></p></logic:present>
<display:table name="sessionScope.roleForm.collection" id="row" requestURI="/do/role">
  <display:column titleKey="form.role.name"><html:link action="/role?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="name"/></html:link></display:column>
  <display:column property="description" titleKey="form.description"/>
</display:table>
