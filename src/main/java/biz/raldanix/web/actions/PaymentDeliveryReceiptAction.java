/*
 * Handles the delivery-receipt screen: opening it, loading payments that have not yet been
 * delivered, and saving the receipts the user filled in. Every handler runs the same guard chain:
 * redirect anonymous users, set up the logging context, call init, run the security check, then do
 * its work. The handlers share state only through the PaymentDeliveryReceiptVB form bean, which
 * initializes, loads and validates receipt beans. Saving hands the validated beans to
 * PaymentDeliveryTask through the DAO, then reloads the list. Each handler that gets past the
 * guards stores a fresh Struts token, and only the save handler asks init to validate the token.
 */
package biz.raldanix.web.actions;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.PaymentDeliveryTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.PaymentDeliveryReceiptVB;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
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
import org.apache.struts.util.MessageResources;

/**
 * Struts dispatch action whose public methods are selected by the dispatch parameter that
 * SuperDispatcher resolves; all of them end on the "displayReceipts" forward unless a guard or
 * failure redirects.
 */
public class PaymentDeliveryReceiptAction extends SuperDispatcher {
    /**
     * Static so that the static performDeliveryTask can log through the same category as the
     * instance handlers.
     */
    protected static Log logger = LogFactory.getLog(PaymentDeliveryReceiptAction.class);

    /**
     * Entry point for the screen: resets the form bean and shows the receipts page, or falls back
     * to "enter" if initialization throws.
     */
    public ActionForward deliveryReceiptsEntry(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException {

        // A session without a usable "home" attribute (null or blank) falls back to the "enter"
        // forward.
        String homeForward = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(homeForward)) {
            homeForward = "enter";
        }

        // Anonymous requests leave before any logging context is pushed or the form bean is
        // touched.
        if (request.getRemoteUser() == null) {
            return mapping.findForward(homeForward);
        }

        String opName = "deliveryReceiptsEntry";
        LoggerUtils.push(request, opName);
        LoggerUtils.setupMDC(request, opName);

        PaymentDeliveryReceiptVB vb = (PaymentDeliveryReceiptVB) form;
        Tracer.request(logger, "delivery receipts entry", vb.getBeanClass());

        // Entry does not check the token because no earlier page of this flow has issued one yet.
        ActionForward forward =
            init(mapping, form, request, SuperDispatcher.NOT_VALIDATE_TOKEN);
        if (forward != null)
            return forward;

        // A non-null forward from either guard ends the request there, before saveToken runs.
        forward = securityCheck("deliveryReceipt", mapping, request, form);
        if (forward != null)
            return forward;

        try {

            // Any exception here, checked or not, lands in the catch below and sends the user to
            // "enter" instead of the receipts page.
            vb.initialize();

            forward = mapping.findForward("displayReceipts");
            Tracer.response(logger);
        } catch (Exception e) {
            logger.error(">Exception", e);

            ActionMessages errors = new ActionMessages();
            errors.add(
                "formError",
                new ActionMessage("error.errors.encountered"));
            saveErrors(request, errors);
            forward = mapping.findForward("enter");
            Tracer.error(logger);
        }

        logger.debug(">deliveryReceiptsEntry():end.");
        // Issues the token that the later save request will be validated against.
        saveToken(request);
        return forward;
    }

    /**
     * Reloads the undelivered receipts into the form bean and always redisplays the receipts page,
     * with errors attached if loading reported any.
     */
    public ActionForward loadUndelivered(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException {

        String homeForward = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(homeForward)) {
            homeForward = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(homeForward);
        }

        String opName = "LoadUndelivered";
        LoggerUtils.push(request, opName);
        LoggerUtils.setupMDC(request, opName);

        ActionForward forward = null;

        PaymentDeliveryReceiptVB vb = (PaymentDeliveryReceiptVB) form;
        Tracer.request(logger, "load undelivered", vb.getBeanClass());

        forward = init(mapping, form, request, SuperDispatcher.NOT_VALIDATE_TOKEN);
        if (forward != null)
            return forward;

        forward = securityCheck("deliveryReceipt", mapping, request, form);
        if (forward != null)
            return forward;

        ActionMessages errors = new ActionMessages();

        try {
            ActionMessages vbMessages = new ActionMessages();
            // Loading reports problems by adding to vbMessages rather than throwing; exceptions
            // are handled separately below.
            vb.loadReceiptBeans(vbMessages);

            // The generic "error.exists.message" header is placed before the detailed messages so
            // it appears first on the page.
            if (!vbMessages.isEmpty()) {
                errors.add(
                    "error.exists.message",
                    new ActionMessage("error.exists.message"));
                errors.add(vbMessages);

                LoggerUtils.debugMessages(errors, logger);
                saveErrors(request, errors);
            }

        } catch (IsManException e) {
            logger.error("exception encountered:", e);
            // Both catch branches convert the exception into messages under the same key, so the
            // page shows the failure rather than an error page.
            Utils.toActionMessages(e, errors, "error.exists.message");

        } catch (Exception e) {
            logger.error("exception encountered:", e);
            Utils.toActionMessages(e, errors, "error.exists.message");
        }

        // Error and success paths differ only in what gets traced; the forward is the same either
        // way.
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
            Tracer.error(logger);
        }
        else
            Tracer.response(logger, vb.getResulsetHeader());

