<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%-- The requisitions (activities). --%>
<display:table name="sessionScope.activityForm.collection" id="row" requestURI="/do/inventory/activity?method=read" pagesize="50">
  <display:column titleKey="form.field.createdDate"><html:link action="/inventory/activity?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="createdDate" format="yyyy-MM-dd HH:mm"/></html:link></display:column>
  <display:column titleKey="form.inventory.requisitionNo" property="requisitionNo"/>
  <display:column titleKey="form.inventory.activity.takenBy" property="takenBy.name"/>
  <display:column titleKey="form.employee.department" property="department.name"/>
  <display:column titleKey="form.inventory.activity.posted" property="posted"/>
</display:table>
