<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ include file="msg.jspf" %>
<%-- Fiscal years, or the periods of one of them. --%>
<% String url = request.getContextPath() + "/do/timePeriod";
   request.setAttribute("rows", ((biz.raldanix.web.forms.Viewbean) session.getAttribute("timePeriodForm")).getCollection()); %>
<p><a href="<%= url %>?method=createEmptyFiscalPeriod"><bean:message key="button.timePeriod.newFiscal"/></a>
 | <a href="<%= url %>?method=createEmpty"><bean:message key="button.timePeriod.new"/></a>
 | <a href="<%= url %>?method=readFiscalPeriods"><bean:message key="title.timePeriod.browseFiscal"/></a></p>
<display:table name="rows" id="row">
  <display:column title="<%= msg(pageContext, \"text.description\") %>"><a href="<%= url %>?method=${row.fiscal ? 'editFiscalPeriod' : 'edit'}&amp;key=${row.key}">${row.label}</a></display:column>
  <display:column title="<%= msg(pageContext, \"form.timePeriod.beginDate\") %>" property="beginDate" format="{0,date,yyyy-MM-dd}"/>
  <display:column title="<%= msg(pageContext, \"form.timePeriod.endDate\") %>" property="endDate" format="{0,date,yyyy-MM-dd}"/>
  <display:column title="<%= msg(pageContext, \"form.timePeriod.activated\") %>" property="activated"/>
  <display:column title="<%= msg(pageContext, \"form.timePeriod.closed\") %>" property="closed"/>
</display:table>
