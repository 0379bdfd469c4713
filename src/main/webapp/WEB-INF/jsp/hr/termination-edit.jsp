<%@ include file="taglibs.jspf" %>
<% String formName = "employmentTerminationForm", suggestPath = "/suggest/employee"; %>
<html:form action="/hr/termination">
<%@ include file="activity-head.jspf" %>
<tr><th><bean:message key="text.cause"/></th><td><html:select property="property(cause)"><html:optionsCollection property="causes"/></html:select></td></tr>
<tr><th><bean:message key="text.reason"/></th><td><html:text property="property(reason)" size="50"/></td></tr>
<tr><th><bean:message key="form.hr.employmentTermination.desertionDate"/></th><td><html:text property="property(desertionDate)" size="10"/></td></tr>
<tr><th><bean:message key="form.hr.employmentTermination.unusedVacationDays"/></th><td><logic:equal name="employmentTerminationForm" property="employeeVacationManaged" value="true"><bean:write name="employmentTerminationForm" property="property(unusedVacationDays)"/></logic:equal>
 <logic:notEqual name="employmentTerminationForm" property="employeeVacationManaged" value="true"><html:text property="property(unusedVacationDays)" size="6"/></logic:notEqual>
 <bean:message key="form.hr.employmentTermination.generatePayment"/> <html:checkbox property="property(generatePayment)" value="true"/></td></tr>
<tr><th><bean:message key="form.hr.employmentTermination.dues"/></th><td><html:text property="property(dues_amount)" size="12"/> <html:text property="property(dues_currencyCode)" size="4"/></td></tr>
<logic:notEmpty name="act" property="duesDetails"><tr><td colspan="2"><table class="list"><logic:iterate id="d" name="act" property="duesDetails">
<tr><td><bean:write name="d" property="description"/></td><td><bean:write name="d" property="amount"/></td></tr></logic:iterate></table></td></tr></logic:notEmpty>
<%@ include file="activity-tail.jspf" %>
<button type="submit" name="method" value="estimateDues"><bean:message key="button.estimateDues"/></button>
<logic:equal name="act" property="persistent" value="true">
<button type="submit" name="method" value="applyDues"><bean:message key="button.applyDues"/></button>
<button type="submit" name="method" value="undoConclude"><bean:message key="button.undoConclude"/></button></logic:equal>
</html:form>
<%@ include file="activity-foot.jspf" %>
