<%@ include file="taglibs.jspf" %>
<% Class recClass = biz.raldanix.hr.TimeBenefit.class; String recPath = "/employee/timeBenefit"; %>
<%@ include file="record-head.jspf" %>
<logic:present name="rf"><p><bean:write name="rf" property="recordDescription" ignore="true"/></p></logic:present>
<html:form action="/employee/timeBenefit"><table class="form">
<tr><th><bean:message key="text.type"/></th><td><html:select property="property(timeBenefit.type)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="types"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(timeBenefit.note)" rows="2" cols="50"/></td></tr>
</table><%@ include file="record-buttons.jspf" %>
<h3><bean:message key="form.employee.timeBenefit.initiate"/></h3>
<bean:message key="form.employee.timeBenefit.year"/> <html:text property="property(timeBenefit.year1)" size="5"/> <bean:message key="form.employee.timeBenefit.days"/> <html:text property="property(timeBenefit.days1)" size="5"/>
<bean:message key="form.employee.timeBenefit.year"/> <html:text property="property(timeBenefit.year2)" size="5"/> <bean:message key="form.employee.timeBenefit.days"/> <html:text property="property(timeBenefit.days2)" size="5"/>
<button type="submit" name="method" value="initiate"><bean:message key="button.initiate"/></button>
<h3><bean:message key="form.employee.timeBenefit.adjust"/></h3>
<bean:message key="form.employee.timeBenefit.year"/> <html:text property="property(timeBenefit.year)" size="5"/> <bean:message key="form.employee.timeBenefit.days"/> <html:text property="property(timeBenefit.days)" size="5"/>
<bean:message key="text.notes"/> <html:text property="property(timeBenefit.adjustNote)"/>
<button type="submit" name="method" value="adjust"><bean:message key="button.adjust"/></button>
</html:form>
