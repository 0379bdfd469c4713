<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ include file="crud.jspf" %>
<html:form action="<%= action %>">
<table>
<tr><td><bean:message key="form.unitOfMeasure.acronym"/></td><td><html:text property="property(acronym)"/></td></tr>
<tr><td><bean:message key="form.unitOfMeasure.unit"/></td><td><html:text property="property(unit)"/></td></tr>
<tr><td><bean:message key="form.unitOfMeasure.quantityPerUnit"/></td><td><html:text property="property(quantityPerUnit)"/></td></tr>
<tr><td><bean:message key="form.unitOfMeasure.i18nUnit"/></td><td><html:text property="property(i18nUnit)" size="40"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<%@ include file="buttons.jspf" %>
</html:form>
