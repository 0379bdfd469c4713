<%@ include file="taglibs.jspf" %>
<p><html:link action="/correspondence?method=createEmpty"><bean:message key="button.new"/></html:link></p>
<display:table name="sessionScope.correspondenceForm.collection" id="row" requestURI="/do/correspondence?method=read" pagesize="50">
 <display:column titleKey="text.description"><html:link action="/correspondence?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="description"/></html:link></display:column>
 <display:column property="type" titleKey="text.type"/>
 <display:column property="codification" titleKey="form.correspondence.codification"/>
</display:table>
