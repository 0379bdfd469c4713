<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A journal entry and two transaction lines at a time; a stored entry is posted or incinerated. --%>
<jsp:include page="suggest.jsp"/>
<% String ctx = request.getContextPath(); %>
<html:form action="/journalEntry">
<table>
<tr><td><bean:message key="text.description"/></td><td><html:text property="property(description)" size="50"/><html:errors property="property(description)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
<tr><td><bean:message key="form.journalEntry.postDate"/></td><td><bean:write name="journalEntryForm" property="bean.postDate" format="yyyy-MM-dd HH:mm"/></td></tr>
</table>
<logic:present name="journalEntryForm" property="bean.trxs"><ul><logic:iterate id="t" name="journalEntryForm" property="bean.trxs"><li><bean:write name="t"/></li></logic:iterate></ul></logic:present>
<table><tr><th><bean:message key="form.accounttrx.field.account"/></th><th><bean:message key="form.accounttrx.field.trx"/></th>
  <th><bean:message key="form.accounttrx.field.trxAmount"/></th><th><bean:message key="form.accounttrx.field.trxdate"/></th>
  <th><bean:message key="form.payment.field.timePeriod"/></th><th><bean:message key="form.employee.department"/></th><th><bean:message key="form.payment.field.category"/></th></tr>
<% for (int i = 0; i < 2; i++) { String b = "trxBeans[" + i + "]."; %>
<tr><td><input name="<%= b %>accountInfo" size="35" list="accounts" onkeyup="suggest(this, '<%= ctx %>/do/suggest/expenseAccount')"
       value="<bean:write name="journalEntryForm" property='<%= b + "accountInfo" %>'/>"/></td>
  <td><html:select property='<%= b + "trx" %>'><html:option value="<%= biz.raldanix.account.AccountTrx.DEBIT %>"/><html:option value="<%= biz.raldanix.account.AccountTrx.CREDIT %>"/></html:select></td>
  <td><html:text property='<%= b + "trxAmountCurrency" %>' size="4"/><html:text property='<%= b + "trxAmount" %>' size="10"/></td>
  <td><html:text property='<%= b + "trxDate" %>' size="10"/></td>
  <td><html:select property='<%= b + "timePeriodKey" %>'><html:option value=""/><html:optionsCollection property="timePeriods"/></html:select></td>
  <td><html:select property='<%= b + "departmentKey" %>'><html:option value=""/><html:optionsCollection property="departments"/></html:select></td>
  <td><html:select property='<%= b + "categoryKey" %>'><html:option value=""/><html:optionsCollection property="categories"/></html:select></td>
  <td><html:errors property='<%= "trxBeans[" + i + "]" %>'/></td></tr>
<% } %></table><datalist id="accounts"></datalist>
<jsp:include page="buttons.jsp"/>
<% biz.raldanix.account.JournalEntry entry = ((biz.raldanix.web.forms.JournalEntryVB) session.getAttribute("journalEntryForm")).getBean();
   if (entry.isPersistent()) { if (!entry.isPosted()) { %>
  <button type="submit" name="method" value="post"><bean:message key="button.journalEntry.post"/></button><% } %>
  <button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button><% } %>
</html:form>
