<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- The fields of a bank statement: its account, dates and balances (inside the page's form). --%>
<table>
<tr><td><bean:message key="form.bankAccount.title"/></td>
  <td><html:select property="bankAccountKey"><html:option value=""/><html:optionsCollection property="bankAccounts"/></html:select><html:errors property="bankAccountKey"/></td></tr>
<% String[][] f = { {"beginningDate", "form.bankStatement.beginningDate"}, {"endingDate", "form.bankStatement.endingDate"} };
   for (String[] x : f) { %>
<tr><td><bean:message key="<%= x[1] %>"/></td><td><html:text property='<%= "property(" + x[0] + ")" %>' size="10"/><html:errors property='<%= "property(" + x[0] + ")" %>'/></td></tr>
<% } String[][] b = { {"beginningBalance", "form.bankStatement.beginningBalance"}, {"endingBalance", "form.bankStatement.endingBalance"} };
   for (String[] x : b) { %>
<tr><td><bean:message key="<%= x[1] %>"/></td><td><html:text property='<%= "property(" + x[0] + "_currency)" %>' size="4"/>
  <html:text property='<%= "property(" + x[0] + ")" %>'/><html:errors property='<%= "property(" + x[0] + ")" %>'/></td></tr>
<% } %>
<tr><td><bean:message key="form.bankStatement.search"/></td><td><html:text property="searchFromDate" size="10"/> - <html:text property="searchToDate" size="10"/>
  <html:errors property="searchFromDate"/><html:errors property="searchToDate"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
