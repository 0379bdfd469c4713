<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title><bean:message key="login.title"/></title><link rel="stylesheet" href="<%= request.getContextPath() %>/css/aan.css"/></head>
<body>
<h1><bean:message key="login.title"/></h1>
<% if (request.getParameter("error") != null) { %><p class="error"><bean:message key="login.error"/></p><% } %>
<form method="post" action="j_security_check">
  <label><bean:message key="login.username"/> <input type="text" name="j_username"/></label><br/>
  <label><bean:message key="login.password"/> <input type="password" name="j_password"/></label><br/>
  <input type="submit" value="<bean:message key="login.submit"/>"/>
</form>
</body>
</html>
