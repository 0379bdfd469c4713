<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Accounting: payments, payees, accounts, periods and preferences. --%>
<logic:present role="omni,security.payment.create"><li><a href="<%= request.getContextPath() %>/do/payment/display/writer"><bean:message key="menu.payment.write"/></a></li></logic:present>
<logic:present role="omni,security.payment.read"><li><a href="<%= request.getContextPath() %>/do/payment/write?method=displaySearch"><bean:message key="menu.payment.search"/></a></li></logic:present>
<logic:present role="omni,security.payment.approval"><li><a href="<%= request.getContextPath() %>/do/payment/display/approvals"><bean:message key="menu.payment.approval"/></a></li></logic:present>
<logic:present role="omni,security.payment.print"><li><a href="<%= request.getContextPath() %>/do/payment/display/printPage"><bean:message key="menu.payment.print"/></a></li></logic:present>
<logic:present role="omni,security.payment.deliveryReceipt"><li><a href="<%= request.getContextPath() %>/do/payment/display/deliveryReceipts"><bean:message key="menu.payment.deliveryReceipt"/></a></li></logic:present>
<logic:present role="omni,security.withholdingPayment.create"><li><a href="<%= request.getContextPath() %>/do/withholdingPayment?method=createEmpty"><bean:message key="menu.withholdingPayment"/></a></li></logic:present>
<logic:present role="omni,security.payment.reconciliation"><li><a href="<%= request.getContextPath() %>/do/payment/reconcile?method=load"><bean:message key="menu.payment.reconciliation"/></a></li></logic:present>
<logic:present role="omni,security.bankStatement.create"><li><a href="<%= request.getContextPath() %>/do/bankStatement?method=createEmpty"><bean:message key="menu.bankStatement.new"/></a></li></logic:present>
<logic:present role="omni,security.bankStatement.read"><li><a href="<%= request.getContextPath() %>/do/bankStatement?method=displaySearch"><bean:message key="menu.bankStatement.search"/></a></li></logic:present>
<logic:present role="omni,security.timePeriod.read"><li><a href="<%= request.getContextPath() %>/do/timePeriod?method=readFiscalPeriods"><bean:message key="menu.timePeriod"/></a></li></logic:present>
<logic:present role="omni,security.serviceProvider.read"><li><a href="<%= request.getContextPath() %>/do/serviceProvider?method=read"><bean:message key="menu.serviceProvider"/></a></li></logic:present>
<logic:present role="omni,security.bank.read"><li><a href="<%= request.getContextPath() %>/do/bank?method=read"><bean:message key="menu.bank"/></a></li></logic:present>
<logic:present role="omni,security.glAccount.read"><li><a href="<%= request.getContextPath() %>/do/glAccount?method=read"><bean:message key="menu.glAccount"/></a></li></logic:present>
<logic:present role="omni,security.glBankAccount.read"><li><a href="<%= request.getContextPath() %>/do/glBankAccount?method=read"><bean:message key="menu.glBankAccount"/></a></li></logic:present>
<logic:present role="omni,security.bankAccount.read"><li><a href="<%= request.getContextPath() %>/do/bankAccount?method=read"><bean:message key="menu.bankAccount"/></a></li></logic:present>
<logic:present role="omni,security.accountGroup.read"><li><a href="<%= request.getContextPath() %>/do/accountGroup?method=read"><bean:message key="menu.accountGroup"/></a></li></logic:present>
<logic:present role="omni,security.trxCategory.read"><li><a href="<%= request.getContextPath() %>/do/trxCategory?method=read"><bean:message key="menu.trxCategory"/></a></li></logic:present>
<logic:present role="omni,security.currencyExchange.read"><li><a href="<%= request.getContextPath() %>/do/currencyExchange?method=read"><bean:message key="menu.currencyExchange"/></a></li></logic:present>
<logic:present role="omni,security.accountTrx.create"><li><a href="<%= request.getContextPath() %>/do/accountTrx?method=createEmpty"><bean:message key="menu.accountTrx.new"/></a></li></logic:present>
<logic:present role="omni,security.accountTrx.create"><li><a href="<%= request.getContextPath() %>/do/bankaccounttrx/new"><bean:message key="menu.bankAccountTrx.new"/></a></li></logic:present>
<logic:present role="omni,security.accountTrx.read"><li><a href="<%= request.getContextPath() %>/do/accountTrx?method=read"><bean:message key="menu.accountTrx"/></a></li></logic:present>
<logic:present role="omni,security.journalEntry.read"><li><a href="<%= request.getContextPath() %>/do/journalEntry?method=read"><bean:message key="menu.journalEntry"/></a></li></logic:present>
<logic:present role="omni,security.preferenceSet.read"><li><a href="<%= request.getContextPath() %>/do/preferenceSet?method=read"><bean:message key="menu.preferenceSet"/></a></li></logic:present>
