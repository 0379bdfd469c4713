/*
 * Displays the department organigramme. Users who are not signed in are sent to the session's
 * "home" forward, or "enter" when that is blank. For others it sets up the logging context and
 * checks the "read" privilege, then hands the rendering and the choice of forward to
 * DepartmentVB.displayOrganigramme.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Department;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.DepartmentVB;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DepartmentAction extends SuperDispatcher {

    protected static Log logger = LogFactory.getLog(DepartmentAction.class);

    public ActionForward displayOrganigramme(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        String target = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(target)) {
            target = "enter";
        }
        if (null == request.getRemoteUser()) {
            return mapping.findForward(target);
        }
        LoggerUtils.push(request, "displayOrganigramme");
        LoggerUtils.setupMDC(request, "displayOrganigramme");

        // Department.class is traced here, since the form does not take part in this request.
        Tracer.request(logger, "display organigramme", Department.class);

        ActionForward forward = securityCheck("read", mapping, request, form);
        if (forward != null) {
            return forward;
        }
        // A null first argument is passed and the form is never read; the forward the view bean
        // returns is used as is.
        forward = DepartmentVB.displayOrganigramme(null, request, mapping, response);
        return forward;
    }
}
