<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="biz.raldanix.web.forms.PayrollVB, biz.raldanix.payroll.Payroll, biz.raldanix.base.Databean, biz.raldanix.account.Payment, biz.raldanix.account.Approval, biz.raldanix.payroll.TimeSheet" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A payroll batch: its fields and contents while open; its approvals, payments and reports once sealed. --%>
<% PayrollVB vb = (PayrollVB) session.getAttribute("payrollForm");
   Payroll payroll = vb.getBean();
   boolean closed = payroll.isClosed(), stored = payroll.isPersistent(); %>
<p><b><bean:write name="payrollForm" property="i18nType"/></b> <%= stored ? "#" + payroll.getKey() : "" %>
 - <bean:write name="payrollForm" property="bean.region"/> - <bean:write name="payrollForm" property="bean.currency"/>
 - <bean:message key="form.payroll.field.total"/> : <span id="total"><bean:write name="payrollForm" property="total" ignore="true"/></span>
 <% if (closed) { %> - <bean:message key="form.payroll.field.closed"/> <%= payroll.getClosedBy() %><% } %>
 <% if (payroll.getPaymentCreationDate() != null) { %> - <bean:message key="form.payroll.field.paymentCreationDate"/> <%= payroll.getPaymentCreationDate() %><% } %></p>
