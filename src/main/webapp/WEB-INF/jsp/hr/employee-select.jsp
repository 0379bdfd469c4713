<%@ include file="taglibs.jspf" %>
<bean:define id="emp" name="employeeForm" property="bean" type="biz.raldanix.base.Employee"/>
<h2><bean:write name="emp" property="name"/> [<bean:write name="emp" property="key"/>]</h2>
<table class="form">
<tr><th><bean:message key="form.employee.title"/></th><td><bean:write name="emp" property="title"/></td></tr>
<tr><th><bean:message key="form.employee.type"/></th><td><bean:write name="employeeForm" property="employeeType"/></td></tr>
<tr><th><bean:message key="form.employee.department"/></th><td><logic:present name="emp" property="department"><bean:write name="emp" property="department.name"/></logic:present></td></tr>
<tr><th><bean:message key="form.employee.birthDate"/></th><td><bean:write name="employeeForm" property="property(birthDate)"/></td></tr>
<tr><th><bean:message key="form.employee.maritalStatus"/></th><td><bean:write name="employeeForm" property="maritalStatus"/></td></tr>
<tr><th><bean:message key="form.employee.salary"/></th><td><bean:write name="employeeForm" property="salary"/></td></tr>
<tr><th><bean:message key="form.employee.active"/></th><td><bean:write name="emp" property="active"/></td></tr>
<tr><th><bean:message key="form.employee.startDate"/></th><td><bean:write name="employeeForm" property="property(hiredDate)"/></td></tr>
<tr><th><bean:message key="form.employee.endDate"/></th><td><bean:write name="employeeForm" property="property(terminatedDate)"/></td></tr>
<tr><th><bean:message key="form.payee.deactivationDate"/></th><td><bean:write name="employeeForm" property="property(deactivationDate)"/></td></tr>
</table>
<p><html:link action="/employee?method=edit"><bean:message key="button.edit"/></html:link>
<% String[][] recs = {{"contact", "title.employee.contacts"}, {"family", "title.employee.family"}, {"reference", "title.employee.references"},
   {"education", "title.employee.education"}, {"language", "title.employee.spokenLanguage"}, {"skill", "title.employee.skill"},
   {"experience", "title.employee.workExperience"}, {"photo", "title.employee.photo"}, {"absence", "title.employee.absence"},
   {"timeBenefit", "title.employee.timeBenefit"}, {"insurance", "title.employee.insurance"}, {"sanction", "title.employee.sanction"}};
   for (String[] r : recs) { %>
 | <html:link action="<%= \"/employee/\" + r[0] + \"?method=display\" %>"><bean:message key="<%= r[1] %>"/></html:link>
<% } %></p>
<p><html:link action="/hr/activation?method=createEmpty" paramId="empkey" paramName="emp" paramProperty="key"><bean:message key="title.activation.edit"/></html:link>
 | <html:link action="/hr/movement?method=createEmpty" paramId="empkey" paramName="emp" paramProperty="key"><bean:message key="title.movement.edit"/></html:link>
 | <html:link action="/hr/termination?method=createEmpty" paramId="empkey" paramName="emp" paramProperty="key"><bean:message key="title.termination.edit"/></html:link>
 | <html:link action="/hr/unpaidLeave?method=createEmpty" paramId="empkey" paramName="emp" paramProperty="key"><bean:message key="title.unpaidLeave.edit"/></html:link></p>
<html:form action="/employee">
 <bean:message key="form.employee.reason"/> <input type="text" name="rezon"/>
 <button type="submit" name="method" value="deactivate"><bean:message key="button.deactivate"/></button>
 <button type="submit" name="method" value="reactivate"><bean:message key="button.reactivate"/></button>
</html:form>
<h3><bean:message key="title.employee.correspondence"/></h3>
<table class="list"><logic:iterate id="cr" name="employeeForm" property="correspondenceRecords" indexId="i">
<tr><td><bean:write name="cr" property="correspondence.description"/></td><td><bean:write name="cr" property="datestamp" format="yyyy-MM-dd"/></td>
<td><html:form action="/employee"><input type="hidden" name="property(cr_index)" value="<%= i %>"/><button type="submit" name="method" value="showCorrespondence"><bean:message key="button.show"/></button></html:form></td></tr>
</logic:iterate></table>
<html:form action="/employee">
 <html:select property="property(correspondence_selected)"><html:option value=""/><html:optionsCollection property="correspondenceLists"/></html:select>
 <bean:message key="form.correspondence.signedDate"/> <html:text property="property(correspondence_signedDate)" size="10"/>
 <bean:message key="form.correspondence.memo"/> <html:text property="property(correspondence_memo)"/>
 <input type="hidden" name="property(cr_index)" value=""/>
 <button type="submit" name="method" value="applyCorrespondence"><bean:message key="button.add"/></button>
</html:form>
<h3><bean:message key="title.auditTrail"/></h3>
<% org.apache.struts.util.MessageResources res = (org.apache.struts.util.MessageResources) application.getAttribute(org.apache.struts.Globals.MESSAGES_KEY); %>
<table class="list"><logic:iterate id="t" name="employeeForm" property="auditTrails">
<tr><td><bean:write name="t" property="datestamp" format="yyyy-MM-dd HH:mm"/></td><td><bean:write name="t" property="username"/></td><td><bean:define id="k" name="t" property="message" type="java.lang.String"/><%= res.isPresent(request.getLocale(), k) ? res.getMessage(request.getLocale(), k) : k %></td><td><bean:write name="t" property="userMessage"/></td></tr>
</logic:iterate></table>
