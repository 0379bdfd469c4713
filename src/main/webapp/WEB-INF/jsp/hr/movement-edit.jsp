<%@ include file="taglibs.jspf" %>
<% String formName = "employeeMovementForm", suggestPath = "/suggest/employee"; %>
<html:form action="/hr/movement">
<%@ include file="activity-head.jspf" %>
<tr><th><bean:message key="text.type"/></th><td><bean:write name="act" property="type" ignore="true"/></td></tr>
<% java.util.Map props = ((biz.raldanix.web.forms.Viewbean) session.getAttribute(formName)).getProperties();
   for (Object k : new java.util.TreeSet(props.keySet())) { String key = (String) k; if (!key.startsWith("mvt_new_")) continue; %>
<tr><th><%= key.substring(8) %></th><td><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(props.get("mvt_old_" + key.substring(8)))) %> &rarr; <html:text property="<%= \"property(\" + key + \")\" %>"/></td></tr>
<% } %>
<%@ include file="activity-tail.jspf" %>
</html:form>
<%@ include file="activity-foot.jspf" %>
