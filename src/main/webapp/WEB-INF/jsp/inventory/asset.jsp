<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ include file="crud.jspf" %>
<html:form action="<%= action %>">
<table>
<tr><td><bean:message key="form.asset.part"/></td><td><html:select property="partKey"><html:option value=""/><html:optionsCollection property="parts"/></html:select></td></tr>
<tr><td><bean:message key="form.asset.locationOfUse"/></td><td><html:select property="locationKey"><html:option value=""/><html:optionsCollection property="locations"/></html:select></td></tr>
<tr><td><bean:message key="form.employee.department"/></td><td><html:select property="property(department)"><html:option value=""/><html:optionsCollection property="departments"/></html:select></td></tr>
<tr><td><bean:message key="form.asset.assetTag"/></td><td><html:text property="property(assetTag)"/></td></tr>
<tr><td><bean:message key="form.inventory.description"/></td><td><html:text property="property(description)" size="40"/></td></tr>
<tr><td><bean:message key="form.inventory.color"/></td><td><html:text property="property(color)"/></td></tr>
<tr><td><bean:message key="form.inventory.serialNumber"/></td><td><html:text property="property(serialNumber)"/></td></tr>
<tr><td><bean:message key="form.inventory.modelYear"/></td><td><html:text property="property(modelYear)"/></td></tr>
<tr><td><bean:message key="form.asset.placedInServiceBy"/></td><td><html:text property="property(placedInServiceBy)"/></td></tr>
<tr><td><bean:message key="form.asset.dateInService"/></td><td><html:text property="property(dateInService)"/></td></tr>
<tr><td><bean:message key="form.asset.cost"/></td><td><html:text property="property(cost)"/><html:text property="property(costCurrencyCode)"/></td></tr>
<tr><td><bean:message key="form.asset.currentValue"/></td><td><html:text property="property(currentValue)"/><html:text property="property(currentValueCurrencyCode)"/></td></tr>
<tr><td><bean:message key="form.typeOfGood.amortizationDuration"/></td><td><html:text property="property(amortizationDuration)"/></td></tr>
<tr><td><bean:message key="form.asset.amortizationYearsRemaining"/></td><td><html:text property="property(amortizationYearsRemaining)"/></td></tr>
<tr><td><bean:message key="form.typeOfGood.amortizationYearlyRate"/></td><td><html:text property="property(amortizationYearlyRate)"/></td></tr>
<tr><td><bean:message key="form.typeOfGood.amortizationRule"/></td><td><html:text property="property(amortizationRule)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<%@ include file="buttons.jspf" %>
</html:form>
