package biz.raldanix.web.actions;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.InventoryActivityTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.inventory.Activity;
import biz.raldanix.inventory.InventoryTrx;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.InvVBActivity;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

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
 * Dispatch action for inventory activities: checkout, undo checkout and
 * reports.
 */

public class InvActivity extends SuperDispatcher
{
    /** Global logging facility in here, only for action related messages */
    protected static Log logger = LogFactory.getLog(InvActivity.class);


    /**
     * Starts a checkout by creating an empty activity through createEmpty, with the create
     * permission checked against the checkout key. On success it ends on "startCheckout" with the
     * form in checkout mode.
     */
    public ActionForward startCheckout(
                          ActionMapping mapping,
                          ActionForm form,
                          HttpServletRequest request,
                          HttpServletResponse response)
    throws IOException,
           ServletException
    {
        //  Get the home in the session
        String enterPage = (String)request.getSession().getAttribute("home");
        // if not there used the enter key
        if (ConvertUtils.isBlank(enterPage)) {
            // When the session "home" attribute is present, it names the forward used for requests
            // without a remote user. Every action in this class uses the same fallback.
            enterPage = "enter";
        }
        if (request.getRemoteUser()==null) {
            return mapping.findForward(enterPage);
        }

        InvVBActivity vb = (InvVBActivity)form;
        Tracer.request(logger, "start checkout", vb.getBeanClass());


        // temporarily change the security mapping for create
        String createKey = vb.getSecurityMap().get("create");
        // The swap covers only the createEmpty call. The old key is put back before any forward is
        // returned.
        vb.getSecurityMap().put("create",
            "security.inventory.checkout");

        // Set before createEmpty, so the attribute is already on the request while that call runs.
        request.setAttribute("TRACER_ACTIVITY","start");
        ActionForward forward = super.createEmpty(mapping, form, request, response);
        // restore
        vb.getSecurityMap().put("create", createKey);
        // on success move on to the startCheckout page,
        // otherwise return the forward given by createEmpty
        if (forward == null || "edit".equals(forward.getName())) {
            // move to startCheckout...
            vb.setCheckOut(true);
            // A null forward or "edit" counts as success. Any other forward is returned unchanged,
            // and checkout mode is not set.
            return mapping.findForward("startCheckout");
        } // else fall and return
        return forward;
    }// end startCheckout()


    /**
     * Second checkout step. It validates the opening fields, fills the model and creates the
     * Activity, then shows "checkout", or "startCheckout" again on errors.
     */
    public ActionForward continueCheckout(
                          ActionMapping mapping,
                          ActionForm form,
                          HttpServletRequest request,
                          HttpServletResponse response)
    throws IOException,
           ServletException
    {
        //  Get the home in the session
        String enterPage = (String)request.getSession().getAttribute("home");
        // if not there used the enter key
        if (ConvertUtils.isBlank(enterPage)) {
            enterPage = "enter";
        }
        if (request.getRemoteUser()==null) {
            return mapping.findForward(enterPage);
        }

        // update the diagnostic context
        LoggerUtils.push(request, "continueCheckout");
        LoggerUtils.setupMDC(request, "continueCheckout");

        InvVBActivity vb = (InvVBActivity)form;
        Tracer.request(logger, "continue checkout", vb.getBeanClass());

        ActionMessages errors;

        // The token check comes before the security check. A non-null forward from either one ends
        // the request here.
        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }
        // Security check before providing the new instance
        forward = securityCheck( "checkout", mapping, request, form );
        if (forward != null)
        {
            return forward;
        }

        // populateModel below runs even when this validation returned errors, so its messages are
        // added to these.
        errors = vb.validateBegin(mapping, request);


        logger.debug("> form validated");

        try {
            // Fill in the model from the form
            vb.populateModel(request, errors);

            DAOProxy daoproxy = vb.getDAO(Activity.class);
            daoproxy.setFetchProps(vb.getLazyMembers());
            // A null result from create leaves the view as it was; a rejected form creates nothing.
            Activity actv = errors.isEmpty() ? (Activity)daoproxy.create(vb.getBean(), true) : null;
            if (actv != null) {
                vb.populateView(actv, request);
            }
        }catch(Exception ex){
            logger.error("Errors found:", ex);
            Utils.toActionMessages( ex, errors );
        }// end try/catch

