<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<p><html:link action="/payroll/batch?method=read"><bean:message key="menu.payroll.batches"/></html:link>
 | <html:link action="/payroll/batch?method=readUnapproved"><bean:message key="menu.payroll.unapproved"/></html:link>
 | <html:link action="/payroll/batch?method=readLatest"><bean:message key="menu.payroll.latest"/></html:link>
 | <html:link action="/payroll/batch?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.payrollForm.collection" id="row" requestURI="/do/payroll/batch?method=read" pagesize="50">
  <display:column titleKey="text.refno"><html:link action="/payroll/batch?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="key"/></html:link></display:column>
  <display:column titleKey="text.description" property="label"/>
  <display:column titleKey="text.type" property="type"/>
  <display:column titleKey="form.currency" property="currency"/>
  <display:column titleKey="form.payroll.field.closed" property="closed"/>
  <display:column titleKey="form.payroll.field.approvalStatus" property="approvalStatus"/>
  <display:column titleKey="form.payroll.field.paymentCreationDate" property="paymentCreationDate" format="{0,date,yyyy-MM-dd}"/>
  <display:column titleKey="form.payroll.field.total" property="totalAmount"/>
</display:table>
<logic:notEmpty name="payrollForm" property="reports">
<html:form action="/payroll/batch">
<select name="reportKey"><logic:iterate id="r" name="payrollForm" property="reports"><option value="<bean:write name="r" property="key"/>"><bean:write name="r" property="title"/></option></logic:iterate></select>
<bean:message key="form.payroll.field.journalFirstPage"/> <input type="text" name="rptJournalPage" size="4"/>
<button type="submit" name="method" value="runReport"><bean:message key="button.report"/></button>
</html:form>
</logic:notEmpty>
