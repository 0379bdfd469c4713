/*
 * Handles the web requests for payments and checks in the Struts dispatch style: each public
 * action method takes the mapping, the PaymentVB form and the request, and returns the next page
 * as an ActionForward. Most actions send anonymous users to the session's home page, then pass
 * init (or validateToken) and a permission check, stopping at the first non-null forward. Create
 * and update run inside Worker subclasses configured in setup. The save, void, void-net and
 * claim-bonus paths hand the payment and a parameter map to a DAO task and treat anything but
 * exactly one result as failure. Errors travel as ActionMessages saved on the request.
 */
package biz.raldanix.web.actions;

import biz.raldanix.account.CurrencyExchange;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentDeliveryReceipt;
import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.PaymentCUTask;
import biz.raldanix.dao.tasks.hibernate.PaymentClaimBonusTask;
import biz.raldanix.dao.tasks.hibernate.PaymentVoidNetTask;
import biz.raldanix.dao.tasks.hibernate.PaymentVoidTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.report.Report;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.util.lang.WordUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.hr.EmployeePhotoAction;
import biz.raldanix.web.actions.workers.Worker;
import biz.raldanix.web.forms.CurrencyExchangeVB;
import biz.raldanix.web.forms.PaymentVB;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
 * The static helpers near the end carry no instance state and work only on their arguments;
 * performTask and performUpdatePaymentsTask are public and validateCheck is protected.
 */
public class PaymentAction extends SuperDispatcher {

    /**
     * Static so the static task helpers below can log through it as well.
     */
    protected static Log logger = LogFactory.getLog(PaymentAction.class);

    /**
     * Opens the check writer on a fresh form. After the login, init (without a token check) and
     * create-permission gates, the form is reset with initialize and switched to check editor
     * mode. A token is saved for the next submit and 'checkWriter' is returned. Any failure in
     * initialize is rethrown as an IOException that carries only the message.
     */
    @Override
    public ActionForward createEmpty(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        // A blank or missing home attribute falls back to the 'enter' forward, so an anonymous
        // user always has somewhere to go.
        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        // getRemoteUser is null when the container has not authenticated the request; such users
        // leave before any logging context or form work is set up.
        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        // Labels log output with the action name; the task helpers set their own label, so the
        // actions set it again after calling them.
        LoggerUtils.push(request, "createEmpty");
        LoggerUtils.setupMDC(request, "createEmpty");

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, "start", newform.getBeanClass());

