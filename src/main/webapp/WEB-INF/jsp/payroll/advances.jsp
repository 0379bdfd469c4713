<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<p><html:link action="/payroll/advance?method=createEmpty"><bean:message key="button.new"/></html:link>
 | <html:link action="/payroll/advance?method=read"><bean:message key="menu.advanceOnSalary.all"/></html:link>
 | <html:link action="/payroll/advance?method=readAllNotReimbursed"><bean:message key="menu.advanceOnSalary.notReimbursed"/></html:link>
 | <html:link action="/payroll/advance?method=readAllReimbursed"><bean:message key="menu.advanceOnSalary.reimbursed"/></html:link>
 | <html:link action="/payroll/advance?method=readAllNotStarted"><bean:message key="menu.advanceOnSalary.notStarted"/></html:link>
 | <html:link action="/payroll/advance?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.advanceOnSalaryForm.collection" id="row" requestURI="/do/payroll/advance?method=read" pagesize="50">
  <display:column titleKey="text.refno"><html:link action="/payroll/advance?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="key"/></html:link></display:column>
  <display:column titleKey="form.employee" property="employee.name"/>
  <display:column titleKey="text.date" property="date" format="{0,date,yyyy-MM-dd}"/>
  <display:column titleKey="form.advanceOnSalary.amount" property="amount"/>
  <display:column titleKey="form.account.balance" property="outstandingBalance"/>
  <display:column titleKey="form.advanceOnSalary.paymentsRemaining" property="paymentsRemaining"/>
  <display:column titleKey="form.advanceOnSalary.field.cashedOut" property="cashedOut"/>
  <display:column titleKey="form.advanceOnSalary.field.reimbursed" property="reimbursed"/>
  <display:column titleKey="form.payroll.field.approvalStatus" property="approvalStatus"/>
</display:table>
