<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ include file="msg.jspf" %>
<%-- Payments found by a search or a quick search. --%>
<% String url = request.getContextPath() + "/do/payment/write";
   request.setAttribute("rows", ((biz.raldanix.web.forms.Viewbean) session.getAttribute("paymentForm")).getCollection()); %>
<p><a href="<%= request.getContextPath() %>/do/payment/display/writer"><bean:message key="button.new"/></a>
 | <a href="<%= url %>?method=displaySearch"><bean:message key="button.search"/></a></p>
<display:table name="rows" id="row" pagesize="50" requestURI="<%= url + \"?method=read\" %>">
  <display:column title="<%= msg(pageContext, \"form.payment.field.checkNo\") %>"><a href="<%= url %>?method=edit&amp;key=${row.key}">${row.checkNoPresent ? row.checkNoPadded : row.key}</a></display:column>
  <display:column title="<%= msg(pageContext, \"form.payment.field.payee\") %>" property="payeeName"/>
  <display:column title="<%= msg(pageContext, \"form.payment.field.netAmount\") %>" property="netAmount"/>
  <display:column title="<%= msg(pageContext, \"form.payment.field.issuedDate\") %>" property="issuedDateAsString"/>
  <display:column title="<%= msg(pageContext, \"form.payment.field.printDate\") %>" property="printDateAsString"/>
  <display:column title="<%= msg(pageContext, \"text.status\") %>">${row.status}</display:column>
</display:table>
