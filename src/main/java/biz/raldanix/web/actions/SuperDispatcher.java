package biz.raldanix.web.actions;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.report.Report;
import biz.raldanix.rule.engine.StrutsEnforcerProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.workers.Create;
import biz.raldanix.web.actions.workers.CreatePartial;
import biz.raldanix.web.actions.workers.Delete;
import biz.raldanix.web.actions.workers.Edit;
import biz.raldanix.web.actions.workers.Incinerate;
import biz.raldanix.web.actions.workers.Read;
import biz.raldanix.web.actions.workers.RunReport;
import biz.raldanix.web.actions.workers.Save;
import biz.raldanix.web.actions.workers.Search;
import biz.raldanix.web.actions.workers.SearchDisplay;
import biz.raldanix.web.actions.workers.UndoDelete;
import biz.raldanix.web.actions.workers.Update;
import biz.raldanix.web.actions.workers.UpdatePartial;
import biz.raldanix.web.forms.SuperForm;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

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
import org.apache.struts.actions.DispatchAction;

/**
 * Abstraction class for general create / access / update / destroy functions.
 */
public class SuperDispatcher extends DispatchAction {
    /** Logging for this class. */
    protected static Log logger = LogFactory.getLog(SuperDispatcher.class);

    /**
     * Readable values for the validate argument of init.
     */
    public static boolean VALIDATE_TOKEN = true;
    public static boolean NOT_VALIDATE_TOKEN = false;

    /**
     * Create a new databean without any preloaded values. Default action for new data bean is
     * 'edit'
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @exception IOException
     * @exception ServletException
     * @return
     */
    public ActionForward createEmpty(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	String home = (String) request.getSession().getAttribute("home");
    	if (ConvertUtils.isBlank(home)) {
    		home = "enter";
    	}
    	// Unauthenticated users are sent to the session's home forward, or enter when none is set,
    	// before any logging or form work.
    	if (request.getRemoteUser() == null) {
    		return mapping.findForward(home);
    	}
    	
        LoggerUtils.push(request, "createEmpty");
        LoggerUtils.setupMDC(request, "createEmpty");
        Viewbean dynaform = (Viewbean) form;
        // only notify start if it is a new entry point
        if (!"start".equalsIgnoreCase((String) request.getAttribute("TRACER_ACTIVITY"))) {
            Tracer.request(logger, "start", dynaform.getBeanClass());
        }
        // validate and initialize the form
        ActionForward forward = this.init(mapping, form, request, NOT_VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }
        // verify if access is cleared
        forward = this.securityCheck("create", mapping, request, form);
        if (forward != null) {
            return forward;
        }
        logger.debug(MessageFormat.format("Creating new {0} bean under key {1}", form.getClass().getName(), mapping.getAttribute()));
        try {
            dynaform.initialize();
        } catch (Exception e) {
            logger.error("Exception", e);
            // Only the message is carried over. The full cause is logged above.
            throw new IOException(e.getMessage());
        }
        logger.debug("Forwarding to 'success' page");
        // A new token is saved for the edit page so the following submission can pass validation.
        this.saveToken(request);
        return (mapping.findForward("edit"));
    }

