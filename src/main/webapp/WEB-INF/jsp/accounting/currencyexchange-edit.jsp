<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- An exchange rate between two currencies, valid over a range of dates. --%>
<html:form action="/currencyExchange"><table>
<tr><td><bean:message key="form.currencyExchange.source"/></td><td><html:text property="property(sourceCurrencyCode)" size="4"/><html:errors property="property(sourceCurrencyCode)"/></td></tr>
<tr><td><bean:message key="form.currencyExchange.target"/></td><td><html:text property="property(targetCurrencyCode)" size="4"/><html:errors property="property(targetCurrencyCode)"/></td></tr>
<tr><td><bean:message key="form.currencyExchange.multiplyRate"/></td><td><html:text property="property(multiplyRate)" size="10"/><html:errors property="property(multiplyRate)"/></td></tr>
<tr><td><bean:message key="form.currencyExchange.divideRate"/></td><td><html:text property="property(divideRate)" size="10"/><html:errors property="property(divideRate)"/></td></tr>
<tr><td><bean:message key="text.type"/></td><td><html:text property="property(exchangeRateType)" size="10"/><html:errors property="property(exchangeRateType)"/></td></tr>
<tr><td><bean:message key="form.currencyExchange.reference"/></td><td><html:text property="property(reference)" size="20"/><html:errors property="property(reference)"/></td></tr>
<tr><td><bean:message key="form.currencyExchange.validFrom"/></td><td><html:text property="property(validFrom)" size="10"/><html:errors property="property(validFrom)"/></td></tr>
<tr><td><bean:message key="form.currencyExchange.validTo"/></td><td><html:text property="property(validTo)" size="10"/><html:errors property="property(validTo)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table><jsp:include page="buttons.jsp"/></html:form>
