<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:form action="/printerResource" enctype="multipart/form-data">
<logic:equal name="printerResourceForm" property="databean.persistent" value="true"><input type="hidden" name="method" value="update"/></logic:equal>
<logic:notEqual name="printerResourceForm" property="databean.persistent" value="true"><input type="hidden" name="method" value="create"/></logic:notEqual>
<table>
<tr><td><bean:message key="form.printerResource.printerId"/></td><td><html:text property="property(printerId)"/></td></tr>
<tr><td><bean:message key="form.description"/></td><td><html:text property="property(description)"/></td></tr>
<tr><td><bean:message key="form.printerResource.type"/></td><td><html:text property="property(type)"/></td></tr>
<tr><td><bean:message key="form.public"/></td><td><html:checkbox property="property(public)" value="true"/></td></tr>
<tr><td><bean:message key="form.printerResource.file"/></td><td><html:file property="data"/> <bean:write name="printerResourceForm" property="property(filename)" ignore="true"/></td></tr>
<tr><td><bean:message key="form.note"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<html:submit><bean:message key="button.save"/></html:submit>
</html:form>
<logic:equal name="printerResourceForm" property="databean.persistent" value="true"><p>
<html:link action="/printerResource/download"><bean:message key="link.download"/></html:link>
<logic:present role="omni,security.access.printerResource.delete"><html:link action="/printerResource?method=delete" transaction="true"><bean:message key="button.delete"/></html:link></logic:present>
</p></logic:equal>
