<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ include file="crud.jspf" %>
<html:form action="<%= action %>">
<table>
<tr><td><bean:message key="form.location.description"/></td><td><html:text property="property(description)" size="40"/></td></tr>
<tr><td><bean:message key="form.location.city"/></td><td><html:text property="property(city)"/></td></tr>
<tr><td><bean:message key="form.location.shelfIdentifier"/></td><td><html:text property="property(shelfIdentifier)"/></td></tr>
<tr><td><bean:message key="form.location.department"/></td><td><html:text property="property(department)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<%@ include file="buttons.jspf" %>
</html:form>
