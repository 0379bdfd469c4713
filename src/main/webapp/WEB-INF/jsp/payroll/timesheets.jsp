<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<p><html:link action="/payroll/timesheet?method=createEmpty"><bean:message key="button.new"/></html:link>
 | <html:link action="/payroll/timesheet?method=readOpen"><bean:message key="menu.timeSheet.open"/></html:link>
 | <html:link action="/payroll/timesheet?method=readUnpaid"><bean:message key="menu.timeSheet.unpaid"/></html:link>
 | <html:link action="/payroll/timesheet?method=readLatest"><bean:message key="menu.timeSheet.latest"/></html:link>
 | <html:link action="/payroll/timesheet?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.timeSheetForm.collection" id="row" requestURI="/do/payroll/timesheet?method=read" pagesize="50">
  <display:column titleKey="text.refno"><html:link action="/payroll/timesheet?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="key"/></html:link></display:column>
  <display:column titleKey="text.description" property="text"/>
  <display:column titleKey="form.timeSheet.field.closed" property="closed"/>
  <display:column titleKey="form.payroll.field.paymentCreationDate" property="paymentCreationDate" format="{0,date,yyyy-MM-dd}"/>
</display:table>
