<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ include file="msg.jspf" %>
<%-- Vendors or banks. --%>
<% org.apache.struts.action.ActionMapping m = (org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY);
   String form = "bankForm".equals(m.getAttribute()) ? "bankForm" : "serviceProviderForm"; // also after a quick search
   String url = request.getContextPath() + "/do" + ("bankForm".equals(form) ? "/bank" : "/serviceProvider");
   request.setAttribute("rows", ((biz.raldanix.web.forms.Viewbean) session.getAttribute(form)).getCollection()); %>
<p><a href="<%= url %>?method=createEmpty"><bean:message key="button.new"/></a>
 | <a href="<%= url %>?method=displaySearch"><bean:message key="button.search"/></a></p>
<display:table name="rows" id="row" pagesize="50" requestURI="<%= url + \"?method=read\" %>">
  <display:column title="<%= msg(pageContext, \"form.serviceProvider.name\") %>"><a href="<%= url %>?method=select&amp;key=${row.key}">${row.name}</a></display:column>
  <display:column title="<%= msg(pageContext, \"form.serviceProvider.repName\") %>" property="repName"/>
  <display:column title="<%= msg(pageContext, \"form.payee.deactivationDate\") %>" property="deactivationDate" format="{0,date,yyyy-MM-dd}"/>
</display:table>
