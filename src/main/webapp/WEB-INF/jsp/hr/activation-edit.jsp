<%@ include file="taglibs.jspf" %>
<% String formName = "employmentActivationForm", suggestPath = "/suggest/inactiveEmployee"; %>
<html:form action="/hr/activation">
<%@ include file="activity-head.jspf" %>
<tr><th><bean:message key="form.hr.employmentActivation.newhire"/></th><td><bean:write name="act" property="newhire"/></td></tr>
<%@ include file="activity-tail.jspf" %>
</html:form>
<%@ include file="activity-foot.jspf" %>
