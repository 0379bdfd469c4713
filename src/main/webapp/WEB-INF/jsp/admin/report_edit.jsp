<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:form action="/report" enctype="multipart/form-data">
<logic:equal name="reportForm" property="databean.persistent" value="true"><input type="hidden" name="method" value="update"/></logic:equal>
<logic:notEqual name="reportForm" property="databean.persistent" value="true"><input type="hidden" name="method" value="create"/></logic:notEqual>
<table>
<tr><td><bean:message key="form.report.name"/></td><td><html:text property="property(name)"/></td></tr>
<tr><td><bean:message key="form.description"/></td><td><html:text property="property(description)" size="50"/></td></tr>
<tr><td><bean:message key="form.report.title"/></td><td><html:text property="property(title)" size="50"/></td></tr>
<tr><td><bean:message key="form.report.layoutFileSource"/></td><td><html:file property="layoutFileSource"/> <bean:write name="reportForm" property="property(layoutSourceFilename)" ignore="true"/></td></tr>
<tr><td><bean:message key="form.report.layoutFileData"/></td><td><html:file property="layoutFileData"/></td></tr>
<tr><td><bean:message key="form.report.layoutFilename"/></td><td><html:select property="property(layoutFilename)"><html:option value=""/><html:optionsCollection property="layoutFilenames"/></html:select></td></tr>
<tr><td><bean:message key="form.report.fileFormat"/></td><td><html:text property="property(fileFormat)"/></td></tr>
<tr><td><bean:message key="form.report.displayFrom"/></td><td><html:select property="property(displayFrom)"><html:option value=""/><html:optionsCollection property="displayTypes"/></html:select></td></tr>
<tr><td><bean:message key="form.report.reportMarker"/></td><td><html:text property="property(reportMarker)"/></td></tr>
<tr><td><bean:message key="form.report.header"/></td><td><html:text property="property(header)"/></td></tr>
<tr><td><bean:message key="form.report.footer"/></td><td><html:text property="property(footer)"/></td></tr>
<tr><td><bean:message key="form.report.pageHeader"/></td><td><html:text property="property(pageHeader)"/></td></tr>
<tr><td><bean:message key="form.report.pageFooter"/></td><td><html:text property="property(pageFooter)"/></td></tr>
<tr><td><bean:message key="form.report.sqlStatement"/></td><td><html:textarea property="property(sqlStatement)"/></td></tr>
<tr><td><bean:message key="form.report.owner"/></td><td><html:text property="property(owner)"/></td></tr>
<tr><td><bean:message key="form.report.users"/></td><td><html:text property="property(users)"/></td></tr>
<tr><td><bean:message key="form.report.roles"/></td><td><html:text property="property(roles)"/></td></tr>
<tr><td><bean:message key="form.report.adminUsers"/></td><td><html:text property="property(adminUsers)"/></td></tr>
<tr><td><bean:message key="form.report.adminRoles"/></td><td><html:text property="property(adminRoles)"/></td></tr>
<tr><td><bean:message key="form.report.datasourceObjectClass"/></td><td><html:text property="property(datasourceObjectClass)"/></td></tr>
<tr><td><bean:message key="form.report.comparatorClass"/></td><td><html:text property="property(comparatorClass)"/></td></tr>
<tr><td><bean:message key="form.report.active"/></td><td><html:checkbox property="property(active)" value="true"/></td></tr>
<tr><td><bean:message key="form.public"/></td><td><html:checkbox property="property(public)" value="true"/></td></tr>
<tr><td><bean:message key="form.note"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<h3><bean:message key="form.report.resources"/></h3>
<table><tr><th><bean:message key="form.report.resource.parameterName"/></th><th><bean:message key="form.description"/></th><th><bean:message key="form.report.layoutFileSource"/></th><th><bean:message key="button.delete"/></th></tr>
<logic:iterate name="reportForm" property="resourceBeans" id="resourceBeans">
<tr><td><html:text name="resourceBeans" property="parameterName" indexed="true"/></td><td><html:text name="resourceBeans" property="description" indexed="true"/></td>
<td><html:file name="resourceBeans" property="sourceFile" indexed="true"/> <bean:write name="resourceBeans" property="filename"/></td><td><html:checkbox name="resourceBeans" property="deleted" indexed="true" value="true"/></td></tr>
</logic:iterate></table>
<html:submit><bean:message key="button.save"/></html:submit>
</html:form>
<logic:equal name="reportForm" property="databean.persistent" value="true"><p>
<html:link action="/report/download"><bean:message key="link.download"/></html:link>
<logic:present role="omni,security.report.delete"><html:link action="/report?method=delete" transaction="true"><bean:message key="button.delete"/></html:link></logic:present>
</p></logic:equal>
