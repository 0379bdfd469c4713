<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<p><html:link action="/payroll/adjustment?method=createEmpty"><bean:message key="button.new"/></html:link>
 | <html:link action="/payroll/adjustment?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.payrollAdjustmentForm.collection" id="row" requestURI="/do/payroll/adjustment?method=read" pagesize="50">
  <display:column titleKey="text.refno"><html:link action="/payroll/adjustment?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="key"/></html:link></display:column>
  <display:column titleKey="form.employee" property="employee.name"/>
  <display:column titleKey="text.date" property="effectiveDate" format="{0,date,yyyy-MM-dd}"/>
  <display:column titleKey="form.advanceOnSalary.amount" property="amount"/>
  <display:column titleKey="text.type" property="payrollType"/>
  <display:column titleKey="form.payrollAdjustment.sealed" property="sealed"/>
  <display:column titleKey="form.advanceOnSalary.field.cashedOut" property="cashedOut"/>
</display:table>
