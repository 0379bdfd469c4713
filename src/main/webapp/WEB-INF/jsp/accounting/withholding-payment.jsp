<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Withholding payment, step 3: the payments whose withholding is remitted, and the check. --%>
<html:form action="/withholdingPayment">
<p><bean:write name="withholdingPaymentForm" property="bean.type"/>: <bean:write name="withholdingPaymentForm" property="itemTotal"/></p>
<logic:present name="withholdingPaymentForm" property="bean.payment">
<p><bean:message key="form.payment.field.payee"/>: <bean:write name="withholdingPaymentForm" property="bean.payment.payeeName"/>
 <bean:write name="withholdingPaymentForm" property="bean.payment.netAmount"/>
 <logic:equal name="withholdingPaymentForm" property="bean.payment.persistent" value="true">
   <a href="<%= request.getContextPath() %>/do/payment/write?method=edit&amp;key=<bean:write name="withholdingPaymentForm" property="bean.payment.key"/>"><bean:message key="button.view"/></a></logic:equal></p>
</logic:present>
<ul><logic:iterate id="p" name="withholdingPaymentForm" property="items"><li><bean:write name="p" property="text"/></li></logic:iterate></ul>
<logic:notEqual name="withholdingPaymentForm" property="bean.persistent" value="true">
<button type="submit" name="method" value="writeCheck"><bean:message key="button.withholdingPayment.writeCheck"/></button>
</logic:notEqual>
<logic:equal name="withholdingPaymentForm" property="bean.persistent" value="true">
<button type="submit" name="method" value="showPeriods"><bean:message key="button.refresh"/></button>
<button type="submit" name="method" value="incinerate"><bean:message key="button.incinerate"/></button>
</logic:equal>
</html:form>
