<%@ page contentType="text/html; charset=UTF-8" %>
<%-- the help page an action names (quick search "?"); the # of its name stands for no suffix --%>
<% String popup = (String) request.getAttribute("popupFilename"); if (popup != null) { %>
<iframe src="<%= request.getContextPath() %>/<%= popup.replace("#", "") %>" width="100%" height="400"></iframe>
<% } %>
<ul class="menu">
<jsp:include page="/WEB-INF/jsp/menu/accounting.jsp"/>
<jsp:include page="/WEB-INF/jsp/menu/payroll.jsp"/>
<jsp:include page="/WEB-INF/jsp/menu/budget.jsp"/>
<jsp:include page="/WEB-INF/jsp/menu/hr.jsp"/>
<jsp:include page="/WEB-INF/jsp/menu/inventory.jsp"/>
<jsp:include page="/WEB-INF/jsp/menu/admin.jsp"/>
</ul>
