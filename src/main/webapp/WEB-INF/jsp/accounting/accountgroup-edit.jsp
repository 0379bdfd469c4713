<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- An account group (its number is the first three digits of its accounts). --%>
<html:form action="/accountGroup"><table>
<tr><td><bean:message key="form.account.field.number"/></td><td><html:text property="property(number)" size="6"/><html:errors property="property(number)"/></td></tr>
<tr><td><bean:message key="text.description"/></td><td><html:text property="property(description)" size="40"/><html:errors property="property(description)"/></td></tr>
<tr><td><bean:message key="text.type"/></td><td><html:select property="property(type)"><html:option value=""/><html:optionsCollection property="accountTypes"/></html:select><html:errors property="property(type)"/></td></tr>
<tr><td><bean:message key="form.account.field.parent"/></td><td><html:select property="property(parent)"><html:option value=""/><html:optionsCollection property="groups"/></html:select><html:errors property="property(parent)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table><jsp:include page="buttons.jsp"/></html:form>
