<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A fiscal year (frequency "annually") or one of its periods. --%>
<% biz.raldanix.web.forms.TimePeriodVB f = (biz.raldanix.web.forms.TimePeriodVB) session.getAttribute("timePeriodForm");
   biz.raldanix.account.TimePeriod p = f.getBean();
   boolean fiscal = request.getAttribute("fiscalPeriod") != null || "annually".equals(f.getProperty("frequency")); %>
<html:form action="/timePeriod">
<table>
<tr><td><bean:message key="text.description"/></td><td><html:text property="property(label)"/><html:errors property="property(label)"/></td></tr>
<tr><td><bean:message key="form.timePeriod.beginDate"/></td><td><html:text property="property(beginDate)" size="10"/> (aaaa-mm-jj)<html:errors property="property(beginDate)"/></td></tr>
<tr><td><bean:message key="form.timePeriod.endDate"/></td><td><html:text property="property(endDate)" size="10"/><html:errors property="property(endDate)"/></td></tr>
<% if (fiscal) { %><html:hidden property="property(frequency)" value="annually"/><% } else { %>
<tr><td><bean:message key="form.timePeriod.frequency"/></td>
  <td><html:select property="property(frequency)"><html:option value=""/><html:optionsCollection property="frequencies"/></html:select><html:errors property="property(frequency)"/></td></tr>
<% } %>
<tr><td><bean:message key="form.timePeriod.fiscalYear"/></td><td><html:text property="property(fiscalYear)" size="6"/><html:errors property="property(fiscalYear)"/></td></tr>
<% if (!fiscal) { %>
<tr><td><bean:message key="form.timePeriod.fiscalPeriod"/></td>
  <td><html:select property="fiscalPeriodKey"><html:option value=""/><html:optionsCollection property="fiscalPeriods"/></html:select><html:errors property="fiscalPeriodKey"/></td></tr>
<% } %>
<tr><td><bean:message key="text.status"/></td><td>
  <%= p.isActivated() ? "activ\u00e9" : "" %> <%= p.isPartiallyDeactivated() ? "partiellement d\u00e9sactiv\u00e9" : "" %> <%= p.isClosed() ? "ferm\u00e9" : "" %></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<% if (!p.isPersistent()) { %>
  <button type="submit" name="method" value="create"><bean:message key="button.save"/></button>
  <button type="submit" name="method" value="<%= fiscal ? "createPartialFiscalPeriod" : "createPartial" %>"><bean:message key="button.save.continue"/></button>
<% } else { %>
  <button type="submit" name="method" value="update"><bean:message key="button.save"/></button>
  <button type="submit" name="method" value="<%= fiscal ? "updatePartialFiscalPeriod" : "updatePartial" %>"><bean:message key="button.save.continue"/></button>
  <button type="submit" name="method" value="activate"><bean:message key="button.activate"/></button>
  <button type="submit" name="method" value="deactivate"><bean:message key="button.deactivate"/></button>
  <button type="submit" name="method" value="togglePartialDeactivation"><bean:message key="button.timePeriod.partialDeactivation"/></button>
  <button type="submit" name="method" value="close"><bean:message key="button.close"/></button>
  <button type="submit" name="method" value="reopen"><bean:message key="button.reopen"/></button>
  <button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
  <% if (p.isFiscal()) { %><a href="<%= request.getContextPath() %>/do/timePeriod?method=readSelected&amp;key=<%= p.getKey() %>"><bean:message key="title.timePeriod.browse"/></a><% } %>
<% } %>
</html:form>
