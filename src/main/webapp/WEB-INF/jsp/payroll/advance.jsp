<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="biz.raldanix.web.forms.AdvanceOnSalaryVB, biz.raldanix.payroll.AdvanceOnSalary, biz.raldanix.account.Approval" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- An advance on salary: its terms and approvals; once approved, its payment and cash paybacks. --%>
<% AdvanceOnSalaryVB vb = (AdvanceOnSalaryVB) session.getAttribute("advanceOnSalaryForm");
   AdvanceOnSalary aos = vb.getBean();
   boolean stored = aos.isPersistent(); %>
<p><%= stored ? "#" + aos.getKey() : "" %>
<% if (stored) { %> - <bean:message key="form.account.balance"/> : <span id="balance"><%= aos.getOutstandingBalance() %></span>
 - <bean:message key="form.payroll.field.approvalStatus"/> : <span id="approvalStatus"><%= aos.getApprovalStatus() %></span>
 - <bean:message key="form.advanceOnSalary.field.cashedOut"/> : <%= aos.isCashedOut() %>
 - <bean:message key="form.advanceOnSalary.field.reimbursed"/> : <span id="reimbursed"><%= aos.isReimbursed() %></span><% } %>
<% if (aos.getPayment() != null) { %> - <bean:message key="form.timeSheet.field.payment"/> : <span id="payment"><%= aos.getPayment().getNetAmount() %></span><% } %></p>
<html:form action="/payroll/advance">
<table>
<tr><td><bean:message key="form.employee"/></td><td><html:text property="property(employee)" size="40"/>
  <% if (aos.getEmployee() != null) { %><bean:write name="advanceOnSalaryForm" property="employeeSalary"/><% } %></td></tr>
<tr><td><bean:message key="text.date"/></td><td><html:text property="property(date)" size="10"/></td></tr>
<tr><td><bean:message key="form.advanceOnSalary.amount"/></td><td><html:text property="property(amount)"/>
  <html:select property="property(amountCurrencyCode)"><html:option value="HTG">HTG</html:option><html:option value="USD">USD</html:option></html:select></td></tr>
<tr><td><bean:message key="form.advanceOnSalary.duration"/></td><td><html:text property="property(duration)" size="3"/></td></tr>
<tr><td><bean:message key="form.advanceOnSalary.paymentsRemaining"/></td><td><html:text property="property(paymentsRemaining)" size="3"/></td></tr>
<tr><td><bean:message key="form.advanceOnSalary.paybackStartDate"/></td><td><html:text property="property(paybackStartDate)" size="10"/></td></tr>
<tr><td><bean:message key="form.advanceOnSalary.options"/></td><td>
  <html:checkbox property="property(cashOutInPayroll)" value="true"/><bean:message key="form.advanceOnSalary.cashOutInPayroll"/>
  <html:checkbox property="property(migrated)" value="true"/><bean:message key="form.advanceOnSalary.migrated"/>
  <html:checkbox property="property(paused)" value="true"/><bean:message key="form.advanceOnSalary.paused"/>
  <bean:message key="form.advanceOnSalary.resumeDate"/> <html:text property="property(resumeDate)" size="10"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<% if (stored && aos.getApprovals() != null) { int i = 0; %>
<h3><bean:message key="form.payroll.field.approvals"/></h3>
<% for (Approval a : aos.getApprovals()) { %>
<input type="checkbox" name="approvalFlags[<%= i++ %>]" value="true"<%= a.isApproved() ? " checked=\"checked\"" : "" %>/>
<%= a.getRole().getName() %> <%= a.isApproved() ? a.getApprovedByName() : "" %><br/>
<% } } %>
<% if (!stored) { %>
<button type="submit" name="method" value="create"><bean:message key="button.create"/></button>
<% } else { %>
<button type="submit" name="method" value="update"><bean:message key="button.update"/></button>
<button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
<button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
<% } %>
<% if (stored && aos.getPayment() == null && aos.isApproved() && !aos.isCashOutInPayroll()) { %>
<h3><bean:message key="button.advanceOnSalary.generatePayment"/></h3>
<table>
<tr><td><bean:message key="form.payroll.field.timePeriod"/></td><td><html:select property="timePeriodKey"><html:option value=""/><html:optionsCollection property="timePeriods"/></html:select></td></tr>
<tr><td><bean:message key="form.payment.field.creditAccountName"/></td><td><html:select property="auxAccountKey"><html:option value=""/><html:optionsCollection property="auxAccounts"/></html:select></td></tr>
<tr><td><bean:message key="form.payment.field.category"/></td><td><html:select property="categoryKey"><html:option value=""/><html:optionsCollection property="categories"/></html:select></td></tr>
<tr><td><bean:message key="form.payment.field.classification"/></td><td><html:text property="classification"/></td></tr>
<tr><td><bean:message key="text.journalPage"/></td><td><html:text property="journalPage" size="8"/></td></tr>
</table>
<button type="submit" name="method" value="generatePayment"><bean:message key="button.advanceOnSalary.generatePayment"/></button>
<% } %>
<% if (aos.getPayment() != null) { %>
<button type="submit" name="method" value="removePayment"><bean:message key="button.advanceOnSalary.removePayment"/></button>
<% } %>
</html:form>
<% if (stored && aos.isCashedOut() && !aos.isReimbursed()) { %>
<p><html:link action="/payroll/advance?method=displayCashPaybackEntry"><bean:message key="title.advanceOnSalary.cashPayback"/></html:link></p>
<% } %>
<% if (aos.getDeductionPayments() != null && !aos.getDeductionPayments().isEmpty()) { %>
<h3><bean:message key="form.advanceOnSalary.deductions"/></h3>
<table><% for (AdvanceOnSalary.AdvanceDeduction d : aos.getSortedDeductionPayments().values()) { %>
<tr><td><%= d.getDatestamp() %></td><td><%= d.getCheckNoPadded() %></td><td><%= d.getAmount() %></td><td><%= d.getBalanceHistory() %></td></tr><% } %></table>
<% } %>