        forward = mapping.findForward("displayReceipts");
        saveToken(request);
        return forward;
    }

    /**
     * Validates the submitted receipts, persists them through the delivery task, then reloads the
     * list so the page shows what is still undelivered.
     */
    public ActionForward saveDeliveryReceipts(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException {

        String homeForward = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(homeForward)) {
            homeForward = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(homeForward);
        }

        String opName = "saveDeliveryReceipts";
        LoggerUtils.push(request, opName);
        LoggerUtils.setupMDC(request, opName);

        PaymentDeliveryReceiptVB vb = (PaymentDeliveryReceiptVB) form;
        Tracer.request(logger, "save delivery receipts", vb.getBeanClass());

        // This is the only handler that changes data, so it alone asks init to validate the token;
        // a stale or duplicate submission is stopped there.
        ActionForward forward = init(mapping, form, request, SuperDispatcher.VALIDATE_TOKEN);
        if (forward != null)
            return forward;

        forward = securityCheck("deliveryReceipt", mapping, request, form);
        if (forward != null)
            return forward;

        ActionMessages errors = new ActionMessages();

        try {

            // -- returns the beans to update; validation errors are added to errors
            Collection values = vb.validateReceiptBeans(errors, request.getRemoteUser());

            // Loaded before the branch because only the success trace below needs it.
            MessageResources resources = vb.loadResources();

            // Any validation error blocks the whole update; no bean is saved when even one fails.
            if (!errors.isEmpty()) {
                errors.add(
                    "error.exists.message",
                    new ActionMessage("error.exists.message"));
                LoggerUtils.debugMessages(errors, logger);
                saveErrors(request, errors);
            } else if (values != null && !values.isEmpty()) {
                logger.debug(
                    "updating the collection of delivery receipt beans");

                ActionMessages statusMessage = new ActionMessages();

                // When this returns, errors holds the task's own messages or those converted from
                // an IsManException; other exceptions reach the catch below.
                performDeliveryTask(values, vb.getDAO(), errors, request);

                // -- restore the logging context after the task pushed its own
                LoggerUtils.push(request, opName);
                LoggerUtils.setupMDC(request, opName);

                // The count is the number of beans submitted, e.g. three validated beans give the
                // success message with 3.
                if (errors.isEmpty()) {
                    statusMessage.add(
                        "statusMessages",
                        new ActionMessage(
                            "form.payment.deliveryReceipt.success",
                            Integer.valueOf(values.size())));
                    saveMessages(request, statusMessage);

                    // The trace text is resolved in a fixed French locale regardless of the user's
                    // locale, and the check numbers of the saved beans are recorded with it.
                    Tracer.response(logger, resources.getMessage(
                                        Locale.FRANCE,
                                        "form.payment.deliveryReceipt.success",
                                        Integer.valueOf(values.size())),
                                    PaymentPrintingAction.checkNumbers(values));
                }
                else {
                    LoggerUtils.debugMessages(errors, logger);
                    errors.add(
                        "error.exists.message",
                        new ActionMessage("error.exists.message"));
                    saveErrors(request, errors);
                }

                // The reload runs whether or not the save succeeded, so the list reflects the
                // database after the attempt.
                ActionMessages vbMessages = new ActionMessages();
                vb.loadReceiptBeans(vbMessages);

                // Only the generic header goes into errors here; the reload details themselves are
                // only logged.
                if (!vbMessages.isEmpty()) {
                    LoggerUtils.debugMessages(vbMessages, logger);
                    logger.debug("Errors found while reloading");
                    errors.add(
                        "error.exists.message",
                        new ActionMessage("error.exists.message"));
                    saveErrors(request, errors);
                }
            }

        } catch (IsManException e) {
            logger.error("exception encountered:", e);
            Utils.toActionMessages(e, errors, "error.exists.message");

        } catch (Exception e) {
            logger.error("exception encountered:", e);
            Utils.toActionMessages(e, errors, "error.exists.message");
        }

        // If validation passed but there were no beans to update, nothing is saved and this
        // reports a normal response.
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
            Tracer.error(logger);
        }
        else
            Tracer.response(logger, vb.getResulsetHeader());

        // A new token is saved on every outcome that gets past the guards, so the redisplayed page
        // can be submitted again.
        saveToken(request);
        forward = mapping.findForward("displayReceipts");
        return forward;

    }

    /**
     * Runs PaymentDeliveryTask through the DAO and adds any messages it produces to the caller's
     * errors; it writes no request attributes itself.
     */
    protected static void performDeliveryTask(
        Collection beans,
        DAOProxy theDAO,
        ActionMessages errors,
        HttpServletRequest request) {

        // Replaces the caller's logging context, which is why saveDeliveryReceipts pushes its own
        // operation name again afterward.
        LoggerUtils.push(request, "performDeliveryTask");
        LoggerUtils.setupMDC(request, "performDeliveryTask");

        logger.debug(
            "saving the collection of delivery receipt beans :"
                + beans.size());

        // The task receives its input through this parameter map: the beans under "payments", a
        // progress identifier and the acting user.
        Map map = new HashMap();

        map.put("payments", beans);
        // The client's remote host serves as the progress identifier.
        map.put("progressID", request.getRemoteHost());
        map.put("currentUser", request.getRemoteUser());

        logger.debug("calling the DeliveryTask: DEFAULT TASK");

        try {
            // The first argument is passed as null; the task is selected by its class.
            Collection result =
                theDAO.performTask(null, PaymentDeliveryTask.class, map);
            if (result != null && !result.isEmpty()) {
                // -- the task returns its messages as the first element
                ActionMessages messages = (ActionMessages) result.toArray()[0];
                if (messages != null && !messages.isEmpty())
                    errors.add(messages);
            }
        } catch (IsManException e) {
            logger.debug(
                "Exception encountered in the performDeliveryTask: "
                    + e.getMessage());
            // Unlike the caller's handlers, this conversion passes no message key.
            Utils.toActionMessages(e, errors);
        }

        logger.info("end.");

    }
}
