/*
 * Drives a multi-step Struts wizard that creates, checks, saves and removes a withholding payment,
 * all held in the submitted WithholdingPaymentVB form. createEmpty initializes the form and opens
 * type selection. showPeriods requires a type, showEligiblePayments validates the period and
 * builds the model, and writeCheck seals the payment, checks time periods and saves it through
 * WithholdingPaymentTask. incinerate removes a payment through the same task. Every handler first
 * falls back to the session "home" forward when no remote user is present, then runs init and
 * securityCheck, stopping at the first non-null forward they return; handlers after createEmpty
 * validate the token, which earlier steps save before forwarding.
 */
package biz.raldanix.web.actions;

import biz.raldanix.account.Payment;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.WithholdingPaymentTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.payroll.WithholdingPayment;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.WithholdingPaymentVB;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Each public handler returns the ActionForward Struts should follow; a null from init or
 * securityCheck means "continue", anything else is returned as the result.
 */
public class WithholdingPaymentAction extends SuperDispatcher {

    /**
     * Shared by all handlers and passed to Tracer, so request, response and error traces go to
     * this class's log.
     */
    protected static Log logger = LogFactory.getLog(WithholdingPaymentAction.class);

    public WithholdingPaymentAction() {
        super();
    }

    @Override
    public ActionForward createEmpty(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        ActionForward actionForward = null;

        // The session "home" attribute names the forward used for unauthenticated users; a blank
        // or absent value falls back to "enter".
        String forwardPage = (String)request.getSession().getAttribute("home");

        if(ConvertUtils.isBlank(forwardPage)) {
            forwardPage = "enter";
        }

        // With no container-authenticated user, the handler returns before any logging context is
        // pushed or the form is touched.
        if(request.getRemoteUser() == null) {
            return mapping.findForward(forwardPage);
        }

        // Tags the log context and MDC with the handler name so later log lines in this request
        // can be traced to it.
        LoggerUtils.push(request, "createEmpty");
        LoggerUtils.setupMDC(request, "createEmpty");

        ActionMessages messages = null;

        WithholdingPaymentVB viewBean = (WithholdingPaymentVB)form;

        Tracer.request( logger, "start", viewBean.getBeanClass());

        // The entry step does not validate a token, but it saves one below so the following steps,
        // which use VALIDATE_TOKEN, accept the next submission.
        actionForward = init( mapping, form, request, SuperDispatcher.NOT_VALIDATE_TOKEN);

        if( actionForward == null ) {
            actionForward = securityCheck( "create", mapping, request, form );
            if( actionForward == null ) {
                messages = new ActionMessages();

                // Since every Exception is caught, the finally block always picks the forward:
                // "enter" with the saved error message when initialize failed, otherwise
                // "selectType".
                try {
                    viewBean.initialize();
                } catch (Exception e) {
                    logger.error(">Exception", e);
                    messages.add("errorMessages", new ActionMessage("error.isman.performTask"));
                } finally {
                    if (!messages.isEmpty()) {
                        saveMessages(request, messages);
                        actionForward = mapping.findForward("enter");
                    } else {
                        actionForward = mapping.findForward("selectType");
                    }
                }
                // Reached only when init and the "create" check both passed.
                saveToken( request );
            }
        }

        // Logged on every authenticated path, including when init or securityCheck produced the
        // forward.
        logger.debug(">Forwarding to 'success' page --[" + request.getRemoteUser());

        return actionForward;
    }

