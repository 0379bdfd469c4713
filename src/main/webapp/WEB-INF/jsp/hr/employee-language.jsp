<%@ include file="taglibs.jspf" %>
<% Class recClass = biz.raldanix.hr.SpokenLanguage.class; String recPath = "/employee/language"; %>
<%@ include file="record-head.jspf" %>
<html:form action="/employee/language"><table class="form">
<tr><th><bean:message key="form.employee.language"/></th><td><html:text property="property(lang.language)"/></td></tr>
<tr><th><bean:message key="form.employee.language.reading"/></th><td><html:select property="property(lang.readingSkill)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="levels"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="form.employee.language.speaking"/></th><td><html:select property="property(lang.speakingSkill)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="levels"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="form.employee.language.writing"/></th><td><html:select property="property(lang.writingSkill)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="levels"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="form.employee.language.comprehension"/></th><td><html:select property="property(lang.comprehension)"><html:option value=""/><logic:present name="rf"><html:optionsCollection name="rf" property="levels"/></logic:present></html:select></td></tr>
<tr><th><bean:message key="text.notes"/></th><td><html:textarea property="property(lang.note)" rows="2" cols="50"/></td></tr>
</table><%@ include file="record-buttons.jspf" %></html:form>