        // NOT_VALIDATE_TOKEN: opening an empty form is plain navigation, so no token is expected
        // yet; a non-null forward from init ends the request.
        ActionForward forward = init(mapping, form, request, NOT_VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("create", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        logger.debug("Creating new " + form.getClass().getName() + " bean under key " + mapping.getAttribute());
        try {
            // Check editor mode is what update and updatePartial test to send populate errors to
            // 'checkEditor'.
            newform.initialize();
            newform.setCheckEditorMode(true);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new IOException(e.getMessage());
        }

        logger.debug("Forwarding to 'success' page");

        // The token saved here is the one that the next submit from this page, checked with
        // VALIDATE_TOKEN, must carry.
        saveToken(request);
        return mapping.findForward("checkWriter");
    }

    /**
     * Saves a new payment and returns to 'enter' with an OK message. Worker.work drives the steps:
     * setup declares permission, token rule and model population, validate runs validateCheck,
     * workDefinition stamps the bean, applies business rules and calls performTask with 'create',
     * and postProcessor turns a null forward into the success message. Any task or DAO error sends
     * the user back to 'checkEditor' with a renewed token.
     */
    @Override
    public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        LoggerUtils.push(request, "create");
        LoggerUtils.setupMDC(request, "create");

        // The fields set in setup tell the Worker which permission and token rule to apply and
        // where to go when populating the view or the model fails.
        Worker w = new Worker() {
            @Override
            protected void setup() {
                actionName = "create";
                permission = "create";
                validateToken = VALIDATE_TOKEN;
                populateModel = true;
                populateViewErrorForward = "checkEditor";
                populateModelErrorForward = "checkEditor";
            }
            @Override
            protected ActionForward validate(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) {
                // Errors from validateCheck are handed to reportValidationResults, which chooses
                // the forward the Worker acts on.
                return reportValidationResults(validateCheck(mapping, form, request), mapping, form, request, dispatcher);
            }
            @Override
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) throws Exception {
                ActionForward forward;
                Viewbean newform = (Viewbean) form;
                logger.debug("> grabbing the populated the model bean");
                Databean model = newform.getDatabean();
                // stampBean receives the remote user id before the save, the same step every write
                // in this class takes.
                model.stampBean(request.getRemoteUser());
                // A non-null forward from enforceBusinessRules is returned as is, and
                // postProcessor passes it on unchanged, without the OK message.
                forward = enforceBusinessRules(mapping, request, newform);
                if (forward != null) {
                    return forward;
                }

                ActionMessages errors = new ActionMessages();

                logger.debug("> getting the DAO object for this form");
                DAOProxy dao = newform.getDAO();
                dao.setJbClass(model.getClass());

                // The returned payment is ignored; performTask already adds
                // 'error.isman.performTask' to errors whenever it does not get exactly one result,
                // so the errors list alone tells success from failure.
                performTask(model, dao, errors, request, "create", null);

                // performTask set its own logging label with the task name, so this action's label
                // is set again.
                LoggerUtils.push(request, "create");
                LoggerUtils.setupMDC(request, "create");

                // check for errors in the task
                if (dao.getErrorKey() != null) {
                    logger.debug(">>> error PRESENT (" + dao.getErrorKey() + ')');
                    // A DAO error key is added next to any task messages, so both can show on the
                    // page at once.
                    errors.add("formError", new ActionMessage(dao.getErrorKey()));
                }

                // Has an error been encountered while saving?
                if (!errors.isEmpty()) {
                    // The errors and a fresh token are saved together so the user can correct the
                    // editor page and submit it again.
                    dispatcher.saveRequestErrors(request, errors);
                    dispatcher.saveRequestToken(request);
                    Tracer.error(logger);
                    return mapping.findForward("checkEditor");
                }

                // forward is still null here, because a non-null rules forward returned earlier;
                // null is what postProcessor reads as success.
                Tracer.response(logger);
                logger.debug("> no errors found during the creation process");

                // Success
                return forward;
            }
            @Override
            protected ActionForward postProcessor(ActionMapping mapping, HttpServletRequest request, ActionForward forward, SuperDispatcher dispatcher) {
                // A non-null forward means workDefinition stopped on an error page, which is
                // passed through without the OK message.
                if (forward != null) {
                    // problem already encountered
                    return forward;
                }

                // Report the success to the user
                ActionMessages messages = new ActionMessages();
                messages.add("statusMessages", new ActionMessage("message.ok"));
                dispatcher.saveRequestMessages(request, messages);
                return mapping.findForward("enter");
            }
        };
        return w.work(mapping, form, request, response, this);
    }

    /**
     * Saves a new payment but keeps the user in the check editor. On success the view is rebuilt
     * from the payment the task returned, so its key and derived fields show; on failure it is
     * rebuilt from the submitted bean so the entered values stay. Unlike create, the Worker also
     * populates the view and loads reports, and postProcessor renews the token before returning
     * whatever forward it is given.
     */
    @Override
    public ActionForward createPartial(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        LoggerUtils.push(request, "createPartial");
        LoggerUtils.setupMDC(request, "createPartial");

        Worker w = new Worker() {
            @Override
            protected void setup() {
                actionName = "createPartial";
                tracerActivity = "create";
                permission = "create";
                validateToken = VALIDATE_TOKEN;
                populateModel = true;
                populateView = true;
                populateViewErrorForward = "checkEditor";
                populateModelErrorForward = "checkEditor";
                loadReports = true;
            }
            @Override
            protected ActionForward validate(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) {
                return reportValidationResults(validateCheck(mapping, form, request), mapping, form, request, dispatcher);
            }
            @Override
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) throws Exception {
                Viewbean newform = (Viewbean) form;
                Databean model = newform.getDatabean();
                model.stampBean(request.getRemoteUser());
                ActionForward forward;

                logger.debug(">>>createPartial(): enforcing business rules on the databean");
                forward = enforceBusinessRules(mapping, request, newform);
                if (forward != null) {
                    return forward;
                }

                logger.debug(">>>createPartial : calling dao action");
                DAOProxy dao = newform.getDAO();
                dao.setJbClass(model.getClass());
                dao.setFetchProps(newform.getLazyMembers());
                ActionMessages errors = new ActionMessages();
                // Unlike create, the result is used: it is the saved payment that repopulates the
                // view.
                Payment newPayment = performTask(model, dao, errors, request, "create", null);

                LoggerUtils.push(request, "createPartial");
                LoggerUtils.setupMDC(request, "createPartial");

                // check for errors in the task
                if (dao.getErrorKey() != null || newPayment == null) {
                    // A null payment always arrives with 'error.isman.performTask' already in
                    // errors, added by performTask, so this branch never saves an empty error
                    // list.
                    logger.debug(">>>createPartial: error found in DAO (" + dao.getErrorKey() + ')');
                    if (dao.getErrorKey() != null) {
                        errors.add("formError", new ActionMessage(dao.getErrorKey()));
                    }
                    newform.getDAO((Class) null);
                    try {
                        logger.debug(">>>createPartial: error found in DAO, calling populateView");
                        // The view is rebuilt from the submitted model, not from the database, so
                        // the user sees what they entered next to the errors.
                        newform.populateView(model, request);
                    } catch (Exception e) {
                        logger.debug(">>>createPartial: error found in DAO, AND error in populateView", e);
                        // A failure while rebuilding the view is added to the same errors rather
                        // than replacing them.
                        Utils.toActionMessages(e, errors);
                    }
                    dispatcher.saveRequestErrors(request, errors);
                    dispatcher.saveRequestToken(request);
                    return mapping.findForward("checkEditor");
                }

                // Reached only when the DAO reported no error key and a payment was returned.
                logger.debug(">>>createPartial(): The key for the new BEAN is >>> " + newPayment.getKey().toString() + " <<<");

                try {
                    logger.debug(">>>createPartial : calling populateView");
                    // The view now reflects the saved payment, including the key it was given.
                    newform.populateView(newPayment, request);
                } catch (Exception e) {
                    logger.debug(">>>createPartial: error in populateView", e);
                    Utils.toActionMessages(e, errors);
                }

                // Has an error been encountered while saving?
                if (!errors.isEmpty()) {
                    dispatcher.saveRequestErrors(request, errors);
                    dispatcher.saveRequestToken(request);
                    Tracer.error(logger);
                    return mapping.findForward("checkEditor");
                }

                // successful is a Worker field; it is set only after both the save and the view
                // rebuild finished without errors.
                successful = true;
                // Success
                Tracer.response(logger, newform.getBeanDescription());
                return mapping.findForward("checkEditor");
            }
            @Override
            protected ActionForward postProcessor(ActionMapping mapping, HttpServletRequest request, ActionForward forward, SuperDispatcher dispatcher) {
                // The token is renewed on every outcome so the still-open editor page can submit
                // again.
                dispatcher.saveRequestToken(request);
                return forward;
            }
        };
        return w.work(mapping, form, request, response, this);
    }

    /**
     * Saves changes to an existing payment and returns to 'enter' with an OK message, following
     * the same Worker steps as create but with the 'update' task. Only when the form is in check
     * editor mode do populate failures go to 'checkEditor'; otherwise the Worker's own defaults
     * apply. On a task or DAO error the payment is reloaded from the database, so the editor shows
     * the stored state rather than the rejected edits.
     */
    @Override
    public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        LoggerUtils.push(request, "update");
        LoggerUtils.setupMDC(request, "update");

        Worker w = new Worker() {
            @Override
            protected void setup() {
                actionName = "update";
                permission = "update";
                validateToken = VALIDATE_TOKEN;
                populateModel = true;
                // form is the outer method's parameter, captured by the anonymous Worker;
                // createEmpty, showCheck, previewCheck and displayCheckWriter all turn this mode
                // on.
                if (((PaymentVB) form).isCheckEditorMode()) {
                    populateViewErrorForward = "checkEditor";
                    populateModelErrorForward = "checkEditor";
                }
            }
            @Override
            protected ActionForward validate(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) {
                return reportValidationResults(validateCheck(mapping, form, request), mapping, form, request, dispatcher);
            }
            @Override
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) throws Exception {
                Viewbean newform = (Viewbean) form;

                logger.debug(">>> update(): getting the populated databean from the form");
                Databean model = newform.getDatabean();
                model.stampBean(request.getRemoteUser());
                ActionForward forward = dispatcher.enforceBusinessRules(mapping, request, newform);
                if (forward != null) {
                    return forward;
                }

                ActionMessages errors = new ActionMessages();

                DAOProxy dao = newform.getDAO();
                // Unlike create, the DAO class comes from the form's declared bean class rather
                // than the model's runtime class.
                dao.setJbClass(newform.getBeanClass());

                logger.debug(">>> update(): updating the databean");
                performTask(model, dao, errors, request, "update", null);

                LoggerUtils.push(request, "update");
                LoggerUtils.setupMDC(request, "update");

                // check for errors in the task
                if (dao.getErrorKey() != null) {
                    logger.debug(">>> update(): error PRESENT (" + dao.getErrorKey() + ')');
                    errors.add("formError", new ActionMessage(dao.getErrorKey()));
                }

                // Has an error been encountered while saving?
                if (!errors.isEmpty()) {
                    dispatcher.saveRequestErrors(request, errors);
                    dispatcher.saveRequestToken(request);
                    // reload the bean from the database
                    dao.setFetchProps(newform.getLazyMembers());
                    // The stored copy, loaded with the form's lazy members, replaces the rejected
                    // model in the form, so the editor shows what is actually in the database.
                    model = (Databean) dao.load(model.getKey());
                    newform.setDatabean(model);
                    Tracer.error(logger);
                    return mapping.findForward("checkEditor");
                }

                Tracer.response(logger, newform.getBeanDescription());
                logger.debug(">>> update(): apparently update was successful");
                // forward is null here, which postProcessor turns into the OK message and the
                // 'enter' page.
                return forward;
            }
            @Override
            protected ActionForward postProcessor(ActionMapping mapping, HttpServletRequest request, ActionForward forward, SuperDispatcher dispatcher) {
                if (forward != null) {
                    // problem already encountered
                    return forward;
                }

                // Report the success to the user
                ActionMessages messages = new ActionMessages();
                messages.add("statusMessages", new ActionMessage("message.ok"));
                dispatcher.saveRequestMessages(request, messages);
                return mapping.findForward("enter");
            }
        };
        return w.work(mapping, form, request, response, this);
    }

    /**
     * Saves changes and stays in the check editor, like createPartial but with the 'update' task.
     * When the save fails the unchanged submitted bean is shown again with the errors. After a
     * successful save the view is rebuilt from the returned payment; an error in that rebuild is
     * reported, yet the action still sets successful and ends on 'checkEditor'.
     */
    @Override
    public ActionForward updatePartial(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        Worker w = new Worker() {
            @Override
            protected void setup() {
                actionName = "updatePartial";
                permission = "update";
                tracerActivity = "update";
                validateToken = VALIDATE_TOKEN;
                populateModel = true;
                populateView = true;
                if (((PaymentVB) form).isCheckEditorMode()) {
                    populateViewErrorForward = "checkEditor";
                    populateModelErrorForward = "checkEditor";
                }
                loadReports = true;
            }
            @Override
            protected ActionForward validate(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) {
                return reportValidationResults(validateCheck(mapping, form, request), mapping, form, request, dispatcher);
            }
            @Override
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) throws Exception {
                logger.debug(">>>updatePartial(): workDefinition begin");
                Viewbean newform = (Viewbean) form;

                Databean populatedBean = newform.getDatabean();
                populatedBean.stampBean(request.getRemoteUser());
                ActionForward forward = dispatcher.enforceBusinessRules(mapping, request, newform);
                if (forward != null) {
                    return forward;
                }

                DAOProxy dao = newform.getDAO();
                dao.setJbClass(newform.getBeanClass());
                dao.setFetchProps(newform.getLazyMembers());

                // the save procedure works on a clone of the populated bean
                Databean model = (Databean) ((DatabeanImpl) populatedBean).clone();
                ActionMessages errors = new ActionMessages();
                Payment newPayment = null;
                try {
                    // The task receives the clone, so populatedBean keeps the submitted values for
                    // the error path below. Unlike createPartial, any exception from the task is
                    // caught here and turned into messages; performTask itself catches only
                    // IsManException.
                    newPayment = performTask(model, dao, errors, request, "update", null);
                    LoggerUtils.push(request, "updatePartial");
                    LoggerUtils.setupMDC(request, "updatePartial");
                } catch (Exception e) {
                    // By the time this catch runs, the finally block in performTask has already
                    // added 'error.isman.performTask', so errors holds both messages.
                    Utils.toActionMessages(e, errors);
                }

                // check for errors in the task
                if (dao.getErrorKey() != null) {
                    logger.debug("errors found in DAO (" + dao.getErrorKey() + ')');
                    errors.add("formError", new ActionMessage(dao.getErrorKey()));
                }

                // Has an error been encountered while saving?
                if (!errors.isEmpty()) {
                    newform.getDAO((Class) null);
                    try {
                        logger.debug(">>>updatePartial: error found in DAO, calling populateView");
                        // populatedBean, not the clone, is shown, so changes the failed task may
                        // have made to the clone stay out of the view.
                        newform.populateView(populatedBean, request);
                    } catch (Exception e) {
                        logger.debug(">>>updatePartial: error found in DAO, and error in populateView", e);
                        Utils.toActionMessages(e, errors);
                    }
                    dispatcher.saveRequestErrors(request, errors);
                    dispatcher.saveRequestToken(request);
                    return mapping.findForward("checkEditor");
                }
                try {
                    logger.debug(">>>updatePartial : calling populateView");
                    // newPayment is non-null here: a null result would have put
                    // 'error.isman.performTask' into errors and taken the branch above.
                    newform.populateView(newPayment, request);
                } catch (Exception e) {
                    logger.debug(">>>updatePartial: error in populateView", e);
                    Utils.toActionMessages(e,errors);
                }

                // Errors from this rebuild are saved with a fresh token, but control still falls
                // through to mark success and stay in the editor.
                if (!errors.isEmpty()) {
                    dispatcher.saveRequestErrors(request, errors);
                    dispatcher.saveRequestToken(request);
                    Tracer.error(logger);
                }
                else {
                    Tracer.response(logger, newform.getBeanDescription());
                }
                logger.debug(">>>updatePartial(): no errors found during the update process");

                successful = true;
                return mapping.findForward("checkEditor");
            }
            @Override
            protected ActionForward postProcessor(ActionMapping mapping, HttpServletRequest request, ActionForward forward, SuperDispatcher dispatcher) {
                // The forward passed in is discarded; this action always lands on 'checkEditor'
                // with a renewed token.
                dispatcher.saveRequestToken(request);
                return mapping.findForward("checkEditor");
            }
        };
        return w.work(mapping, form, request, response, this);
    }

    /**
     * Validates a new check entry with validateNewEntry and, if it passes, builds the model and
     * view from the request and opens the check editor. Invalid input goes back to 'checkWriter'
     * with an extra 'error.exists.message' notice, and model or view errors do the same. A new
     * token is saved on every path past the security check, since this action requires a valid
     * token.
     */
    public ActionForward showCheck(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "showCheck");
        LoggerUtils.setupMDC(request, "showCheck");

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, "display check", newform);
        logger.debug(">entering");

        // VALIDATE_TOKEN: the request must carry the token saved when the writer page was shown.
        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("create", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        logger.debug(">validating action form bean");
        // validateNewEntry is the entry-form check here; previewCheck and the Worker actions use
        // validateCheck instead.
        ActionMessages errors = newform.validateNewEntry(mapping, request);

        if (!errors.isEmpty()) {
            logger.debug(">>>!errors.empty()");
            LoggerUtils.debugMessages(errors,logger);
            // The extra message, keyed by its own name, gives the page a general notice beside the
            // field errors.
            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
            saveErrors(request, errors);
            forward = mapping.findForward("checkWriter");
        }
        else {
            newform.setCheckEditorMode(true);
            // Both flags are set before populateModel, which receives the same errors list and may
            // add to it.
            newform.setIgnoreLimitsAndBalancesValidation(true);

            // Problems found by populateModel land in errors and are acted on after the view has
            // been built.
            newform.populateModel(request, errors);

            try {
                newform.populateView(newform.getDatabean(), request);
            } catch (Exception e) {
                logger.debug(">>>error calling populateView", e);
                // Exception messages are sorted three ways: text starting with 'error.' is used as
                // a resource key, blank text becomes 'error.errors.encountered', and any other
                // text is the argument of 'error.errors.encountered.specify'. For example, a
                // message 'Rate missing' yields the specify message with that text filled in.
                if (!ConvertUtils.isBlank(e.getMessage()) && e.getMessage().startsWith("error.")) {
                    errors.add("formError", new ActionMessage(e.getMessage()));
                }
                else if(ConvertUtils.isBlank(e.getMessage())){
                    errors.add("formError", new ActionMessage("error.errors.encountered"));
                }
                else {
                    errors.add("formError", new ActionMessage("error.errors.encountered.specify", e.getMessage()));
                }
                saveErrors(request, errors);
                forward = mapping.findForward("checkWriter");
            }

            // Only populateModel errors reach here with forward still null, since the catch above
            // already chose 'checkWriter'.
            if (forward == null && !errors.isEmpty()) {
                saveErrors(request, errors);
                forward = mapping.findForward("checkWriter");
            }

            // forward is still null here only if populateModel and populateView succeeded,
            // because init and the security check returned early otherwise.
            if (forward == null) {
                forward = mapping.findForward("checkEditor");
            }
        }

        // errors holds whatever the validation, model or view steps reported on the branch that
        // ran.
        if (errors.isEmpty()) {
            Tracer.response(logger, newform.getBeanDescription());
        } else {
            Tracer.error(logger);
        }

        logger.debug(">Forwarding to 'success' page");
        // The token is saved on every path that reaches this point, including the returns to
        // 'checkWriter'.
        saveToken(request);

        return forward;
    }

    /**
     * Validates the check with validateCheck, builds the model only when the form is valid, then
     * the view. Unlike showCheck it always forwards to 'checkEditor', with or without errors, and
     * it sets the form's action task to 'previewChecks' only after the view was built.
     */
    public ActionForward previewCheck(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "previewCheck");
        LoggerUtils.setupMDC(request, "previewCheck");

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, "preview check", newform);

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("create", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        newform.setCheckEditorMode(true);
        logger.debug(">validating action form bean");
        ActionMessages errors = newform.validateCheck(mapping, request);

        // populateModel runs only on a valid form, so it never sees input that validateCheck
        // rejected.
        if (errors.isEmpty()) {
            newform.populateModel(request, errors);
        }

        if (!errors.isEmpty()) {
            logger.debug(">>>!errors.empty()");
            LoggerUtils.debugMessages(errors,logger);
            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
            saveErrors(request, errors);
        }
        else {
            try {
                newform.populateView(newform.getDatabean(), request);
                // Set after populateView, so a failed rebuild leaves the action task unchanged.
                newform.setActionTask("previewChecks");
            } catch (Exception e) {
                logger.debug(">>>error calling populateView", e);
                // Same message mapping as in showCheck: an 'error.' prefix makes the text a key,
                // blank text the generic key, other text the argument of the specify key.
                if (!ConvertUtils.isBlank(e.getMessage()) && e.getMessage().startsWith("error.")) {
                    errors.add("formError", new ActionMessage(e.getMessage()));
                }
                else if(ConvertUtils.isBlank(e.getMessage())){
                    errors.add("formError", new ActionMessage("error.errors.encountered"));
                }
                else {
                    errors.add("formError", new ActionMessage("error.errors.encountered.specify", e.getMessage()));
                }
                saveErrors(request, errors);
            }
        }

        if (errors.isEmpty()) {
            Tracer.response(logger, newform.getBeanDescription());
        } else {
            Tracer.error(logger);
        }

        logger.debug(">Forwarding to 'success' page");
        saveToken(request);

        // Errors are saved on the request and shown by the editor page itself; there is no
        // separate error forward.
        return mapping.findForward("checkEditor");
    }

    /**
     * Loads the payment named by the 'key' request parameter, fills the form's view from it and
     * attaches the reports meant for display from the form, then shows 'edit'. A missing or
     * non-numeric key, or any failure in the fetch, the view or the reports, ends on 'failure'
     * with the token reset.
     */
    @Override
    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "edit");
        LoggerUtils.setupMDC(request, "edit");

        // Extract attributes we will need
        Long newKey;
        try {
            // Long.valueOf throws NumberFormatException both for text such as 'abc' and for a
            // missing parameter (null), so both cases leave newKey null and fall through to
            // 'failure'.
            newKey = Long.valueOf(request.getParameter("key"));
        } catch (NumberFormatException e) {
            logger.error("Exception encountered", e);
            newKey = null;
        }

        Viewbean newform = (Viewbean) form;
        Tracer.request(logger, "select", newform.getBeanClass(), newKey);

        // No token is required here, and only read permission is checked, since opening a record
        // changes nothing.
        ActionForward forward = init(mapping, form, request, NOT_VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints (verify that the user has read access to form)
        forward = securityCheck("read", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        if (newKey != null) {
            ActionMessages errors = new ActionMessages();

            try {
                DAOProxy dao = newform.getDAO();
                dao.setJbClass(newform.getBeanClass());
                logger.debug("FETCHING databean from database");
                // fetch loads the bean with the form's lazy members; it may return null, which the
                // next line logs and populateView then receives as is.
                Databean newModel = (Databean) dao.fetch(newKey, newform.getLazyMembers());
                logger.debug((newModel != null ? "bean FOUND" : "bean IS NULL"));

                logger.debug("calling form.populateView()");
                newform.populateView(newModel, request);
                logger.debug("loading reports)");
                // Reports are limited to those marked DISPLAY_FROM_FORM for this form's attribute
                // type; an empty collection is stored as null, the same as no reports.
                Collection rptColl = fetchReports(request, newform.getAttributeType(), Report.DISPLAY_FROM_FORM, dao);
                if (rptColl != null && !rptColl.isEmpty()) {
                    newform.setReports(rptColl);
                }
                else {
                    newform.setReports(null);
                }
            } catch (Exception e) {
                logger.error(form.getClass().getName() + " populate", e);
                Utils.toActionMessages(e, errors);
            }

            // Only a clean load saves a token and shows the editor; otherwise the errors are saved
            // and control falls through.
            if (errors.isEmpty()) {
                Tracer.response(logger, newform.getBeanDescription());
                saveToken(request);
                return mapping.findForward("edit");
            }
            saveErrors(request, errors);
        }

        Tracer.error(logger);

        // resetToken clears the session token, so a form submitted from an earlier page cannot
        // pass token validation after a failed load.
        resetToken(request);
        return mapping.findForward("failure");
    }

    /**
     * Reopens the current payment in the check editor after reloading it from the database by the
     * key of the form's bean; update permission is required but no token. Load or view errors are
     * mapped to messages as in showCheck, and 'checkEditor' is shown in every case with a new
     * token.
     */
    public ActionForward displayCheckWriter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "displayCheckWriter");
        LoggerUtils.setupMDC(request, "displayCheckWriter");

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, "display check writer", newform);

        ActionForward forward = init(mapping, form, request, NOT_VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("update", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        ActionMessages errors = new ActionMessages();

        newform.setCheckEditorMode(true);
        try {
            // The DAO is tied to Payment.class directly, where the other actions pass the form's
            // bean class.
            DAOProxy dao = newform.getDAO(Payment.class);
            dao.setFetchProps(newform.getLazyMembers());

            // Only the key of the form's bean is used; any unsaved values it holds are replaced by
            // the reloaded payment.
            newform.populateView((Databean) dao.load(newform.getBean().getKey()), request);
        } catch (Exception e) {
            logger.debug(">>>error calling populateView", e);
            if (!ConvertUtils.isBlank(e.getMessage()) && e.getMessage().startsWith("error.")) {
                errors.add("formError", new ActionMessage(e.getMessage()));
            }
            else if(ConvertUtils.isBlank(e.getMessage())){
                errors.add("formError", new ActionMessage("error.errors.encountered"));
            }
            else {
                errors.add("formError", new ActionMessage("error.errors.encountered.specify", e.getMessage()));
            }
            saveErrors(request, errors);
        }

        if (errors.isEmpty()) {
            Tracer.response(logger, newform.getBeanDescription());
        } else {
            Tracer.error(logger);
        }

        logger.debug(">Forwarding to 'success' page");
        saveToken(request);

        return mapping.findForward("checkEditor");
    }

    /**
     * Passes the key of the form's payment to the writer page through the session and forwards to
     * 'writer'; a valid token and update permission are required.
     */
    public ActionForward viewWriter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "viewWriter");
        LoggerUtils.setupMDC(request, "viewWriter");

        Viewbean newform = (Viewbean) form;
        Tracer.request(logger, "view writer", newform.getBeanClass(), newform.getBeanDescription());

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("update", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        logger.debug(">bean key: " + newform.getDatabean().getKey());
        // The session attribute outlives this request, so the writer page can read the key after
        // the forward; each run of this action replaces it.
        request.getSession().setAttribute("beankey", newform.getDatabean().getKey());

        logger.debug(">Forwarding to 'success' page");
        saveToken(request);
        return mapping.findForward("writer");
    }

    /**
     * Voids a payment. A non-blank 'rezon' reason is required; the bean is marked voided, request
     * values are copied into it, and PaymentVoidTask runs with the 'reverseAll' task and the
     * reason. A task or DAO error returns to 'edit' with the payment refetched and a new token;
     * success and exceptions both end on 'enter', the latter with the exception's messages.
     */
    public ActionForward voidPayment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "voidPayment");
        LoggerUtils.setupMDC(request, "voidPayment");

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, "void payment", newform);

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("void", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        ActionMessages errors = new ActionMessages();

        Payment newbean;
        DAOProxy dao;
        try {
            logger.debug(">>> getting the bean from the actionform");
            newbean = newform.getBean();

            // The reason is read straight from the request rather than from the form, and is
            // passed on in the task parameters.
            String rezon = request.getParameter("rezon");
            if (Viewbean.isBlank(rezon)) {
                ActionMessages errs = new ActionMessages();
                // A missing reason is reported before anything on the bean changes, so the edit
                // page still shows the stored values.
                errs.add("formError", new ActionMessage("error.payment.void.notesRequired"));
                saveErrors(request, errs);
                saveToken(request);
                logger.debug(">error.payment.void.notesRequired");
                Tracer.error(logger);
                return mapping.findForward("edit");
            }

            // voided is set before populateModel, so the request values are applied to a bean
            // already marked voided.
            newbean.setVoided(true);

            newform.populateModel(request, null);

            if (newbean != null) {
                logger.debug(">>> payee: " + newbean.getPayee().getName());
            }
            newbean.stampBean(request.getRemoteUser());

            dao = newform.getDAO();
            dao.setJbClass(newform.getBeanClass());

            logger.debug(">>> voiding the databean");
            // performVoidTask returns an error key rather than adding it, so the caller adds it
            // here next to any IsManException messages the helper already put into errors.
            String errorKey = performVoidTask(newbean, dao, errors, request, rezon);

            LoggerUtils.push(request, "voidPayment");
            LoggerUtils.setupMDC(request, "voidPayment");

            // check for errors in the task
            if (errorKey != null || dao.getErrorKey() != null) {
                logger.debug(">>> errors PRESENT)");
                // Report the error to the user
                if (errorKey != null)
                    errors.add("formError", new ActionMessage(errorKey));
                if (dao.getErrorKey() != null)
                    errors.add("formError", new ActionMessage(dao.getErrorKey()));
                saveErrors(request, errors);
                saveToken(request);
                // Refetching with the 'approvals' association puts the stored payment back in the
                // form, replacing the bean that was marked voided.
                newform.setDatabean((Databean) dao.fetch(newbean.getKey(), new String[] {"approvals"}));
                Tracer.error(logger);
                return mapping.findForward("edit");
            } else {
                logger.debug(">>> apparently update was successful");
            }
        } catch (Exception e) {
            logger.error(">>> problems while trying to update", e);
            // Any other exception, including one from populateModel or the refetch, becomes
            // messages reported on the 'enter' page rather than 'edit'.
            Utils.toActionMessages(e, errors);
        }

        // Report success to the user
        if (errors.isEmpty()) {
            ActionMessages messages = new ActionMessages();
            messages.add("statusMessages", new ActionMessage("message.ok"));
            saveMessages(request, messages);
            Tracer.response(logger, newform.getBeanDescription());
        } else {
            saveErrors(request, errors);
            Tracer.error(logger);
        }

        // Both the success message and exception errors end on this page.
        return mapping.findForward("enter");
    }

    /**
     * Voids a payment's net amount in the same way voidPayment voids the whole payment, but
     * through PaymentVoidNetTask with the 'voidNet' task. Errors from the helper's key, the DAO or
     * messages the helper added send the user back to 'edit' with the payment refetched; success
     * and exceptions go to 'enter'.
     */
    public ActionForward voidNet(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "voidNet");
        LoggerUtils.setupMDC(request, "voidNet");

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, "void net amount", newform);
        logger.info(">entering");

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("void", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        ActionMessages errors = new ActionMessages();
        Payment newbean;
        DAOProxy dao;

        try {
            logger.debug(">>> getting the bean from the actionform");
            newbean = newform.getBean();

            String rezon = request.getParameter("rezon");
            if (Viewbean.isBlank(rezon)) {
                ActionMessages errs = new ActionMessages();
                errs.add("formError", new ActionMessage("error.payment.void.notesRequired"));
                saveErrors(request, errs);
                saveToken(request);
                logger.debug(">error.payment.void.notesRequired");
                Tracer.error(logger);
                return mapping.findForward("edit");
            }

            newbean.setVoided(true);

            newform.populateModel(request, null);

            if (newbean != null) {
                logger.debug(">>> payee: " + newbean.getPayee().getName());
            }
            newbean.stampBean(request.getRemoteUser());

            dao = newform.getDAO();
            dao.setJbClass(newform.getBeanClass());

            logger.debug(">>> updating the databean");
            // The helper may add IsManException messages to errors and also returns its own key;
            // the block below checks both sources.
            String errorKey = performVoidNetTask(newbean, dao, errors, request, rezon);

            LoggerUtils.push(request, "voidNet");
            LoggerUtils.setupMDC(request, "voidNet");

            // check for errors in the task

            if (errorKey != null || dao.getErrorKey() != null) {
                logger.debug(">>> errors PRESENT)");
                // Report the error to the user
                if (errorKey != null)
                    errors.add("formError", new ActionMessage(errorKey));
                if (dao.getErrorKey() != null)
                    errors.add("formError", new ActionMessage(dao.getErrorKey()));
            }

            // errors now holds the helper's messages plus the keys added just above; any of them
            // sends the user back to 'edit'.
            if (errors != null && !errors.isEmpty()) {
                saveErrors(request, errors);
                saveToken(request);
                // As in voidPayment, the refetched payment with 'approvals' replaces the bean
                // marked voided.
                newform.setDatabean((Databean) dao.fetch(newbean.getKey(), new String[] {"approvals"}));
                Tracer.response(logger, newform.getBeanDescription());
                return mapping.findForward("edit");
            } else {
                logger.debug(">>> apparently update was successful");
            }
        } catch (Exception e) {
            logger.error(">>> problems while trying to update", e);
            Utils.toActionMessages(e, errors);
        }

        // Report success to the user
        if (errors.isEmpty()) {
            ActionMessages messages = new ActionMessages();
            messages.add("statusMessages", new ActionMessage("message.ok"));
            saveMessages(request, messages);
            Tracer.response(logger, newform.getBeanDescription());
        } else {
            saveErrors(request, errors);
            Tracer.error(logger);
        }

        return mapping.findForward("enter");

    }
    
    /**
     * Lets a finalized check be printed again; it needs the 'reprint.finalized' permission and a
     * non-blank reason. The print date and verification are cleared and the payment is flagged for
     * reprinting; a copy of the delivery receipt is inserted into the payment and the receipt
     * field cleared, and a checked-out check stock number is released. The old values and the
     * reason go into the audit trail, and the payment is saved with a plain DAO update, returning
     * to 'edit' on error or 'enter' on success.
     */
    public ActionForward resetPrint(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "resetPrint");
        LoggerUtils.setupMDC(request, "resetPrint");

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, "reset print", newform);
        logger.info(">entering");

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("reprint.finalized", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        ActionMessages errors = new ActionMessages();
        Payment newbean;
        DAOProxy dao;

        try {
            logger.debug(">>> getting the bean from the actionform");
            newbean = newform.getBean();

            String rezon = request.getParameter("rezon");
            if (Viewbean.isBlank(rezon)) {
                errors.add("formError", new ActionMessage("error.payment.resetPrint.reasonRequired"));
                saveErrors(request, errors);
                saveToken(request);
                logger.debug(">error.payment.resetPrint.reasonRequired");
                Tracer.error(logger);
                return mapping.findForward("edit");
            }

            // notes collects the audit text in order; with a checked-out sheet it reads 'Ancienne
            // date d'impression:<old date>; Ancien No. serie:<old number>; Raison: <reason>', and
            // without one the middle part is absent.
            StringBuilder notes = new StringBuilder(128);
            // The old print date is read before setPrintDate(null) clears it, so the audit keeps
            // the value that is about to be lost.
            notes.append("Ancienne date d'impression:").append(ConvertUtils.toEscape(newbean.getPrintDate()));
            newbean.setPrintDate(null);
            newbean.setPrintVerified(false);
            newbean.setRePrinting(true);
            
            logger.debug(">>> payee: " + newbean.getPayee().getName());
            
            final String userid = request.getRemoteUser();
            
            if (newbean.getDeliveryReceipt() != null) {
                // The replica keeps the receipt's content; before insertion it gets a note naming
                // who entered the original, the current user's stamp and the payment's key type as
                // its parent type.
                PaymentDeliveryReceipt newreceipt = (PaymentDeliveryReceipt) newbean.getDeliveryReceipt().replica(null);
                newreceipt.appendNote("Entered by: ".concat(newbean.getDeliveryReceiptBy()));
                newreceipt.stampBean(userid);
                newreceipt.setParentType(newbean.getKeyType());
                newbean.insert(newreceipt);
                // Once this field is cleared, only the copy inserted above still holds the old
                // receipt.
                newbean.setDeliveryReceipt(null);
            }
            
            if (newbean.isSheetingCheckedOut()) {
                // The stock number is written to the notes before it is cleared and the sheet is
                // marked as no longer checked out.
                notes.append("; Ancien No. serie:").append(newbean.getCheckStockNumber());
                newbean.setCheckStockNumber(null);
                newbean.setSheetingCheckedOut(false);
            }
            
            notes.append("; Raison: ").append(rezon);
            // All the notes go into one RESET_PRINT audit entry under the current user.
            newbean.insertAuditTrail(userid, AuditTrailMessages.RESET_PRINT, notes.toString());
            newbean.stampBean(userid);

            dao = newform.getDAO();
            dao.setJbClass(newform.getBeanClass());

            logger.debug(">>> updating the databean");
            
            // Unlike the void actions, no task runs: the changed bean is saved with a plain DAO
            // update and only the DAO's error key is checked.
            dao.update(newbean, false);
            
            // check for errors in the task
            if (dao.getErrorKey() != null) {
                errors.add("formError", new ActionMessage(dao.getErrorKey()));
                // On a DAO error the stored payment is refetched, so the edit page does not show
                // the cleared print fields as if they had been saved.
                newform.setDatabean((Databean) dao.fetch(newbean.getKey(), new String[] {"approvals"}));
            } else {
                logger.debug(">>> apparently resetPrint was successful");
            }
        } catch (IsManException e) {
            // Both exception branches log and convert the exception the same way.
            logger.error(">>> resetPrint(): IsManException", e);
            Utils.toActionMessages(e, errors);
        } catch (Exception e) {
            logger.error(">>> resetPrint(): Exception", e);
            Utils.toActionMessages(e, errors);
        }

        // Report {re-}set print status
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
            saveToken(request);
            Tracer.error(logger);
            return mapping.findForward("edit");
        }
        else {
            ActionMessages messages = new ActionMessages();
            messages.add("statusMessages", new ActionMessage("message.ok"));
            saveMessages(request, messages);
            Tracer.response(logger, newform.getBeanDescription());
        }

        return mapping.findForward("enter");
    }

    /**
     * Claims the bonus on a payment through PaymentClaimBonusTask with the 'claim' task, unless
     * the payment already counts a bonus. It needs a valid token and the 'claim.bonus' permission.
     * Every outcome past the checks returns to 'edit', with an OK message or the errors, and the
     * payment is refetched when the task or DAO reports an error.
     */
    public ActionForward claimBonus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "claimBonus");
        LoggerUtils.setupMDC(request, "claimBonus");

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, "claim bonus", newform);

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("claim.bonus", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        // Set before the work starts, so every outcome below returns to 'edit'.
        forward = mapping.findForward("edit");

        ActionMessages errors = new ActionMessages();

        Payment newbean;
        DAOProxy dao;
        try {
            logger.debug(">>> getting the bean from the actionform");
            newbean = newform.getBean();

            // A bonus already counts when the payment is bonus-payable or its deduction has a
            // bonus amount above zero; for example, a deduction bonus of 0.0 still allows the
            // claim, while 25.0 blocks it.
            if (newbean.isBonusPayable() || (newbean.getDeduction() != null && newbean.getDeduction().getBonusAmount() > 0.0)) {
                // The false flag makes Struts use the text as the message itself rather than as a
                // resource key.
                errors.add("formError", new ActionMessage("The bonus is already taken into consideration", false));
            }

            if (errors.isEmpty()) {
                logger.debug(">>> payee: " + newbean.getPayee().getName());
                newbean.stampBean(request.getRemoteUser());

                dao = newform.getDAO();
                dao.setJbClass(newform.getBeanClass());

                logger.debug(">>> updating the databean");
                String errorKey = performClaimBonusTask(newbean, dao, errors, request);

                LoggerUtils.push(request, "claimBonus");
                LoggerUtils.setupMDC(request, "claimBonus");

                // check for errors in the task
                if (errorKey != null || dao.getErrorKey() != null) {
                    logger.debug(">>> errors PRESENT");
                    // Report the error to the user
                    if (errorKey != null)
                        errors.add("formError", new ActionMessage(errorKey));
                    if (dao.getErrorKey() != null)
                        errors.add("formError", new ActionMessage(dao.getErrorKey()));
                }

                // errors is never null here; the condition also covers messages the helper added
                // from an IsManException.
                if (errors != null && !errors.isEmpty()) {
                    // The refetch replaces the form's bean with the stored payment and its
                    // approvals, dropping anything the failed task changed on it.
                    newform.setDatabean((Databean) dao.fetch(newbean.getKey(), new String[] {"approvals"}));
                } else {
                    logger.debug(">>> apparently update was successful");
                }
            }
        } catch (Exception e) {
            logger.error(">>> claimBonus(): Exception", e);
            Utils.toActionMessages(e, errors);
        }

        if (!errors.isEmpty()) {
            saveErrors(request, errors);
            // Only the error path saves a new token.
            saveToken(request);
            Tracer.error(logger);
        }
        else {
            // Success
            ActionMessages messages = new ActionMessages();
            messages.add("statusMessages", new ActionMessage("message.ok"));
            saveMessages(request, messages);
            Tracer.response(logger, newform.getBeanDescription());
        }

        return forward;
    }

    /**
     * Seals a payment: request values are copied into the bean, seal is called with the current
     * user, business rules are checked, and the bean is saved with a plain DAO update. A DAO error
     * returns to 'edit' with the payment refetched, an exception also ends on 'edit' with its
     * messages, and only success goes to 'enter'.
     */
    public ActionForward seal(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "seal");
        LoggerUtils.setupMDC(request, "seal");

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, "seal", newform);

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("seal", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        ActionMessages errors = new ActionMessages();

        String currentUser = request.getRemoteUser();
        Payment newbean;
        DAOProxy dao;
        try {
            logger.debug(">>> getting the bean from the actionform");
            newbean = newform.getBean();

            newform.populateModel(request, null);
            
            // seal runs after populateModel, so it applies to the values just submitted, and
            // before enforceBusinessRules, so the rules see the sealed bean.
            newbean.seal(currentUser);

            forward = enforceBusinessRules(mapping, request, newform);
            if (forward != null) {
                return forward;
            }

            if (newbean != null) {
                logger.debug(">>> payee: " + newbean.getPayee().getName());
            }
            newbean.stampBean(currentUser);

            dao = newform.getDAO();
            dao.setJbClass(newform.getBeanClass());
            logger.debug(">>> sealing the databean");
            dao.update(newbean, false);

            // check for errors during update
            if (dao.hasError()) {
                logger.debug(">>> errors PRESENT)");
                // Report the error to the user
                errors.add("formError", new ActionMessage(dao.getErrorKey()));
                saveErrors(request, errors);
                saveToken(request);
                newform.setDatabean((Databean) dao.fetch(newbean.getKey(), new String[] {"approvals"}));
                Tracer.error(logger);
                return mapping.findForward("edit");
            } else {
                logger.debug(">>> apparently update was successful");
            }
        } catch (Exception e) {
            logger.error(">>> problems while trying to update", e);
            Utils.toActionMessages(e, errors);
        }

        // Report success to the user
        if (errors.isEmpty()) {
            ActionMessages messages = new ActionMessages();
            messages.add("statusMessages", new ActionMessage("message.ok"));
            saveMessages(request, messages);
            Tracer.response(logger, newform.getBeanDescription());
            // Success returns here; the error branch below chooses 'edit' instead.
            return mapping.findForward("enter");
        } else {
            saveErrors(request, errors);
            forward = mapping.findForward("edit");
            Tracer.error(logger);
        }

        return forward;
    }
    
    /**
     * Reverses a seal; it needs the 'unseal' permission and a valid token. No business rules run
     * here. The bean is unsealed, filled from the request, stamped and saved with a plain DAO
     * update. A DAO error goes back to 'edit' with the payment refetched, while success and
     * exceptions both end on 'enter'.
     */
    public ActionForward unseal(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "unseal");
        LoggerUtils.setupMDC(request, "unseal");

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, "unseal", newform);

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck("unseal", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        ActionMessages errors = new ActionMessages();

        String currentUser = request.getRemoteUser();
        Payment newbean;
        DAOProxy dao;
        try {
            logger.debug(">>> getting the bean from the actionform");
            newbean = newform.getBean();

            // Order differs from seal: the bean is unsealed first, so the request values are
            // copied into an already unsealed bean.
            newbean.unseal(currentUser);
            
            newform.populateModel(request, null);

            if (newbean != null) {
                logger.debug(">>> payee: " + newbean.getPayee().getName());
            }
            newbean.stampBean(currentUser);

            dao = newform.getDAO();
            dao.setJbClass(newform.getBeanClass());
            logger.debug(">>> unsealing the databean");
            dao.update(newbean, false);

            // check for errors during update
            if (dao.hasError()) {
                logger.debug(">>> errors PRESENT)");
                // Report the error to the user
                errors.add("formError", new ActionMessage(dao.getErrorKey()));
                saveErrors(request, errors);
                saveToken(request);
                newform.setDatabean((Databean) dao.fetch(newbean.getKey(), new String[] {"approvals"}));
                Tracer.error(logger);
                return mapping.findForward("edit");
            } else {
                logger.debug(">>> apparently update was successful");
            }
        } catch (Exception e) {
            logger.error(">>> problems while trying to update", e);
            Utils.toActionMessages(e, errors);
        }

        // Report success to the user
        if (errors.isEmpty()) {
            ActionMessages messages = new ActionMessages();
            messages.add("statusMessages", new ActionMessage("message.ok"));
            saveMessages(request, messages);
            Tracer.response(logger, newform.getBeanDescription());
        } else {
            saveErrors(request, errors);
            Tracer.error(logger);
        }

        return mapping.findForward("enter");
    }


	/**
	 * Overrides the dispatcher's delete so the payment goes through PaymentCUTask's DELETE_TASK.
	 */
	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	// The task's delete runs only when filter returned null, meaning logged in, valid
    	// token, permitted and not a termination payment.
    	ActionForward forward = filter("delete", mapping, form, request);
    	if (forward == null) {
        	forward = performDeleteTask(PaymentCUTask.DELETE_TASK, mapping, form, request, response);
    	}
    	return forward;
    }
	
	/**
	 * Same gatekeeping as delete, followed by PaymentCUTask's INCINERATE_TASK; the payment is not
	 * stamped or audited beforehand.
	 */
	@Override
	public ActionForward incinerate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	ActionForward forward = filter("incinerate", mapping, form, request);
    	if (forward == null) {
        	forward = performDeleteTask(PaymentCUTask.INCINERATE_TASK, mapping, form, request, response);
    	}
    	return forward;
    }

    /**
     * Runs PaymentCUTask's delete or incinerate on the form's payment: the net goes back to the
     * bank's control balance and a numbered check's entries are reversed. A delete is stamped and
     * audited as the generic delete does.
     */
    private ActionForward performDeleteTask(final String task, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Worker() {
            @Override
            protected void setup() {
                // The task name doubles as the permission, so delete and incinerate are each
                // checked under their own name, as filter already did with the same activity.
                actionName = task;
                permission = task;
                validateToken = VALIDATE_TOKEN;
            }
            @Override
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) throws Exception {
                Payment payment = ((PaymentVB) form).getBean();
                // Only delete stamps the bean and adds the 'audittrail.deleted' entry before the
                // task runs.
                if (PaymentCUTask.DELETE_TASK.equals(task)) {
                    payment.stampBean(request.getRemoteUser());
                    payment.insertAuditTrail(request.getRemoteUser(), "audittrail.deleted");
                }
                // The task runs through JournalEntryAction on the form, and its editOnError picks
                // the forward from the task's result.
                return JournalEntryAction.editOnError(JournalEntryAction.performTask(PaymentCUTask.class, task, form, request), mapping, request, dispatcher);
            }
        }.work(mapping, form, request, response, this);
    }

    /**
     * Gatekeeper for delete and incinerate, where any non-null forward stops the caller. It checks
     * login, the request token and the permission for the activity. It then refuses termination
     * payments with a literal French message asking the user to change the employment termination
     * record instead, and sends them to 'edit'.
     */
    private ActionForward filter(final String activity, ActionMapping mapping, ActionForm form, HttpServletRequest request) throws IOException, ServletException {

        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.setupMDC(request, activity);

        PaymentVB newform = (PaymentVB) form;
        Tracer.request(logger, activity, newform);

        // Only the token is checked here, in place of the init step the other actions run.
        ActionForward forward = validateToken(mapping, request);
        if (forward != null) {
            return forward;
        }

        // enforce security constraints
        forward = securityCheck(activity, mapping, request, form);
        if (forward != null) {
            return forward;
        }
        
        Payment newbean = newform.getBean();
        // A payment with no type passes; only a type for which isTerminationPayment is true is
        // blocked.
        if (newbean.getType() != null && newbean.getType().isTerminationPayment()) {
            ActionMessages errors = new ActionMessages();
            final String errkey = "Un ch\u00e9que de prestations ne peut pas \u00eatre modifi\u00e9 directement, SVP modifiez le dossier de cessation d'emploi";
            // The message is literal text, hence the false flag; the same text is passed to the
            // tracer.
            errors.add("formError", new ActionMessage(errkey, false));
            saveErrors(request, errors);
            Tracer.error(logger, errkey);
            return mapping.findForward("edit");            
        }
        
        // A null return tells delete and incinerate to go on to the task. The attribute
        // records which of the two activities passed the filter.
        request.setAttribute("TRACER_ACTIVITY", activity);
        return null;
    }

	/**
	 * This utility method should be used to create/update payments
	 */
    public static Payment performTask(Databean model, DAOProxy dao, ActionMessages errors, HttpServletRequest request, String task, Map<String, Object> parm) {
        // Runs PaymentCUTask and returns the single payment the task yields. When the DAO returns
        // null, an empty collection or more than one element, or the task throws IsManException,
        // the result is null and 'error.isman.performTask' is added to errors under 'formError'.
        // For example, a task that returns two objects gives null plus that message.
        LoggerUtils.push(request, task);
        LoggerUtils.setupMDC(request, task);

        Object result = null;

        // A map passed in as parm is changed in place: 'task' and 'currentUser' replace any
        // entries with those names.
        Map<String, Object> parameters = parm;
        if (parameters == null) {
            parameters = new HashMap<String, Object>();
        }

        // Set any necessary parameters
        parameters.put("task", task);
        parameters.put("currentUser", request.getRemoteUser());

        logger.debug("calling the PaymentCUTask: " + task);
        try {
            Collection collection = dao.performTask(model, PaymentCUTask.class, parameters);
            if (collection != null && collection.size() == 1) {
                result = collection.toArray()[0];
            }
        }
        catch (IsManException exs) {
            logger.debug("Exception encountered in the PaymentCUTask, forwarding the message to the view: " + exs.getMessage());
            result = null; // to display error message
            // The exception's own messages go in first; the finally block then adds the generic
            // key, so the user sees both.
            Utils.toActionMessages(exs, errors, "formError");
        } finally {
            // The finally block also runs for other runtime exceptions, which still reach the
            // caller after the generic message has been added.
            if (result == null) {
                errors.add("formError", new ActionMessage("error.isman.performTask"));
            }
            logger.info("end.");
        }

        // A single element that is not a Payment fails this cast with a ClassCastException.
        return (Payment) result;
    }
    
    /**
     * Runs PaymentVoidNetTask with the 'voidNet' task, the current user and the reason, and
     * reports failure as a returned key instead of adding it to errors; only IsManException
     * messages go into errors directly. The single result itself is not passed back.
     */
    private static String performVoidNetTask(Databean model, DAOProxy dao,
            ActionMessages errors, HttpServletRequest request, String rezon) {
        Object result = null;
        String errorKey = null;
        
        LoggerUtils.push(request, "performVoidNetTask");
        LoggerUtils.setupMDC(request, "performVoidNetTask");
        
        logger.debug("voiding a Payment object");
        
        Map<String, Object> parameters = new HashMap<String,Object>();
        
        // Set any necessary parameters
        parameters.put("task", "voidNet");
        parameters.put("currentUser", request.getRemoteUser());
        parameters.put("rezon", rezon);
        
        logger.debug("calling the PaymentVoidNetTask: voidNet");
        try {
            Collection collection = dao.performTask(model, PaymentVoidNetTask.class, parameters);
            if (collection != null) {
                if (collection.size() == 1) {
                    result = collection.toArray()[0];
                }
            }
        }
        catch (IsManException exs) {
            logger.debug("Exception encountered in the PaymentVoidNetTask, forwarding the message to the view: " + exs.getMessage());
            result = null; // to display error message
            Utils.toActionMessages(exs, errors, "formError");
        }
        finally {
            if (result == null) {
                // The method returns null only when the task produced exactly one result. An
                // IsManException puts its message into errors and also yields this key, so the
                // caller reports both.
                errorKey = "error.isman.performTask";
            }
            logger.info("end.");
        }
    
        return errorKey;
    }

    
    /**
     * Same contract as performVoidNetTask, but with PaymentVoidTask and the 'reverseAll' task:
     * null comes back only when exactly one result was produced, otherwise
     * 'error.isman.performTask'.
     */
    private static String performVoidTask(Databean model, DAOProxy dao,
            ActionMessages errors, HttpServletRequest request, String rezon) {
        Object result = null;
        String errorKey = null;
        
        LoggerUtils.push(request, "performVoidTask");
        LoggerUtils.setupMDC(request, "performVoidTask");
        
        logger.debug("voiding a Payment object");
        
        Map<String, Object> parameters = new HashMap<String,Object>();
        
        // Set any necessary parameters
        parameters.put("task", "reverseAll");
        parameters.put("currentUser", request.getRemoteUser());
        parameters.put("rezon", rezon);
        
        logger.debug("calling the PaymentVoidTask: reverseAll");
        try {
            Collection collection = dao.performTask(model, PaymentVoidTask.class, parameters);
            if (collection != null) {
                if (collection.size() == 1) {
                    result = collection.toArray()[0];
                }
            }
        }
        catch (IsManException exs) {
            logger.debug("Exception encountered in the PaymentVoidTask, forwarding the message to the view: " + exs.getMessage());
            result = null; // to display error message
            Utils.toActionMessages(exs, errors, "formError");
        }
        finally {
            if (result == null) {
                errorKey = "error.isman.performTask";
            }
            logger.info("end.");
        }
    
        return errorKey;
    }

    /**
     * Same pattern with PaymentClaimBonusTask and the 'claim' task, without a reason parameter;
     * claimBonus adds the returned key to its errors.
     */
    private static String performClaimBonusTask(Databean model, DAOProxy dao, ActionMessages errors, HttpServletRequest request) {
        LoggerUtils.push(request, "performClaimBonusTask");
        LoggerUtils.setupMDC(request, "performClaimBonusTask");

        logger.debug("claiming the bonus on a Payment object");

        Map<String, Object> parameters = new HashMap<String,Object>();

        // Set any necessary parameters
        parameters.put("task", "claim");
        parameters.put("currentUser", request.getRemoteUser());

        Object result = null;
        String errorKey = null;

        logger.debug("calling the PaymentClaimBonusTask: claim");
        try {
            Collection collection = dao.performTask(model, PaymentClaimBonusTask.class, parameters);
            if (collection != null) {
                if (collection.size() == 1) {
                    result = collection.toArray()[0];
                }
            }
        }
        catch (IsManException exs) {
            logger.debug("Exception encountered in the PaymentClaimBonusTask, forwarding the message to the view: " + exs.getMessage());
            result = null; // to display error message
            Utils.toActionMessages(exs, errors, "formError");
        }
        finally {
            if (result == null) {
                errorKey = "error.isman.performTask";
            }
            logger.info("end.");
        }

        return errorKey;
    }

	/**
	 * Updates many payments in one PaymentCUTask call with the 'updatePayments' task: the
	 * collection travels in the parameters and no model is passed. Returns true whenever the task
	 * does not throw IsManException, without looking at what it returns. The request's remote host
	 * is passed as 'progressID'.
	 */
	public static boolean performUpdatePaymentsTask(Collection payments, DAOProxy dao, ActionMessages errors, HttpServletRequest request) {
        LoggerUtils.push(request, "performUpdatePaymentsTask");
        LoggerUtils.setupMDC(request, "performUpdatePaymentsTask");

		// A null collection fails here with a NullPointerException before any task runs.
		logger.debug("updating the collection of payments :" + payments.size());

		Map<String, Object> parameters = new HashMap<String,Object>();

		// Set any necessary parameters
		parameters.put("task", "updatePayments");
		parameters.put("payments", payments);
		parameters.put("progressID", request.getRemoteHost());
		parameters.put("currentUser", request.getRemoteUser());

		logger.debug("calling the PaymentCUTask: updatePayments");
		boolean success = false;
		try {
			dao.performTask(null, PaymentCUTask.class, parameters);
			success = true;
		} catch (IsManException exs) {
			logger.debug("Exception encountered in the PaymentCUTask: " + exs.getMessage());
			// Unlike the single-payment helpers, the messages are added without the 'formError'
			// property and no generic key follows.
			Utils.toActionMessages(exs, errors);
		}
		logger.info("end.");
		return success;
	}

	/**
	 * Delegates to the form's validateCheck; the Worker validate overrides in create,
	 * createPartial, update and updatePartial all go through it.
	 */
	protected static ActionMessages validateCheck (ActionMapping mapping, ActionForm form, HttpServletRequest request) {
        logger.debug("validating action form bean");
        ActionMessages errors = ((PaymentVB) form).validateCheck(mapping, request);
        logger.debug("form validated");
        return errors;
    }

    /**
     * Runs the report chosen by the 'reportKey' parameter over the form's listing or its single
     * payment. An unknown key clears the report data from the session and the form and returns to
     * 'edit'. Otherwise the report and its data are put in the session, USD payments get HTG
     * amounts attached, request parameters named 'rpt…' are copied into the session, and
     * JasperReporter writes the output. Only read permission is checked, with no init or token
     * step.
     */
    @Override
    public ActionForward runReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Is the user logged on?
        String home = (String) request.getSession().getAttribute("home");

        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "runReport");
        LoggerUtils.setupMDC(request, "runReport");

        PaymentVB newform = (PaymentVB) form;

        Tracer.request(logger, "run report", newform.getBean());
        ActionForward forward = securityCheck("read", mapping, request, form);
        if (forward != null) {
            return forward;
        }

        Report report = loadReport(request.getParameter("reportKey"),newform);
        HttpSession session = request.getSession();
        // Both session attributes are cleared so the writer cannot pick up data left from an
        // earlier report run.
        if (report == null) {
            if (session.getAttribute("reportBean") != null) {
                session.removeAttribute("reportBean");
            }
            if (session.getAttribute("collections") != null) {
                session.removeAttribute("collections");
            }
            newform.setCollection(null);
            Tracer.error(logger);
            return mapping.findForward("edit");
        }

        logger.info(MessageFormat.format("Running report: {0}", report.getName()));

        JasperReporter repWriter = new JasperReporter();
        session.setAttribute("reportBean", report);

        Collection collections = new ArrayList();
        // Verify if it is coming from the listing collection or if it is coming from
        // the edit view
        if (!Report.DISPLAY_FROM_FORM.equals(report.getDisplayFrom())) {
            ActionMessages errors = new ActionMessages();
            DAOProxy dao = newform.getDAO();
            // Listing reports reload the form's selected collection through the DAO; the reloaded
            // list replaces it only when the DAO reports no error.
            Collection cltn = newform.getDAO().load(newform.getCollection(),newform.getBeanClass());
            if (dao.hasError())
                errors.add("formError",new ActionMessage(dao.getErrorKey()));
            else
                newform.setCollection(cltn);

            if (!errors.isEmpty()) {
                LoggerUtils.debugMessages(errors,logger);
                saveErrors(request,errors);
                Tracer.error(logger);
                // Listing errors return to 'browse', the page the listing came from.
                return mapping.findForward("browse");
            }
            // reportWithGroupingTag returns null only after adding errors, and that case leaves
            // through the check just below.
            collections = reportWithGroupingTag(report,newform,request,errors);
            if (!errors.isEmpty()) {
                LoggerUtils.debugMessages(errors,logger);
                saveErrors(request,errors);
                Tracer.error(logger);
                return mapping.findForward("browse");
            }
        }
        else {
            // Form reports run on the single databean, which convertUSDChecks then casts to
            // Payment.
            collections.add(newform.getDatabean());
        }

        // attach the HTG amount and exchange rate to USD payments as transient attributes
        convertUSDChecks(collections, newform);

        session.setAttribute("collections", collections);

        // find any report parameters, which have been 'sent over' and store
        // them in the session so the report has access to the parameters
        Enumeration parameterEnum = request.getParameterNames();
        String param;
        while (parameterEnum.hasMoreElements()) {
            param = (String) parameterEnum.nextElement();
            // Only names longer than the bare prefix count: 'rptJournalPage' with value '2' is
            // stored under that name, while 'rpt' alone or a blank value is skipped. Stored values
            // stay in the session after this request.
            if (param.startsWith("rpt") && param.length() > 3) {
                String value = request.getParameter(param);
                if (!ConvertUtils.isBlank(value)) {
                    session.setAttribute(param, value);
                }
            }
        }

        ActionForward reportForward = null;

        try {
            reportForward = repWriter.execute(mapping, newform, request, response);
            Tracer.response(logger, report.getTitle());
        } catch (Exception e) {
            logger.error(">>> exception", e);
            Tracer.error(logger);
            // A writer failure returns listing reports to 'browse' and every other report to
            // 'edit'.
            if (Report.DISPLAY_FROM_LISTING.equals(report.getDisplayFrom())) {
                reportForward = mapping.findForward("browse");
            } else {
                reportForward = mapping.findForward("edit");
            }
        }

        return reportForward;
    }

    /**
     * Shows the payee's photo through EmployeePhotoAction when the payee is an Employee; for any
     * other payee it returns null, which tells Struts that no forward follows.
     */
    public static ActionForward showPhoto(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        logger.debug("entering...");
        PaymentVB paymentvb = (PaymentVB) form;
        if  (paymentvb.getBean().getPayee() instanceof Employee) {
            Employee employee = (Employee) paymentvb.getBean().getPayee();
            return EmployeePhotoAction.doShowPhoto(employee, request, response);
        }
        return null;
    }

    /**
     * For each payment whose net amount is in USD, attaches the HTG equivalent and the rate text
     * in a new transient compartment map. The rate is looked up for the print date, or the issue
     * date when there is no print date, and the last rate is reused while isValidFor accepts the
     * next date; for example, three USD checks printed on the same day need one lookup. Non-USD
     * payments and payments with no rate found are left unchanged.
     */
    private static void convertUSDChecks(Collection<Object> coll, Viewbean newform) {
        CurrencyExchange xchange = null;
        // Every element is cast to Payment, so callers must pass only payments.
        for (Payment payment: (Collection<Payment>) (Collection) coll) {
            // If an exchange rate can be found, store the HTG amount in the payment's transient compartment
            if ("USD".equals(payment.getNetAmount().getCurrencyCode())) {
                final Date th = (payment.getPrintDate() != null ? payment.getPrintDate() : payment.getIssuedDate());
                if (xchange == null || !xchange.isValidFor(th)) {
                    xchange = CurrencyExchangeVB.getExchange(th);
                }
                if (xchange != null) {
                    Map<String, Object> transientCompartment = new HashMap<String, Object>();
                    try {
						transientCompartment.put("Net amount in HTG", xchange.exchange(payment.getNetAmount()));
						transientCompartment.put("Exchange rate", xchange.toString());
					} catch (IsManException e) {
					    logger.error("convertUSDChecks(): Errors found:", e);
					} finally {
					    // The map is set only if something went into it; if exchange throws,
					    // neither entry is added and the payment's compartment stays as it was.
					    if (!transientCompartment.isEmpty()) {
					        payment.setTransientCompartment(transientCompartment);
					    }
					}
                }
            }
        }
    }

    /**
     * Builds the data list for a listing report. When the report marker contains
     * 'account.grouping.tag' (compared in lower case), every payment in the form's collection must
     * have a period starting in the same month, formatted in French as 'MMMM yyyy' with a capital
     * first letter; a mismatch adds a literal error saying the chosen payrolls must fall in one
     * month, and returns null. Reports without that marker get a copy of the whole collection.
     */
    @SuppressWarnings("unchecked")
    private static Collection<Object> reportWithGroupingTag(final Report report, PaymentVB newform,
                                                            HttpServletRequest request, ActionMessages errors) throws IOException, ServletException {

        Collection collections = new ArrayList();

        if (!ConvertUtils.isBlank(report.getReportMarker()) && report.getReportMarker().toLowerCase().contains("account.grouping.tag")) {
            String currType="";
            List printTypesList = new ArrayList();
            boolean sameTypes = true;
            String currMonth = null;
            Iterator<? extends Databean> it = newform.getCollection().iterator();

            while (it.hasNext()) {
                Payment payment = (Payment) it.next();
                String month = WordUtils.capitalizeFirst(ConvertUtils.dateToString(payment.getTimePeriod().getBeginDate(), "MMMM yyyy", Locale.FRENCH));

                // The first payment sets the month that every later one is compared with.
                if (currMonth == null) {
                    currMonth = month;
                }

                if (!currMonth.equals(month)) {
                    errors.add("formError",new ActionMessage("Les payrolls choisis doivent avoir lieu le m\u00eame mois", false));
                    // The loop stops at the first mismatch, so only one message is added.
                    break;
                }

                if (sameTypes) {
                    sameTypes = currType.equals(payment.getType().toString());
                }
                currType = payment.getType().toString();
                printTypesList.add(currType);
            }

            if (!errors.isEmpty()) {
                return null;
            }

            int i = 0;
            request.getParameter("rptJournalPage");

            if (!errors.isEmpty()) {
                return null;
            }

            return collections;
        }
        else {
            // Without the marker the form's collection is copied as is, in its own order.
            collections.addAll(newform.getCollection());
        }

        return collections;
    }

}
