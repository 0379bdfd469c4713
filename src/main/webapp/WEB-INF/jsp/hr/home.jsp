<%@ include file="taglibs.jspf" %>
<jsp:useBean id="hrHome" class="biz.raldanix.web.forms.hr.HomeVB" scope="request"/>
<% boolean omni = request.isUserInRole("omni");
   hrHome.setCurrentUser(request.getRemoteUser());
   hrHome.setManageConsultants(omni || request.isUserInRole(hrHome.getSecurityProperty("employee consultants")));
   hrHome.setManageAllowances(omni || request.isUserInRole(hrHome.getSecurityProperty("employee allowances")));
   hrHome.setViewManaged(omni || request.isUserInRole(hrHome.getSecurityProperty("employee viewManaged")));
   hrHome.setManageSubsidies(omni || request.isUserInRole(hrHome.getSecurityProperty("employee subsidies")));
   String[][] queues = {
     {"activationApprovalQueue", "/hr/activation", "title.hr.home.activationApprovalQueue", "employment activation read"},
     {"inconclusiveEmploymentActivations", "/hr/activation", "title.hr.home.inconclusiveActivations", "employment activation read"},
     {"movementApprovalQueue", "/hr/movement", "title.hr.home.movementApprovalQueue", "employee movement read"},
     {"inconclusiveMovements", "/hr/movement", "title.hr.home.inconclusiveMovements", "employee movement read"},
     {"terminationApprovalQueue", "/hr/termination", "title.hr.home.terminationApprovalQueue", "employment termination read"},
     {"inconclusiveEmploymentTerminations", "/hr/termination", "title.hr.home.inconclusiveTerminations", "employment termination read"},
     {"unpaidLeaveApprovalQueue", "/hr/unpaidLeave", "title.hr.home.unpaidLeaveApprovalQueue", "unpaid leave read"},
     {"inconclusiveUnpaidLeaves", "/hr/unpaidLeave", "title.hr.home.inconclusiveUnpaidLeaves", "unpaid leave read"},
     {"activeUnpaidLeaves", "/hr/unpaidLeave", "title.hr.home.activeUnpaidLeaves", "unpaid leave read"}}; %>
<% for (String[] q : queues) { if (!omni && !request.isUserInRole(hrHome.getSecurityProperty(q[3]))) continue; %>
<h3><bean:message key="<%= q[2] %>"/></h3>
<table class="list"><logic:iterate id="r" name="hrHome" property="<%= q[0] %>" type="biz.raldanix.hr.EmploymentActivity">
<tr><td><html:link action="<%= q[1] + \"?method=edit\" %>" paramId="key" paramName="r" paramProperty="key"><bean:write name="r" property="employee.name"/></html:link></td>
<td><bean:write name="r" property="effectiveDate" format="yyyy-MM-dd"/></td><td><bean:write name="r" property="approvalStatus" ignore="true"/></td></tr>
</logic:iterate></table>
<% } %>
<% if (omni || request.isUserInRole(hrHome.getSecurityProperty("absence read"))) {
   String[][] absences = {{"unapprovedEmployeeAbsences", "title.hr.home.unapprovedAbsences"}, {"employeesAbsent", "title.hr.home.employeesAbsent"}, {"upcomingEmployeeAbsences", "title.hr.home.upcomingAbsences"}};
   for (String[] q : absences) { %>
<h3><bean:message key="<%= q[1] %>"/></h3>
<table class="list"><logic:iterate id="r" name="hrHome" property="<%= q[0] %>" type="biz.raldanix.hr.Absence">
<tr><td><html:link action="/employee/absence?method=displaySelected" paramId="key" paramName="r" paramProperty="key"><bean:write name="r" property="employee.name"/></html:link></td><td><bean:write name="r" property="dates" ignore="true"/></td></tr>
</logic:iterate></table>
<% } } %>
<% if (omni || request.isUserInRole(hrHome.getSecurityProperty("advance read"))) { %>
<h3><bean:message key="title.hr.home.deferredAdvances"/></h3>
<table class="list"><logic:iterate id="r" name="hrHome" property="deferredAdvances">
<tr><td><bean:write name="r" property="employee.name"/></td><td><bean:write name="r" property="amount"/></td><td><bean:write name="r" property="outstandingBalance" ignore="true"/></td></tr>
</logic:iterate></table>
<logic:notEmpty name="hrHome" property="advanceTotals"><p><bean:message key="title.hr.home.advanceTotals"/>: <bean:write name="hrHome" property="advanceTotals.amount"/>, <bean:write name="hrHome" property="advanceTotals.balance"/> (<bean:write name="hrHome" property="advanceTotals.count"/>)</p></logic:notEmpty>
<% } %>
<% if (omni || request.isUserInRole(hrHome.getSecurityProperty("employee read"))) { %>
<h3><bean:message key="title.hr.home.charts"/></h3>
<bean:define id="chartUrl" type="java.lang.String"><bean:message bundle="resources.StaticResources" key="hr.chart.url"/></bean:define>
<img src="<%= chartUrl %><bean:write name="hrHome" property="ageChart" filter="false"/>" alt="age"/>
<img src="<%= chartUrl %><bean:write name="hrHome" property="seniorityChart" filter="false"/>" alt="seniority"/>
<h3><bean:message key="title.hr.home.employeesByCity"/></h3>
<table class="list"><logic:iterate id="c" name="hrHome" property="employeesByCity" type="biz.raldanix.web.forms.hr.HomeVB.CityCount">
<tr><th><html:link action="/employee?method=read" paramId="ville" paramName="c" paramProperty="city"><bean:write name="c" property="city"/></html:link></th>
<td><% for (java.util.Map.Entry<String, Integer> e : c.getTypeCount().entrySet()) { %>
<a href="<html:rewrite action="/employee"/>?method=read&amp;ville=<%= java.net.URLEncoder.encode(c.getCity(), "UTF-8") %>&amp;type=<%= java.net.URLEncoder.encode(e.getKey(), "UTF-8") %>"><%= e.getKey() %>: <%= e.getValue() %></a>
<% } %></td></tr></logic:iterate></table>
<% } %>
