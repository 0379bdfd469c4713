<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:form action="/privilege">
<logic:equal name="privilegeForm" property="databean.persistent" value="true"><input type="hidden" name="method" value="update"/></logic:equal>
<logic:notEqual name="privilegeForm" property="databean.persistent" value="true"><input type="hidden" name="method" value="create"/></logic:notEqual>
<table>
<tr><td><bean:message key="form.description"/></td><td><html:text property="property(description)" size="50"/></td></tr>
<tr><td><bean:message key="form.privilege.grouping"/></td><td><html:text property="property(grouping)"/></td></tr>
<tr><td><bean:message key="form.note"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<html:submit><bean:message key="button.save"/></html:submit>
</html:form>
<logic:equal name="privilegeForm" property="databean.persistent" value="true"><p>
<logic:present role="omni,security.access.privilege.delete"><html:link action="/privilege?method=delete" transaction="true"><bean:message key="button.delete"/></html:link></logic:present>
</p></logic:equal>
