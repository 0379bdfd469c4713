<%@ include file="taglibs.jspf" %>
<% Class recClass = biz.raldanix.hr.EmployeeWorkExperience.class; String recPath = "/employee/experience"; %>
<%@ include file="record-head.jspf" %>
<html:form action="/employee/experience"><table class="form">
<tr><th><bean:message key="form.employee.workExperience.employer"/></th><td><html:text property="property(hist.employer)" size="40"/></td></tr>
<tr><th><bean:message key="form.employee.country"/></th><td><html:text property="property(hist.country)"/></td></tr>
<tr><th><bean:message key="form.employee.phones"/></th><td><html:text property="property(hist.phone)"/></td></tr>
<tr><th><bean:message key="form.employee.address"/></th><td><html:text property="property(hist.address)" size="50"/></td></tr>
<tr><th><bean:message key="form.employee.workExperience.manager"/></th><td><html:text property="property(hist.managerName)"/> <html:text property="property(hist.managerEmail)"/> <html:text property="property(hist.managerPhone)" size="12"/></td></tr>
<tr><th><bean:message key="form.employee.salary"/></th><td><html:text property="property(hist.salaryAmount)" size="10"/> <html:text property="property(hist.salaryCurrencyCode)" size="4"/> <html:select property="property(hist.salaryFrequency)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="frequencies"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="form.employee.workExperience.position"/></th><td><html:text property="property(hist.position)"/> <html:text property="property(hist.positionType)" size="12"/> <html:select property="property(hist.positionLevel)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="levels"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="text.fromDate"/></th><td><html:text property="property(hist.fromDate)" size="10"/></td></tr>
<tr><th><bean:message key="text.toDate"/></th><td><html:text property="property(hist.toDate)" size="10"/></td></tr>
<tr><th><bean:message key="form.employee.workExperience.hoursPerWeek"/></th><td><html:text property="property(hist.hoursPerWeek)" size="4"/></td></tr>
<tr><th><bean:message key="form.employee.workExperience.primaryDuties"/></th><td><html:textarea property="property(hist.primaryDuties)" rows="2" cols="50"/></td></tr>
<tr><th><bean:message key="form.employee.workExperience.reasonForLeaving"/></th><td><html:text property="property(hist.reasonForLeaving)" size="50"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(hist.note)" rows="2" cols="50"/></td></tr>
</table><%@ include file="record-buttons.jspf" %></html:form>
