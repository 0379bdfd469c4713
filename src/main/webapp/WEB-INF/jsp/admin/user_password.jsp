<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:form action="/user">
<input type="hidden" name="method" value="changePassword"/>
<table>
<tr><td><bean:message key="form.user.name"/></td><td><bean:write name="userForm" property="bean.name"/></td></tr>
<tr><td><bean:message key="form.user.oldPassword"/></td><td><html:password property="oldPassword" redisplay="false"/></td></tr>
<tr><td><bean:message key="form.user.newPassword"/></td><td><html:password property="newPassword" redisplay="false"/></td></tr>
<tr><td><bean:message key="form.user.passwordAgain"/></td><td><html:password property="passwordAgain" redisplay="false"/></td></tr>
</table>
<html:submit><bean:message key="button.save"/></html:submit>
</html:form>
