<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<display:table name="sessionScope.invoiceForm.collection" id="row" requestURI="/do/quickSearch">
  <display:column property="numberFormatted" titleKey="form.invoice.number"/>
  <display:column property="customer.name" titleKey="form.invoice.customer"/>
  <display:column property="endingDate" titleKey="form.invoice.endingDate" format="{0,date,yyyy-MM-dd}"/>
  <display:column property="itemsTotal.amount" titleKey="form.invoice.itemsTotal"/>
  <display:column property="paymentsTotal.amount" titleKey="form.invoice.paymentsTotal"/>
</display:table>
