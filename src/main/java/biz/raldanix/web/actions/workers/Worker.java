/*
 * Runs a template request flow for Struts actions: subclasses set protected flags in setup and
 * supply the main step in workDefinition, and work calls the rest in a fixed order. After a login
 * check work records a trace entry, runs dispatcher init with token checking, then the permission
 * check, form validation and model population, each of which can end the request with its own
 * forward. workDefinition follows, then optional view population and report loading when
 * successful is set, then cleanup and postProcessor. The static helpers share one pattern: collect
 * ActionMessages, save them with a fresh token and return an error forward, or return null to
 * continue.
 */
package biz.raldanix.web.actions.workers;

import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;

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

public abstract class Worker {

    protected static Log logger = LogFactory.getLog(Worker.class);

    /**
     * Used as the logging context name and as the trace activity when tracerActivity is null.
     */
    protected String actionName = "";
    protected String tracerActivity;
    /**
     * Extra trace values, passed after the bean description when non-empty.
     */
    protected Object[] tracerData;
    /**
     * Default for token checking; a VALIDATE_TOKEN request attribute overrides it in work.
     */
    protected boolean validateToken;
    protected String permission;
    protected boolean validationEnabled = true;
    protected boolean populateModel;
    /**
     * Error forward for populateModel and reportValidationResults; validateViewbean always uses
     * "edit" instead.
     */
    protected String populateModelErrorForward = "edit";
    protected boolean populateView;
    /**
     * Default error forward for populateView; subclasses such as UpdatePartial change it to
     * "edit".
     */
    protected String populateViewErrorForward = "enter";
    protected boolean loadReports;
    /**
     * Set by workDefinition to let work run populateView and loadReports afterwards; left false,
     * both steps are skipped.
     */
    protected boolean successful;

    protected abstract void setup();

