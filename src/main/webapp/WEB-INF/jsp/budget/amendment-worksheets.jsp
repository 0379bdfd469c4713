<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html:form action="/budget/amendment">
<table>
  <tr><td><bean:message key="form.budget.title"/></td><td><bean:write name="bgtAmendmentForm" property="bean.title"/></td></tr>
  <tr><td><bean:message key="form.budget.amendment.worksheet"/></td><td><html:select property="property(entry)">
    <html:option value=""></html:option><html:optionsCollection property="worksheets"/></html:select> <html:errors property="property(entry)"/></td></tr>
</table>
<button type="submit" name="method" value="startAmendment"><bean:message key="button.next"/></button>
</html:form>
