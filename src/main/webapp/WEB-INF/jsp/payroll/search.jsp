<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Search page shared by the payroll screens: posts to the mapping that showed it. --%>
<% String action = ((org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY)).getPath(); %>
<html:form action="<%= action %>">
<table>
<% for (int i = 1; i <= 3; i++) { String e = "search.element" + i; %>
<tr>
  <td><% if (i > 1) { %><html:select property='<%= e + ".logic" %>'><html:optionsCollection property="search.logicValues"/></html:select><% } %></td>
  <td><html:select property='<%= e + ".field" %>'><html:option value=""/><html:optionsCollection property="searchFields"/></html:select></td>
  <td><html:select property='<%= e + ".operator" %>'><html:optionsCollection property="search.operators"/></html:select></td>
  <td><html:text property='<%= e + ".value" %>'/></td>
</tr>
<% } %>
</table>
<button type="submit" name="method" value="search"><bean:message key="button.search"/></button>
</html:form>
