<%@ include file="taglibs.jspf" %>
<bean:define id="emp" name="employeeForm" property="bean" type="biz.raldanix.base.Employee"/>
<h2><html:link action="/employee?method=select" paramId="key" paramName="emp" paramProperty="key"><bean:write name="emp" property="name"/></html:link></h2>
<html:form action="/employee/sanction"><table class="form">
<tr><th><bean:message key="form.employee.sanction"/></th><td><html:text property="property(sanctionHours)" size="6"/></td></tr>
<tr><th><bean:message key="form.employee.sanction.expiration"/></th><td><html:text property="property(sanctionExpirationDate)" size="10"/></td></tr>
<tr><th><bean:message key="text.reason"/></th><td><html:text property="property(reasonForSanction)" size="50"/></td></tr>
</table><button type="submit" name="method" value="save"><bean:message key="button.save"/></button></html:form>
