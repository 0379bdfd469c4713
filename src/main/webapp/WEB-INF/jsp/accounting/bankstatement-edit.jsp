<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- The bank statement editor: the selected checks and transactions are those on the statement. --%>
<% biz.raldanix.web.forms.BankStatementVB f = (biz.raldanix.web.forms.BankStatementVB) session.getAttribute("bankStatementForm"); %>
<html:form action="/bankStatement">
<jsp:include page="bankstatement-fields.jsp"/>
<% String[][] lists = { {"assignedChecks", "form.bankStatement.checks"}, {"assignedBankTrxs", "form.bankStatement.transactions"} };
   for (String[] l : lists) {
     boolean checks = l[0].equals("assignedChecks");
     java.util.Collection<org.apache.struts.util.LabelValueBean> on = checks ? f.getStatementChecksLVB() : f.getStatementTrxsLVB();
     java.util.Collection<org.apache.struts.util.LabelValueBean> off = checks ? f.getUnAssignedChecks() : f.getUnAssignedBankTrxs(); %>
<p><bean:message key="<%= l[1] %>"/><br/><select name="<%= l[0] %>" multiple="multiple" size="8">
<% for (org.apache.struts.util.LabelValueBean o : on) { %><option value="<%= o.getValue() %>" selected="selected"><%= o.getLabel() %></option><% } %>
<% for (org.apache.struts.util.LabelValueBean o : off) { %><option value="<%= o.getValue() %>"><%= o.getLabel() %></option><% } %>
</select></p>
<% } %>
<button type="submit" name="method" value="updateContents"><bean:message key="button.refresh"/></button>
<button type="submit" name="method" value="<%= f.getBean().isPersistent() ? "update" : "create" %>"><bean:message key="button.save"/></button>
</html:form>
