<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,biz.raldanix.web.TraceViewer" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<% String[] fields = { "users", "dateFrom", "dateTo", "time", "refClass", "activity", "descr" };
   for (String f : fields) pageContext.setAttribute(f, request.getParameter(f) == null ? "" : request.getParameter(f));
   if (request.getParameter("dateFrom") != null) {
     List<String[]> rows = new ArrayList<String[]>();
     try {
       String log = new TraceViewer().search(request.getRemoteUser(), "fr_HT", request.getParameter("users"),
           request.getParameter("dateFrom"), request.getParameter("dateTo"), request.getParameter("time"),
           request.getParameter("refClass"), request.getParameter("activity"), request.getParameter("descr"));
       for (String row : log.split("\n")) if (row.length() > 0) rows.add(row.split("~", -1));
     } catch (Exception e) {
       pageContext.setAttribute("traceError", e.getMessage());
     }
     pageContext.setAttribute("rows", rows);
   } %>
<form method="get" action="<%= request.getContextPath() %>/do/trace">
<table>
<% for (String f : fields) { %>
<tr><td><bean:message key='<%= "form.trace." + f %>'/></td><td><input type="text" name="<%= f %>" value="<bean:write name='<%= f %>'/>"/></td></tr>
<% } %>
</table>
<input type="submit" value="<bean:message key="button.search"/>"/>
</form>
<logic:present name="traceError"><p class="error"><bean:write name="traceError"/></p></logic:present>
<logic:present name="rows">
<table class="list">
<tr><th><bean:message key="form.trace.user"/></th><th><bean:message key="form.user.fullName"/></th><th><bean:message key="form.user.groupName"/></th>
<th><bean:message key="form.trace.date"/></th><th><bean:message key="form.trace.time"/></th><th><bean:message key="form.trace.ip"/></th>
<th><bean:message key="form.trace.refClass"/></th><th><bean:message key="form.trace.activity"/></th><th><bean:message key="form.trace.descr"/></th><th><bean:message key="form.trace.indicator"/></th></tr>
<logic:iterate name="rows" id="row"><tr><logic:iterate name="row" id="field"><td><bean:write name="field"/></td></logic:iterate></tr></logic:iterate>
</table>
</logic:present>
