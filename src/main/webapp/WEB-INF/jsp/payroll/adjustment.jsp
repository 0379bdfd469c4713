<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- A payroll adjustment: the amount a payroll of its type adds to (or takes from) an employee's pay. --%>
<% biz.raldanix.payroll.PayrollAdjustment adj = ((biz.raldanix.web.forms.PayrollAdjustmentVB) session.getAttribute("payrollAdjustmentForm")).getBean();
   boolean stored = adj.isPersistent(); %>
<p><%= stored ? "#" + adj.getKey() : "" %> <% if (adj.isCashedOut()) { %> - <bean:message key="form.advanceOnSalary.field.cashedOut"/> <%= adj.getCashedOutDate() %><% } %></p>
<html:form action="/payroll/adjustment">
<table>
<tr><td><bean:message key="form.employee"/></td><td><html:text property="property(employee)" size="40"/>
  <% if (adj.getEmployee() != null) { %><bean:write name="payrollAdjustmentForm" property="employeeSalary"/><% } %></td></tr>
<tr><td><bean:message key="text.type"/></td><td><html:select property="property(payrollType)"><html:option value=""/><html:optionsCollection property="payrollTypes"/></html:select></td></tr>
<tr><td><bean:message key="text.date"/></td><td><html:text property="property(date)" size="10"/></td></tr>
<tr><td><bean:message key="form.payrollAdjustment.effectiveDate"/></td><td><html:text property="property(effectiveDate)" size="10"/></td></tr>
<tr><td><bean:message key="form.advanceOnSalary.amount"/></td><td><html:text property="property(amount)"/>
  <html:select property="property(amountCurrencyCode)"><html:option value="HTG">HTG</html:option><html:option value="USD">USD</html:option></html:select></td></tr>
<tr><td><bean:message key="form.payrollAdjustment.expenseAccount"/></td><td><html:text property="property(expenseAccount)" size="50"/></td></tr>
<tr><td><bean:message key="form.payrollAdjustment.annotation"/></td><td><html:text property="property(annotation)" size="40"/></td></tr>
<tr><td><bean:message key="form.payroll.field.options"/></td><td>
  <html:checkbox property="property(taxable)" value="true"/><bean:message key="form.payrollAdjustment.taxable"/>
  <html:checkbox property="property(bonusPayable)" value="true"/><bean:message key="form.payrollAdjustment.bonusPayable"/>
  <html:checkbox property="property(sealStamped)" value="true"/><bean:message key="form.payrollAdjustment.sealed"/>
  <html:checkbox property="overrideMaxAdjustment" value="true"/><bean:message key="form.payrollAdjustment.overrideMax"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<% if (stored) { %>
<button type="submit" name="method" value="update"><bean:message key="button.update"/></button>
<button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
<button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
<% } else { %>
<button type="submit" name="method" value="create"><bean:message key="button.create"/></button>
<% } %>
</html:form>
