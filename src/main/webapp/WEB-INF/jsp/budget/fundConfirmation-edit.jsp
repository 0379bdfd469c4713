<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:form action="/budget/fundConfirmation">
<table>
  <tr><td><bean:message key="form.budget.fundConfirmation.payee"/></td><td><html:text property="property(payee)" size="40"/> <html:errors property="property(payee)"/></td></tr>
  <tr><td><bean:message key="form.budget.fundConfirmation.amount"/></td><td><html:text property="property(amount_amount)" size="12"/>
    <html:text property="property(amount_currencyCode)" size="4"/> <html:errors property="property(amount_amount)"/> <html:errors property="property(amount_currencyCode)"/></td></tr>
  <tr><td><bean:message key="form.budget.fundConfirmation.account"/></td><td><html:text property="property(account)" size="40"/> <html:errors property="property(account)"/></td></tr>
  <tr><td><bean:message key="form.budget.fundConfirmation.period"/></td><td><html:select property="property(period)">
    <html:option value=""></html:option><html:optionsCollection property="openPeriods"/></html:select> <html:errors property="property(period)"/></td></tr>
  <tr><td><bean:message key="form.budget.worksheet.department"/></td><td><html:select property="property(department)">
    <html:option value=""></html:option><html:optionsCollection property="headDepartments"/></html:select> <html:errors property="property(department)"/></td></tr>
  <tr><td><bean:message key="form.budget.fundConfirmation.category"/></td><td><html:select property="property(category)">
    <html:option value=""></html:option><html:optionsCollection property="categories"/></html:select></td></tr>
  <tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
  <tr><td><bean:message key="form.budget.fundConfirmation.budgetRef"/></td><td><b><bean:write name="bgtFundConfirmationForm" property="bean.budgetRef" ignore="true"/></b></td></tr>
</table>
<button type="submit" name="method" value="verify"><bean:message key="button.verify"/></button>
<logic:equal name="bgtFundConfirmationForm" property="bean.persistent" value="false">
  <button type="submit" name="method" value="createPartial"><bean:message key="button.save"/></button>
</logic:equal>
<logic:equal name="bgtFundConfirmationForm" property="bean.persistent" value="true">
  <button type="submit" name="method" value="updatePartial"><bean:message key="button.save"/></button>
  <button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
</logic:equal>
</html:form>
