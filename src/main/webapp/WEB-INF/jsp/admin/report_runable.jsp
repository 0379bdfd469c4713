<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<display:table name="sessionScope.reportForm.collection" id="row" requestURI="/do/report">
  <display:column property="name" titleKey="form.report.name"/>
  <display:column property="description" titleKey="form.description"/>
  <display:column><html:link action="/report/print" paramId="key" paramName="row" paramProperty="key"><bean:message key="link.report.run"/></html:link></display:column>
</display:table>
