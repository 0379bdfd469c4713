<%@ page contentType="text/html; charset=UTF-8" import="biz.raldanix.web.im.Chat" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<% String text = request.getParameter("message");
   pageContext.setAttribute("messages", text != null ? Chat.addMessage(text, request.getRemoteUser())
       : Chat.getMessages(request.getRemoteUser())); %>
<form method="post" action="<%= request.getContextPath() %>/do/chat">
<bean:message key="form.chat.message"/> <input type="text" name="message" size="60"/>
<input type="submit" value="<bean:message key="button.send"/>"/>
</form>
<table class="list">
<logic:iterate name="messages" id="m"><tr><td><bean:write name="m" property="dateStamp"/></td><td>[<bean:write name="m" property="sender"/>]</td><td><bean:write name="m" property="text"/></td></tr></logic:iterate>
</table>