    public ActionForward showPeriods(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        ActionForward actionForward = null;

        String forwardPage = (String)request.getSession().getAttribute("home");

        if(ConvertUtils.isBlank(forwardPage)) {
            forwardPage = "enter";
        }

        if(request.getRemoteUser() == null) {
            return mapping.findForward(forwardPage);
        }

        LoggerUtils.push(request, "showPeriods");
        LoggerUtils.setupMDC(request, "showPeriods");

        WithholdingPaymentVB viewBean = (WithholdingPaymentVB)form;

        Tracer.request(logger,"show periods", viewBean.getBeanClass() );

        // Token validation lets init reject a submission that does not carry the token saved by
        // the previous step.
        actionForward = init(mapping, form, request, SuperDispatcher.VALIDATE_TOKEN);

        if(actionForward == null) {
            actionForward = securityCheck("create", mapping, request, form);
        }

        if(actionForward == null) {

            WithholdingPayment bean = viewBean.getBean();

            ActionMessages messages = new ActionMessages();

            // A missing type sends the user back to type selection with the error keyed to the
            // type field and a fresh token.
            if (ConvertUtils.isBlank(bean.getType())) {
                messages.add("viewBean.type", new ActionMessage("error.required"));
                saveErrors(request, messages);
                saveToken(request);
                actionForward = mapping.findForward("selectType");
            }
            else if (bean.isPersistent()) {

                // A bean that is already persistent also needs "reload" permission; if that check
                // fails, its forward is returned as is.
                actionForward = securityCheck("reload", mapping, request, form);

                if (actionForward == null) {
                    try {
                        // The stored bean is copied back into the view; any failure sends the user
                        // back to "selectType" with a form error instead of "selectPeriod".
                        viewBean.populateView(bean, request);
                        logger.info(">Reloading withholding items --[" + request.getRemoteUser());
                        actionForward = mapping.findForward("selectPeriod");
                    } catch (Exception e) {
                        logger.error(">Reloading withholding items Exception", e);
                        messages.add("formError", new ActionMessage("error.isman.performTask"));
                        saveErrors(request, messages);
                        actionForward = mapping.findForward("selectType");
                    }
                }
            } else {
                // A new, unsaved bean with a type goes straight to period selection without
                // reloading.
                actionForward = mapping.findForward("selectPeriod");
            }

            // messages is non-empty only after the blank-type or failed-reload paths, so the trace
            // reflects those errors.
            if( ! messages.isEmpty() ) {
                Tracer.error(logger);
            } else {
                Tracer.response( logger, bean.getType());
            }
            logger.debug(">end --[" + request.getRemoteUser());

            saveToken( request );
        }

        return actionForward;
    }

    public ActionForward showEligiblePayments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String forwardName = null;

        ActionMessages messages = null;

        String forwardPage = (String)request.getSession().getAttribute("home");

        if(ConvertUtils.isBlank(forwardPage)) {
            forwardPage = "enter";
        }

        if(request.getRemoteUser() == null) {
            return mapping.findForward(forwardPage);
        }

        LoggerUtils.push(request, "showEligiblePayments");
        LoggerUtils.setupMDC(request, "showEligiblePayments");

        WithholdingPaymentVB viewBean = (WithholdingPaymentVB)form;

        Tracer.request(logger,"show eligible payments", viewBean.getBeanClass());

        ActionForward actionForward = init(mapping, form, request, VALIDATE_TOKEN);

        if(actionForward != null) {
            return actionForward;
        }

        if((actionForward = securityCheck("create", mapping, request, form)) != null) {
            return actionForward;
        }

        // validatePeriod may return null, which is treated like an empty result and replaced below
        // so later isEmpty checks do not fail.
        messages = viewBean.validatePeriod( mapping, request);

        if(messages != null && !messages.isEmpty()) {
            saveErrors(request, messages);
            saveToken(request);
            forwardName = "selectPeriod";
        } else {

            if(messages == null) {
                messages = new ActionMessages();
            }

            try {
                // populateModel reports problems by adding to messages; an exception is instead
                // wrapped in a ServletException and leaves the handler without a forward or new
                // token.
                viewBean.populateModel(messages);
            } catch(Exception e) {
                throw new ServletException(e);
            }

            if(!messages.isEmpty()) {
                saveErrors(request,messages);
                saveToken(request);
                forwardName = "selectPeriod";
            } else {
                forwardName = "payment";
            }
        }

