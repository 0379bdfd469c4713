<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>

<p><html:link action="/inventory/unit?method=createEmpty"><bean:message key="button.new"/></html:link>
 | <html:link action="/inventory/unit?method=displaySearch"><bean:message key="button.search"/></html:link></p>
<display:table name="sessionScope.unitOfMeasureForm.collection" id="row" requestURI="/do/inventory/unit?method=read" pagesize="50">
  <display:column titleKey="form.unitOfMeasure.acronym"><html:link action="/inventory/unit?method=edit" paramId="key" paramName="row" paramProperty="key"><bean:write name="row" property="acronym"/></html:link></display:column>
  <display:column titleKey="form.unitOfMeasure.unit" property="unit"/>
  <display:column titleKey="form.unitOfMeasure.quantityPerUnit" property="quantityPerUnit"/>
</display:table>
