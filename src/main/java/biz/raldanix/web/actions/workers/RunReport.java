package biz.raldanix.web.actions.workers;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.JasperReporter;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class RunReport
{
    /** Local logger */
    protected static Log logger = LogFactory.getLog(RunReport.class);

    /**
     * Runs the report given by the 'reportKey' request parameter.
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

        LoggerUtils.push(request, "runReport");
        LoggerUtils.setupMDC(request, "runReport");

        Viewbean viewBean = (Viewbean)form;

        // Notice the check made to avoid printing this log twice when it's forwarded
        if (!"run report".equalsIgnoreCase((String)request.getAttribute("TRACER_ACTIVITY")))
        {
            Tracer.request(logger, "run report", viewBean);
        }

        // Performs security checks IN, in this case read permission is enough
        ActionForward forward = dispatcher.securityCheck("read", mapping, request, form);
        // If we're being forwarded (usually to access denied page), exit, we're done
        if (forward != null)
        {
            return (forward);
        }

        // Load report information; without a valid `reportKey` no report is run
        String value = request.getParameter("reportKey");
        Report reportBean = null;
        // Check for a blank value
        if (!ConvertUtils.isBlank(value))
        {
            try
            {
                Long reportKey = Long.valueOf(value);
                reportBean = (Report)DAOProxy.getInstance(Report.class).load(reportKey);
                logger.info(MessageFormat.format("Running report: {0}", reportBean.getName()));
            }
            catch (NumberFormatException nfe)
            { // bad report key, just renders with a logged error and no reportBean
                logger.error("Error converting report key parameter", nfe);
            }
        }

        // Check if report is found
        HttpSession session = request.getSession();
        if (reportBean != null)
        {
            // Grants access to public reports, to owners, creators and to the listed users and roles
            if (!RunReport.isExecuteGranted(reportBean, request))
            {
                Tracer.deny(logger);

                return (mapping.findForward("access_denied"));
            }

            // Creates JasperReporter Action instance
            JasperReporter action = new JasperReporter();

            // Store the report being run on the session
            session.setAttribute("reportBean", reportBean);

            // Report for an overlay: use the overlay report collection
            if (ConvertUtils.toBoolean(request.getParameter("forOverlay"), false))
            {
                // Set overlay collection as a session attribute
                session.setAttribute("collections", viewBean.getOverlayReportCollection());
            }
            // Report being executed from listing page, reload the current collection if a browse query exists
            else if (!Report.DISPLAY_FROM_FORM.equals(reportBean.getDisplayFrom()))
            {
                ActionMessages errors = new ActionMessages();

                if (viewBean.getBrowseQuery() != null)
                {
                    DAOProxy dao = viewBean.getDAO();
                    // Load the beans of the current collection
                    Collection beans = viewBean.getDAO().load(viewBean.getCollection(), viewBean.getBeanClass());
                    if (dao.hasError())
                    {
                        errors.add("formError", new ActionMessage(dao.getErrorKey()));
                    }
                    else
                    {
                        viewBean.setCollection(beans);
                    }
                }

                if (!errors.isEmpty())
                {
                    // Print errors when debug is enabled
                    LoggerUtils.debugMessages(errors, logger);

                    // Save errors in Request
                    dispatcher.saveRequestErrors(request, errors);

                    Tracer.error(logger);

                    return mapping.findForward("browse");
                }

                // Set children as a session attribute
                session.setAttribute("collections", viewBean.getCollection());
            }
            // Report being executed from data entry form (Retrieves current Data Bean)
            else
            {
                // List of one and only one!!!
                Collection beans = new ArrayList();
                beans.add(viewBean.getDatabean());

                // Set children as a session attribute
                session.setAttribute("collections", beans);
            }

            // Check for additional params to pass to the report preprocessor and 
            // store them as session attributes.
            Enumeration names = request.getParameterNames();
            String rptName = null;
            String rptValue = null;
            // Clear report params left on the session by earlier runs
            SuperDispatcher.clearReportParameters(session);
            while(names.hasMoreElements()){
                rptName = (String)names.nextElement();
                if(rptName.startsWith("rpt") && rptName.length() > 3){
                    rptValue = request.getParameter(rptName);
                    if (!ConvertUtils.isBlank(rptValue))
                    {
                        // Filter out blanks, we should avoid these
                        session.setAttribute(rptName, rptValue);
                    }
                }
            }

            ActionForward action_forward = null;
            try
            {
                // RUN THE REPORT!!!!
                action_forward = action.execute(mapping, viewBean, request, response);
            }
            catch (Exception e)
            {
                logger.error(">>> exception", e);
                if (Report.DISPLAY_FROM_LISTING.equals(reportBean.getDisplayFrom()))
                {
                    action_forward = mapping.findForward("browse");
                }
                else
                {
                    action_forward = mapping.findForward("edit");
                }
            }

            Tracer.response(logger, reportBean.getTitle());

            return action_forward;
        }
        else if (session.getAttribute("reportBean") != null)
        {
            session.removeAttribute("reportBean");
        }

        // Remove children from the session
        if (session.getAttribute("collections") != null)
        {
            session.removeAttribute("collections");
        }

        Tracer.error(logger);

        // Return to edit page
        return (mapping.findForward("edit"));
    }

    /**
     * Will check if 'remoteUser' meets one or more security criteria. Report
     * will be 'runnable' if any of the following is true:<ol>
     * <li>if the report is public</li>
     * <li>if the user is the report owner</li><li>if the user is the creator</li>
     * <li>if the user is listed on adminUsers property as a eleveated adminUser
     * user</li><li>if the user is listed on users property as regular user</li>
     * <li>if the user is has any of the roles listed on roles property as a 
     * regular user</li><li>if the user is has any of the roles listed on 
     * adminRoles property as a elevated user</li></ol>
     * @param report
     * @param request
     * @return 'true' if the remote user has permission to run the report, 'false' otherwise.
     */
    public static boolean isExecuteGranted(final Report report, final HttpServletRequest request)
    {
        String remoteUser = request.getRemoteUser();

        if (report.isPublic())
        {
            return true;
        }

        if (remoteUser.equalsIgnoreCase(report.getCreatedBy()))
        {
            return true;
        }

        if (remoteUser.equalsIgnoreCase(report.getOwner()))
        {
            return true;
        }

        if (!ConvertUtils.isBlank(report.getAdminUsers()) && RunReport.isListed(report.getAdminUsers(), remoteUser))
        {
            return true;
        }

        if (!ConvertUtils.isBlank(report.getUsers()) && RunReport.isListed(report.getUsers(), remoteUser))
        {
            return true;
        }

        // Now put all roles lists that are not blank in a list to be processed
        StringBuilder roleList = new StringBuilder(128);
        if (!ConvertUtils.isBlank(report.getRoles()))
        {
            roleList.append(report.getRoles());
        }

        if (!ConvertUtils.isBlank(report.getAdminRoles()))
        {
            if (roleList.length() > 0)
            {
                roleList.append(',');
            }
            roleList.append(report.getAdminRoles());
        }

        if (roleList.length() > 0)
        {
            String str = roleList.toString();
            if (str.contains(";"))
            {
                str = str.replaceAll(";", ",");
            }
            StringTokenizer roles = new StringTokenizer(str, ",");
            while (roles.hasMoreElements())
            {
                String role = ((String)roles.nextElement()).trim();
                if (request.isUserInRole(role))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks whether 'user' is one of the entries of a comma or semicolon separated list.
     */
    private static boolean isListed(final String list, final String user)
    {
        StringTokenizer entries = new StringTokenizer(list, ",;");
        while (entries.hasMoreTokens())
        {
            if (entries.nextToken().trim().equals(user))
            {
                return true;
            }
        }
        return false;
    }
}
