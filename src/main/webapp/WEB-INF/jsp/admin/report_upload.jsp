<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html:form action="/report/upload" enctype="multipart/form-data">
<html:file property="reportLayoutFile1"/><br/>
<html:file property="reportLayoutFile2"/><br/>
<html:file property="reportLayoutFile3"/><br/>
<html:file property="reportLayoutFile4"/><br/>
<html:file property="reportLayoutFile5"/><br/>
<html:submit><bean:message key="button.upload"/></html:submit>
</html:form>
