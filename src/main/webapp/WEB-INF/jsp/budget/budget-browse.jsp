<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<display:table name="sessionScope.bgtBudgetForm.collection" id="row" pagesize="50" requestURI="/do/budget/budget?method=read">
  <display:column titleKey="text.refno"><html:link action="/budget/budget?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="key"/></html:link></display:column>
  <display:column property="title" titleKey="form.budget.title"/>
  <display:column property="currencyCode" titleKey="form.budget.currencyCode"/>
  <display:column property="sealed" titleKey="text.sealed"/>
  <display:column property="activated" titleKey="text.activated"/>
</display:table>
