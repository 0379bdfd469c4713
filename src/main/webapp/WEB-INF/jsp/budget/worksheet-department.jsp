<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html:form action="/budget/worksheet">
<table>
  <tr><td><bean:message key="form.budget.title"/></td><td><bean:write name="bgtWorksheetForm" property="bean.title"/></td></tr>
  <tr><td><bean:message key="form.budget.worksheet.department"/></td><td><html:select property="property(department)">
    <html:option value=""></html:option><html:optionsCollection property="departments"/></html:select> <html:errors property="property(department)"/></td></tr>
  <tr><td><bean:message key="form.budget.worksheet.city"/></td><td><html:select property="property(city)">
    <html:option value=""></html:option><html:optionsCollection property="cities"/></html:select></td></tr>
</table>
<button type="submit" name="method" value="showEntries"><bean:message key="button.next"/></button>
</html:form>
