<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A vendor (service provider) or a bank. --%>
<% org.apache.struts.action.ActionMapping m = (org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY);
   biz.raldanix.web.forms.ServiceProviderVB f = (biz.raldanix.web.forms.ServiceProviderVB) session.getAttribute(m.getAttribute());
   boolean bank = f.isBankDatabean();
   String[][] fields = { {"name", "form.serviceProvider.name"}, {"businessType", "form.serviceProvider.bizType"},
     {"repName", "form.serviceProvider.repName"}, {"repTitle", "form.serviceProvider.repTitle"}, {"repNationality", "form.serviceProvider.repNationality"},
     {"accountNo", "form.serviceProvider.accountNo"}, {"identification_number", "form.serviceProvider.idNo"},
     {"identification_type", "form.payee.identification.type"}, {"identification_country", "form.payee.identification.country"},
     {"address_street", "form.address.street"}, {"address_zone", "form.address.zone"}, {"address_city", "form.address.city"},
     {"address_country", "form.address.country"}, {"phone_number0", "form.address.phone"}, {"phone_number1", "form.address.phone"},
     {"phone_number2", "form.address.phone"}, {"email", "form.payee.email"}, {"preferredPayAccount", "form.payee.preferredPayAccount"},
     {"deactivationDate", "form.payee.deactivationDate"} };
   String[][] bankFields = { {"routingNo", "form.bank.routingNo"}, {"routingFraction", "form.bank.routingFraction"},
     {"swiftAddress", "form.bank.swiftAddress"}, {"macroId", "form.bank.macroId"} }; %>
<html:form action="<%= m.getPath() %>">
<table>
<% for (String[] fl : fields) { String p = "property(" + fl[0] + ")"; %>
<tr><td><bean:message key="<%= fl[1] %>"/></td><td><html:text property="<%= p %>" size="40"/><html:errors property="<%= p %>"/></td></tr>
<% } %>
<tr><td><bean:message key="form.serviceProvider.recurringAmount"/></td><td><html:text property="property(recurringAmountCurrencyCode)" size="4"/>
  <html:text property="property(recurringAmount)"/><html:errors property="property(recurringAmount)error"/></td></tr>
<% if (bank) for (String[] fl : bankFields) { String p = "property(" + fl[0] + ")"; %>
<tr><td><bean:message key="<%= fl[1] %>"/></td><td><html:text property="<%= p %>" size="40"/><html:errors property="<%= p %>"/></td></tr>
<% } if (bank) { %>
<tr><td><bean:message key="form.bank.amountOnMicr"/></td><td><html:checkbox property="property(amountOnMicr)" value="true"/></td></tr>
<% } %>
<tr><td><bean:message key="form.payee.strict"/></td><td><html:checkbox property="property(strict)" value="true"/>
  <bean:message key="form.payee.batchEnabled"/> <html:checkbox property="property(batchEnabled)" value="true"/>
  <bean:message key="form.payee.managed"/> <html:checkbox property="property(managed)" value="true"/></td></tr>
<tr><td><bean:message key="text.notes"/></td><td><html:textarea property="property(note)" rows="2" cols="50"/></td></tr>
</table>
<% if (!f.getBean().isPersistent()) { %>
  <button type="submit" name="method" value="create"><bean:message key="button.save"/></button>
<% } else { %>
  <button type="submit" name="method" value="update"><bean:message key="button.save"/></button>
  <p><bean:message key="text.reason"/> <input name="rezon" size="40"/>
  <button type="submit" name="method" value="deactivate"><bean:message key="button.deactivate"/></button>
  <button type="submit" name="method" value="reactivate"><bean:message key="button.reactivate"/></button>
  <button type="submit" name="method" value="delete"><bean:message key="button.delete"/></button></p>
  <p><bean:message key="form.payee.correspondence"/>
  <br/><html:select property="property(correspondence_selected)"><html:option value=""/><html:optionsCollection property="correspondenceLists"/></html:select>
  <html:text property="property(correspondence_signedDate)" size="10"/> <html:text property="property(correspondence_memo)" size="30"/>
  <html:errors property="property(correspondence_selected)error"/>
  <button type="submit" name="method" value="applyCorrespondence"><bean:message key="button.payee.correspondence"/></button></p>
<% } %>
</html:form>
<% if (f.getBean().isPersistent()) { %><logic:iterate id="cr" name="<%= m.getAttribute() %>" property="correspondenceRecords" indexId="i">
<html:form action="<%= m.getPath() %>"><input type="hidden" name="property(cr_index)" value="<%= i %>"/><bean:write name="cr" property="correspondence.description"/>
  <bean:write name="cr" property="signedDateFormatted"/> <bean:write name="cr" property="memo" ignore="true"/>
  <button type="submit" name="method" value="showCorrespondence"><bean:message key="button.show"/></button></html:form></logic:iterate><% } %>