        // messages is non-null here: it is either the non-empty validation result or the list
        // created above.
        if(!messages.isEmpty()) {
            Tracer.error(logger);
        } else {
            Tracer.response(logger, viewBean.getBeanDescription());
        }

        logger.debug(">Forwarding to 'success' page --[" + request.getRemoteUser());

        // A token is saved on every path that reaches this point, so the "payment" or
        // "selectPeriod" page can submit to a token-validating step.
        saveToken( request );

        // forwardName is "payment" only when both period validation and model population produced
        // no messages.
        return mapping.findForward(forwardName);
    }

    @Override
    public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String forwardPage = (String)request.getSession().getAttribute("home");

        if(ConvertUtils.isBlank(forwardPage)) {
            forwardPage = "enter";
        }

        if(request.getRemoteUser() == null) {
            return mapping.findForward(forwardPage);
        }

        LoggerUtils.push(request, "delete");
        LoggerUtils.setupMDC(request, "delete");

        WithholdingPaymentVB viewBean = (WithholdingPaymentVB)form;

        Tracer.request(logger, "delete", viewBean);

        // Only init and the "delete" permission check run here; the result is whichever forward
        // they produce.
        ActionForward actionForward = init(mapping, form, request, VALIDATE_TOKEN);

        // validate current user permission
        if (actionForward == null) {
            actionForward = securityCheck("delete", mapping, request, form);
        }

        Tracer.error(logger);

        return actionForward;
    }

    @Override
    public ActionForward incinerate(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {

        ActionForward forward = null;

        String forwardPage = (String)request.getSession().getAttribute("home");

        if(ConvertUtils.isBlank(forwardPage)) {
            forwardPage = "enter";
        }

        if(request.getRemoteUser() == null) {
            return mapping.findForward(forwardPage);
        }

        LoggerUtils.push(request, "incinerate");
        LoggerUtils.setupMDC(request, "incinerate");


        ActionMessages messages = null;

        WithholdingPaymentVB viewBean = (WithholdingPaymentVB)form;

        Tracer.request( logger, "incinerate", viewBean);

        forward = init(mapping, form, request, VALIDATE_TOKEN);

        if(forward != null) {
            return forward;
        }

        forward = securityCheck("delete", mapping, request, form);

        if(forward != null) {
            return forward;
        }

        messages = new ActionMessages();

        logger.debug (">>> getting the bean from the actionform");

        // The form's databean is treated as the WithholdingPayment to remove; its linked Payment
        // may be null.
        WithholdingPayment databean = (WithholdingPayment) viewBean.getDatabean();

        // -- a partially approved, non-voided payment blocks the removal
        if (!(databean.getPayment() == null || databean.getPayment().isVoided())) {
            if (databean.getPayment().isPartiallyApproved()) {
                messages.add("statusMessages", new ActionMessage("error.isman.timesheet.payment.partiallyApproved"));
            }
        }

        if (messages.isEmpty()) {
            // The DAO is typed to the form's bean class before the remove task runs.
            DAOProxy paymentDAO = viewBean.getDAO();
            paymentDAO.setJbClass(viewBean.getBeanClass());

            // Task errors are merged into messages; an empty result counts as success, stores an
            // "ok" status message (as messages, not errors) and forwards to "enter".
            ActionMessages returnedMessages = callRemoveTask(databean, paymentDAO, request);
            if (returnedMessages != null && !returnedMessages.isEmpty()) {
                messages.add(returnedMessages);
            } else {
                ActionMessages confirmation = new ActionMessages();
                confirmation.add("statusMessages", new ActionMessage("message.ok"));
                saveMessages(request, confirmation);
                forward = mapping.findForward("enter");
            }
        }

        // Any blocking status or task error returns the user to the "payment" page with a fresh
        // token so the removal can be retried.
        if (!messages.isEmpty()) {
            saveErrors(request, messages);
            saveToken(request);
            forward = mapping.findForward("payment");
            Tracer.error(logger);
        } else {
            Tracer.response(logger);
        }

        return forward;
    }

    public ActionForward writeCheck(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String forwardPage = (String)request.getSession().getAttribute("home");

        if(ConvertUtils.isBlank(forwardPage)) {
            forwardPage = "enter";
        }

        if(request.getRemoteUser() == null) {
            return mapping.findForward(forwardPage);
        }

        LoggerUtils.push(request, "writeCheck");
        LoggerUtils.setupMDC(request, "writeCheck");

        WithholdingPaymentVB viewBean = (WithholdingPaymentVB)form;

        Tracer.request(logger,"write check", viewBean);

        ActionForward actionForward = init(mapping, form, request, VALIDATE_TOKEN);

        if(actionForward != null) {
            return actionForward;
        }

        if((actionForward = securityCheck("create", mapping, request, form)) != null) {
            return actionForward;
        }

        ActionMessages messages = new ActionMessages();

        WithholdingPayment bean = viewBean.getBean();

        Payment payment = bean.getPayment();
        String currentUser = request.getRemoteUser();
        // The current user is stamped and sealed onto the payment before business rules are
        // checked; a null payment skips both.
        if (payment != null) {
            payment.stampBean(currentUser);
        }
        try {
            if (payment != null) {
                payment.seal(currentUser);
                // A non-null forward from enforceBusinessRules ends the request at once, while an
                // exception from seal or the rules is turned into messages and the save is
                // skipped.
                actionForward = enforceBusinessRules(mapping, request, payment, Payment.class);
            }
            if(actionForward != null) {
                return actionForward;
            }    
        } catch (Exception ex) {
            Utils.toActionMessages(ex, messages);
        }

        if (messages.isEmpty()) {

            try {

                // Periods are reloaded by key through the TimePeriod DAO, so their closed and
                // activated flags come from storage rather than the form.
                DAOProxy proxy = viewBean.getDAO(TimePeriod.class);

                TimePeriod period = (TimePeriod) proxy.load(bean.getTimePeriod().getKey());
                // The withholding period must be closed and a payment must exist; the payment's
                // own period must then be open and activated. For example, a payment period that
                // is both closed and not activated adds two messages.
                if (!period.isClosed()) {
                    messages.add("statusMessages", new ActionMessage("error.timePeriod.notClosed.specific", period.getLabel()));
                }
                else if (bean.getPayment() == null) {
                    messages.add("statusMessages", new ActionMessage("error.withholdingPayment.payment.notCreated"));
                }
                else {
                    TimePeriod paymentPeriod = (TimePeriod) proxy.load(payment.getTimePeriod().getKey());
                    if (paymentPeriod.isClosed()) {
                        messages.add("statusMessages", new ActionMessage("error.timePeriod.closed"));
                    }
                    if (!paymentPeriod.isActivated()) {
                        messages.add("statusMessages", new ActionMessage("error.timePeriod.notActivated"));
                    }
                }

                // let's try to save it
                if( messages.isEmpty()) {

                    // The returned map holds "errors" on every path and "object" only when the
                    // task returned a single non-message result.
                    Map saveMap = callSaveTask( bean, viewBean.getDAO(WithholdingPayment.class), request);

                    Object returnedBean = saveMap.get( "object");

                    Object returnedMessages = saveMap.get("errors");
                    if (returnedMessages != null) {
                        messages.add((ActionMessages)returnedMessages);
                    }

                    // On success the view is rebuilt from the saved bean and the user stays on
                    // "edit" with a new token; if the task returned neither an object nor errors,
                    // control falls through to the "browseAction" forward at the end.
                    if(returnedBean != null && (messages == null || (messages != null && messages.isEmpty()))) {
                        WithholdingPayment parent = (WithholdingPayment) returnedBean;
                        viewBean.populateView(parent,request);
                        saveToken(request);
                        Tracer.response(logger, parent.getPayment().getText());
                        return mapping.findForward("edit");
                    }
                }
            } catch( IsManException ise ) {
                // Application exceptions keep their own messages under "statusMessages"; any other
                // exception is reduced to a generic error.
                logger.debug( ">>> isman Exception", ise);
                Utils.toActionMessages( ise, messages, "statusMessages");
            } catch( Exception e ) {
                logger.debug( ">>> problems while trying to update", e);
                messages.add("statusMessages", new ActionMessage("error.errors.encountered"));
            }
        }

        if( !messages.isEmpty() ) {
            logger.debug(">>> errors PRESENT");
            saveErrors(request, messages);
            saveToken(request);
            // The view is refilled from the unsaved bean so the user sees the rejected edits; if
            // that fails, only the exception message is kept in the ServletException.
            try {
               viewBean.populateView( bean,request );
            } catch( Exception e ) {
               logger.error( ">>> Error re-populating the bean", e);
               throw new ServletException(e.getMessage());
            }
            Tracer.error(logger);
            return mapping.findForward("edit");
        }

        logger.info(">>> apparently update was successful --["+ request.getRemoteUser());

        // Reached when no messages were produced and the save returned no bean, or when the period
        // checks produced messages after the save was skipped but messages were later cleared; in
        // practice only the first case occurs.
        return mapping.findForward("browseAction");
    }

    /**
     * Runs WithholdingPaymentTask with task "save" and the current user. Only a result collection
     * of exactly one element is used: an ActionMessages element becomes the errors, anything else
     * becomes the saved object. For example, a return of [savedBean] yields {object: savedBean,
     * errors: empty}, while an empty or null collection yields only the empty errors.
     */
    private Map callSaveTask(Databean objectBean, DAOProxy paymentDAO, HttpServletRequest request) {
        LoggerUtils.push(request, "callSaveTask");
        LoggerUtils.setupMDC(request, "callSaveTask");
        Object taskReturn = null;
        ActionMessages errors = new ActionMessages();
        logger.debug("entering... --[" + request.getRemoteUser());
        Map params = new HashMap();
        params.put( "task", "save");
        params.put( "currentUser", request.getRemoteUser());
        logger.debug("calling the callSaveTask: save");
        paymentDAO.setJbClass(objectBean.getClass());
        Collection theReturn = null;
        try {
            theReturn = paymentDAO.performTask(objectBean, WithholdingPaymentTask.class, params);
            if (theReturn != null && theReturn.size() == 1) {
                Object o = theReturn.toArray()[0];
                if (o instanceof ActionMessages) {
                    errors = (ActionMessages) o;
                } else {
                    taskReturn = o;
                }
            }
        } catch( IsManException ise2 ) {
            logger.debug( "Exception encountered in the callSaveTask: " + ise2.getMessage() );
            Utils.toActionMessages( ise2, errors, "statusMessages");
            taskReturn = null;
        }

        Map resultMap = new HashMap();
        if (taskReturn != null) resultMap.put("object", taskReturn);
        if (errors != null) resultMap.put("errors", errors);
        return resultMap;
    }

    /**
     * Runs the same task with task "remove"; the collection performTask returns is ignored, so
     * only an application exception produces messages, and an empty result means the removal went
     * through.
     */
    private ActionMessages callRemoveTask( Databean objectBean, DAOProxy paymentDAO, HttpServletRequest request ) {
        LoggerUtils.push(request, "callRemoveTask");
        LoggerUtils.setupMDC(request, "callRemoveTask");
        ActionMessages errors = new ActionMessages();
        logger.debug ("removing new Payment object --["+ request.getRemoteUser());
        Map params = new HashMap();
        params.put( "task", "remove");
        params.put( "currentUser", request.getRemoteUser());
        logger.debug( "calling the WithholdingPaymentTask: remove");
        paymentDAO.setJbClass(objectBean.getClass());
        try {
            paymentDAO.performTask(objectBean, WithholdingPaymentTask.class, params);
        } catch( IsManException ise2 ) {
            logger.debug("Exception encountered in the WithholdingPaymentTask, forwarding the message to the applet: " + ise2.getMessage());
            Utils.toActionMessages( ise2, errors, "statusMessages");
        }
        return errors;
    }

}
