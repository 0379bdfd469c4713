<%@ include file="taglibs.jspf" %>
<% Class recClass = biz.raldanix.hr.EmployeeEducation.class; String recPath = "/employee/education"; %>
<%@ include file="record-head.jspf" %>
<html:form action="/employee/education"><table class="form">
<tr><th><bean:message key="form.employee.education.institution"/></th><td><html:text property="property(edu.institution)" size="40"/></td></tr>
<tr><th><bean:message key="form.employee.country"/></th><td><html:text property="property(edu.country)"/></td></tr>
<tr><th><bean:message key="text.fromDate"/></th><td><html:text property="property(edu.fromDate)" size="10"/></td></tr>
<tr><th><bean:message key="text.toDate"/></th><td><html:text property="property(edu.toDate)" size="10"/></td></tr>
<tr><th><bean:message key="form.employee.education.areaOfStudy"/></th><td><html:text property="property(edu.areaOfStudy)"/></td></tr>
<tr><th><bean:message key="text.type"/></th><td><html:select property="property(edu.type)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="types"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="form.employee.education.level"/></th><td><html:select property="property(edu.level)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="levels"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="form.employee.title"/></th><td><html:text property="property(edu.title)"/></td></tr>
<tr><th><bean:message key="form.employee.education.highestLevel"/></th><td><html:checkbox property="property(edu.highestLevel)" value="true"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(edu.note)" rows="2" cols="50"/></td></tr>
</table><%@ include file="record-buttons.jspf" %></html:form>
