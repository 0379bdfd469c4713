<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:form action="/user">
<logic:equal name="userForm" property="databean.persistent" value="true"><input type="hidden" name="method" value="update"/></logic:equal>
<logic:notEqual name="userForm" property="databean.persistent" value="true"><input type="hidden" name="method" value="create"/></logic:notEqual>
<table>
<tr><td><bean:message key="form.user.name"/></td><td><html:text property="property(name)"/></td></tr>
<tr><td><bean:message key="form.user.firstName"/></td><td><html:text property="property(firstName)"/></td></tr>
<tr><td><bean:message key="form.user.middleName"/></td><td><html:text property="property(middleName)"/></td></tr>
<tr><td><bean:message key="form.user.lastName"/></td><td><html:text property="property(lastName)"/></td></tr>
<tr><td><bean:message key="form.user.email"/></td><td><html:text property="property(email)"/></td></tr>
<tr><td><bean:message key="form.user.title"/></td><td><html:text property="property(title)"/></td></tr>
<tr><td><bean:message key="form.user.groupName"/></td><td><html:text property="property(groupName)"/></td></tr>
<tr><td><bean:message key="form.user.preferredLanguage"/></td><td><html:text property="property(preferredLanguage)"/></td></tr>
<tr><td><bean:message key="form.user.password"/></td><td><html:password property="property(password)" redisplay="false"/></td></tr>
<tr><td><bean:message key="form.user.passwordAgain"/></td><td><html:password property="passwordAgain" redisplay="false"/></td></tr>
<tr><td><bean:message key="form.note"/></td><td><html:textarea property="property(note)"/></td></tr>
</table>
<logic:present role="omni,security.access.user.roleManagement">
<html:hidden property="roleManagementPrivilege" value="security.access.user.roleManagement"/>
<h3><bean:message key="form.user.roles"/></h3>
<logic:notEmpty name="userForm" property="userRoles"><logic:iterate name="userForm" property="userRoles" id="r">
<label><input type="checkbox" name="assignedRoles" value="<bean:write name="r" property="key"/>" checked="checked"/> <bean:write name="r" property="name"/></label><br/>
</logic:iterate></logic:notEmpty>
<logic:iterate name="userForm" property="unAssignedRoles" id="r">
<label><input type="checkbox" name="assignedRoles" value="<bean:write name="r" property="key"/>"/> <bean:write name="r" property="name"/></label><br/>
</logic:iterate>
<logic:notEmpty name="userForm" property="privilegesMap">
<h3><bean:message key="form.privileges"/></h3>
<logic:iterate name="userForm" property="privilegeMapGroupings" id="g"><b><bean:write name="g" property="key"/></b><br/>
<logic:iterate name="g" property="value" id="p"><label><html:checkbox property="privilegeStatus(${p.value.key})" value="true"/> <bean:write name="p" property="key"/></label><br/></logic:iterate>
</logic:iterate>
</logic:notEmpty>
</logic:present>
<html:submit><bean:message key="button.save"/></html:submit>
</html:form>
<logic:equal name="userForm" property="databean.persistent" value="true"><p>
<logic:present role="omni,security.access.user.delete"><html:link action="/user?method=delete" transaction="true"><bean:message key="button.delete"/></html:link></logic:present>
<logic:present role="omni,security.access.user.incinerate"><html:link action="/user?method=incinerate" transaction="true"><bean:message key="button.incinerate"/></html:link></logic:present>
</p></logic:equal>
