<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Withholding payment, step 2: the closed period withheld, and the check to write.
     No category posts 0, which finds none (a blank would post null, which keeps the category chosen before). --%>
<html:form action="/withholdingPayment">
<p><bean:message key="text.type"/>: <bean:write name="withholdingPaymentForm" property="bean.type"/></p>
<table>
<% String[][] sel = { {"closedPeriodKey", "closedPeriods", "form.withholdingPayment.closedPeriod"}, {"timePeriodKey", "timePeriods", "form.payment.field.timePeriod"},
     {"auxAccountKey", "auxAccounts", "form.payment.field.creditAccount"}, {"departmentKey", "departments", "form.employee.department"},
     {"categoryKey", "categories", "form.payment.field.category"} };
   for (String[] s : sel) { %>
<tr><td><bean:message key="<%= s[2] %>"/></td><td><html:select property="<%= s[0] %>"><html:option value='<%= "categoryKey".equals(s[0]) ? "0" : "" %>'>&nbsp;</html:option><html:optionsCollection property="<%= s[1] %>"/></html:select><html:errors property="<%= s[0] %>"/></td></tr>
<% } String[][] txt = { {"classification", "form.payment.field.classification"}, {"journalPage", "form.payment.field.journalPage"},
     {"checkMemo", "form.payment.field.description"}, {"invoiceNo", "form.payment.field.invoiceNo"} };
   for (String[] s : txt) { %>
<tr><td><bean:message key="<%= s[1] %>"/></td><td><html:text property="<%= s[0] %>"/><html:errors property="<%= s[0] %>"/></td></tr>
<% } %>
<tr><td><bean:message key="form.withholdingPayment.interest"/></td><td><html:text property="property(interestAmountCurrency)" size="4"/>
  <html:text property="property(interestAmount)"/> <html:text property="property(interestReason)"/><html:errors property="property(interestAmount)"/></td></tr>
<tr><td><bean:message key="form.payment.field.adjustment"/></td><td><html:text property="property(adjustmentCurrency)" size="4"/>
  <html:text property="property(adjustment)"/> <html:text property="property(adjustmentDescription)"/><html:errors property="property(adjustment)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<button type="submit" name="method" value="showEligiblePayments"><bean:message key="button.next"/></button>
</html:form>
