<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Approval of payments, termination payments, payroll batches and advances. --%>
<% String url = request.getContextPath() + "/do/payment/approve"; %>
<html:form action="/payment/approve">
<p><bean:message key="form.payment.field.checkNo"/> <html:text property="fromCheckNo" size="8"/> - <html:text property="toCheckNo" size="8"/>
 <html:text property="extraWhereCondition"/> <html:checkbox property="showApproved"/> <bean:message key="form.approval.showApproved"/>
 <button type="submit" name="method" value="displayApprovalPage"><bean:message key="button.refresh"/></button></p>
<% String[][] lists = { {"approvalPmntBeans", "unApprovedChecksQty"}, {"approvalTerminationPmntBeans", "unApprovedTerminationChecksQty"},
                        {"batchApprovalBeans", "unApprovedBatchesQty"}, {"advanceApprovalBeans", "unApprovedAdvancesQty"} };
   for (String[] list : lists) { String coll = list[0]; %>
<h3><bean:message key='<%= "form.approval." + coll %>'/> (<bean:write name="paymentApprovalForm" property="<%= list[1] %>"/>)</h3>
<table>
<logic:iterate id="b" name="paymentApprovalForm" property="<%= coll %>" indexId="i">
<tr><td>
  <% if (coll.endsWith("PmntBeans")) { %><a href="<%= url %>?method=showPaymentDetails&amp;key=<bean:write name="b" property="paymentKey"/>"><bean:write name="b" property="checkInfo" filter="false"/></a>
  <% } else { %><bean:write name="b" property="description"/><% } %></td>
  <td><bean:write name="b" property="amount"/></td>
  <td><logic:present name="b" property="approvalBeans"><logic:iterate id="a" name="b" property="approvalBeans" indexId="j">
    <% String ab = coll + "[" + i + "].approvalBeans[" + j + "]";
       boolean mine = request.isUserInRole("omni") || request.isUserInRole(((biz.raldanix.web.forms.PaymentApprovalBean.ApprovalBean) a).getRolename()); %>
    <input type="hidden" name="<%= ab %>.enabled" value="<%= mine %>"/>
    <% if (mine) { %><html:checkbox property='<%= ab + ".approved" %>'/><% } %> <bean:write name="a" property="rolename"/>
    <bean:write name="a" property="username"/> <bean:write name="a" property="date"/>
    <html:text property='<%= ab + ".note" %>' size="15"/>
  </logic:iterate></logic:present>
  <html:errors property='<%= "pmntApprovalBeans[" + i + "]" %>'/></td></tr>
</logic:iterate>
</table>
<% } %>
<button type="submit" name="method" value="processApproval"><bean:message key="button.approve"/></button>
</html:form>
<logic:present name="paymentApprovalForm" property="detailedPmntBean">
<h3><bean:write name="paymentApprovalForm" property="detailedPmntBean.description"/></h3>
<p><bean:write name="paymentApprovalForm" property="detailedPmntBean.pmnt.netAmount"/>:
   <bean:write name="paymentApprovalForm" property="detailedPmntBean.pmnt.debitAccount"/> /
   <bean:write name="paymentApprovalForm" property="detailedPmntBean.pmnt.creditAccount"/></p>
</logic:present>