    protected abstract ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        SuperDispatcher dispatcher) throws Exception;

    protected ActionForward validate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        SuperDispatcher dispatcher) {

        // Form validation runs only for actions that bind posted values into the model.
        if (populateModel) {
            return validateViewbean(mapping, form, request, dispatcher);
        }

        return null;
    }

    public static ActionForward validateViewbean(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        SuperDispatcher dispatcher) {

        logger.debug("validating action form bean");

        // Delegates to the form's own Struts validate, and the returned messages decide the
        // outcome.
        ActionMessages messages = form.validate(mapping, request);

        logger.debug("form validated");
        if (!messages.isEmpty()) {
            logger.debug("!errors.empty()");
            LoggerUtils.debugMessages(messages, logger);
            // An extra "error.exists.message" entry is added alongside the field errors so the
            // page can show a general notice.
            messages.add("error.exists.message", new ActionMessage("error.exists.message"));
            dispatcher.saveRequestErrors(request, messages);
            // A new token is saved before returning to the form, so the resubmitted form can pass
            // the token check in dispatcher init.
            dispatcher.saveRequestToken(request);
            return mapping.findForward("edit");

        }

        return null;
    }


    public ActionForward reportValidationResults(ActionMessages messages, ActionMapping mapping, ActionForm form,
        HttpServletRequest request, SuperDispatcher dispatcher) {
        if (!messages.isEmpty()) {
            logger.debug(">>reportValidationResults(): !errors.empty()");
            LoggerUtils.debugMessages(messages, logger);
            messages.add("error.exists.message", new ActionMessage("error.exists.message"));
            dispatcher.saveRequestErrors(request, messages);
            dispatcher.saveRequestToken(request);
            // Same reporting as validateViewbean, but the target comes from
            // populateModelErrorForward rather than a fixed "edit".
            return mapping.findForward(populateModelErrorForward);

        }
        return null;
    }

    protected ActionForward populateModel(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        SuperDispatcher dispatcher) {
        return populateModel(mapping, form, request, dispatcher, populateModelErrorForward);
    }

    public static ActionForward populateModel(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        SuperDispatcher dispatcher, String errorForward) {

        ActionForward forward = null;
        Viewbean viewbean = (Viewbean) form;
        ActionMessages messages = new ActionMessages();

        try {
            logger.debug(">>> populateModel(): calling populateModel");
            // The viewbean may add messages itself; an exception is converted into messages too,
            // so both kinds of failure lead to the error forward below.
            viewbean.populateModel(request, messages);
        } catch (Exception e) {
            logger.debug(">>> populateModel(): error during the populateModel operation", e);
            Utils.toActionMessages(e, messages);
        }
        if (!messages.isEmpty()) {
            logger.debug(">>> populateModel(): !errors.empty()");
            LoggerUtils.debugMessages(messages, logger);
            dispatcher.saveRequestErrors(request, messages);
            dispatcher.saveRequestToken(request);
            forward = mapping.findForward(errorForward);
        }

        return forward;
    }

    protected ActionForward populateView(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        SuperDispatcher dispatcher) {
        return populateView(mapping, form, request, dispatcher, populateViewErrorForward);
    }

    public static ActionForward populateView(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        SuperDispatcher dispatcher, String errorForward) {

        ActionForward forward = null;
        Viewbean viewbean = (Viewbean) form;
        ActionMessages messages = new ActionMessages();

        try {
            logger.debug(">>> populateView(): calling populateView");
            // The view is filled from the object currently held by the viewbean, which
            // workDefinition may have replaced.
            viewbean.populateView(viewbean.getDatabean(), request);
        } catch (Exception e) {
            logger.debug(">>> populateView(): error in populateView", e);
            Utils.toActionMessages(e, messages);
        }
        if (!messages.isEmpty()) {
            dispatcher.saveRequestErrors(request, messages);
            dispatcher.saveRequestToken(request);
            forward = mapping.findForward(errorForward);
        }

        return forward;
    }

    protected void loadReports(ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) {
        Viewbean viewbean = (Viewbean) form;
        logger.debug(actionName + ": loading reports)");
        // Reports are chosen by the viewbean's attribute type with the DISPLAY_FROM_FORM setting,
        // and the list is stored on the viewbean for the page.
        viewbean.setReports(SuperDispatcher.fetchReports(request, viewbean.getAttributeType(), Report.DISPLAY_FROM_FORM,
            viewbean.getDAO()));
    }

    protected static ActionForward handleException(Throwable t) throws ServletException {
        logger.debug("> exception encountered - ", t);
        // Always throws, keeping only the message, so callers never receive a return value and
        // postProcessor is not reached.
        throw new ServletException(t.getMessage());
    }

    /**
     * No-op hook; work calls it in a finally block for every path that enters the try, including
     * the early populateModel return and the exception path.
     */
    protected void cleanup(ActionMapping mapping, ActionForm form, HttpServletRequest request, ActionForward forward,
        SuperDispatcher dispatcher) {
    }

    protected ActionForward postProcessor(ActionMapping mapping, HttpServletRequest request, ActionForward forward,
        SuperDispatcher dispatcher) {
        // A non-null forward is an error or redirect from an earlier step and passes through
        // unchanged; null means success.
        if (forward != null) {
            return forward;
        }
        ActionMessages messages = new ActionMessages();
        messages.add("statusMessages", new ActionMessage("message.ok"));
        dispatcher.saveRequestMessages(request, messages);

        // The default success target is "enter", regardless of the session "home" attribute.
        return mapping.findForward("enter");
    }

    public ActionForward work(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response, SuperDispatcher dispatcher) throws IOException, ServletException {

        String str = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(str)) {
            str = "enter";
        }

        // Requests without an authenticated user go to the home forward before setup runs, so none
        // of the flags are read.
        if (request.getRemoteUser() == null) {
            return mapping.findForward(str);
        }

        // setup must run before anything below, since every later step reads the flags it sets.
        setup();

        LoggerUtils.push(request, actionName);
        LoggerUtils.setupMDC(request, actionName);

        ActionForward forward = null;

        Viewbean viewbean = (Viewbean) form;

        String activity = tracerActivity == null ? actionName : tracerActivity;
        // equalsIgnoreCase returns false for a missing attribute, so a trace is written unless the
        // request already carries this same activity, for example "update" when UpdatePartial runs
        // under an outer update.
        if (!activity.equalsIgnoreCase(
            (String) request.getAttribute("TRACER_ACTIVITY"))) //with this we ensure that we cannot over-write the activity
        // when the action is called from another
        {
            if (tracerData != null && tracerData.length > 0) {
                // For tracerData of two values, temp has three entries: the bean description
                // first, then both values in order.
                Object[] temp = new Object[tracerData.length + 1];
                temp[0] = viewbean.getBeanDescription();
                System.arraycopy(tracerData, 0, temp, 1, tracerData.length);
                Tracer.request(logger, activity, viewbean.getDatabean(), temp);
            } else {
                Tracer.request(logger, activity, viewbean.getDatabean(), viewbean.getBeanDescription());
            }
        }

        //we need to consider that token validation may have already been decided outwith the scope of the
        // normal action flow:
        boolean checkToken = validateToken;
        if (request.getAttribute("VALIDATE_TOKEN") != null) {
            // The attribute is cast to Boolean and unboxed, so it must hold a Boolean when
            // present.
            checkToken = (Boolean) request.getAttribute("VALIDATE_TOKEN");
        }

        // Token checking happens inside dispatcher init, so a failed init ends the request before
        // the security check.
        forward = dispatcher.init(mapping, form, request, checkToken);
        if (forward != null) {
            return forward;
        }

        // Security checks
        if (!ConvertUtils.isBlank(permission)) {
            forward = dispatcher.securityCheck(permission, mapping, request, form);
            if (forward != null) {
                return forward;
            }
        }

        if (validationEnabled) {
            // Returns before the try, so a validation failure skips cleanup as well as
            // postProcessor.
            if ((forward = validate(mapping, form, request, dispatcher)) != null) {
                Tracer.error(logger);
                return forward;
            }
        }

        try {
            if (populateModel) {
                if ((forward = populateModel(mapping, form, request, dispatcher)) != null) {
                    Tracer.error(logger);
                    return forward;
                }
            }

            forward = workDefinition(mapping, form, request, dispatcher);

            // Only workDefinition decides success; the view is filled first, and reports load only
            // when that produced no error forward.
            if (successful) {
                ActionForward af = null;
                if (populateView) {
                    af = populateView(mapping, form, request, dispatcher);
                }
                if (loadReports && af == null) {
                    loadReports(form, request, dispatcher);
                }
                if (af != null) {
                    Tracer.error(logger);
                    // A populateView error forward replaces the one from workDefinition.
                    forward = af;
                }
            }
        } catch (Exception e) {
            // handleException always throws, so the ServletException leaves work after cleanup
            // runs with the forward as it stood before the failure.
            forward = handleException(e);
        } finally {
            cleanup(mapping, form, request, forward, dispatcher);
        }

        return postProcessor(mapping, request, forward, dispatcher);
    }

}
