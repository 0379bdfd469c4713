<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<logic:present role="omni,security.access.user.create"><p><html:link action="/user?method=createEmpty"><bean:message key="link.new"/></html:link></p></logic:present>
<display:table name="sessionScope.userForm.collection" id="row" requestURI="/do/user">
  <display:column titleKey="form.user.name"><html:link action="/user?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="name"/></html:link></display:column>
  <display:column property="firstName" titleKey="form.user.firstName"/>
  <display:column property="lastName" titleKey="form.user.lastName"/>
  <display:column property="email" titleKey="form.user.email"/>
  <display:column property="groupName" titleKey="form.user.groupName"/>
</display:table>
