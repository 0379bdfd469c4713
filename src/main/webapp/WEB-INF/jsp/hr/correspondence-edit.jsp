<%@ include file="taglibs.jspf" %>
<html:form action="/correspondence"><table class="form">
<tr><th><bean:message key="text.type"/></th><td><html:select property="property(type)"><html:option value=""/><html:optionsCollection property="types"/></html:select></td></tr>
<tr><th><bean:message key="text.description"/></th><td><html:text property="property(description)" size="50"/></td></tr>
<tr><th><bean:message key="form.correspondence.codification"/></th><td><html:text property="property(codification)"/></td></tr>
<tr><th><bean:message key="form.correspondence.header"/></th><td><html:textarea property="property(header)" rows="3" cols="70"/></td></tr>
<tr><th><bean:message key="form.correspondence.salutation"/></th><td><html:text property="property(salutation)" size="50"/></td></tr>
<tr><th><bean:message key="form.correspondence.content"/></th><td><html:textarea property="property(content)" rows="12" cols="70"/></td></tr>
<tr><th><bean:message key="form.correspondence.valediction"/></th><td><html:text property="property(valediction)" size="50"/></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<logic:equal name="correspondenceForm" property="databean.persistent" value="true">
 <button type="submit" name="method" value="updatePartial"><bean:message key="button.save"/></button>
 <button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
 <button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
</logic:equal>
<logic:notEqual name="correspondenceForm" property="databean.persistent" value="true">
 <button type="submit" name="method" value="createPartial"><bean:message key="button.create"/></button>
</logic:notEqual>
</html:form>
<logic:equal name="correspondenceForm" property="databean.persistent" value="true"><h3><bean:message key="form.correspondence.preview"/></h3>
<% biz.raldanix.hr.Correspondence p = null;
   try { p = ((biz.raldanix.web.forms.hr.CorrespondenceVB) session.getAttribute("correspondenceForm")).getCorrespondencePreview(); }
   catch (RuntimeException e) { out.print(org.apache.commons.lang.StringEscapeUtils.escapeHtml(e.getMessage())); }
   if (p != null) { %><div><%= p.getHeader() %></div><p><%= p.getSalutation() %></p><div><%= p.getContent() %></div><p><%= p.getValediction() %></p><% } %>
</logic:equal>
