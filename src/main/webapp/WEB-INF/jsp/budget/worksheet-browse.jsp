<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<display:table name="sessionScope.bgtWorksheetForm.collection" id="row" pagesize="50" requestURI="/do/budget/worksheet?method=read">
  <display:column titleKey="text.refno"><html:link action="/budget/worksheet?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="key"/></html:link></display:column>
  <display:column property="title" titleKey="form.budget.title"/>
  <display:column property="nature" titleKey="form.budget.worksheet.nature"/>
  <display:column property="city" titleKey="form.budget.worksheet.city"/>
  <display:column property="sealed" titleKey="text.sealed"/>
  <display:column property="activated" titleKey="text.activated"/>
</display:table>
