<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A preference set: its title and its key/value pairs, two added, changed or removed at a time. --%>
<html:form action="/preferenceSet">
<p><bean:message key="form.preferenceSet.title"/> <html:text property="bean.title" size="50"/><html:errors property="bean.title"/></p>
<logic:present name="preferenceSetForm" property="bean.preferences">
<table><logic:iterate id="p" name="preferenceSetForm" property="bean.preferences">
<tr><td><bean:write name="p" property="key"/></td><td><bean:write name="p" property="value"/></td></tr>
</logic:iterate></table></logic:present>
<table>
<% for (int i = 1; i <= 2; i++) { %>
<tr><td><bean:message key="form.preferenceSet.key"/> <html:text property='<%= "preferenceKey" + i %>'/><html:errors property='<%= "preferenceKey" + i %>'/></td>
  <td><bean:message key="form.preferenceSet.value"/> <html:text property='<%= "preferenceValue" + i %>' size="40"/><html:errors property='<%= "preferenceValue" + i %>'/></td>
  <td><html:checkbox property='<%= "removeKey" + i %>'/> <bean:message key="button.delete"/></td></tr>
<% } %>
<tr><td colspan="3"><bean:message key="text.notes"/> <html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<jsp:include page="buttons.jsp"/>
</html:form>
