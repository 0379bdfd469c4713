<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>

<p><html:link action="/inventory/group?method=createEmpty"><bean:message key="button.new"/></html:link>
 | <html:link action="/inventory/group?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.partGroupForm.collection" id="row" requestURI="/do/inventory/group?method=read" pagesize="50">
  <display:column titleKey="form.part.group"><html:link action="/inventory/group?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="name"/></html:link></display:column>
  <display:column titleKey="form.part.group.code" property="code"/>
</display:table>
