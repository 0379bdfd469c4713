<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- First step of a requisition check-out of several parts. --%>
<html:form action="/inventory/activity">
<%@ include file="activityHeader.jspf" %>
<button type="submit" name="method" value="continueCheckout"><bean:message key="button.continue"/></button>
</html:form>
