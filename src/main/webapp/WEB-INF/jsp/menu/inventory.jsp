<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<logic:present role="omni,security.inventory.part.read"><li><html:link action="/inventory/part?method=read"><bean:message key="title.inventory.parts"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.group.read"><li><html:link action="/inventory/group?method=read"><bean:message key="title.inventory.groups"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.manufacturer.read"><li><html:link action="/inventory/manufacturer?method=read"><bean:message key="title.inventory.manufacturers"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.location.read"><li><html:link action="/inventory/location?method=read"><bean:message key="title.inventory.locations"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.unitOfMeasure.read"><li><html:link action="/inventory/unit?method=read"><bean:message key="title.inventory.units"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.typeOfGood.read"><li><html:link action="/inventory/typeOfGood?method=read"><bean:message key="title.inventory.typesOfGood"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.checkin"><li><html:link action="/inventory/lot?method=displayCheckin"><bean:message key="title.inventory.checkin"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.read"><li><html:link action="/inventory/lot?method=read"><bean:message key="title.inventory.lots"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.checkout"><li><html:link action="/inventory/lot?method=displayCheckout"><bean:message key="title.inventory.checkout"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.checkout"><li><html:link action="/inventory/activity?method=startCheckout"><bean:message key="title.inventory.activity"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.read"><li><html:link action="/inventory/activity?method=read"><bean:message key="title.inventory.activities"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.restock"><li><html:link action="/inventory/restock?method=startRestock"><bean:message key="title.inventory.restock"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.trx.read"><li><html:link action="/inventory/trx?method=read"><bean:message key="title.inventory.trxs"/></html:link></li></logic:present>
<logic:present role="omni,security.inventory.asset.read"><li><html:link action="/inventory/asset?method=read"><bean:message key="title.inventory.assets"/></html:link></li></logic:present>
