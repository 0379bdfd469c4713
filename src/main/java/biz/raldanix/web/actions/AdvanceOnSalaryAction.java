/*
 * Handles salary advances as a Struts dispatch action: it records cash paybacks, lists advances by
 * reimbursement state, guards deletion, and creates or removes the payment that pays an advance
 * out. Every public handler except showPhoto starts the same way: if no user is logged in, it
 * forwards to the session's "home" forward, or "enter" when that is blank, and then it pushes the
 * logging context. The payback, payment and listing handlers then run init and securityCheck,
 * while delete and incinerate do their own status checks and hand the rest to the superclass. The
 * work collects errors in an ActionMessages object; if any exist, they are saved with a new token
 * and the form is shown again. The payment handlers send their work to AdvanceOnSalaryPaymentTask
 * through a single DAOProxy, and each one calls setJbClass again before every load, update or
 * task, because that one proxy is used for several entity types in turn.
 */
package biz.raldanix.web.actions;

import biz.raldanix.account.AccountBalance;
import biz.raldanix.account.Approval;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.TrxCategory;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.AdvanceOnSalaryPaymentTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.hr.EmployeePhotoAction;
import biz.raldanix.web.forms.AdvanceOnSalaryVB;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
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
 * 
 * <p>
 * Performs all actions for advance on salary payments
 * </p>
 * 
 */
public class AdvanceOnSalaryAction extends SuperDispatcher {

    /**
     * Static because the static helpers at the end of the class also log through it.
     */
    protected static Log logger = LogFactory.getLog(AdvanceOnSalaryAction.class);

    /**
     * Shows the cash payback form for the advance held in the form bean, together with any reports
     * set to show from this form. It saves a token so that saveCashPaybackEntry, which checks the
     * token, will accept the next submit.
     */
    public ActionForward displayCashPaybackEntry(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // The session's "home" value names the forward used for visitors who are not logged in; a
        // blank or missing value falls back to "enter".
        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "displayCashPaybackEntry");
        LoggerUtils.setupMDC(request, "displayCashPaybackEntry");

        AdvanceOnSalaryVB vb = (AdvanceOnSalaryVB) form;

        Tracer.request(logger, "reimbursement entry", vb);

        // Only a display, so no token check is done; the token saved below arms the next save.
        ActionForward err = init(mapping, form, request, NOT_VALIDATE_TOKEN);
        if (err != null) {
            return err;
        }

        // Uses the same "cashReimbursement" permission as saveCashPaybackEntry, so a user who can
        // see the form can also submit it.
        err = securityCheck("cashReimbursement", mapping, request, form);
        if (err != null) {
            return err;
        }

        ActionMessages messages = new ActionMessages();

        try {
            // The payback flag is set before populateView fills the view; saveCashPaybackEntry
            // sets it back to false after a successful save.
            vb.setCashPaybackForm(true);

            vb.populateView(vb.getDatabean(), request);

            // load reports?
            logger.debug("loading reports)");

            // The report query uses the DAO held by the form bean.
            Collection reports = fetchReports(request, vb.getAttributeType(), Report.DISPLAY_FROM_FORM, vb.getDAO());

            // An empty collection is stored as null, so the view only has to deal with one "no
            // reports" state.
            if ((reports == null) || reports.isEmpty())
                vb.setReports(null);
            else
                vb.setReports(reports);

        } catch (Exception e) {

            // Any failure while filling the view or loading reports becomes an error message
            // instead of an exception for the container.
            logger.error(form.getClass().getName() + " populate", e);

            Utils.toActionMessages(e, messages);
        }

        // The entry page is shown only when filling the view raised nothing.
        if (messages.isEmpty()) {
            saveToken(request);

            Tracer.response(logger);

            return mapping.findForward("cashPaybackEntry");
        }

        // On failure the user goes back to the "edit" page, not to the entry page, so a broken
        // payback form is never shown.
        saveErrors(request, messages);

        Tracer.error(logger);

