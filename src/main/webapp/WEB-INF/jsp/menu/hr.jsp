<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<logic:present role="omni,security.employee.read"><li><html:link action="/hr/home"><bean:message key="title.hr.home"/></html:link></li>
<li><html:link action="/employee?method=read"><bean:message key="title.employee.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.employee.create"><li><html:link action="/employee?method=createEmpty"><bean:message key="title.employee.new"/></html:link></li></logic:present>
<logic:present role="omni,security.hr.employmentActivation.read"><li><html:link action="/hr/activation?method=read"><bean:message key="title.activation.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.hr.employeeMovement.read"><li><html:link action="/hr/movement?method=read"><bean:message key="title.movement.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.hr.employmentTermination.read"><li><html:link action="/hr/termination?method=read"><bean:message key="title.termination.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.hr.unpaidLeave.read"><li><html:link action="/hr/unpaidLeave?method=read"><bean:message key="title.unpaidLeave.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.hr.holiday.read"><li><html:link action="/hr/holiday?method=read"><bean:message key="title.holiday.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.department.read"><li><html:link action="/department?method=read"><bean:message key="title.department.browse"/></html:link></li>
<li><html:link action="/department?method=displayOrganigramme"><bean:message key="title.department.organigramme"/></html:link></li></logic:present>
<logic:present role="omni,security.correspondence.read"><li><html:link action="/correspondence?method=read"><bean:message key="title.correspondence.browse"/></html:link></li></logic:present>
