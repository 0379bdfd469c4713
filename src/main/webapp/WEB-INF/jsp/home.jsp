<%@ page contentType="text/html; charset=UTF-8" %>
<ul class="menu">
<jsp:include page="/WEB-INF/jsp/menu/accounting.jsp"/>
<jsp:include page="/WEB-INF/jsp/menu/payroll.jsp"/>
<jsp:include page="/WEB-INF/jsp/menu/budget.jsp"/>
<jsp:include page="/WEB-INF/jsp/menu/hr.jsp"/>
<jsp:include page="/WEB-INF/jsp/menu/inventory.jsp"/>
<jsp:include page="/WEB-INF/jsp/menu/admin.jsp"/>
</ul>
