<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Search page of any Viewbean: up to five criteria on the form's search fields; the list found
     is shown, or exported through the search page's report. --%>
<% String action = ((org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY)).getPath(); %>
<html:form action="<%= action %>">
<table>
<% for (int i = 1; i <= 5; i++) { String e = "search.element" + i; %>
<tr>
  <td><html:select property="<%= e + \".field\" %>"><html:option value=""/><html:optionsCollection property="searchFields"/></html:select></td>
  <td><html:select property="<%= e + \".operator\" %>"><html:optionsCollection property="search.operators"/></html:select></td>
  <td><html:text property="<%= e + \".value\" %>"/></td>
  <td><html:errors property="<%= e %>"/></td>
</tr>
<% } %>
</table>
<button type="submit" name="method" value="search"><bean:message key="button.search"/></button>
<button type="submit" name="method" value="searchToPDF">PDF</button>
<button type="submit" name="method" value="searchToHTML">HTML</button>
<button type="submit" name="method" value="searchToXLS">XLS</button>
<button type="submit" name="method" value="searchToCSV">CSV</button>
</html:form>
