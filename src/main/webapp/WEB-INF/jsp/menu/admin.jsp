<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<logic:present role="omni,security.access.user.read"><li><html:link action="/user?method=read"><bean:message key="title.user.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.access.user.changePassword"><li><html:link action="/user?method=changePasswordDialog"><bean:message key="title.user.password"/></html:link></li></logic:present>
<logic:present role="omni,security.access.role.read"><li><html:link action="/role?method=read"><bean:message key="title.role.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.access.privilege.read"><li><html:link action="/privilege?method=read"><bean:message key="title.privilege.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.access.printerResource.read"><li><html:link action="/printerResource?method=read"><bean:message key="title.printerResource.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.report.read"><li><html:link action="/report?method=read"><bean:message key="title.report.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.report.run"><li><html:link action="/report?method=read&fwd=runable"><bean:message key="title.report.runable"/></html:link></li></logic:present>
<logic:present role="omni,security.tracer"><li><html:link action="/trace"><bean:message key="title.trace"/></html:link></li></logic:present>
<logic:present role="omni,active"><li><html:link action="/chat"><bean:message key="title.chat"/></html:link></li></logic:present>
<logic:present role="omni"><li><html:link action="/gc"><bean:message key="link.gc"/></html:link></li>
<li><html:link page="/admin/restart?webapp=/&amp;action=update"><bean:message key="link.restart"/></html:link></li></logic:present>