<html:form action="/payroll/batch">
<% if (!closed) { %>
<table>
<tr><td><bean:message key="text.description"/></td><td><html:text property="property(label)" size="40"/></td></tr>
<tr><td><bean:message key="form.payroll.field.description"/></td><td><html:text property="property(description)" size="40"/></td></tr>
<tr><td><bean:message key="form.payment.field.classification"/></td><td><html:text property="property(classification)"/></td></tr>
<tr><td><bean:message key="text.journalPage"/></td><td><html:text property="property(journalPage)" size="8"/></td></tr>
<tr><td><bean:message key="form.payroll.field.timePeriod"/></td><td><html:select property="timePeriodKey"><html:option value=""/><html:optionsCollection property="timePeriods"/></html:select></td></tr>
<tr><td><bean:message key="form.payment.field.creditAccountName"/></td><td><html:select property="auxAccountKey"><html:option value=""/><html:optionsCollection property="auxAccounts"/></html:select></td></tr>
<tr><td><bean:message key="form.payment.field.debitAccountName"/></td><td><html:text property="property(debitAccount)" size="50"/></td></tr>
<tr><td><bean:message key="form.payment.field.category"/></td><td><html:select property="categoryKey"><html:option value=""/><html:optionsCollection property="categories"/></html:select></td></tr>
<tr><td><bean:message key="form.payment.field.grossAmount"/></td><td><html:text property="property(grossAmount)"/></td></tr>
<tr><td><bean:message key="form.payroll.field.other"/></td><td><html:text property="deduction.otherAmount"/> <html:text property="deduction.descriptionForOther"/></td></tr>
<tr><td><bean:message key="form.payroll.field.adjustmentAccount"/></td><td><html:text property="property(adjustmentAccount)" size="50"/> <html:text property="property(adjustmentLabel)"/></td></tr>
<tr><td><bean:message key="form.payroll.field.modifierPercentage"/></td><td><html:text property="property(modifierPercentage)" size="6"/>
  <html:checkbox property="property(modifyGrossAmount)" value="true"/><bean:message key="form.payroll.field.modifyGrossAmount"/></td></tr>
<tr><td><bean:message key="form.payroll.field.brackets"/></td><td>
<logic:iterate id="adjustmentBracketBeans" name="payrollForm" property="adjustmentBracketBeans" indexId="i">
  <html:select name="adjustmentBracketBeans" property="logic" indexed="true"><html:optionsCollection name="payrollForm" property="adjustmentBracketBeanLogics"/></html:select>
  <html:text name="adjustmentBracketBeans" property="amount" indexed="true" size="8"/> x <html:text name="adjustmentBracketBeans" property="multiplier" indexed="true" size="5"/>
  <html:checkbox name="adjustmentBracketBeans" property="deleted" indexed="true"/><bean:message key="button.delete"/><br/>
</logic:iterate></td></tr>
<tr><td><bean:message key="form.payroll.field.options"/></td><td>
  <html:checkbox property="property(skipZeroNet)" value="true"/><bean:message key="form.payroll.field.skipZeroNet"/>
  <html:checkbox property="property(usingPreferredPayAccount)" value="true"/><bean:message key="form.payroll.field.usingPreferredPayAccount"/></td></tr>
<tr><td><bean:message key="form.payroll.field.template"/></td><td><html:checkbox property="property(template)" value="true"/> <html:text property="property(templateDescription)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<h3><bean:message key="form.payroll.field.contents"/></h3>
<table>
<% for (Object o : vb.getContents()) { Databean d = (Databean) o; Object[] c = (Object[]) d.getTransientCompartment(); %>
<tr><td><input type="checkbox" name="assignedContents" value="<%= d.getKey() %>" checked="checked"/></td>
  <td><%= d instanceof TimeSheet ? ((TimeSheet) d).getText() : ((biz.raldanix.base.Payee) d).getName() %></td>
  <% if (c != null) { %><td><%= c[4] %></td><td><%= c[1] %></td><td class="net"><%= c[2] %></td><td><%= c[0] %></td><% } %></tr>
<% } %>
<% for (Databean d : vb.getUnAssignedContents()) { %>
<tr><td><input type="checkbox" name="assignedContents" value="<%= d.getKey() %>"/></td>
  <td><%= d instanceof TimeSheet ? ((TimeSheet) d).getText() : ((biz.raldanix.base.Payee) d).getName() %></td></tr>
<% } %>
</table>
<% if (stored) { %>
<button type="submit" name="method" value="update"><bean:message key="button.update"/></button>
<button type="submit" name="method" value="close"><bean:message key="button.seal"/></button>
<button type="submit" name="method" value="transferDebit"><bean:message key="button.payroll.transferDebit"/></button>
<button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
<button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
<% } else { %>
<button type="submit" name="method" value="create"><bean:message key="button.create"/></button>
<% } %>
<% } else { %>
<table>
<tr><td><bean:message key="text.description"/></td><td><bean:write name="payrollForm" property="property(label)"/></td></tr>
<tr><td><bean:message key="text.journalPage"/></td><td><bean:write name="payrollForm" property="property(journalPage)"/></td></tr>
<tr><td><bean:message key="form.payroll.field.timePeriod"/></td><td><%= payroll.getTimePeriod() %></td></tr>
<tr><td><bean:message key="form.payment.field.creditAccountName"/></td><td><bean:write name="payrollForm" property="property(auxAccount)" ignore="true"/></td></tr>
<tr><td><bean:message key="form.payment.field.debitAccountName"/></td><td><bean:write name="payrollForm" property="property(debitAccount)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<h3><bean:message key="form.payroll.field.approvals"/></h3>
<% int i = 0; if (payroll.getApprovals() != null) for (Approval a : payroll.getApprovals()) { %>
<input type="checkbox" name="approvalFlags[<%= i %>]" value="true"<%= a.isApproved() ? " checked=\"checked\"" : "" %>/>
<input type="hidden" name="approvalEnableFlags[<%= i++ %>]" value="true"/>
<%= a.getRole().getName() %> <%= a.isApproved() ? a.getApprovedByName() + " " + a.getDate() : "" %><br/>
<% } %>
<p><bean:message key="form.payroll.field.approvalStatus"/> : <span id="approvalStatus"><%= payroll.getApprovalStatus() %></span></p>
<h3><bean:message key="form.payroll.field.contents"/></h3>
<table>
<% for (Object o : vb.getContents()) { Databean d = (Databean) o; %>
<tr><% if (d instanceof Payment) { Payment p = (Payment) d; %>
  <td><%= p.getCheckNo() %></td><td><%= p.getPayeeName() %></td><td><%= p.getGrossAmount() %></td>
  <td><%= p.getDeduction() == null ? "" : p.getDeduction().getProps() %></td><td class="net"><%= p.getNetAmount() %></td>
<% } else { Object[] c = (Object[]) d.getTransientCompartment(); %>
  <td><%= d instanceof TimeSheet ? ((TimeSheet) d).getText() : ((biz.raldanix.base.Payee) d).getName() %></td>
  <% if (c != null) { %><td><%= c[4] %></td><td><%= c[1] %></td><td class="net"><%= c[2] %></td><td><%= c[0] %></td><% } %>
<% } %></tr>
<% } %>
</table>
<button type="submit" name="method" value="update"><bean:message key="button.approve"/></button>
<button type="submit" name="method" value="reopen"><bean:message key="button.reopen"/></button>
<button type="submit" name="method" value="reopenApprovedBatch"><bean:message key="button.payroll.reopenApproved"/></button>
<% if (payroll.getPaymentCreationDate() == null) { %>
<button type="submit" name="method" value="generatePayments"><bean:message key="button.payroll.generatePayments"/></button>
<% } %>
<% } %>
</html:form>
<%-- the reports of a stored batch; a new one shows none left from the list or another batch --%>
<% if (stored) { %><logic:notEmpty name="payrollForm" property="reports">
<html:form action="/payroll/batch">
<select name="reportKey"><logic:iterate id="r" name="payrollForm" property="reports"><option value="<bean:write name="r" property="key"/>"><bean:write name="r" property="title"/></option></logic:iterate></select>
<button type="submit" name="method" value="runReport"><bean:message key="button.report"/></button>
</html:form>
</logic:notEmpty><% } %>
