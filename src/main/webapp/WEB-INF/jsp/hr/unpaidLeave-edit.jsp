<%@ include file="taglibs.jspf" %>
<% String formName = "unpaidLeaveForm", suggestPath = "/suggest/employee"; %>
<html:form action="/hr/unpaidLeave">
<%@ include file="activity-head.jspf" %>
<tr><th><bean:message key="text.cause"/></th><td><html:select property="property(cause)"><html:optionsCollection property="causes"/></html:select></td></tr>
<tr><th><bean:message key="text.reason"/></th><td><html:text property="property(reason)" size="50"/></td></tr>
<tr><th><bean:message key="form.hr.unpaidLeave.returnDate"/></th><td><html:text property="property(returnDate)" size="10"/>
 <bean:message key="form.hr.unpaidLeave.processReturnAutomatically"/> <html:checkbox property="property(processReturnAutomatically)" value="true"/></td></tr>
<%@ include file="activity-tail.jspf" %>
<logic:equal name="act" property="concluded" value="true"><button type="submit" name="method" value="processReturn"><bean:message key="button.processReturn"/></button></logic:equal>
</html:form>
<%@ include file="activity-foot.jspf" %>
