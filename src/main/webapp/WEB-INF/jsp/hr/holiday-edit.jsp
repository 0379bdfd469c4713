<%@ include file="taglibs.jspf" %>
<html:form action="/hr/holiday"><table class="form">
<tr><th><bean:message key="text.date"/></th><td><html:text property="property(date)" size="10"/></td></tr>
<tr><th><bean:message key="text.description"/></th><td><html:text property="property(description)" size="40"/></td></tr>
<tr><th><bean:message key="form.hr.holiday.observed"/></th><td><html:checkbox property="property(observed)" value="true"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<logic:equal name="holidayForm" property="databean.persistent" value="true">
 <button type="submit" name="method" value="updatePartial"><bean:message key="button.save"/></button>
 <button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
 <button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
</logic:equal>
<logic:notEqual name="holidayForm" property="databean.persistent" value="true">
 <button type="submit" name="method" value="createPartial"><bean:message key="button.create"/></button>
</logic:notEqual>
</html:form>
