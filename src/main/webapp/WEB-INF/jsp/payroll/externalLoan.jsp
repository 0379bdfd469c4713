<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="biz.raldanix.web.forms.ExternalLoanVB, biz.raldanix.payroll.ExternalLoan, biz.raldanix.payroll.AdvanceOnSalary" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- An external loan, read only, with the deductions the payrolls took for it. --%>
<% ExternalLoan loan = ((ExternalLoanVB) session.getAttribute("externalLoanForm")).getBean(); %>
<table>
<tr><td><bean:message key="form.employee"/></td><td><%= loan.getEmployee().getName() %></td></tr>
<tr><td><bean:message key="text.date"/></td><td><%= loan.getDate() %></td></tr>
<tr><td><bean:message key="form.advanceOnSalary.amount"/></td><td><%= loan.getAmount() %></td></tr>
<tr><td><bean:message key="form.externalLoan.monthlyAmountDue"/></td><td><%= loan.getMonthlyAmountDue() %></td></tr>
<tr><td><bean:message key="form.account.balance"/></td><td id="balance"><%= loan.getOutstandingBalance() %></td></tr>
<tr><td><bean:message key="form.advanceOnSalary.field.reimbursed"/></td><td><%= loan.isReimbursed() %></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><%= loan.getNote() == null ? "" : loan.getNote() %></td></tr>
</table>
<% if (loan.getDeductionPayments() != null && !loan.getDeductionPayments().isEmpty()) { %>
<h3><bean:message key="form.advanceOnSalary.deductions"/></h3>
<table><% for (AdvanceOnSalary.AdvanceDeduction d : loan.getSortedDeductionPayments().values()) { %>
<tr><td><%= d.getDatestamp() %></td><td><%= d.getCheckNoPadded() %></td><td><%= d.getAmount() %></td><td><%= d.getBalanceHistory() %></td></tr><% } %></table>
<% } %>
