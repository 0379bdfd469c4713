<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Account transactions, also as found by a quick search (form accountTrxForm). --%>
<% request.setAttribute("browseForm", "accountTrxForm"); request.setAttribute("browsePath", "/accountTrx"); %>
<jsp:include page="browse.jsp"/>
