<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- A bank statement: its account, dates and balances; the editor then lists the checks and
     transactions to reconcile. --%>
<html:form action="/bankStatement">
<jsp:include page="bankstatement-fields.jsp"/>
<button type="submit" name="method" value="showEditor"><bean:message key="button.next"/></button>
</html:form>
