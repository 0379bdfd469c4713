/*
 * Shows the printed payments of one bank account with a tick box each, and reconciles the ticked
 * ones. load and reconcile both end in list, which fills the bank account choice, the payment list
 * and an all-false tick array of the same length, and saves a token. reconcile validates that
 * token and the ticks. It then hands the chosen payments to PaymentCUTask through
 * JournalEntryAction.performTask and reports the outcome as status or error messages on the
 * relisted page.
 */
package biz.raldanix.web.actions;

import biz.raldanix.account.BankAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.PaymentCUTask;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.workers.Worker;
import biz.raldanix.web.forms.PaymentReconciliationVB;

import java.io.IOException;
import java.util.ArrayList;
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
 * Bank reconciliation of printed payments: the ticked payments of the list are reconciled, or
 * unreconciled when they already are, through {@link PaymentCUTask#updateAllPrinted}.
 */
public class PaymentReconciliationAction extends SuperDispatcher {
    /**
     * Logger given to Tracer.error when reconciliation fails.
     */
    protected static Log logger = LogFactory.getLog(PaymentReconciliationAction.class);

    /**
     * Lists the printed payments of the bank account chosen on the page.
     */
    public ActionForward load(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Worker() {
            @Override
            protected void setup() {
                actionName = "load";
                permission = "reconciliation";
                // Loading only reads, so no token is checked; list saves the token that the
                // following reconcile must bring back.
                validateToken = NOT_VALIDATE_TOKEN;
            }
            @Override
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) throws Exception {
                return list((PaymentReconciliationVB) form, mapping, request);
            }
        }.work(mapping, form, request, response, this);
    }

    /**
     * Reconciles (or unreconciles) the ticked payments, then lists them again.
     */
    public ActionForward reconcile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Worker() {
            @Override
            protected void setup() {
                actionName = "reconcile";
                permission = "reconciliation";
                validateToken = VALIDATE_TOKEN;
            }
            @Override
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) throws Exception {
                PaymentReconciliationVB vb = (PaymentReconciliationVB) form;
                // the ticks must line up with the payments listed before
                if (validateViewbean(mapping, form, request, dispatcher) == null) {
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    // The ticked payments reach the task as a parameter, with a null bean and the
                    // DAO bound to Payment.
                    parameters.put("payments", vb.getPaymentsToReconcile(request.getRemoteUser()));
                    ActionMessages messages = JournalEntryAction.performTask(PaymentCUTask.class, PaymentCUTask.UPDATE_ALL_PRINTED_TASK,
                            null, vb.getDAO(Payment.class), parameters, request);
                    if (messages.isEmpty()) {
                        // Success shows message.ok among the status messages; failures are saved
                        // as request errors instead.
                        messages.add("statusMessages", new ActionMessage("message.ok"));
                        saveMessages(request, messages);
                    } else {
                        saveErrors(request, messages);
                        Tracer.error(logger);
                    }
                }
                // Listed again in either case, which rereads the payments and unticks every box.
                return list(vb, mapping, request);
            }
        }.work(mapping, form, request, response, this);
    }

    /**
     * The printed payments of the chosen bank account (none without one), each with an unticked box.
     */
    private ActionForward list(PaymentReconciliationVB vb, ActionMapping mapping, HttpServletRequest request) {
        // The account's id as text; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        String bankAccount = (String) vb.getProperty("bankAccount");
        DAOProxy dao = vb.getDAO(BankAccount.class);
        // Every bank account in its thin form, for the page's account choice.
        request.setAttribute("bankAccounts", dao.getObjects("query_load_all_bankaccount_thin"));
        // The same DAO is switched to Payment so the next query returns payments.
        dao.setJbClass(Payment.class);
        vb.setPayments(ConvertUtils.isBlank(bankAccount) ? new ArrayList<Payment>()
                : dao.getObjects("query_printed_payments_of_bank_account", "bankAccount", Long.valueOf(bankAccount), "long"));
        // One tick per listed payment, all false, and a null list gives an empty array, so ticks
        // from an earlier post never carry over.
        vb.setReconciliationRequests(new boolean[vb.getPayments() == null ? 0 : vb.getPayments().size()]);
        // Saved so the reconcile post that follows passes its token check.
        saveToken(request);
        return mapping.findForward("edit");
    }
}
