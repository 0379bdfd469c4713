<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ include file="crud.jspf" %>
<html:form action="<%= action %>">
<table>
<tr><td><bean:message key="text.name"/></td><td><html:text property="property(name)"/></td></tr>
<tr><td><bean:message key="text.code"/></td><td><html:text property="property(code)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<%@ include file="buttons.jspf" %>
</html:form>
