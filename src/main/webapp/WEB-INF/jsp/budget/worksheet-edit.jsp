<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:form action="/budget/worksheet">
<table>
  <logic:equal name="bgtWorksheetForm" property="bean.persistent" value="true">
  <tr><td><bean:message key="text.refno"/></td><td><bean:write name="bgtWorksheetForm" property="bean.key"/>
    <logic:equal name="bgtWorksheetForm" property="bean.sealed" value="true"> - <bean:message key="text.sealed"/></logic:equal>
    <logic:equal name="bgtWorksheetForm" property="bean.activated" value="true"> - <bean:message key="text.activated"/></logic:equal></td></tr>
  </logic:equal>
  <tr><td><bean:message key="form.budget.worksheet.budget"/></td><td><bean:write name="bgtWorksheetForm" property="bean.budget.title"/></td></tr>
  <tr><td><bean:message key="form.budget.worksheet.department"/></td><td><bean:write name="bgtWorksheetForm" property="bean.detailedLabel"/></td></tr>
  <tr><td><bean:message key="form.budget.title"/></td><td><html:text property="property(title)" size="50"/> <html:errors property="property(title)"/></td></tr>
  <tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<table>
  <tr><th><bean:message key="form.budget.worksheet.entry.budgetable"/></th><th><bean:message key="form.budget.worksheet.entry.amount"/></th>
    <th><bean:message key="form.budget.worksheet.entry.frequency"/></th><th><bean:message key="form.budget.worksheet.entry.overdraftAllowed"/></th>
    <th><bean:message key="form.budget.worksheet.entry.carryOver"/></th><th><bean:message key="form.budget.worksheet.entry.balance"/></th>
    <th><bean:message key="form.budget.worksheet.entry.periodicValues"/></th><th><bean:message key="button.delete"/></th></tr>
<logic:iterate id="e" name="bgtWorksheetForm" property="entryBeans" indexId="i">
  <tr><td><bean:write name="e" property="budgetableLabel" filter="false"/></td>
    <td><html:text property="entryBeans[${i}].amount" size="12"/> <bean:write name="e" property="amountCurrency" ignore="true"/> <html:errors property="entryBeans[${i}].amount"/></td>
    <td><html:select property="entryBeans[${i}].frequency"><html:option value=""></html:option><html:optionsCollection property="frequencies"/></html:select></td>
    <td><html:checkbox property="entryBeans[${i}].overdraftAllowed"/></td>
    <td><html:checkbox property="entryBeans[${i}].carryOver"/></td>
    <td><bean:write name="e" property="balance"/></td>
    <td><logic:notEmpty name="e" property="periodicValueBeans"><logic:iterate id="pv" name="e" property="periodicValueBeans" indexId="j">
      <bean:write name="pv" property="dates"/>: <html:text property="entryBeans[${i}].periodicValueBeans[${j}].amt" size="10"/><br/></logic:iterate></logic:notEmpty></td>
    <td><logic:equal name="e" property="new" value="false"><html:checkbox property="entryBeans[${i}].deleted"/></logic:equal></td></tr>
</logic:iterate>
</table>
<logic:equal name="bgtWorksheetForm" property="bean.persistent" value="false">
  <button type="submit" name="method" value="create"><bean:message key="button.save"/></button>
</logic:equal>
<logic:equal name="bgtWorksheetForm" property="bean.persistent" value="true">
  <button type="submit" name="method" value="updatePartial"><bean:message key="button.save"/></button>
  <button type="submit" name="method" value="seal"><bean:message key="button.seal"/></button>
  <button type="submit" name="method" value="unseal"><bean:message key="button.unseal"/></button>
  <button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
  <button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
</logic:equal>
</html:form>
