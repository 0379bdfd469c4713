<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- A transaction category. --%>
<html:form action="/trxCategory"><table>
<tr><td><bean:message key="text.description"/></td><td><html:text property="property(label)" size="40"/><html:errors property="property(label)"/></td></tr>
<tr><td><bean:message key="form.account.field.parent"/></td><td><html:select property="property(parent)"><html:option value=""/><html:optionsCollection property="categories"/></html:select><html:errors property="property(parent)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table><jsp:include page="buttons.jsp"/></html:form>
