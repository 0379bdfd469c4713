<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- Save / delete buttons of a generic edit page (SuperDispatcher methods). --%>
<% org.apache.struts.action.ActionMapping m = (org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY);
   biz.raldanix.web.forms.Viewbean f = (biz.raldanix.web.forms.Viewbean) session.getAttribute(m.getAttribute());
   if (!f.getDatabean().isPersistent()) { %>
  <button type="submit" name="method" value="create"><bean:message key="button.save"/></button>
  <button type="submit" name="method" value="createPartial"><bean:message key="button.save.continue"/></button>
<% } else { %>
  <button type="submit" name="method" value="update"><bean:message key="button.save"/></button>
  <button type="submit" name="method" value="updatePartial"><bean:message key="button.save.continue"/></button>
  <button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
  <button type="submit" name="method" value="undoDelete"><bean:message key="button.undoDelete"/></button>
<% } %>
<a href="<%= request.getContextPath() %>/do<%= m.getPath() %>?method=read"><bean:message key="button.list"/></a>
