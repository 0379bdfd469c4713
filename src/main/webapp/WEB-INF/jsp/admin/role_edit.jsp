<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:form action="/role">
<logic:equal name="roleForm" property="databean.persistent" value="true"><input type="hidden" name="method" value="update"/></logic:equal>
<logic:notEqual name="roleForm" property="databean.persistent" value="true"><input type="hidden" name="method" value="create"/></logic:notEqual>
<table>
<tr><td><bean:message key="form.role.name"/></td><td><html:text property="property(name)"/></td></tr>
<tr><td><bean:message key="form.description"/></td><td><html:text property="property(description)"/></td></tr>
<tr><td><bean:message key="form.note"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<logic:notEmpty name="roleForm" property="privilegesMap">
<h3><bean:message key="form.privileges"/></h3>
<logic:iterate name="roleForm" property="privilegeMapGroupings" id="g"><b><bean:write name="g" property="key"/></b><br/>
<logic:iterate name="g" property="value" id="p"><label><html:checkbox property="privilegeStatus(${p.value.key})" value="true"/> <bean:write name="p" property="key"/></label><br/></logic:iterate>
</logic:iterate>
</logic:notEmpty>
<html:submit><bean:message key="button.save"/></html:submit>
</html:form>
<logic:equal name="roleForm" property="databean.persistent" value="true"><p>
<logic:present role="omni,security.access.role.delete"><html:link action="/role?method=delete" transaction="true"><bean:message key="button.delete"/></html:link></logic:present>
<logic:present role="omni,security.access.role.incinerate"><html:link action="/role?method=incinerate" transaction="true"><bean:message key="button.incinerate"/></html:link></logic:present>
</p></logic:equal>
