<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Withholding payment, step 1: the withheld tax or contribution to remit. --%>
<html:form action="/withholdingPayment">
<p><bean:message key="text.type"/> <html:select property="bean.type"><html:option value=""/><html:optionsCollection property="allTypes"/></html:select>
<html:errors property="viewBean.type"/></p>
<button type="submit" name="method" value="showPeriods"><bean:message key="button.next"/></button>
</html:form>
