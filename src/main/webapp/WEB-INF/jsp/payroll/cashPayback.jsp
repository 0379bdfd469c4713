<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- A cash payback of an advance: its amount, date and the account it is paid into.
     No account or period posts 0, which finds none and is refused (a blank would post null, which keeps the last one). --%>
<p><bean:write name="advanceOnSalaryForm" property="beanDescription" ignore="true"/></p>
<html:form action="/payroll/advance">
<table>
<tr><td><bean:message key="form.advanceOnSalary.paybackAmount"/></td><td><html:text property="property(paybackAmount)"/>
  <html:select property="property(paybackAmountCurrency)"><html:option value="HTG">HTG</html:option><html:option value="USD">USD</html:option></html:select></td></tr>
<tr><td><bean:message key="text.date"/></td><td><html:text property="property(paybackDate)" size="10"/></td></tr>
<tr><td><bean:message key="form.payment.field.creditAccountName"/></td><td><bean:write name="advanceOnSalaryForm" property="cashAdvanceAccountNumber"/></td></tr>
<tr><td><bean:message key="form.advanceOnSalary.paybackAccount"/></td><td><html:select property="accountKey"><html:option value="0">&nbsp;</html:option><html:optionsCollection property="accounts"/></html:select></td></tr>
<tr><td><bean:message key="form.payroll.field.timePeriod"/></td><td><html:select property="timePeriodKey"><html:option value="0">&nbsp;</html:option><html:optionsCollection property="allTimePeriods"/></html:select></td></tr>
<tr><td><bean:message key="text.journalPage"/></td><td><html:text property="journalPage" size="8"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(paybackNote)"/></td></tr>
</table>
<button type="submit" name="method" value="saveCashPaybackEntry"><bean:message key="button.save"/></button>
</html:form>
