<%@ page contentType="text/html; charset=UTF-8" %>
<%-- A fiscal year: a period of annual frequency, the parent of the accounting periods. --%>
<% request.setAttribute("fiscalPeriod", Boolean.TRUE); %>
<jsp:include page="timeperiod-edit.jsp"/>
