<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<logic:present role="omni,security.payroll.read">
<li><bean:message key="menu.payroll"/> :
  <html:link action="/payroll/batch?method=read"><bean:message key="menu.payroll.batches"/></html:link>
  | <html:link action="/payroll/batch?method=readUnapproved"><bean:message key="menu.payroll.unapproved"/></html:link>
  | <html:link action="/payroll/batch?method=readLatest"><bean:message key="menu.payroll.latest"/></html:link>
  | <html:link action="/payroll/batch?method=displaySearch"><bean:message key="button.search"/></html:link></li>
</logic:present>
<logic:present role="omni,security.payroll.create">
<li><bean:message key="menu.payroll.new"/> :
<% for (String t : new String[] {"fulltime", "temporary", "consultant", "contract", "intern", "overtime", "allowances", "otherallowances", "bonus", "bonusconsultant", "prize"}) { %>
  <html:link action='<%= "/payroll/batch?method=createEmpty&batchType=" + t %>'><bean:message key='<%= "menu.payroll.new." + t %>'/></html:link> |
<% } %>
  <html:link action="/payroll/batch?method=createEmpty&batchType=fromTemplate"><bean:message key="menu.payroll.new.fromTemplate"/></html:link></li>
</logic:present>
<logic:present role="omni,security.timeSheet.read">
<li><bean:message key="menu.timeSheet"/> :
  <html:link action="/payroll/timesheet?method=readOpen"><bean:message key="menu.timeSheet.open"/></html:link>
  | <html:link action="/payroll/timesheet?method=readUnpaid"><bean:message key="menu.timeSheet.unpaid"/></html:link>
  | <html:link action="/payroll/timesheet?method=readLatest"><bean:message key="menu.timeSheet.latest"/></html:link></li>
</logic:present>
<logic:present role="omni,security.timeSheet.create">
<li><html:link action="/payroll/timesheet?method=createEmpty"><bean:message key="menu.timeSheet.new"/></html:link></li>
</logic:present>
<logic:present role="omni,security.advanceOnSalary.read">
<li><bean:message key="menu.advanceOnSalary"/> :
  <html:link action="/payroll/advance?method=read"><bean:message key="menu.advanceOnSalary.all"/></html:link>
  | <html:link action="/payroll/advance?method=readAllNotReimbursed"><bean:message key="menu.advanceOnSalary.notReimbursed"/></html:link>
  | <html:link action="/payroll/advance?method=readAllReimbursed"><bean:message key="menu.advanceOnSalary.reimbursed"/></html:link>
  | <html:link action="/payroll/advance?method=readAllNotStarted"><bean:message key="menu.advanceOnSalary.notStarted"/></html:link>
  | <html:link action="/payroll/externalLoan?method=read"><bean:message key="menu.externalLoan"/></html:link></li>
</logic:present>
<logic:present role="omni,security.advanceOnSalary.create">
<li><html:link action="/payroll/advance?method=createEmpty"><bean:message key="menu.advanceOnSalary.new"/></html:link></li>
</logic:present>
<logic:present role="omni,security.payrollAdjustment.read">
<li><html:link action="/payroll/adjustment?method=read"><bean:message key="menu.payrollAdjustment"/></html:link>
<logic:present role="omni,security.payrollAdjustment.create">
  | <html:link action="/payroll/adjustment?method=createEmpty"><bean:message key="menu.payrollAdjustment.new"/></html:link>
</logic:present></li>
</logic:present>
