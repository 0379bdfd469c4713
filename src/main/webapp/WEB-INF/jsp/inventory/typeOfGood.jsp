<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ include file="crud.jspf" %>
<html:form action="<%= action %>">
<table>
<tr><td><bean:message key="form.typeOfGood.description"/></td><td><html:text property="property(description)" size="40"/></td></tr>
<tr><td><bean:message key="form.typeOfGood.prefix"/></td><td><html:text property="property(prefix)"/></td></tr>
<tr><td><bean:message key="form.typeOfGood.account"/></td><td><html:text property="property(account)" size="40"/></td></tr>
<tr><td><bean:message key="form.typeOfGood.amortizable"/></td><td><html:select property="property(amortizable)"><html:option value="false"><bean:message key="text.no"/></html:option><html:option value="true"><bean:message key="text.yes"/></html:option></html:select></td></tr>
<tr><td><bean:message key="form.typeOfGood.amortizationDuration"/></td><td><html:text property="property(amortizationDuration)"/></td></tr>
<tr><td><bean:message key="form.typeOfGood.amortizationYearlyRate"/></td><td><html:text property="property(amortizationYearlyRate)"/></td></tr>
<tr><td><bean:message key="form.typeOfGood.amortizationRule"/></td><td><html:text property="property(amortizationRule)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<%@ include file="buttons.jspf" %>
</html:form>
