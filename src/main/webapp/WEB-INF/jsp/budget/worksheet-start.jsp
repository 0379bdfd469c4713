<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html:form action="/budget/worksheet">
<table>
  <tr><td><bean:message key="form.budget.worksheet.budget"/></td><td><html:select property="property(budget)">
    <html:option value=""></html:option><html:optionsCollection property="openBudgets"/></html:select> <html:errors property="property(budget)"/></td></tr>
  <tr><td><bean:message key="form.budget.worksheet.nature"/></td><td><html:select property="property(nature)">
    <html:option value=""></html:option><html:optionsCollection property="natures"/></html:select> <html:errors property="property(nature)"/></td></tr>
  <tr><td><bean:message key="form.budget.title"/></td><td><html:text property="property(title)" size="50"/> <html:errors property="property(title)"/></td></tr>
  <tr><td><bean:message key="form.budget.worksheet.type"/></td><td><html:select property="property(type)">
    <html:option value="Expense account"><bean:message key="form.budget.worksheet.type.account"/></html:option>
    <html:option value="Account group"><bean:message key="form.budget.worksheet.type.accountGroup"/></html:option></html:select> <html:errors property="property(type)"/></td></tr>
</table>
<button type="submit" name="method" value="showDepartment"><bean:message key="button.next"/></button>
</html:form>
