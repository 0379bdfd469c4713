<%@ include file="taglibs.jspf" %>
<% String path = ((org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY)).getPath(); %>
<html:form action="<%= path %>">
<table class="form">
<% for (int i = 1; i <= 3; i++) { String e = "search.element" + i; %>
<tr><td><% if (i > 1) { %><html:select property="<%= e + \".logic\" %>"><html:optionsCollection property="search.logicValues"/></html:select><% } %></td>
<td><html:select property="<%= e + \".field\" %>"><html:option value=""/><html:optionsCollection property="searchFields"/></html:select></td>
<td><html:select property="<%= e + \".operator\" %>"><html:optionsCollection property="search.operators"/></html:select></td>
<td><html:text property="<%= e + \".value\" %>"/></td></tr>
<% } %>
</table>
<button type="submit" name="method" value="search"><bean:message key="button.search"/></button>
</html:form>
