<%@ include file="taglibs.jspf" %>
<bean:define id="emp" name="employeeForm" property="bean" type="biz.raldanix.base.Employee"/>
<h2><html:link action="/employee?method=select" paramId="key" paramName="emp" paramProperty="key"><bean:write name="emp" property="name"/></html:link></h2>
<html:form action="/employee/insurance"><table class="form">
<tr><th><bean:message key="form.employee.insurance.option"/></th><td><html:text property="property(insurancePlan)"/></td></tr>
<tr><th><bean:message key="text.effectiveDate"/></th><td><html:text property="property(insuranceEffectiveDate)" size="10"/></td></tr>
<tr><th><bean:message key="form.employee.insurance.familyIncluded"/></th><td><html:checkbox property="property(insuranceFamilyIncluded)" value="true"/></td></tr>
</table><button type="submit" name="method" value="save"><bean:message key="button.save"/></button></html:form>
