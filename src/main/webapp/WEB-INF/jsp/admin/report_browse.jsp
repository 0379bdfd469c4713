<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<p><logic:present role="omni,security.report.create"><html:link action="/report?method=createEmpty"><bean:message key="link.new"/></html:link>
| <html:link action="/report/uploadDialog"><bean:message key="title.report.upload"/></html:link></logic:present>
<logic:present role="omni,security.report.compile">| <html:link action="/report?method=compileAll"><bean:message key="link.report.compileAll"/></html:link></logic:present></p>
<display:table name="sessionScope.reportForm.collection" id="row" requestURI="/do/report">
  <display:column titleKey="form.report.name"><html:link action="/report?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="name"/></html:link></display:column>
  <display:column property="description" titleKey="form.description"/>
  <display:column property="title" titleKey="form.report.title"/>
  <display:column property="layoutSourceFilename" titleKey="form.report.layoutFileSource"/>
</display:table>
