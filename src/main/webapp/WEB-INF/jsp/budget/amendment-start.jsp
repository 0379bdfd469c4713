<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html:form action="/budget/amendment">
<table>
  <tr><td><bean:message key="form.budget.title"/></td><td><html:text property="property(title)" size="50"/> <html:errors property="property(title)"/></td></tr>
  <tr><td><bean:message key="form.budget.worksheet.budget"/></td><td><html:select property="property(budget)">
    <html:option value=""></html:option><html:optionsCollection property="activatedBudgets"/></html:select> <html:errors property="property(budget)"/></td></tr>
</table>
<button type="submit" name="method" value="showWorksheets"><bean:message key="button.next"/></button>
</html:form>
