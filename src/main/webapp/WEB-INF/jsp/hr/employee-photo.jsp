<%@ include file="taglibs.jspf" %>
<% Class recClass = biz.raldanix.hr.EmployeePhoto.class; String recPath = "/employee/photo"; %>
<%@ include file="record-head.jspf" %>
<html:form action="/employee/photo" enctype="multipart/form-data"><table class="form">
<tr><th><bean:message key="form.employee.photo.angle"/></th><td><html:select property="property(photo.angle)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="angles"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="form.employee.photo.file"/></th><td><html:file property="imageFile"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(photo.note)" rows="2" cols="50"/></td></tr>
</table><%@ include file="record-buttons.jspf" %></html:form>
<logic:present name="rf"><logic:equal name="rf" property="selectedRecord.persistent" value="true">
<img src="<html:rewrite action="/employee/photo?method=showPhoto" paramId="key" paramName="rf" paramProperty="selectedRecord.key"/>" alt="photo"/>
</logic:equal></logic:present>
