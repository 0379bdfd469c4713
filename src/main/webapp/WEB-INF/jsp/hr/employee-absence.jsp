<%@ include file="taglibs.jspf" %>
<% Class recClass = biz.raldanix.hr.Absence.class; String recPath = "/employee/absence"; %>
<%@ include file="record-head.jspf" %>
<html:form action="/employee/absence"><table class="form">
<tr><th><bean:message key="text.type"/></th><td><html:select property="property(absence.type)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="types"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="text.fromDate"/></th><td><html:text property="property(absence.fromDate)" size="10"/> <bean:message key="form.employee.absence.partialOnFirstDay"/> <html:text property="property(absence.partialOnFirstDay)" size="4"/></td></tr>
<tr><th><bean:message key="text.toDate"/></th><td><html:text property="property(absence.toDate)" size="10"/> <bean:message key="form.employee.absence.partialOnLastDay"/> <html:text property="property(absence.partialOnLastDay)" size="4"/></td></tr>
<tr><th><bean:message key="form.employee.absence.daysTotal"/></th><td><bean:write name="employeeForm" property="property(absence.daysTotal)" ignore="true"/></td></tr>
<tr><th><bean:message key="text.processed"/></th><td><html:checkbox property="property(absence.processed)" value="true"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(absence.note)" rows="2" cols="50"/></td></tr>
<logic:present name="rf"><logic:notEmpty name="rf" property="selectedRecord.approvals"><logic:iterate id="a" name="rf" property="selectedRecord.approvals" type="biz.raldanix.base.Approval">
<tr><th><%= a.getRolename() %></th><td><bean:message key="form.payment.field.approval.approved"/> <html:checkbox property="<%= \"property(absence.approvalAcceptFlags.\" + a.getRolename() + \")\" %>" value="true"/>
 <bean:message key="form.payment.field.approval.rejected"/> <html:checkbox property="<%= \"property(absence.approvalRejectFlags.\" + a.getRolename() + \")\" %>" value="true"/>
 <html:text property="<%= \"property(absence.approvalMessages.\" + a.getRolename() + \")\" %>"/> <bean:write name="a" property="username" ignore="true"/></td></tr>
</logic:iterate></logic:notEmpty></logic:present>
</table><%@ include file="record-buttons.jspf" %></html:form>
