package biz.raldanix.web.actions.workers;

import biz.raldanix.base.SearchCriteria;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.JasperReporter;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.SearchWrapper;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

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

/**
 * Worker class to collect and perform searches in the application facades,
 * optionally running a report on the search results.
 */
public class Search
{
    /**
     * Local logger.
     */
    protected static Log logger = LogFactory.getLog(Search.class);

    /**
     * @param mapping the ActionMapping used to select this instance
     * @param form the optional ActionForm bean for this request (if any)
     * @param request the HTTP request we are processing
     * @param response the HTTP response we are creating
     * @param dispatcher super dispatcher with utility methods
     * @return the ActionForward instance describing where and how control will be forwarded, or null if the response has already been completed.
     */
    public ActionForward work(ActionMapping mapping,
                              ActionForm form,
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

        LoggerUtils.push(request, "search");
        LoggerUtils.setupMDC(request, "search");

        Viewbean viewBean = (Viewbean)form;

        // Notice the check made to avoid printing this log twice when it's forwarded
        if (!"search".equalsIgnoreCase((String)request.getAttribute("TRACER_ACTIVITY")))
        {
            Tracer.request(logger, "search", viewBean.getBeanClass());
        }

        String className = form.getClass().getName();
        String type = className.substring(className.lastIndexOf('.'));
        logger.debug(">search(): entering - " + type);

        // Initialize, validating the token
        ActionForward forward = dispatcher.init(mapping, form, request, SuperDispatcher.VALIDATE_TOKEN);
        if (forward != null)
        {
            // Request dispatched or redirect made, exit now
            return (forward);
        }

        // Performs security checks IN, in this case read permission is enough
        forward = dispatcher.securityCheck("read", mapping, request, form);
        // If we're being forwarded (usually to access denied page), exit, we're done
        if (forward != null)
        {
            return (forward);
        }

        SearchWrapper search = viewBean.getSearch(request);

        // Validate search form, collecting trace data
        StringBuilder debugData = new StringBuilder(256);
        ActionMessages errors = search.validate(mapping, request, debugData);

        logger.debug(">>> form validated");
        if (debugData.length() > 0)
        {
            Tracer.response(logger, debugData.toString().replaceAll("BEAN[.]", ""));
        }

        if (!errors.isEmpty())
        {
            logger.debug(">>> search(): errors PRESENT on form");

            errors.add("error.exists.message", new ActionMessage("error.exists.message"));

            // Save errors in Request
            dispatcher.saveRequestErrors(request, errors);

            // Save request token
            dispatcher.saveRequestToken(request);

            Tracer.error(logger);

            return mapping.findForward("search");
        }

        // Populate lazy properties and the collection from the persistence layer
        DAOProxy dao;
        Collection beans;
        try
        {
            dao = viewBean.getDAO(viewBean.getBeanClass());
            String query = search.getQuery();

            // Bring all lazy properties in the search
            dao.setFetchProps(viewBean.getLazyMembersForBrowse());

            // Set a big-biggy page size
            dao.setPageSize(SearchCriteria.MAX_RESULTS);

            // During search we don't need DB session
            dao.useStateless();

            beans = dao.getObjects(query);
            if (beans == null || beans.isEmpty())
            {
                errors.add("statusMessages", new ActionMessage("error.search.empty"));
                dispatcher.saveRequestErrors(request, errors);
                dispatcher.saveRequestToken(request);

                Tracer.searchResult(logger, 0);

                return mapping.findForward("search");
            }

            // We have a collection
            if (!beans.isEmpty() && viewBean.getComparator() != null)
            {
                Collections.sort((List)beans, viewBean.getComparator());
            }
            else if (!beans.isEmpty() && beans.toArray()[0] instanceof Comparable)
            {
                Collections.sort((List)beans);
            }

            Tracer.searchResult(logger, beans.size());
        }
        catch (Exception e)
        {
            logger.error(">>> search(): exception getting the search query", e);

            Tracer.error(logger);

            throw new IOException(e.getMessage());
        }

        // Report being executed from Search screen
        // Check for report-mime-type set as part of search
        HttpSession session = request.getSession();
        if (request.getParameter("report-mime-type") == null && request.getAttribute("report-mime-type") == null)
        {
            if (session.getAttribute("reportBean") != null)
            {
                session.removeAttribute("reportBean");
            }
            // Set the result set
            viewBean.setCollection(beans);

            // And the reports to the view bean
            if (!beans.isEmpty())
            {
                logger.debug("read(): loading reports)");
                // Get list of reports available for current user if any
                viewBean.setReports(SuperDispatcher.fetchReports(request, viewBean.getAttributeType(), Report.DISPLAY_FROM_LISTING, dao));
            }

            return (mapping.findForward("browse"));
        }
        else
        {
            // Creates JasperReporter Action
            JasperReporter action = new JasperReporter();
            session.setAttribute("collections", beans);
            // Run report
            ActionForward action_forward = null;
            try
            {
                action_forward = action.execute(mapping, viewBean, request, response);
                Tracer.request(logger, "run report", viewBean.getBeanClass());
            }
            catch (Exception e)
            {
                logger.error(">>> search(): exception", e);
                Tracer.error(logger);
                viewBean.setCollection(beans);
                errors.add("error.exists.message", new ActionMessage("error.exists.message"));
                dispatcher.saveRequestErrors(request, errors);
                action_forward = mapping.findForward("browse");
            }
            return (action_forward);
        }
    }
}
