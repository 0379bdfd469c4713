<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The check writer: the first fields of a new payment, then "show check" opens the editor. --%>
<% request.setAttribute("checkWriter", Boolean.TRUE); %>
<jsp:include page="payment-editor.jsp"/>
