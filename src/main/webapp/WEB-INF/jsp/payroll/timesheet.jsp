<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="biz.raldanix.web.forms.TimeSheetVB, biz.raldanix.payroll.TimeSheet" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A time sheet: its employee, period and daily entries; once closed, its overtime payment. --%>
<% TimeSheetVB vb = (TimeSheetVB) session.getAttribute("timeSheetForm");
   TimeSheet sheet = vb.getBean();
   boolean stored = sheet.isPersistent(), closed = sheet.isClosed(); %>
<p><%= stored ? "#" + sheet.getKey() + " " + sheet.getText() : "" %>
<% if (closed) { %> - <bean:message key="form.timeSheet.field.closed"/> <%= sheet.getClosedBy() %>
 - <bean:message key="form.timeSheet.field.overtime"/> : <span id="overtime"><%= sheet.getOvertimeAndBonusTotal() %></span><% } %>
<% if (sheet.getPayment() != null) { %> - <bean:message key="form.timeSheet.field.payment"/> : <span id="payment"><%= sheet.getPayment().getNetAmount() %></span><% } %></p>
<html:form action="/payroll/timesheet">
<table>
<tr><td><bean:message key="form.employee"/></td><td><% if (closed) { %><bean:write name="timeSheetForm" property="property(employee)"/><% } else { %><html:text property="property(employee)" size="40"/><% } %></td></tr>
<tr><td><bean:message key="form.payroll.field.timePeriod"/></td><td><% if (closed) { %><%= sheet.getTimePeriod() == null ? "" : sheet.getTimePeriod().getLabel() %><% } else { %><html:select property="timePeriodKey"><html:option value=""/><html:optionsCollection property="timePeriods"/></html:select><% } %></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<table>
<tr><th><bean:message key="form.timeSheetEntry.field.date"/></th><th><bean:message key="form.timeSheetEntry.field.timeIn"/></th><th><bean:message key="form.timeSheetEntry.field.timeOut"/></th>
<th><bean:message key="form.timeSheetEntry.field.regularHours"/></th><th><bean:message key="form.timeSheetEntry.field.bonusHours"/></th>
<th>HS 1.5</th><th>HS 2.0</th><th>TN 2.5</th><th><bean:message key="text.notes"/></th><th></th></tr>
<logic:iterate id="sheetEntries" name="timeSheetForm" property="sheetEntries" indexId="i">
<logic:notEmpty name="sheetEntries">
<tr><html:hidden name="sheetEntries" property="key" indexed="true"/>
<td><html:text name="sheetEntries" property="date" indexed="true" size="10"/></td>
<td><html:text name="sheetEntries" property="timeIn" indexed="true" size="5"/></td>
<td><html:text name="sheetEntries" property="timeOut" indexed="true" size="5"/></td>
<td><html:text name="sheetEntries" property="regularHours" indexed="true" size="4"/></td>
<td><html:text name="sheetEntries" property="bonusHours" indexed="true" size="4"/></td>
<td><html:text name="sheetEntries" property="OTRegularHours" indexed="true" size="4"/></td>
<td><html:text name="sheetEntries" property="OTDoubleHours" indexed="true" size="4"/></td>
<td><html:text name="sheetEntries" property="OTDoubleExtHours" indexed="true" size="4"/></td>
<td><html:text name="sheetEntries" property="note" indexed="true"/></td>
<td><html:checkbox name="sheetEntries" property="deleted" indexed="true"/></td></tr>
</logic:notEmpty>
</logic:iterate>
</table>
<% if (!stored) { %>
<button type="submit" name="method" value="create"><bean:message key="button.create"/></button>
<% } else if (!closed) { %>
<button type="submit" name="method" value="update"><bean:message key="button.update"/></button>
<button type="submit" name="method" value="close"><bean:message key="button.close"/></button>
<button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
<button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
<% } else { %>
<button type="submit" name="method" value="reopen"><bean:message key="button.reopen"/></button>
<% if (sheet.getPayment() == null) { %>
<button type="submit" name="method" value="generateOvertimePayment"><bean:message key="button.timeSheet.generatePayment"/></button>
<% } else { %>
<button type="submit" name="method" value="removeOvertimePayment"><bean:message key="button.timeSheet.removePayment"/></button>
<% } } %>
</html:form>
