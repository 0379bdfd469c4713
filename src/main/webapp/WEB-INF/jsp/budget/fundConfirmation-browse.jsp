<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<display:table name="sessionScope.bgtFundConfirmationForm.collection" id="row" pagesize="50" requestURI="/do/budget/fundConfirmation?method=read">
  <display:column titleKey="text.refno"><html:link action="/budget/fundConfirmation?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="key"/></html:link></display:column>
  <display:column property="payee" titleKey="form.budget.fundConfirmation.payee"/>
  <display:column property="amount" titleKey="form.budget.fundConfirmation.amount"/>
  <display:column property="budgetRef" titleKey="form.budget.fundConfirmation.budgetRef"/>
</display:table>
