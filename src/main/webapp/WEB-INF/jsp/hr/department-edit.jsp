<%@ include file="taglibs.jspf" %>
<html:form action="/department"><table class="form">
<tr><th><bean:message key="text.name"/></th><td><html:text property="property(name)" size="40"/></td></tr>
<tr><th><bean:message key="text.code"/></th><td><html:text property="property(acronym)" size="8"/></td></tr>
<tr><th><bean:message key="form.address.city"/></th><td><html:text property="property(city)"/></td></tr>
<tr><th><bean:message key="form.department.region"/></th><td><html:text property="property(region)"/></td></tr>
<tr><th><bean:message key="form.department.hoursPerWeek"/></th><td><html:text property="property(hoursPerWeek)" size="5"/></td></tr>
<tr><th><bean:message key="form.department.head"/></th><td><html:text property="property(head)" styleId="employee" size="40"/><datalist id="employees"></datalist></td></tr>
<tr><th><bean:message key="form.department.parent"/></th><td><html:select property="parentKey"><html:option value=""/><html:optionsCollection property="departments"/></html:select></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<logic:equal name="departmentForm" property="databean.persistent" value="true">
 <button type="submit" name="method" value="updatePartial"><bean:message key="button.save"/></button>
 <button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
 <button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
</logic:equal>
<logic:notEqual name="departmentForm" property="databean.persistent" value="true">
 <button type="submit" name="method" value="createPartial"><bean:message key="button.create"/></button>
</logic:notEqual>
</html:form>
<%@ include file="suggest.jspf" %>
<script>suggest('employee', 'employees', '/suggest/employeeName');</script>