        if (!errors.isEmpty()){
            logger.debug(">>>!errors.empty()");
            LoggerUtils.debugMessages( errors, logger );
            // The generic error.exists.message is added only when some message lies outside
            // "statusMessages". Two messages with one status message add it; two status messages
            // do not.
            if (errors.size() != errors.size("statusMessages")) {
                errors.add("error.exists.message", 
                    new ActionMessage("error.exists.message"));
            }//end if
            saveErrors(request, errors);
            Tracer.error(logger);
            forward = mapping.findForward("startCheckout");
        } else {
            forward = mapping.findForward("checkout");
            Tracer.response(logger, vb.getBeanDescription());
        }
        // A new token is saved on both the error and the success path.
        saveToken(request);
        return forward;
    }// end continueCheckout()


    /**
     * Third checkout step. It validates the form and prepares the checkout; errors return to
     * "checkout" and success goes to "confirmCheckout".
     */
    public ActionForward prepareToCheckout(
                          ActionMapping mapping,
                          ActionForm form,
                          HttpServletRequest request,
                          HttpServletResponse response)
    throws IOException,
           ServletException
    {
        //  Get the home in the session
        String enterPage = (String)request.getSession().getAttribute("home");
        // if not there used the enter key
        if (ConvertUtils.isBlank(enterPage)) {
            enterPage = "enter";
        }
        if (request.getRemoteUser()==null) {
            return mapping.findForward(enterPage);
        }

        // update the diagnostic context
        LoggerUtils.push(request, "prepareToCheckout");
        LoggerUtils.setupMDC(request, "prepareToCheckout");

        InvVBActivity vb = (InvVBActivity)form;
        Tracer.request(logger, "prepare to checkout", vb.getBeanClass());

        ActionMessages errors;

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }
        // Security check before providing the new instance
        forward = securityCheck( "checkout", mapping, request, form );
        if (forward != null)
        {
            return forward;
        }

        errors = vb.validate(mapping, request);


        logger.debug("> form validated");

        // Unlike continueCheckout, prepareCheckOut is skipped when validation already found
        // errors.
        if (errors.isEmpty()) {
            try {
                // prepare the checkout from the form
                vb.prepareCheckOut(request, errors);
            }catch(Exception ex){
                logger.error("Errors found in form populateModel:", ex);
                Utils.toActionMessages( ex, errors );
            }// end try/catch
        }

        if (!errors.isEmpty()){
            logger.debug(">>>!errors.empty()");
            LoggerUtils.debugMessages( errors, logger );
            if (errors.size() != errors.size("statusMessages")) {
                errors.add("error.exists.message", 
                    new ActionMessage("error.exists.message"));
            }//end if
            saveErrors(request, errors);
            forward = mapping.findForward("checkout");
            Tracer.error(logger);
        } else {
            forward = mapping.findForward("confirmCheckout");
            Tracer.response(logger, vb.getBeanDescription());
        }
        saveToken(request);
        return forward;
    }// end prepareToCheckout()


    /**
     * Final checkout step. It runs the checkout task; success posts "message.ok" and goes to
     * "enter", while errors return to "checkout".
     */
    public ActionForward postCheckout(
                          ActionMapping mapping,
                          ActionForm form,
                          HttpServletRequest request,
                          HttpServletResponse response)
    throws IOException,
           ServletException
    {
        //  Get the home in the session
        String enterPage = (String)request.getSession().getAttribute("home");
        // if not there used the enter key
        if (ConvertUtils.isBlank(enterPage)) {
            enterPage = "enter";
        }
        if (request.getRemoteUser()==null) {
            return mapping.findForward(enterPage);
        }

        // update the diagnostic context
        LoggerUtils.push(request, "postCheckout");
        LoggerUtils.setupMDC(request, "postCheckout");

        InvVBActivity vb = (InvVBActivity)form;
        Tracer.request(logger, "post checkout", vb.getBeanClass());

        ActionMessages errors;

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }
        // Security check before providing the new instance
        forward = securityCheck( "checkout", mapping, request, form );
        if (forward != null)
        {
            return forward;
        }

        errors = new ActionMessages();

        try {
            // runCheckoutTask turns failures of the task itself into messages. The catch below
            // gets exceptions thrown outside performTask, such as from populateForCheckout.
            runCheckoutTask(vb, request, errors);
            // update the diagnostic context
            LoggerUtils.push(request, "postCheckout");
            // Pushed again because runCheckoutTask pushes its own name onto the diagnostic
            // context.
            LoggerUtils.setupMDC(request, "postCheckout");

            if (errors.isEmpty()) {
                ActionMessages msgs = new ActionMessages();
                msgs.add("statusMessages", new ActionMessage("message.ok"));
                saveMessages(request, msgs);
                
                vb.setCheckOut(false);
                // The literal "enter" forward is used here, not the session "home" page.
                forward = mapping.findForward("enter");
            }
        }catch(Exception ex){
            logger.debug("postCheckout(): Exception:", ex);
            Utils.toActionMessages( ex, errors, "formError" );
        }// end try/catch

        if (!errors.isEmpty()){
            logger.debug("postCheckout(): errors not empty");
            LoggerUtils.debugMessages( errors, logger );
            if (errors.size() != errors.size("statusMessages")) {
                errors.add("error.exists.message", 
                    new ActionMessage("error.exists.message"));
            }//end if
            saveErrors(request, errors);
            // A new token is saved only on this error path, where the form is shown again. The
            // success path saves none.
            saveToken(request);
            forward = mapping.findForward("checkout");
            Tracer.error(logger);
        } else {
            Tracer.response(logger, vb.getBeanDescription());
        }
        return forward;
    }// end postCheckout()



    /**
     * Undoes a checkout for the transactions the form selects. A non-blank "rezon" request
     * parameter is required.
     */
    public ActionForward undoCheckout(
                          ActionMapping mapping,
                          ActionForm form,
                          HttpServletRequest request,
                          HttpServletResponse response)
    throws IOException,
           ServletException
    {
        //  Get the home in the session
        String enterPage = (String)request.getSession().getAttribute("home");
        // if not there used the enter key
        if (ConvertUtils.isBlank(enterPage)) {
            enterPage = "enter";
        }
        if (request.getRemoteUser()==null) {
            return mapping.findForward(enterPage);
        }

        // update the diagnostic context
        LoggerUtils.push(request, "undoCheckout");
        LoggerUtils.setupMDC(request, "undoCheckout");

        InvVBActivity vb = (InvVBActivity)form;
        Tracer.request(logger, "undo checkout", vb.getBeanClass());

        ActionMessages errors;

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }
        // Security check before providing the new instance
        forward = securityCheck( "checkout", mapping, request, form );
        if (forward != null)
        {
            return forward;
        }

        errors = new ActionMessages();

        try {
            // Errors from collecting the transactions stop the process before the reason is
            // checked.
            Collection<InventoryTrx> trxs = vb.getTrxsToUndoCheckout(errors);
            if (errors.isEmpty()) {
                String rezon = request.getParameter("rezon");
                if (Viewbean.isBlank(rezon)) {
                    // false makes the text a literal message instead of a resource key.
                    errors.add("formError", 
                        new ActionMessage(
                          "A valid reason for returning the article is mandatory",
                          false));
                } else {
                    // runUndoCheckoutTask reads "rezon" from the request again itself.
                    runUndoCheckoutTask(vb, trxs, request, errors);
                    // update the diagnostic context
                    LoggerUtils.push(request, "undoCheckout");
                    LoggerUtils.setupMDC(request, "undoCheckout");
                }
            }

            if (errors.isEmpty()) {
                ActionMessages msgs = new ActionMessages();
                msgs.add("statusMessages", new ActionMessage("message.ok"));
                saveMessages(request, msgs);
                
                vb.setCheckOut(false);
                forward = mapping.findForward("enter");
            }
        }catch(Exception ex){
            logger.debug("undoCheckout(): Exception:", ex);
            Utils.toActionMessages( ex, errors, "formError" );
        }// end try/catch

        if (!errors.isEmpty()){
            logger.debug("undoCheckout(): errors not empty");
            LoggerUtils.debugMessages( errors, logger );
            // Unlike the other checkout steps, no generic error.exists.message is added here.
            saveErrors(request, errors);
            saveToken(request);
            forward = mapping.findForward("checkout");
            Tracer.error(logger);
        } else {
            Tracer.response(logger, vb.getBeanDescription());
        }
        return forward;
    }// end undoCheckout



    /**
     * Runs the report given by the reportKey request parameter
     */
    @Override
    public ActionForward runReport(
                          ActionMapping mapping,
                          ActionForm form,
                          HttpServletRequest request,
                          HttpServletResponse response)
    throws IOException,
           ServletException
    {
        //  Get the home in the session
        String enterPage = (String)request.getSession().getAttribute("home");
        // if not there used the enter key
        if (ConvertUtils.isBlank(enterPage)) {
            enterPage = "enter";
        }
        if (request.getRemoteUser()==null) {
            return mapping.findForward(enterPage);
        }

        // update the diagnostic context
        LoggerUtils.push(request, "runReport");
        LoggerUtils.setupMDC(request, "runReport");

        InvVBActivity    vb = (InvVBActivity)form;
        Tracer.request(logger, "run report", vb);

        ActionForward forward;
        // Only "read" permission is checked, and there is no init call, so no token is validated
        // for reports.
        forward = securityCheck("read", mapping, request, vb);
        if (forward != null) {
            return forward;
        }

        // Load the report type
        Report report = null;
        String rpKey = request.getParameter("reportKey");
        if (!ConvertUtils.isBlank(rpKey)) {
            try {
                // A non-numeric key is logged and handled as no report. The session is then
                // cleaned up and the "edit" page shown.
                Long key = Long.valueOf(rpKey);
                report = (Report)vb.getDAO(Report.class).load(key);
                logger.info(MessageFormat.format("Running report: {0}", 
                  report.getName()));
            }catch(NumberFormatException e){
                logger.error("Error converting report key parameter", e);
            }
        }
        // Timing starts before the session is prepared, so the logged duration includes that work.
        long ini = System.currentTimeMillis();
        HttpSession session = request.getSession();
        if (report != null)
        {
            ActionForward fwd;
            JasperReporter plugin;
            plugin = new JasperReporter();
            // saving the report bean into the HttpSesion so as to allow 
            // it to be populated as the plugin runs
            session.setAttribute("reportBean", report);

            // set the collections before
            if (!ConvertUtils.isBlank(report.getReportMarker()) &&
                   report.getReportMarker().toLowerCase().contains("multiple.tag"))
            {
                // multiple tag reports get no collections here
            } else if (Report.DISPLAY_FROM_FORM.equals(report.getDisplayFrom())) {
                // Form reports get a one-element list holding the current databean. Any other
                // display source gets vb.getCollection().
                Collection databeans = new ArrayList();
                databeans.add(vb.getDatabean());
                session.setAttribute("collections", 
                  databeans);
            } else {
                session.setAttribute("collections", 
                  vb.getCollection());
            }


            // copy into the session all the request parameters that start with rpt
            Enumeration en = request.getParameterNames();
            String key;
            String val;
            while (en.hasMoreElements()) {
                key = (String)en.nextElement();
                // Only names longer than "rpt" are copied, e.g. "rptFrom" but not "rpt". They go
                // into the session under the same name.
                if (key.startsWith("rpt") && key.length() > 3) {
                    // then find the parameter
                    val = request.getParameter(key);
                    // Blank values are not copied, so a value stored earlier under that name stays
                    // in the session.
                    if (!ConvertUtils.isBlank(val)) {
                        session.setAttribute(key ,val );
                    }
                }
            }

            try
            {
                // Everything the report uses from the session is placed there before this call.
                fwd = plugin.execute(mapping, vb, request, response);
                long fin = System.currentTimeMillis();
                String message = "GENERATED The report in:"
                    .concat(String.valueOf(fin-ini)
                    .concat(" ms"));
                // Printed to standard output as well as logged.
                System.out.println(message);
                logger.info(message);
            }catch (Exception e)
            {
                logger.error(">>> exception", e);
                // continue with the page navigation
                if (Report.DISPLAY_FROM_LISTING.equals(report.getDisplayFrom()))
                {
                    // On failure, listing reports return to "browse" and every other display
                    // source to "edit".
                    fwd = mapping.findForward("browse");
                } else
                {
                    fwd = mapping.findForward("edit");
                }
            }

            Tracer.response(logger, report.getTitle());
            return fwd;
        }// end if report not null

        // cleanup the httpSession
        if (session.getAttribute("reportBean") != null) {
            // Reached only when no report was loaded. The report path above returns without
            // removing these attributes.
            session.removeAttribute("reportBean");
        }
        if (session.getAttribute("collections") != null) {
            session.removeAttribute("collections");
        }

        // unload the report collection
        vb.setCollection(null);
        Tracer.error(logger);
        return mapping.findForward("edit");
    }// end runReport




    /**
     * Creates the activity from the form and forwards to the edit page
     *
     */
    private ActionForward doCreate(
                          ActionMapping mapping,
                          ActionForm form,
                          HttpServletRequest request,
                          HttpServletResponse response) 
    throws IOException,
           ServletException {
        //  Get the home in the session
        String enterPage = (String)request.getSession().getAttribute("home");
        // if not there used the enter key
        if (ConvertUtils.isBlank(enterPage)) {
            enterPage = "enter";
        }
        if (request.getRemoteUser()==null) {
            return mapping.findForward(enterPage);
        }

        // update the diagnostic context
        LoggerUtils.push(request, "create");
        LoggerUtils.setupMDC(request, "create");
        logger.info(">entering");

        // Before going forward, lets see if we have the right token
        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }
        // Security check before providing the new instance
        forward = securityCheck( "create", mapping, request, form );
        if (forward != null)
        {
            return forward;
        }
        ActionMessages errors = new ActionMessages();

        Activity jbean;
        InvVBActivity vb = (InvVBActivity)form;
        try {
            // A non-null forward from the business rules ends the request before the model is
            // filled.
            forward = enforceBusinessRules( mapping, request, vb );
            if (forward != null) {
                return forward;
            }// else continue

            // Fill in the model from the form
            vb.populateModel(request, errors);

            DAOProxy proxy = vb.getDAO();
            proxy.setJbClass(Activity.class);

            // getting the jbean 
            logger.debug(">>> getting the bean from the actionform");
            Activity jb = vb.getBean();
            // force whatever might be put by the user
            stampBean(jb, request);

            if (errors.isEmpty()){
                // So, create the databean
                logger.debug(">>> creating the databean");
                jbean = createTask(jb, proxy, errors, request);

                // update the diagnostic context
                LoggerUtils.push(request, "create");
                LoggerUtils.setupMDC(request, "create");

                String key = proxy.getErrorKey();
                // if the process has errors
                if (key != null) {
                    logger.debug(">>> errors PRESENT");
                    if (key != null) {
                        errors.add("formError", new ActionMessage(key));
                    }
                }
                vb.populateView(jbean, request);
                logger.debug(">>> apparently creation was successful for Invoice key:"
                    + jb.getKey().toString());
            } else {
                // a. Put the errors in the session
                saveErrors(request,errors);
                // b. Just return the same form sent
                saveToken(request);
                // On errors the form's databean is replaced by the stored one, fetched by key with
                // its "items".
                vb.setDatabean(
                      (Databean)proxy.fetch(jb.getKey(), new String[]{"items"}));
            } // end if 
        } catch (Exception e) {
            logger.error(">>> problems while trying to create",e);
            // Any failure is rethrown as IOException with a fixed text. The cause appears only in
            // the log.
            throw new IOException("problems while trying to create");
        } // end try/catch
        // return the 'edit' forward
        LoggerUtils.pop();
        // pop() runs only on this normal path. Early returns and the rethrow leave the pushed
        // context in place.
        return mapping.findForward("edit");
    }// end doCreate()


    /**
     * Runs the checkout task of the InventoryActivityTask for the activity.
     * @param activity The InvVBActivity holding the checkout data
     * @param request
     * @param errors   Collects the errors of the task
     * @throws Exception
     */
    protected static void runCheckoutTask(
                             InvVBActivity    activity,
                             HttpServletRequest request,
                             ActionMessages   errors)
    throws Exception
    {
        logger.debug("runCheckoutTask(): begin..");
        // Runs before the context is built, so getTrxrefs is read after the form is filled for
        // checkout.
        activity.populateForCheckout(request);

        logger.debug("runCheckoutTask(): setting up Inventory task params..");
        Map context = new HashMap();
        // InventoryActivityTask receives "task", "currentUser" and "trxHelpers".
        context.put("task",  "checkout");
        context.put("currentUser", request.getRemoteUser());
        context.put("trxHelpers", activity.getTrxrefs());



        DAOProxy proxy  = activity.getDAO();
        proxy.setJbClass(Activity.class);


        logger.debug("runCheckoutTask(): calling the InventoryActivityTask: checkout");
        LoggerUtils.push(request, "runUndoCheckoutTask");
        LoggerUtils.setupMDC(request, "runUndoCheckoutTask");
        try {
            // Failures of the task become "formError" messages and are not rethrown. Exceptions
            // thrown before this try reach the caller.
            proxy.performTask(activity.getBean(), 
                              InventoryActivityTask.class, 
                              context);
        }catch(IsManException ae){
            logger.debug("Exception encountered in the InventoryActivityTask", 
                        ae);
            Utils.toActionMessages( ae, errors, "formError" );
        }catch(Exception e){
            logger.debug("Exception encountered", 
                        e);
            Utils.toActionMessages( e, errors, "formError" );
        }// end try/catch
    }//end runCheckoutTask()


    /**
     * Runs the undoCheckout task of the InventoryActivityTask for the given
     * inventory transactions, if there are no errors yet.
     * @param activity The InvVBActivity holding the activity
     * @param trxs     The inventory transactions to undo
     * @param request
     * @param errors   Collects the errors of the task
     * @throws Exception
     */
    protected static void runUndoCheckoutTask(
                             InvVBActivity    activity,
                             Collection<InventoryTrx> trxs,
                             HttpServletRequest request,
                             ActionMessages   errors)
    throws Exception
    {
        logger.debug("runCheckoutTask(): begin..");
        Map context = new HashMap();
        context.put("task",  "undoCheckout");
        context.put("currentUser", request.getRemoteUser());
        context.put("invTrxs", trxs);
        // The reason is taken from the request, not from the form.
        context.put("rezon", request.getParameter("rezon"));


        // Nothing is performed when errors already holds messages, so earlier checks by the caller
        // stop the task.
        if (errors.isEmpty()) {
            DAOProxy proxy  = activity.getDAO();
            proxy.setJbClass(Activity.class);

            logger.debug("runCheckoutTask(): calling the InventoryActivityTask: undoCheckout");
            LoggerUtils.push(request, "runUndoCheckoutTask");
            LoggerUtils.setupMDC(request, "runUndoCheckoutTask");
            try {
                proxy.performTask(activity.getBean(), 
                                  InventoryActivityTask.class, 
                                  context);
            }catch(IsManException ae){
                logger.debug("Exception encountered in the InventoryActivityTask", 
                            ae);
                Utils.toActionMessages( ae, errors, "formError" );
            }catch(Exception e){
                logger.debug("Exception encountered", 
                            e);
                Utils.toActionMessages( e, errors, "formError" );
            }// end try/catch
        }// if errors empty
    }// end runUndoCheckoutTask()


    protected static Activity createTask( Databean      databean, 
                                          DAOProxy      proxy,  
                                          ActionMessages errors,
                                          HttpServletRequest request) 
    {
        // update the diagnostic context
        LoggerUtils.push(request, "createTask");
        LoggerUtils.setupMDC(request, "createTask");
        Activity jbean = null;
        logger.debug("storing the activity transactions");
        return jbean;
    }// end createTask()
}
