<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-tiles" prefix="tiles" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<% if (request.getRemoteUser() != null && session.getAttribute("remoteUser") == null) {
     session.setAttribute("remoteUser", request.getRemoteUser());
     biz.raldanix.web.App.addConnectedUser(request.getRemoteUser());
   } %>
<tiles:importAttribute name="title"/>
<html:html>
<head><title><bean:message name="title"/></title><link rel="stylesheet" href="<%= request.getContextPath() %>/css/aan.css"/></head>
<body>
<div class="top">
  <html:link action="/home"><bean:message key="title.home"/></html:link>
  | <bean:message key="home.user"/> <b><%= request.getRemoteUser() %></b>
  | <html:link action="/logout"><bean:message key="home.logout"/></html:link>
  <html:form action="/quickSearch" style="display:inline"> <html:text property="text" size="20"/> <html:submit><bean:message key="home.search"/></html:submit></html:form>
</div>
<div class="messages"><html:messages id="m" message="true"><div class="message"><bean:write name="m"/></div></html:messages>
<html:errors/></div>
<h1><bean:message name="title"/></h1>
<tiles:insert attribute="body"/>
</body>
</html:html>
