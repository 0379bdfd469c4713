<%@ include file="taglibs.jspf" %>
<% String path = ((org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY)).getPath(); %>
<p><html:link action="<%= path + \"?method=createEmpty\" %>"><bean:message key="button.new"/></html:link></p>
<% String formName = path.equals("/hr/activation") ? "employmentActivationForm" : path.equals("/hr/movement") ? "employeeMovementForm"
     : path.equals("/hr/termination") ? "employmentTerminationForm" : "unpaidLeaveForm"; %>
<display:table name="<%= \"sessionScope.\" + formName + \".collection\" %>" id="row" requestURI="<%= \"/do\" + path + \"?method=read\" %>" pagesize="50">
 <display:column titleKey="form.hr.employee"><html:link action="<%= path + \"?method=edit\" %>" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="employee.name"/></html:link></display:column>
 <display:column property="effectiveDate" titleKey="text.effectiveDate" format="{0,date,yyyy-MM-dd}"/>
 <display:column property="approvalStatus" titleKey="form.hr.approvalStatus"/>
 <display:column property="concluded" titleKey="text.concluded"/>
 <display:column property="conclusionScheduled" titleKey="form.hr.conclusionScheduled"/>
</display:table>
