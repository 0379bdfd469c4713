/*
 * Voids a payment together with its related transactions inside a DBTransaction. execute validates
 * and stores the bean, and trxOperation runs onVoid, then updates and reloads the resulting
 * payment. onVoid reverses all account transactions, undoes advance, deduction, loan and
 * adjustment effects, applies batch updates, adjusts the control balance and finally decrements
 * year-to-date summaries.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.Payment;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.AuditTrailMessages;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Payment void operation.
 *
 */
public class PaymentVoidTask extends DAOTaskDispatcher {

    private static final Log logger = LogFactory.getLog(PaymentVoidTask.class);

    private static final Class ENTITY_CLASS = Payment.class;
    public static final String VOID_TASK = "reverseAll";

    /**
     * Voids payment and related transactions.
     *
     * @param obj Databean instance.
     * @param params Parameters.
     * @return A collection with void payment.
     * @throws biz.raldanix.exceptions.IsManException if an error is encountered.
     */
    public static Collection reverseAll(final Object obj, final Map<String, Object> params) throws IsManException {
        logger.debug("TASK " + VOID_TASK + "(): entering");
        // handle the session and transaction internally (inside the DBTransaction class)
        return (Collection) new DBTransaction() {

            @Override
            public Object execute(Class entityClass) throws IsManException {
                // Failing before super.execute means a null bean never opens a session or
                // transaction.
                if (obj == null) {
                    throw new IsManException("empty databean");
                }
                dbbean = (Databean) obj;
                return super.execute(entityClass);
            }

            @Override
            protected Object trxOperation(Session session) throws Exception {
                // onVoid may return a different payment than the one passed in, for example a
                // batch replacement; that returned payment is the one updated and reloaded by key.
                Payment pymnt = onVoid((Payment) dbbean, session, params);
                session.update(pymnt);
                logger.debug("TASK " + VOID_TASK + "(): reloading the voided payment..");
                Collection beans = new ArrayList();
                beans.add(session.get(Payment.class, pymnt.getKey()));
                return beans;
            }
        }.execute(ENTITY_CLASS);
    }

    /*
     * on void - updates balances/summaries between load and persist
     */
    private static Payment onVoid(Payment payment, Session session, Map<String, Object> params) throws Exception {
        // The steps run in a fixed order: transactions are reversed with the "[VOID]" tag first,
        // advance handling applies only to advance-type payments, and deduction, loan and
        // adjustment voids run for every payment.
        logger.debug("onVoid(): begin...");

        String currentUser = (String) params.get("currentUser");

        PaymentTaskUtil.reverseAllTransactions(payment, session, params, "[VOID]");

        if (payment.getType().isAdvance()) {
            PaymentTaskUtil.voidAdvancePayment(payment, session, params);
        }
        PaymentTaskUtil.voidAdvanceDeduction(payment, session, params);
        PaymentTaskUtil.voidLoanDeduction(payment, session, params);
        PaymentTaskUtil.voidAdjustment(payment, session, params);

        Payment updatedPayment = null;
        // Only a positive batch key triggers the batch update; a null result falls back to the
        // original payment.
        if (payment.getBatchKey() != null && payment.getBatchKey() > 0) {
            updatedPayment = PaymentTaskUtil.updateBatchVoidedPayments(payment, session, params);
        }
        if (updatedPayment == null) {
            updatedPayment = payment;
        }

        // The control balance, flags, audit trail and YTD steps all act on updatedPayment, so a
        // batch replacement receives them instead of the original.
        PaymentTaskUtil.controlBalanceBankDeposit(updatedPayment, null, session, params);

        // Clearing the withdrawn flag, along with the void date, marks the payment as voided
        // rather than withdrawn.
        updatedPayment.setWithdrawn(false);
        updatedPayment.setVoidDate(Calendar.getInstance().getTime());
        updatedPayment.stampBean(currentUser);

        updatedPayment.insertAuditTrail(currentUser, AuditTrailMessages.PAYMENT_VOIDED, (String) params.get("rezon"));

        // Year-to-date summaries are decremented last, after the payment's final state is settled.
        PaymentTaskUtil.decrementYtdSummaries(updatedPayment, session, params);

        logger.debug("onVoid(): end.");
        return updatedPayment;
    }

}
