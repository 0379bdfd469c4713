/*
 * Payee edit action for service providers. After the login check, init and the "read" security
 * check, it reuses the databean already held by the form rather than reloading it. Managed payees
 * are refused unless the user has the "omni" role or the role named by the form's "viewManaged"
 * security property. It then repopulates the view, loads reports marked for display from the form,
 * saves the token and forwards to "edit". Any failure during that work is wrapped in a
 * ServletException.
 */
package biz.raldanix.web.actions;

import biz.raldanix.base.Payee;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.PayeeVB;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ServiceProviderAction extends PayeeAction {

    // Initialize our Logger
    protected static Log logger = LogFactory.getLog(ServiceProviderAction.class);

    @Override
    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Extract attributes we will need
        String forward = (String) request.getSession().getAttribute("home");

        // Without a session "home" value, unauthenticated users are sent to "enter".
        if ( ConvertUtils.isBlank(forward) ) forward = "enter";

        if ( request.getRemoteUser() == null ) { return mapping.findForward(forward); }

        // standard setup for our Logger NDC and MDC
        LoggerUtils.push(request, "edit");
        LoggerUtils.setupMDC(request, "edit");

        PayeeVB vbForm = (PayeeVB) form;

        // Tracing reads the form's bean name, so the form must already hold a bean.
        Tracer.request(logger, "edit", vbForm.getDatabean(), vbForm.getBean().getName());

        // Setup Locale and any include flags
        logger.debug(">entering");
        ActionForward actionForward = init(mapping, form, request, NOT_VALIDATE_TOKEN);
        if ( actionForward != null ) return actionForward;

        actionForward = securityCheck("read", mapping, request, form);
        if ( actionForward != null ) return actionForward;

        try {
            Payee databean = (Payee) vbForm.getDatabean();
            // Unmanaged payees skip the role check entirely.
            if ( databean.isManaged() ) {
                // check user/role for viewManaged permission
                if ( !request.isUserInRole("omni") && !request.isUserInRole(vbForm.getSecurityProperty("viewManaged")) ) {
                    Tracer.deny(logger, "{0} (managed)", databean.getName());
                    return mapping.findForward("access_denied");
                }
            }

            vbForm.initialize();

            logger.debug("calling form.populateView()...");

            vbForm.populateView(databean, request);
            // Clears the list so the session-held form does not keep a large result set.
            vbForm.setCollection(null); // a little garbage collection

            logger.debug("loading reports...");

            // add any auto-featured reports available to this user
            fetchReports(request, vbForm, Report.DISPLAY_FROM_FORM);

            Tracer.response(logger, databean.getName());

        } catch (Throwable th) {
            // Catching Throwable means Errors as well as exceptions are logged and rethrown as
            // ServletException.
            logger.error(vbForm.getClass().getName() + " populate", th);
            throw new ServletException(vbForm.getClass().getName() + " populate", th);
        }

        // Keep the transaction token active...
        saveToken(request);

        return mapping.findForward("edit");
    }
}