        return mapping.findForward("edit");
    }

    /**
     * Saves a cash payback. The steps run in a fixed order: token and permission, form validation,
     * copying the form into the model, business rules, database update, then filling the view
     * again from the saved bean. Each step after validation runs only while no messages have been
     * collected; success leads to "edit" and failure back to "cashPaybackEntry".
     */
    public ActionForward saveCashPaybackEntry(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "saveCashPaybackEntry");
        LoggerUtils.setupMDC(request, "saveCashPaybackEntry");

        AdvanceOnSalaryVB vb = (AdvanceOnSalaryVB) form;

        Tracer.request(logger, "save reimbursement", vb);

        logger.info(">entering");

        // VALIDATE_TOKEN makes init reject a submit whose token was already used, such as a
        // double-click or a browser resend.
        ActionForward err = init(mapping, form, request, VALIDATE_TOKEN);
        if (err != null) {
            return err;
        }

        err = securityCheck("cashReimbursement", mapping, request, form);
        if (err != null) {
            return err;
        }

        //
        // allow the actionform to validate itself. Add any errors to the
        // ActionErrors object.
        //
        ActionMessages messages = form.validate(mapping, request);

        logger.debug(">>> form validated");

        // Validation errors go back to the entry page along with a general "errors exist" message;
        // a new token is saved so the corrected form can be sent again.
        if (!messages.isEmpty()) {
            logger.debug(">>> errors PRESENT on form");
            messages.add("error.exists.message", new ActionMessage("error.exists.message"));
            saveErrors(request, messages);
            saveToken(request);

            Tracer.error(logger);

            return mapping.findForward("cashPaybackEntry");
        }

        //
        // populate model bean from form
        //
        try {
            logger.debug(">>> calling populateModel");

            // populateModel may add its own messages as well as throw, so both paths leave their
            // errors in the same messages object.
            vb.populateModel(request, messages);

        } catch (Exception e) {
            logger.debug(">>> error the populateModel", e);

            Utils.toActionMessages(e, messages);
        }

        //
        // Update the database
        //

        DAOProxy hd = null;

        Databean bean = null;

        // The database is touched only if validation and populateModel left no messages.
        if (messages.isEmpty()) {
            try {

                bean = vb.getDatabean();

                // Stamps the bean with the request's user before the rules and the update see it.
                stampBean(bean, request);

                // A forward from the business rules ends the request at once; no errors are saved
                // and no token is renewed here.
                err = enforceBusinessRules(mapping, request, vb);
                if (err != null) {
                    return err;
                }

                //
                // update model
                //
                hd = vb.getDAO();

                // The proxy needs the bean class and the lazy members set before update, so the
                // returned bean has those members loaded for populateView below.
                hd.setJbClass(vb.getBeanClass());
                hd.setFetchProps(vb.getLazyMembers());

                // save changes or changes from BL
                bean = (Databean) hd.update(bean, true);

                // update reports a failure through hasError and getErrorKey rather than by
                // throwing, so the error key is turned into a message by hand.
                if (hd.hasError()) {
                    logger.debug(">>> error(s) PRESENT");

                    messages.add("formError", new ActionMessage(hd.getErrorKey()));
                }

            } catch (IsManException e) {
                logger.error("<<-- Errors found:", e);

                Utils.toActionMessages(e, messages);
            } catch (Exception e) {
                logger.error(">>> Exception", e);

                Utils.toActionMessages(e, messages);
            }
        }

        //
        // populate the actionform from bean
        //
        if (messages.isEmpty()) {

            try {
                // After saving, the flag is cleared so the edit page shows the normal advance view
                // and not the payback entry.
                vb.setCashPaybackForm(false);

                // Fills the view from the bean that update returned, which holds any changes made
                // during the save.
                vb.populateView(bean, request);

                // load reports?
                logger.debug("loading reports)");

                // hd is never null here, because this block runs only when the update block above
                // finished without messages.
                Collection reports = fetchReports(request, vb.getAttributeType(), Report.DISPLAY_FROM_FORM, hd);

                if ((reports == null) || reports.isEmpty())
                    vb.setReports(null);
                else
                    vb.setReports(reports);

            } catch (Exception e) {
                logger.error("<<<-- Errors found:", e);

                Utils.toActionMessages(e, messages);
            }
        }
        //
        // If no errors, forward to the proper form. If there are errors, set
        // the
        // errors in the request, save the token, and redisplay the form
        //
        if (!messages.isEmpty()) {
            // Any error from the update or from filling the view sends the user back to the entry
            // page with a new token, so they can retry.
            saveErrors(request, messages);

            saveToken(request);

            Tracer.error(logger);

            return mapping.findForward("cashPaybackEntry");
        }

        // broadcast success
        Tracer.response(logger, vb.getBeanDescription());

        // A new token on success lets the next submit from the edit page pass the token check.
        saveToken(request);

        return mapping.findForward("edit");
    }

    /**
     * Lists advances that have been paid out but not yet reimbursed and that already have at least
     * one deduction: paymentsRemaining differs from duration. For example, an advance with
     * duration 6 and 4 payments remaining is listed, but one with 6 remaining is not.
     */
    public ActionForward readAllNotReimbursed(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "readAllNotReimbursed");
        LoggerUtils.setupMDC(request, "readAllNotReimbursed");

        Viewbean bv = (Viewbean) form;

        // The trace is keyed by the bean class, not by a single bean, because this is a listing.
        Tracer.request(logger, "browse all pending reimbursement", bv.getBeanClass());

        // The filter is passed to the superclass read through the form's selectWhereParams under
        // the key "where"; BEAN is the alias that the query uses for the entity.
        Map where = new HashMap();
        where.put("where", " WHERE BEAN.cashedOut=true AND BEAN.reimbursed=false"
                + " AND BEAN.paymentsRemaining<>BEAN.duration");

        /** save current query argument - assume outer query */
        Map temp = bv.getSelectWhereParams();

        // set our query arguments
        bv.setSelectWhereParams(where);

        // Use the Superdispatcher read to browse
        request.setAttribute("TRACER_ACTIVITY", "browse");

        // The superclass read runs the browse query using the selectWhereParams set just above.
        ActionForward forward = read(mapping, form, request, response);

        // reset the query for browseAction
        bv.setSelectWhereParams(temp);

        // The caller's earlier filter has been put back, so later browse requests do not keep this
        // filter.
        logger.debug(">end.");

        return forward;
    }

    /**
     * Lists only advances marked reimbursed. The filter is swapped in the same way as in
     * readAllNotReimbursed and then restored.
     */
    public ActionForward readAllReimbursed(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "readAllReimbursed");
        LoggerUtils.setupMDC(request, "readAllReimbursed");

        Viewbean bv = (Viewbean) form;

        // The trace is keyed by the bean class because this is a listing.
        Tracer.request(logger, "browse reimbursed", bv.getBeanClass());

        Map where = new HashMap();
        where.put("where", " WHERE BEAN.reimbursed=true");

        /** save current query argument - assume outer query */
        Map temp = bv.getSelectWhereParams();

        // set our query arguments
        bv.setSelectWhereParams(where);

        // Use the Superdispatcher read to browse
        request.setAttribute("TRACER_ACTIVITY", "browse");

        // The superclass read runs the browse with the "reimbursed" filter set just above.
        ActionForward forward = read(mapping, form, request, response);

        // reset the query for browseAction
        bv.setSelectWhereParams(temp);

        logger.debug(">end.");

        return forward;
    }

    /**
     * Lists advances that have not really started. One of three conditions is enough: not paid
     * out, no deduction taken yet (paymentsRemaining equals duration), or the outstanding balance
     * still equals the full amount.
     */
    public ActionForward readAllNotStarted(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "readAllNotStarted");
        LoggerUtils.setupMDC(request, "readAllNotStarted");

        Viewbean bv = (Viewbean) form;

        Tracer.request(logger, "browse un-started", bv.getBeanClass());

        // The three conditions are joined by OR, so an advance that is paid out but still owes its
        // whole amount is listed as well.
        Map where = new HashMap();
        where.put("where", " WHERE BEAN.cashedOut=false"
                + " OR BEAN.paymentsRemaining=BEAN.duration"
                + " OR BEAN.outstandingBalance.amount=BEAN.amount.amount");

        /** save current query argument - assume outer query */
        Map temp = bv.getSelectWhereParams();

        // set our query arguments
        bv.setSelectWhereParams(where);

        // Use the Superdispatcher read to browse
        request.setAttribute("TRACER_ACTIVITY", "browse");

        // The superclass read runs the browse with the "not started" filter set just above.
        ActionForward forward = read(mapping, form, request, response);

        // reset the query for browseAction
        bv.setSelectWhereParams(temp);

        logger.debug(">end.");

        return forward;
    }

    /**
     * Refuses to delete an advance that has already been acted on; otherwise it lets the
     * superclass do the deletion.
     */
    @Override
    public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "delete");
        LoggerUtils.setupMDC(request, "delete");

        AdvanceOnSalaryVB vb = (AdvanceOnSalaryVB) form;

        Tracer.request(logger, "delete", vb);

        // Reads the advance already held in the form; it is not loaded again from the database.
        AdvanceOnSalary Bean = (AdvanceOnSalary) vb.getDatabean();

        // Both checks below run, so both messages can be shown together.
        ActionMessages messages = new ActionMessages();

        // check that this advance is not cashed out already
        if ((Bean.isCashedOut() && !Bean.isMigrated())
                || (Bean.isMigrated() && (Bean.getDeductionPayments() != null && !Bean.getDeductionPayments().isEmpty()))) {
            // For example, a migrated advance with no deduction payments can still be deleted even
            // if it is marked cashedOut, while a non-migrated cashed-out advance cannot.
            messages.add("statusMessages", new ActionMessage("error.advanceOnSalary.cashedOut"));
        }

        // check if there is a payment attached - remove it before deleting
        if (Bean.getPayment() != null) {
            // A payment attached to the advance must be removed with removePayment before the
            // advance can be deleted.
            messages.add("statusMessages", new ActionMessage("error.isman.advanceOnSalary.payment.exists"));
        }

        // A refusal goes back to the edit page with a new token, so the user can remove the
        // payment and then try again.
        if (!messages.isEmpty()) {
            logger.debug(request.getRemoteUser() + " >>> delete(): errors PRESENT");

            saveErrors(request, messages);
            saveToken(request);

            Tracer.error(logger);

            return mapping.findForward("edit");
        }

        // Use the Superdispatcher delete, add an event tracer in the form
        request.setAttribute("TRACER_ACTIVITY", "delete");

        // Reached only when both checks passed.
        return super.delete(mapping, form, request, response);

    }

    /**
     * Uses the same two guards as delete before handing off to the superclass incinerate: no
     * cashed-out or deducted advance, and no attached payment.
     */
    @Override
    public ActionForward incinerate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "incinerate");
        LoggerUtils.setupMDC(request, "incinerate");

        AdvanceOnSalaryVB vb = (AdvanceOnSalaryVB) form;

        // The advance is taken from the form as it stands; no database reload is done before the
        // checks.
        AdvanceOnSalary Bean = (AdvanceOnSalary) vb.getDatabean();

        Tracer.request(logger, "incinerate", vb);

        ActionMessages messages = new ActionMessages();

        // check that this advance is not cashed out already
        if ((Bean.isCashedOut() && !Bean.isMigrated())
                || (Bean.isMigrated() && (Bean.getDeductionPayments() != null && !Bean.getDeductionPayments().isEmpty()))) {
            // The message key is the same one delete uses, so both operations report the refusal
            // in the same way.
            messages.add("statusMessages", new ActionMessage("error.advanceOnSalary.cashedOut"));
        }

        // check target reimbursement don't have a payment attached
        if (Bean.getPayment() != null) {
            messages.add("statusMessages", new ActionMessage("error.isman.advanceOnSalary.payment.exists"));
        }

        // Both checks have run by this point, so the user sees every reason at once.
        if (!messages.isEmpty()) {

            logger.debug(request.getRemoteUser() + " >>> errors PRESENT");

            saveErrors(request, messages);
            saveToken(request);

            Tracer.error(logger);

            return mapping.findForward("edit");
        }

        // Use the Superdispatcher incinerate, add an event tracer in the form
        request.setAttribute("TRACER_ACTIVITY", "incinerate");

        return super.incinerate(mapping, form, request, response);
    }

    // =========================================================================
    // Payment service task executors
    // =========================================================================

    public ActionForward removePayment(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // Detaches and removes the payment of an advance. It runs AdvanceOnSalaryPaymentTask with
        // task "removePayment", then reloads the advance so the edit page shows the database
        // state. It refuses when there is no payment, when the advance is paid out through
        // payroll, or when the payment is printed or partly approved.
        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "removePayment");
        LoggerUtils.setupMDC(request, "removePayment");

        AdvanceOnSalaryVB vb = (AdvanceOnSalaryVB) form;

        // The bean may be null; the trace and the debug log below only read the payment and
        // employee details when the bean is present.
        AdvanceOnSalary bean = vb.getBean();

        Tracer.request(logger, "remove payment", bean, vb.getBeanDescription(),
                (bean != null && bean.getPayment() != null)
                        ? bean.getPayment().getCheckNoPadded() + ':' + bean.getPayment().getNetAmount() : null);

        logger.debug(">entering");

        ActionForward err = init(mapping, form, request, VALIDATE_TOKEN);
        if (err != null) {
            return err;
        }

        // Same "generate" permission as generatePayment, so one right covers both creating and
        // removing the payment.
        err = securityCheck("generate", mapping, request, form);
        if (err != null) {
            return err;
        }

        ActionMessages messages = new ActionMessages();

        if (bean != null) {
            logger.debug(">>> employee: " + bean.getEmployee().getName());
        }

        // The proxy is obtained for the advance's own bean class.
        DAOProxy hd = vb.getDAO(vb.getBeanClass());

        // update the bean
        try {
            // Only the first matching reason is reported: a missing payment goes before payroll
            // cash-out, which goes before printed, which goes before partly approved.
            if ((bean == null) || (bean.getPayment() == null)) {
                messages.add("statusMessages", new ActionMessage("error.isman.advanceOnSalary.payment.empty"));
            } else {
                if (bean.isCashOutInPayroll()) {
                    messages.add("statusMessages", new ActionMessage("error.advanceOnSalary.cashedOutInPayroll"));
                } else if (bean.getPayment().isPrinted()) {
                    messages.add("statusMessages", new ActionMessage("error.isman.timesheet.payment.printed"));
                } else if (bean.getPayment().isPartiallyApproved()) {
                    messages.add("statusMessages", new ActionMessage("error.isman.timesheet.payment.partiallyApproved"));
                }
            }

            if (messages.isEmpty()) {

                logger.debug(">>> removing payment");

                // The advance is stamped with the acting user before the task, so the removal is
                // recorded under that user.
                bean.stampBean(request.getRemoteUser());

                // The helper turns a task IsManException into messages; any other exception
                // reaches the catch below.
                ActionMessages ams = removePaymentAction(bean, hd);

                if (ams == null || ams.isEmpty()) {
                    logger.debug(">>> payment removed");

                    // NOTE: we need to retrieve the new bean from the database
                    hd.setJbClass(AdvanceOnSalary.class);
                    // The reloaded entity replaces the form's databean, so the edit page shows the
                    // advance without the payment the task removed.
                    vb.setDatabean((Databean) hd.load(bean.getKey()));

                    saveToken(request);

                    Tracer.response(logger, vb.getBeanDescription());

                    return mapping.findForward("edit");

                }
                // The task's own messages are kept, followed by a general "could not remove
                // payment" message.
                messages.add(ams);
                messages.add("statusMessages", new ActionMessage("error.isman.remove.payment"));

            }

        } catch (Exception e) {
            // Unexpected exceptions appear to the user only as a general message; the details go
            // to the debug log.
            logger.debug(">>> problems while trying to update", e);

            messages.add("statusMessages", new ActionMessage("error.errors.encountered"));

        }

        //
        // If there are errors, display the form again.
        //
        if (!messages.isEmpty()) {
            logger.debug(">>> errors PRESENT");

            saveErrors(request, messages);
            saveToken(request);

            // The bean from before the removal attempt is put back into the form so the edit page
            // still shows it.
            vb.setDatabean(bean); // push back to form

            Tracer.error(logger);

            return mapping.findForward("edit");
        }

        logger.debug(">>> apparently update was successful - IT'S NOT SUPPOSE TO BE HERE");

        Tracer.response(logger, vb.getBeanDescription());

        return mapping.findForward("browseAction");

    }

    /**
     * Creates the payment that pays out an advance. It checks the payment options, the advance's
     * status and an open, activated time period, then builds a CashAdvance Payment from the
     * employee and the amount returned by cashOut. It attaches the debit and credit accounts,
     * copies the advance's approvals, persists everything through AdvanceOnSalaryPaymentTask and
     * reloads the advance for the edit page. Every failure is thrown as an IsManException and
     * collected under "statusMessages".
     */
    public ActionForward generatePayment(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) {
            home = "enter";
        }

        if (request.getRemoteUser() == null) {
            return mapping.findForward(home);
        }

        LoggerUtils.push(request, "generatePayment");
        LoggerUtils.setupMDC(request, "generatePayment");

        AdvanceOnSalaryVB vb = (AdvanceOnSalaryVB) form;

        Tracer.request(logger, "generate payment", vb);

        logger.debug(">entering");

        // The token is checked, so a resubmitted request cannot create a second payment.
        ActionForward err = init(mapping, form, request, VALIDATE_TOKEN);
        if (err != null) {
            return err;
        }

        err = securityCheck("generate", mapping, request, form);
        if (err != null) {
            return err;
        }

        ActionMessages messages = new ActionMessages();

        // update the bean
        AdvanceOnSalary bean = (AdvanceOnSalary) vb.getDatabean();
        try {

            vb.setGeneratingPayment(true);

            /*******************************************************************
             * Validate user input
             ******************************************************************/
            ActionMessages ams = vb.validatePaymentOptions(mapping, request);
            // The exception carries the text "statusMessages", and the catch below uses that text
            // to know the messages are already recorded, so it does not convert the exception into
            // a second message.
            if (ams != null && !ams.isEmpty()) {
                messages.add(ams);
                /*
                 * Stops the execution flow; the catch block skips logging for
                 * this message.
                 */
                throw new IsManException("statusMessages");

            }

            /*******************************************************************
             * Populate model object
             ******************************************************************/

            logger.debug(">>> getting the bean from the actionform");

            // A null bean is only guarded for this log line; its next use raises an exception that
            // the general catch turns into error.errors.encountered.
            bean = (AdvanceOnSalary) vb.getDatabean();
            if (bean != null) {
                logger.debug(">>> payee: " + bean.getEmployee().getName());
            }

            /*******************************************************************
             * Query other needed data
             ******************************************************************/
            DAOProxy hd = vb.getDAO();
            // Set here because the earlier getDAO call does not pass a class; the proxy class is
            // changed again before each later load.
            hd.setJbClass(vb.getBeanClass());

            // Stays null unless every earlier check passes and the period is loaded.
            TimePeriod tp = null;

            // the obligation must not be cashed out through payroll
            if (bean.isCashOutInPayroll()) {
                // Checks run in order and only the first failure among payroll cash-out, approval
                // and period key is reported. For example, an approved advance with period key 0
                // gets error.isman.advanceOnSalary.period.
                messages.add("statusMessages", new ActionMessage("error.advanceOnSalary.cashOutInPayroll"));
            }
            // bean is not approved, do not pay it
            else if (!bean.isApproved()) {
                messages.add("statusMessages", new ActionMessage("error.isman.advanceOnSalary.notApproved"));
            }
            // there must be a time period associated
            else if (vb.getTimePeriodKey() == null || (vb.getTimePeriodKey() < 1)) {
                messages.add("statusMessages", new ActionMessage("error.isman.advanceOnSalary.period"));
            }
            // the period is not opened or not activated
            else {
                // The proxy is switched to TimePeriod only for this load.
                hd.setJbClass(TimePeriod.class);
                tp = (TimePeriod) hd.load(vb.getTimePeriodKey());
                // Closed and not-activated are tested separately, so a period can produce both
                // messages.
                if (tp.isClosed())
                    messages.add("statusMessages", new ActionMessage("error.timePeriod.closed"));
                if (!tp.isActivated())
                    messages.add("statusMessages", new ActionMessage("error.timePeriod.notActivated"));
            }

            // Any status or period error ends the attempt before a payment object is built.
            if (!messages.isEmpty()) {
                throw new IsManException("statusMessages");
            }

            /*******************************************************************
             * Assign attributes to the new payment
             ******************************************************************/

            Date issuedDate = Calendar.getInstance().getTime();

            // Create new Payment
            Payment p = new Payment();
            // The same issue date is used later as the advance's paymentCreationDate, so the two
            // timestamps match.
            p.setIssuedDate(issuedDate);
            p.setPayee(bean.getEmployee());
            // The parent type is taken from the employee's key type.
            p.setParentType(bean.getEmployee().getKeyType());
            p.setPayeeName(bean.getEmployee().getName());
            p.setType(PaymentInfo.Type.CashAdvance);
            p.setDepartment(bean.getEmployee().getDepartment());
            p.setJournalPage(vb.getJournalPage());
            p.setClassification(vb.getClassification());
            // Whatever bean.cashOut returns for the acting user becomes the gross amount, and the
            // net amount starts equal to it.
            p.setGrossAmount(bean.cashOut(request.getRemoteUser(), null)); // cashout
            p.setNetAmount(p.getGrossAmount()); // no deductions just yet
            // A zero or negative amount is refused. For example, 0.00 gives
            // error.payment.amountIncorrect with that amount and the payee name.
            if (p.getNetAmount().getAmount() <= 0) {
                messages.add("statusMessages", new ActionMessage("error.payment.amountIncorrect", p.getNetAmount()
                        .toString(), p.getPayeeName()));
                throw new IsManException("statusMessages");
            }
            // payroll period
            p.setTimePeriod(tp);

            // Optional: Category
            if (vb.getCategoryKey() != null && vb.getCategoryKey() > 0) {
                // The category is optional: a null key, or one of 0 or less, leaves the payment
                // without one.
                hd.setJbClass(TrxCategory.class);
                p.setCategory((TrxCategory) hd.load(vb.getCategoryKey()));
            }

            /*******************************************************************
             * Attach accounts
             ******************************************************************/
            logger.debug(">>> loading accounts into the new payment");

            // This helper throws the "statusMessages" exception itself whenever it adds a message,
            // so once it returns, both accounts are set.
            populatePaymentAccounts(p, vb, messages, hd);

            /*******************************************************************
             * Update the entity
             ******************************************************************/

            stampBean(p, request);

            // The advance is stamped too, because it is saved together with its new payment.
            stampBean(bean, request);
            bean.setPaymentCreatedBy(request.getRemoteUser());
            bean.setPaymentCreationDate(issuedDate);

            // if errors, do not go any further!
            if (messages != null && !messages.isEmpty()) {
                throw new IsManException("statusMessages");
            }

            // Create all needed approvals
            for (Approval ap : bean.getApprovals()) {
                // Each approval of the advance is passed through replica() and inserted into the
                // payment; the payment status is then set from the full set.
                p.insertApproval(ap.replica());
            }
            p.updateApprovalStatus(); // Set status of payment

            /*******************************************************************
             * Create Payment or update the entity
             ******************************************************************/

            logger.debug(">>> creating payment");
            // add payment to the beans collection...
            bean.setPayment(p);
            // Returns null if the task raised an IsManException or did not return exactly one
            // object; any task messages are already in messages.
            AdvanceOnSalary abs = (AdvanceOnSalary) createPayment(bean, hd, request, messages);

            // A null result or task messages both add the general create-payment error on top of
            // any task messages.
            if (!messages.isEmpty() || abs == null) {
                messages.add("statusMessages", new ActionMessage("error.isman.create.payment"));
                throw new IsManException("statusMessages");
            }

            logger.debug(">>> payment created");

            // NOTE: we need to retrieve the new bean from the database
            hd.setJbClass(AdvanceOnSalary.class);
            // The advance is reloaded with its lazy members, so the view and the trace below can
            // read the saved payment's net amount.
            hd.setFetchProps(vb.getLazyMembers());
            AdvanceOnSalary saved = (AdvanceOnSalary) hd.load(abs.getKey());

            vb.populateView(saved, request);

            saveToken(request);

            Tracer.response(logger, vb.getBeanDescription(), saved.getPayment().getNetAmount());

            return mapping.findForward("edit");

        } catch (IsManException e) {
            // Sentinel exceptions are dropped because their messages were added before the throw;
            // any other IsManException is converted under "statusMessages".
            if (!"statusMessages".equals(e.getMessage())) {
                logger.debug(">>> isman Exception", e);
                Utils.toActionMessages(e, messages, "statusMessages");
            }

        } catch (Exception e) {
            // Other failures, including a null bean or a null loaded entity, show only a general
            // error message.
            logger.debug(">>> problems while trying to update", e);
            messages.add("statusMessages", new ActionMessage("error.errors.encountered"));

        }

        //
        // If there are errors, display the form again.
        //
        if (!messages.isEmpty()) {
            logger.debug(">>> errors PRESENT)");

            saveErrors(request, messages);
            saveToken(request);

            // The bean read at the start is put back, so the edit page shows the advance and not a
            // partial result.
            vb.setDatabean(bean); // push back to form

            Tracer.error(logger);

            return mapping.findForward("edit");
        }

        logger.debug(">>> apparently update was successful - BUT IT REALLY ISN'T SUPPOSE TO BE HERE");

        // This point is not expected to be reached, because every caught exception adds a
        // message.
        Tracer.response(logger, vb.getBeanDescription(), vb.getBean().getPayment().getNetAmount());

        return mapping.findForward("browseAction");

    }

    // =========================================================================

    public static ActionForward showPhoto(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // Static and stateless: it takes the employee from the form's advance and hands the photo
        // output to EmployeePhotoAction.doShowPhoto, so the form must be an AdvanceOnSalaryVB with
        // a bean set.
        logger.debug("entering...");

        return EmployeePhotoAction.doShowPhoto(((AdvanceOnSalaryVB) form).getBean().getEmployee(), request, response);
    }

    // =========================================================================

    private static Object createPayment(Databean bean, DAOProxy hd, HttpServletRequest request, ActionMessages messages) {
        // Runs AdvanceOnSalaryPaymentTask with task "createPayment" and the acting user in its
        // context, and returns the single object the task produces, which the caller treats as the
        // saved advance.
        logger.debug("createPayment(): creating new Payment object");

        Object payment = null;

        // Unlike removePaymentAction, this context also carries "currentUser", so the task knows
        // who created the payment.
        Map context = new HashMap();
        context.put("task", "createPayment");
        context.put("currentUser", request.getRemoteUser());

        logger.debug("createPayment(): calling the AdvanceOnSalaryPaymentTask: createPayment");

        // The proxy class is set to the bean's runtime class before the task runs.
        hd.setJbClass(bean.getClass());
        try {
            Collection c = hd.performTask(bean, AdvanceOnSalaryPaymentTask.class, context);
            // Only a collection of exactly one element is accepted. For example, an empty result
            // or one with two elements leaves payment null, and generatePayment then reports
            // error.isman.create.payment.
            if (c != null && c.size() == 1) {
                payment = c.toArray()[0]; // Parent Payee Bean
            }
        } catch (IsManException e) {
            logger.debug("createPayment(): Exception encountered in the AdvanceOnSalaryPaymentTask, forwarding the message to the applet: "
                    + e.getMessage());
            // Only IsManException is caught here; its message goes under "statusMessages". Other
            // exceptions reach the caller's general catch.
            Utils.toActionMessages(e, messages, "statusMessages");

            payment = null;
        }

        return payment;
    }

    /**
     * Runs AdvanceOnSalaryPaymentTask with task "removePayment" against the given bean. It returns
     * the error messages, which are empty on success and never null, so the caller judges success
     * by emptiness.
     */
    private static ActionMessages removePaymentAction(Databean bean, DAOProxy hd) {
        ActionMessages messages = new ActionMessages();

        logger.debug("removing new Payment object");

        Map context = new HashMap();
        context.put("task", "removePayment");

        logger.debug("calling the AdvanceOnSalaryPaymentTask: removePayment");

        hd.setJbClass(bean.getClass());

        try {
            // The task's returned collection is ignored; removePayment reloads the advance by key
            // afterwards.
            hd.performTask(bean, AdvanceOnSalaryPaymentTask.class, context);
        } catch (IsManException e) {
            logger.debug("Exception encountered in the TimeSheetPaymentTask, forwarding the message to the applet: "
                    + e.getMessage());
            // The task's IsManException is turned into messages under "statusMessages"; other
            // exceptions reach removePayment's general catch.
            Utils.toActionMessages(e, messages, "statusMessages");
        }

        return messages;

    }

    /**
     * Sets the payment description and loads the debit account (from the form's preferred debit
     * account) and the credit account (from the aux account key), checking each against limits,
     * currency and bank balance. Any problem is added to messages and then thrown as the
     * "statusMessages" IsManException. Both accounts are put on the payment only when every check
     * passed.
     */
    private static void populatePaymentAccounts(Payment p, AdvanceOnSalaryVB vb, ActionMessages messages, DAOProxy hd)
            throws IsManException {

        logger.debug("populatePaymentAccounts(): 1");

        // Every advance payment gets this fixed description text, whatever the form says.
        p.setDescription("Avance sur salaire");

        logger.debug("populatePaymentAccounts(): 5");

        // debit account
        GLAccount a1 = null;
        // A limit of 0 or less means no limit. With a limit, the amount must not exceed it: for
        // example, limit 500 and net 600 fail, while net 500 passes because the test is a plain
        // greater-than.
        if (vb.getPrefDebitAccount() != null) {

            hd.setJbClass(GLAccount.class);
            Object tmp = hd.load(vb.getPrefDebitAccount().getKey());
            if (tmp != null) {
                logger.debug("populatePaymentAccounts(): casting gl account");
                a1 = (GLAccount) tmp;
                if (a1.getLimitAmount() > 0.0 && p.getNetAmount().getAmount() > a1.getLimitAmount()) {
                    logger.debug("populatePaymentAccounts(): 6");
                    messages.add("statusMessages", new ActionMessage("message.error.netAmount.higherThanAccount", a1
                            .getNumber(), String.valueOf(a1.getLimitAmount())));
                } else {
                    logger.debug("populatePaymentAccounts(): account OK");
                }
            }
        }

        // aux account
        GLAccount a2 = null;
        if (vb.getAuxAccountKey() != null) {

            // The aux account is loaded as a GLAccount, and its automatic credit account is then
            // cast to BankAccount for the bank-side checks.
            hd.setJbClass(GLAccount.class);
            Object tmp = hd.load(vb.getAuxAccountKey());
            if (tmp != null) {
                logger.debug("populatePaymentAccounts(): casting gl bank account");
                a2 = (GLAccount) tmp;

                // Only the first failing test adds a message: currency mismatch, then the GL
                // limit, then the bank limit, then the bank's control balance.
                BankAccount target = (BankAccount) a2.getAutoCreditAccount();
                AccountBalance accountBalance = target.getControlBalance();
                // check currency
                if (!p.getNetAmount().getCurrencyCode().equalsIgnoreCase(target.getCurrencyCode())) {
                    messages.add("statusMessages", new ActionMessage("message.payment.currency.incompatible"));
                } else if (a2.getLimitAmount() > 0.0 && !p.getNetAmount().lessThan(a2.getLimit())) {
                    logger.debug("populatePaymentAccounts(): 7a");
                    messages.add("statusMessages", new ActionMessage("message.error.netAmount.higherThanAccount", a2
                            .getNumber(), a2.getLimit().toString()));
                } else if (target.getLimitAmount() > 0.0 && !p.getNetAmount().lessThan(target.getLimit())) {
                    logger.debug("populatePaymentAccounts(): 7b");
                    messages.add("statusMessages", new ActionMessage("message.error.netAmount.higherThanAccount",
                            target.getNumber(), target.getLimit().toString()));
                } else if (!p.getNetAmount().lessThan(accountBalance.getValue())) {
                    logger.debug("populatePaymentAccounts(): 7d");
                    messages.add("statusMessages", new ActionMessage("message.error.insufficientFunds", target
                            .getNumber()));
                } else {
                    logger.debug("populatePaymentAccounts(): aux bank account OK");
                }
            }
        }

        // Both accounts are required. A missing form value or a key that loads nothing adds this
        // message too, alongside any limit messages.
        if (a2 == null || a1 == null) {
            messages.add("statusMessages", new ActionMessage("error.advanceOnSalary.accounts"));
        }

        // errors specify by gl account wins!
        if (!messages.isEmpty()) {
            /*
             * Stops the execution flow; the caller skips logging for this
             * message.
             */
            throw new IsManException("statusMessages");
        }

        // SET THE ACCOUNTS
        logger.debug("populatePaymentAccounts(): setting payment accounts");

        // The aux bank account is credited and the preferred GL account is debited.
        p.setCreditAccount(a2);
        p.setDebitAccount(a1);

    }

}
