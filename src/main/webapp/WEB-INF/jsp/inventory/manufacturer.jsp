<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ include file="crud.jspf" %>
<html:form action="<%= action %>">
<table>
<tr><td><bean:message key="form.manufacturer.name"/></td><td><html:text property="property(name)" size="40"/></td></tr>
<tr><td><bean:message key="form.manufacturer.type"/></td><td><html:text property="property(type)"/></td></tr>
<tr><td><bean:message key="form.manufacturer.phone"/></td><td><html:text property="property(phone)"/></td></tr>
<tr><td><bean:message key="form.manufacturer.fax"/></td><td><html:text property="property(fax)"/></td></tr>
<tr><td><bean:message key="form.manufacturer.email"/></td><td><html:text property="property(email)"/></td></tr>
<tr><td><bean:message key="form.manufacturer.url"/></td><td><html:text property="property(url)" size="40"/></td></tr>
<tr><td><bean:message key="form.manufacturer.contact"/></td><td><html:text property="property(contact)"/></td></tr>
<tr><td><bean:message key="form.manufacturer.contactTel"/></td><td><html:text property="property(contactTel)"/></td></tr>
<tr><td><bean:message key="form.manufacturer.contactTitle"/></td><td><html:text property="property(contactTitle)"/></td></tr>
<tr><td><bean:message key="form.address.street"/></td><td><html:text property="property(address_street)" size="40"/></td></tr>
<tr><td><bean:message key="form.address.zone"/></td><td><html:text property="property(address_zone)"/></td></tr>
<tr><td><bean:message key="form.address.city"/></td><td><html:text property="property(address_city)"/></td></tr>
<tr><td><bean:message key="form.address.postalCode"/></td><td><html:text property="property(address_postalCode)"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<%@ include file="buttons.jspf" %>
</html:form>
