<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<logic:present role="omni,security.budget.budget.create"><li><html:link action="/budget/budget?method=createEmpty"><bean:message key="menu.budget.budget.new"/></html:link></li></logic:present>
<logic:present role="omni,security.budget.budget.read"><li><html:link action="/budget/budget?method=read"><bean:message key="title.budget.budget.browse"/></html:link>
  | <html:link action="/budget/budget?method=readUnapproved"><bean:message key="menu.budget.unapproved"/></html:link>
  | <html:link action="/budget/budget?method=readLatest"><bean:message key="menu.budget.latest"/></html:link></li></logic:present>
<logic:present role="omni,security.budget.worksheet.create"><li><html:link action="/budget/worksheet?method=createEmpty"><bean:message key="menu.budget.worksheet.new"/></html:link></li></logic:present>
<logic:present role="omni,security.budget.worksheet.read"><li><html:link action="/budget/worksheet?method=read"><bean:message key="title.budget.worksheet.browse"/></html:link>
  | <html:link action="/budget/worksheet?method=readUnapproved"><bean:message key="menu.budget.unapproved"/></html:link>
  | <html:link action="/budget/worksheet?method=readLatest"><bean:message key="menu.budget.latest"/></html:link></li></logic:present>
<logic:present role="omni,security.budget.amendment.create"><li><html:link action="/budget/amendment?method=createEmpty"><bean:message key="menu.budget.amendment.new"/></html:link></li></logic:present>
<logic:present role="omni,security.budget.amendment.read"><li><html:link action="/budget/amendment?method=read"><bean:message key="title.budget.amendment.browse"/></html:link></li></logic:present>
<logic:present role="omni,security.budget.fundConfirmation.create"><li><html:link action="/budget/fundConfirmation?method=createEmpty"><bean:message key="menu.budget.fundConfirmation.new"/></html:link></li></logic:present>
<logic:present role="omni,security.budget.fundConfirmation.read"><li><html:link action="/budget/fundConfirmation?method=read"><bean:message key="title.budget.fundConfirmation.browse"/></html:link></li></logic:present>