    public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Each dispatch method builds a new worker per request, so no worker state is shared
        // between requests. This dispatcher is passed so the worker can call init, securityCheck
        // and the save* wrappers.
        return new Create().work(mapping, form, request, response, this);
    }

    public ActionForward createPartial(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new CreatePartial().work(mapping, form, request, response, this);
    }

    /**
     * Read an existing databean.
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The servlet request we are processing
     * @param response The servlet response we are creating
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     * @return
     */
    public ActionForward read(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Read().work(mapping, form, request, response, this);
    }

    /**
     * Edits an existing databean.
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The servlet request we are processing
     * @param response The servlet response we are creating
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     * @return
     */
    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Edit().work(mapping, form, request, response, this);
    }

    public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Update().work(mapping, form, request, response, this);
    }

    public ActionForward updatePartial(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new UpdatePartial().work(mapping, form, request, response, this);
    }

    /**
     * Save the input databean.
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The servlet request we are processing
     * @param response The servlet response we are creating
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     * @return
     */
    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Save().work(mapping, form, request, response, this);
    }

    /**
     * Delete an existing object.
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The servlet request we are processing
     * @param response The servlet response we are creating
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     * @return
     */
    public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Delete().work(mapping, form, request, response, this);
    }

    public ActionForward undoDelete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new UndoDelete().work(mapping, form, request, response, this);
    }

    /**
     * Delete an existing object PERMANENTLY.
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The servlet request we are processing
     * @param response The servlet response we are creating
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     * @return
     */
    public ActionForward incinerate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Incinerate().work(mapping, form, request, response, this);
    }

    public ActionForward displaySearch(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new SearchDisplay().work(mapping, form, request, response, this);
    }

    public ActionForward runReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new RunReport().work(mapping, form, request, response, this);
    }

    public ActionForward search(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Search().work(mapping, form, request, response, this);
    }

    public ActionForward searchToPDF(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The searchTo* methods differ only in the report-mime-type attribute they set before
        // delegating to search.
        request.setAttribute("report-mime-type", "application/pdf");
        // keep non-blank report parameters ("rpt...") in the session, in place of those an earlier run left there
        clearReportParameters(request.getSession());
        Enumeration<String> parameterNames = (Enumeration<String>) request.getParameterNames();
        String parameterName;
        String value;
        while (parameterNames.hasMoreElements()) {
            parameterName = parameterNames.nextElement();
            // Only names longer than the "rpt" prefix are kept, and blank values are skipped.
            if (parameterName.startsWith("rpt") && parameterName.length() > 3) {
                value = request.getParameter(parameterName);
                if (!ConvertUtils.isBlank(value)) {
                    request.getSession().setAttribute(parameterName, value);
                }
            }
        }
        return search(mapping, form, request, response);
    }

    public ActionForward searchToHTML(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        request.setAttribute("report-mime-type", "text/html");
        return search(mapping, form, request, response);
    }

    public ActionForward searchToXLS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        request.setAttribute("report-mime-type", "application/xls");
        return search(mapping, form, request, response);
    }

    public ActionForward searchToCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        request.setAttribute("report-mime-type", "text/csv");
        return search(mapping, form, request, response);
    }

    /**
     * Fetches the reports available for the fully qualified class name.
     * @param className
     * @return
     */
    @SuppressWarnings("unchecked")
	public static Collection<Report> fetchReports(HttpServletRequest request, String className, String location, DAOProxy dao) {
        if (dao == null || className == null) {
            // Returns null rather than an empty collection when there is no DAO or class name.
            return null;
        }
        Class jbClass = dao.getJbClass();
        String[] fetchProps = dao.getFetchProps();
        boolean authenticatorEnabled = dao.isAuthenticatorEnabled();
        if (authenticatorEnabled) {
            dao.disableAuthenticator();
        }
        try {
        // The DAO belongs to the caller's form, so its bean class, fetch properties and
        // authenticator state are captured above and put back below. Reports are read with the
        // authenticator off, and it is re-enabled only if it was on before.
        dao.setJbClass(Report.class);
        Collection<Report> reports = null;
        if (location == null) {
            String[] parameterTypes = { "string" };
            reports = (Collection<Report>) dao.getObjects("fetch_object_reports", new Object[] { className }, parameterTypes);
        } else {
            String loc = location;
            // A listing also shows reports marked for search, so the query gets the given location
            // plus DISPLAY_FROM_SEARCH as a second location. For any other location both values
            // are the same.
            if (Report.DISPLAY_FROM_LISTING.equals(location)) {
                loc = Report.DISPLAY_FROM_SEARCH;
            }
            String[] parameterTypes = { "string", "string", "string" };
            reports = (Collection<Report>) dao.getObjects("fetch_media_reports", new Object[] { className, location, loc }, parameterTypes);
        }
        if (reports == null || reports.isEmpty()) {
            logger.debug("--: No report found for class: " + className);
        } else {
            // The cast requires the DAO to return a List of mutually comparable reports. A null or
            // empty result is left unsorted.
            Collections.sort((List) reports);
        }
        return reports;
        } finally {
            if (authenticatorEnabled) {
                dao.enableAuthenticator();
            }
            dao.setJbClass(jbClass);
            dao.setFetchProps(fetchProps);
        }
    }

    /**
     * Removes the report parameters ("rpt" plus at least one more character) that an earlier run
     * left in the session.
     */
    public static void clearReportParameters(HttpSession session) {
        for (String old : Collections.list((Enumeration<String>) session.getAttributeNames())) {
            if (old.startsWith("rpt") && old.length() > 3) {
                session.removeAttribute(old);
            }
        }
    }

    public static void fetchReports(HttpServletRequest request, Viewbean dynaform, String location) {
        logger.debug("loading reports)");
        Collection<Report> fetched = SuperDispatcher.fetchReports(request, dynaform.getAttributeType(), location, dynaform.getDAO());
        // With no reports fetched, the form gets null. If reports exist but none is granted, the
        // form gets an empty collection instead.
        if (fetched == null || fetched.isEmpty()) {
            dynaform.setReports(null);
        } else {
            Collection<Report> reports = new ArrayList<Report>();
            Report rpt;
            // only add if it has privileges
            for (Report report : fetched) {
                rpt = report;
                if (RunReport.isExecuteGranted(rpt, request)) {
                    reports.add(rpt);
                }
            }
            dynaform.setReports(reports);
        }
    }

    public static Report loadReport(String reportKey, Viewbean dynaform) {
        Report report = null;
        if (!ConvertUtils.isBlank(reportKey)) {
            try {
                // A non-numeric key is logged and yields null. A blank key also yields null.
                Long id = Long.valueOf(reportKey);
                report = (Report) dynaform.getDAO(Report.class).load(id);
            } catch (NumberFormatException e) {
                logger.error("Error converting report key parameter", e);
            }
        }
        return report;
    }

    /**
     * Verify business rules. Will forward if there are any business rule violations
     * @param mapping
     * @param request
     * @param databean
     * @param type
     * @return
     * @throws Exception
     */
    public ActionForward enforceBusinessRules(ActionMapping mapping, HttpServletRequest request, Databean databean, Class type) throws Exception {
        ActionMessages errors = StrutsEnforcerProxy.getInstance().verifyCompliance(databean, type);
        if (errors != null && !errors.isEmpty()) {
            logger.debug(">>>enforceBusinessRules(): !errors.empty()");
            LoggerUtils.debugMessages(errors, logger);
            saveErrors(request, errors);
            // On a violation the token is saved again so the redisplayed edit page can be
            // resubmitted. A null return means the bean passed.
            this.saveToken(request);
            return mapping.findForward("edit");
        }
        return null;
    }

    public ActionForward enforceBusinessRules(ActionMapping mapping, HttpServletRequest request, Viewbean dynaform) throws Exception {
        return this.enforceBusinessRules(mapping, request, dynaform.getDatabean(), dynaform.getBeanClass());
    }

    /**
     * Verify that the remote user is cleared for access to this <code>Viewbean</code> as an OMNI,
     * ENTITY (create, edit, update, etc...). If constraint is not cleared then forward to the
     * access denied page.
     * @param entityActionType
     * @param mapping
     * @param request
     * @param form
     * @return
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward securityCheck(String entityActionType, ActionMapping mapping, HttpServletRequest request, ActionForm form) throws IOException, ServletException {
        return this.securityCheck(new String[] { entityActionType }, mapping, request, form);
    }

    /**
     * Verify that the remote user is cleared for access to this <code>Viewbean</code> as an OMNI,
     * ENTITY (create, edit, update, etc...). If constraint is not cleared then forward to the
     * access denied page.
     * @param entityActionTypes An <code>Array</code> of entity action types (create, edit, update,
     *            etc...).
     * @param mapping
     * @param request
     * @param form
     * @return Returns access_denied forward if not cleared, enter forward if not authenticated,
     *         or NULL if cleared.
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward securityCheck(String[] entityActionTypes, ActionMapping mapping, HttpServletRequest request, ActionForm form) throws IOException, ServletException {
        String remoteId = request.getRemoteUser();
        ActionForward forward = null;
        boolean denied = true;
        // no authentication?
        if (remoteId == null || entityActionTypes == null || entityActionTypes.length < 1) {
            ActionMessages errors = new ActionMessages();
            errors.add("errorMessages", new ActionMessage("message.access.denied"));
            this.saveMessages(request, errors);
            forward = mapping.findForward("enter");
            denied = false;
        }
        // clear on OMNI
        if (denied && request.isUserInRole("omni")) {
            logger.debug(">securityCheck(): Cleared - OMNI");
            denied = false;
        }
        // or clear on action type and entity privilege
        if (denied) {
            Viewbean dynaform = (Viewbean) form;
            logger.debug(">securityCheck(): Viewbean=" + form.getClass().getName());
            String scp;
            // The loop condition also tests denied. A match among the complement privileges only
            // breaks the inner loop, and this test still stops the outer one.
            for (int i = 0; i < entityActionTypes.length && denied; i++) {
                // first try using the primary privilege value
                scp = dynaform.getSecurityProperty(entityActionTypes[i]);
                if (scp != null && request.isUserInRole(scp)) {
                    logger.debug(MessageFormat.format(">securityCheck(): Cleared {0}", scp));
                    denied = false;
                    break;
                }
                // if none found then try each of the complement privileges
                String[] scps = dynaform.getSecurityComplementPrivileges(entityActionTypes[i]);
                if (scps != null && scps.length > 0) {
                    for (int j = 0; j < scps.length; j++) {
                        if (scps[j] != null && request.isUserInRole(scps[j])) {
                            logger.debug(MessageFormat.format(">securityCheck(): Cleared {0}", scps[j]));
                            denied = false;
                            break;
                        }
                    }
                }
            }
            if (denied) {
                Tracer.deny(logger);
                forward = mapping.findForward("access_denied");
                // A missing access_denied forward throws rather than returning null, because
                // callers treat null as cleared.
                if (forward == null) {
                    throw new ServletException("ACCESS DENIED forward not found.");
                }
            }
        }
        return forward;
    }

    public static void stampBean(Databean databean, HttpServletRequest request) {
        // Created date and user are set only on beans not yet persistent. Datestamp and userstamp
        // change on every call. The two getTime calls can differ by a few milliseconds.
        if (!databean.isPersistent()) {
            databean.setCreatedDate(Calendar.getInstance().getTime());
            databean.setCreatedBy(request.getRemoteUser());
        }
        databean.setDatestamp(Calendar.getInstance().getTime());
        databean.setUserstamp(request.getRemoteUser());
    }

    /**
     * Performs basic initialization required for all actions. Specifically, it
     * handles a cancelled transaction, optionally validates the transaction token,
     * resets the token and sets the locale of the form.
     * @param form - Viewbean to use as a validator.
     * @param request - The servlet request we are processing.
     * @param validate - flag to indicate if the transaction token should be validated
     *            <i>(recommended always true)</i>
     * @return Returns NULL if OK, or a forward to go home if an unrecoverable
     *         error status is discovered.
     */
    public ActionForward init(ActionMapping mapping, ActionForm form, HttpServletRequest request, boolean validate) throws IOException, ServletException {
        // Cleared on every action, including cancelled ones.
        request.getSession().removeAttribute("inSys_last_action");
        // handle cancel button first as it may have unverified arguments
        if (this.isCancelled(request)) {
            logger.debug(">>>init(): Transaction was cancelled");
            if (mapping.getAttribute() != null) {
                request.getSession().removeAttribute(mapping.getAttribute());
            }
            if (request.getSession().getAttribute("DAOProxy_Key") != null) {
                request.getSession().removeAttribute("DAOProxy_Key");
            }
            return (mapping.findForward("enter"));
        }
        // no errors to report at this point, so...
        if (validate) {
            // check the session token (if required)
            ActionForward forward = this.validateToken(mapping, request);
            if (forward != null) {
                return forward;
            }
        }
        // apparently we are ok to continue!
        // clear the transaction token
        this.resetToken(request);
        // Locale order is the Struts locale kept in the session, then getLocale, then fr_HT as a
        // last fallback. The form must be a SuperForm, or the cast below throws
        // ClassCastException.
        Object localeAttr = request.getSession().getAttribute("org.apache.struts.action.LOCALE");
        Locale locale = null;
        if (localeAttr != null) {
            locale = (Locale) localeAttr;
        }
        if (locale == null) {
            locale = this.getLocale(request);
        }
        if (locale == null) {
            locale = new Locale("fr", "HT");
        }
        ((SuperForm) form).setLocale(locale);
        return null;
    }

    public ActionForward validateToken(ActionMapping mapping, HttpServletRequest request) {
        if (!this.isTokenValid(request)) {
            logger.debug(">>>validateToken(): INVALID Transaction token");
            ActionMessages errors = new ActionMessages();
            errors.add("errorMessages", new ActionMessage("error.transaction.token"));
            saveMessages(request, errors);
            return mapping.findForward("enter");
        }
        return null;
    }

    /**
     * These public wrappers let worker classes reach the protected Action methods for messages,
     * tokens and errors.
     */
    public void saveRequestMessages(HttpServletRequest request, ActionMessages messages) {
        this.saveMessages(request, messages);
    }

    public void saveRequestToken(HttpServletRequest request) {
        this.saveToken(request);
    }

    public void saveRequestErrors(HttpServletRequest request, ActionMessages messages) {
        this.saveErrors(request, messages);
    }
}
