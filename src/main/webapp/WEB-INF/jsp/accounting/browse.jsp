<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.beanutils.PropertyUtils" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ include file="msg.jspf" %>
<%-- List of any Viewbean's collection, each row linked to its edit page and described by its text where
     it has one (a bank statement, a journal entry), else by itself. --%>
<% org.apache.struts.action.ActionMapping m = (org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY);
   String form = request.getAttribute("browseForm") != null ? (String) request.getAttribute("browseForm") : m.getAttribute(); // after a quick search
   biz.raldanix.web.forms.Viewbean f = (biz.raldanix.web.forms.Viewbean) session.getAttribute(form);
   String url = request.getContextPath() + "/do" + (request.getAttribute("browsePath") != null ? request.getAttribute("browsePath") : m.getPath());
   request.setAttribute("rows", f.getCollection()); %>
<p><a href="<%= url %>?method=createEmpty"><bean:message key="button.new"/></a>
 | <a href="<%= url %>?method=displaySearch"><bean:message key="button.search"/></a></p>
<display:table name="rows" id="row" pagesize="50" requestURI="<%= url + \"?method=read\" %>">
  <display:column title="<%= msg(pageContext, \"text.key\") %>"><a href="<%= url %>?method=edit&amp;key=${row.key}">${row.key}</a></display:column>
  <display:column title="<%= msg(pageContext, \"text.description\") %>"><% Object r = pageContext.getAttribute("row"); %><%= PropertyUtils.isReadable(r, "text") ? PropertyUtils.getProperty(r, "text") : r %></display:column>
</display:table>
