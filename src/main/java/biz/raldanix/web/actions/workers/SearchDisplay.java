package biz.raldanix.web.actions.workers;

import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Worker class to render a pre-populated search page, used to collect
 * information for searches.
 */
public class SearchDisplay
{
    /**
     * Local logger.
     */
    protected static Log logger = LogFactory.getLog(SearchDisplay.class);

    /**
     * @param mapping the ActionMapping used to select this instance
     * @param form the optional ActionForm bean for this request (if any)
     * @param request the HTTP request we are processing
     * @param response the HTTP response we are creating
     * @param dispatcher super dispatcher with utility methods
     * @return the ActionForward instance describing where and how control will be forwarded, or null if the response has already been completed.
     */
    public ActionForward work(ActionMapping mapping, ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response,
                              SuperDispatcher dispatcher)
    throws IOException, ServletException
    {
        // Quits if the user isn't logged in (J2EE security), from home we'll redirect him to login page
        String target = (String)request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(target))
        {
            target = "enter";
        }

        if (request.getRemoteUser() == null)
        {
            // Not logged in, we have to do this first and explicitly
            return mapping.findForward(target);
        }

        LoggerUtils.push(request, "displaySearch");
        LoggerUtils.setupMDC(request, "displaySearch");

        Viewbean viewBean = (Viewbean)form;

        // Notice the check made to avoid printing this log twice when it's forwarded
        if (!"display search".equalsIgnoreCase((String)request.getAttribute("TRACER_ACTIVITY")))
        {
            Tracer.request(logger, "display search", viewBean.getBeanClass());
        }

        // Check if we should validate token, in this case no.
        ActionForward forward = dispatcher.init(mapping, form, request, SuperDispatcher.NOT_VALIDATE_TOKEN);
        if (forward != null)
        {
            return (forward);
        }

        // Performs security checks IN, in this case read permission is enough
        forward = dispatcher.securityCheck("read", mapping, request, form);
        // If we're being forwarded (usually to access denied page), exit, we're done
        if (forward != null)
        {
            return (forward);
        }

        try
        {
            // Reset the Viewbean instance
            viewBean.initialize();

            // It is search page, both following flags should be set to true.
            viewBean.setDisplayChild(true);
            viewBean.setDisplayGrandChild(true);

            // Get list of reports available for current user, usually just one
            Collection reports = SuperDispatcher.fetchReports(request, viewBean.getAttributeType(), Report.DISPLAY_FROM_SEARCH, viewBean.getDAO());
            // EXPECTATION: only ONE per page/search
            Report reportBean = null;
            if (reports != null && !reports.isEmpty())
            {
                reportBean = (Report)reports.toArray()[0];
            }
            if (reportBean != null)
            {
                request.getSession().setAttribute("reportBean", reportBean);
            }
            else if (request.getSession().getAttribute("reportBean") != null)
            {
                // A report left in the session by another screen is not valid
                // for the search page, remove it.
                request.getSession().removeAttribute("reportBean");
            }
        }
        catch (Throwable e)
        {
            logger.error("> Exception found:", e);

            Tracer.error(logger);

            throw new IOException(e.getMessage());
        }

        // SUCCESS!!!
        logger.debug("> Forwarding to 'success' page");

        // Save request token here
        dispatcher.saveRequestToken(request);

        Tracer.response(logger);

        return mapping.findForward("search");
    }
}
