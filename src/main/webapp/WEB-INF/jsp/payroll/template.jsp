<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- A new batch copied from a sealed template batch. --%>
<html:form action="/payroll/batch">
<bean:message key="form.payroll.field.template"/>
<html:select property="templateKey"><html:option value=""/><html:optionsCollection property="templates"/></html:select>
<button type="submit" name="method" value="copyTemplate"><bean:message key="button.copy"/></button>
</html:form>
