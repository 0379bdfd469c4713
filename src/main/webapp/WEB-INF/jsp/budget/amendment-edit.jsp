<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:form action="/budget/amendment">
<table>
  <logic:equal name="bgtAmendmentForm" property="bean.persistent" value="true">
  <tr><td><bean:message key="text.refno"/></td><td><bean:write name="bgtAmendmentForm" property="bean.key"/>
    <logic:equal name="bgtAmendmentForm" property="bean.sealed" value="true"> - <bean:message key="text.sealed"/></logic:equal>
    <logic:equal name="bgtAmendmentForm" property="bean.activated" value="true"> - <bean:message key="text.activated"/></logic:equal>
    <logic:equal name="bgtAmendmentForm" property="bean.deactivated" value="true"> - <bean:message key="text.deactivated"/></logic:equal></td></tr>
  </logic:equal>
  <tr><td><bean:message key="form.budget.worksheet.budget"/></td><td><bean:write name="bgtAmendmentForm" property="bean.budget.title"/></td></tr>
  <tr><td><bean:message key="form.budget.title"/></td><td><html:text property="property(title)" size="50"/> <html:errors property="property(title)"/></td></tr>
  <tr><td><bean:message key="form.budget.behavior"/></td><td><html:select property="property(behavior)">
    <html:option value=""></html:option>
    <html:option value="strict"><bean:message key="form.budget.behavior.strict"/></html:option>
    <html:option value="relax"><bean:message key="form.budget.behavior.relax"/></html:option>
    <html:option value="tracking"><bean:message key="form.budget.behavior.tracking"/></html:option></html:select> <html:errors property="property(behavior)"/></td></tr>
  <tr><td><bean:message key="form.budget.behaviorRelaxFactor"/></td><td><html:text property="property(behaviorRelaxFactor)" size="6"/> <html:errors property="property(behaviorRelaxFactor)"/></td></tr>
  <tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<h3><bean:message key="form.budget.startingBalances"/></h3>
<table>
<logic:iterate id="sb" name="bgtAmendmentForm" property="startingBalances">
  <tr><td><bean:write name="sb" property="key"/></td><td><html:text property="startingBalance(${sb.key})" size="15"/></td></tr>
</logic:iterate>
</table>
<logic:notEmpty name="bgtAmendmentForm" property="bean.approvals">
<h3><bean:message key="form.budget.approvals"/></h3>
<table>
  <tr><th><bean:message key="form.budget.approval.role"/></th><th><bean:message key="form.budget.approval.accept"/></th><th><bean:message key="form.budget.approval.reject"/></th><th><bean:message key="form.budget.approval.by"/></th><th><bean:message key="form.budget.approval.message"/></th></tr>
<logic:iterate id="a" name="bgtAmendmentForm" property="bean.approvals" indexId="i">
  <tr><td><bean:write name="a" property="rolename"/></td>
    <td><html:checkbox property="approvalAcceptFlags[${i}]"/></td>
    <td><html:checkbox property="approvalRejectFlags[${i}]"/></td>
    <td><bean:write name="a" property="username" ignore="true"/></td>
    <td><html:text property="approvalMessages[${i}]" size="30"/> <html:errors property="approvals[${i}]"/></td></tr>
</logic:iterate>
</table>
</logic:notEmpty>
<logic:equal name="bgtAmendmentForm" property="bean.persistent" value="false">
  <button type="submit" name="method" value="create"><bean:message key="button.save"/></button>
</logic:equal>
<logic:equal name="bgtAmendmentForm" property="bean.persistent" value="true">
  <button type="submit" name="method" value="updatePartial"><bean:message key="button.save"/></button>
  <button type="submit" name="method" value="seal"><bean:message key="button.seal"/></button>
  <button type="submit" name="method" value="unseal"><bean:message key="button.unseal"/></button>
  <button type="submit" name="method" value="activate"><bean:message key="button.activate"/></button>
  <button type="submit" name="method" value="deactivate"><bean:message key="button.deactivate"/></button>
  <button type="submit" name="method" value="undoActivation"><bean:message key="button.undoActivation"/></button>
  <button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button>
  <button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
</logic:equal>
</html:form>
