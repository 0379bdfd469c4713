<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ include file="crud.jspf" %>
<html:form action="<%= action %>">
<table>
<tr><td><bean:message key="form.part.number"/></td><td><html:text property="property(partNumber)"/></td></tr>
<tr><td><bean:message key="form.part.description"/></td><td><html:text property="property(description)" size="50"/></td></tr>
<tr><td><bean:message key="form.part.manufacturer"/></td><td><html:select property="property(manufacturer)"><html:option value=""/><html:optionsCollection property="manufacturers"/></html:select></td></tr>
<tr><td><bean:message key="form.part.unit"/></td><td><html:select property="property(unit)"><html:option value=""/><html:optionsCollection property="unitsOfMeasure"/></html:select></td></tr>
<tr><td><bean:message key="form.part.typeOfGood"/></td><td><html:select property="property(typeOfGood)"><html:option value=""/><html:optionsCollection property="typesOfGood"/></html:select></td></tr>
<tr><td><bean:message key="form.part.group"/></td><td><html:select property="property(group)"><html:option value=""/><html:optionsCollection property="groups"/></html:select></td></tr>
<tr><td><bean:message key="form.part.numbered"/></td><td><html:select property="property(numbered)"><html:option value="false"><bean:message key="text.no"/></html:option><html:option value="true"><bean:message key="text.yes"/></html:option></html:select></td></tr>
<tr><td><bean:message key="form.part.shelfLife"/></td><td><html:text property="property(shelfLife)"/></td></tr>
<tr><td><bean:message key="form.part.stockRequirement"/></td><td><html:text property="property(stockRequirement)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<%@ include file="buttons.jspf" %>
</html:form>
<% if (stored) { %><html:link action="/inventory/lot?method=searchByArticleKey" paramId="partKey" paramName="partForm" paramProperty="databean.key"><bean:message key="title.inventory.lots"/></html:link><% } %>
