<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- First step of a new batch: its region and currency. --%>
<p><bean:write name="payrollForm" property="i18nType"/></p>
<html:form action="/payroll/batch">
<table>
<tr><td><bean:message key="form.payroll.region"/></td><td><html:select property="bean.region"><html:option value=""/>
  <html:option value="Port-au-Prince">Port-au-Prince</html:option><html:option value="Province">Province</html:option><html:option value="Cap">Cap</html:option></html:select></td></tr>
<tr><td><bean:message key="form.currency"/></td><td><html:select property="bean.currency"><html:option value=""/>
  <html:option value="HTG">HTG</html:option><html:option value="USD">USD</html:option></html:select></td></tr>
</table>
<button type="submit" name="method" value="showBatchEntry"><bean:message key="button.next"/></button>
</html:form>
