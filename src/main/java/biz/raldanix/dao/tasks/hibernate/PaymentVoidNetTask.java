/*
 * Voids a payment's net effect without reversing its account transactions, using a DBTransaction
 * that owns the session and transaction. execute validates and stores the bean, then trxOperation
 * rebalances the bank deposit for withdrawn payments, swaps in a batch-updated payment when one is
 * returned, adjusts the control balance, records the audit trail and void date, and returns the
 * reloaded payment.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.Payment;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.exceptions.IsManException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Payment void (not reverse) task.
 *
 */
public class PaymentVoidNetTask extends DAOTaskDispatcher {

    private static final Log logger = LogFactory.getLog(PaymentVoidNetTask.class);
    public static final Class ENTITY_CLASS = Payment.class;
    public static final String VOIDNET_TASK = "voidNet";

    /**
     * Voids payment 
     *
     * @param obj Databean instance.
     * @param params Parameters.
     * @return A collection with void payment.
     * @throws biz.raldanix.exceptions.IsManException if an error is encountered.
     */
    public static Collection voidNet(final Object obj, final Map<String, Object> params) throws IsManException {
        logger.debug("TASK " + VOIDNET_TASK + "(): entering");
        // handle the session and transaction internally (inside the DBTransaction class)
        return (Collection) new DBTransaction() {

            @Override
            public Object execute(Class entityClass) throws IsManException {
                // The null check runs before super.execute, so an empty bean fails without opening
                // a transaction.
                if (obj == null) {
                    throw new IsManException("empty databean");
                }
                dbbean = (Databean) obj;
                return super.execute(entityClass);
            }

            @Override
            protected Object trxOperation(Session session) throws Exception {

                Payment payment = (Payment) dbbean;

                // Only a withdrawn payment has its ledger bank deposit rebalanced, using its
                // credit account.
                if (payment.isWithdrawn()) {
                    PaymentTaskUtil.ledgerBalanceBankDeposit(payment, payment.getCreditAccount(), null, params, session);
                }
// Payment void..
                if (payment.getBatchKey() != null && payment.getBatchKey() > 0) {
                    Payment pp = PaymentTaskUtil.updateBatchVoidedPayments(payment, session, params);
                    if (pp != null) {
                        payment = pp;
                        dbbean = payment;
                    }
                }
                PaymentTaskUtil.controlBalanceBankDeposit(payment, null, session, params);
///// audit trail
                String currentUser = (String) params.get("currentUser");
                // The void reason is read from the "rezon" parameter.
                payment.insertAuditTrail(currentUser,
                        "audittrail.payment.voided.netOnly", (String) params.get("rezon"));
                payment.setVoidDate(Calendar.getInstance().getTime());
                payment.stampBean(currentUser);
                session.update(payment);
                logger.debug("TASK " + VOIDNET_TASK + "(): reloading the voided payment..");
                Collection beans = new ArrayList();
                // The payment is re-read through the session after the update and returned as a
                // one-element collection.
                beans.add(session.get(Payment.class, dbbean.getKey()));
                return beans;
            }
        }.execute(ENTITY_CLASS);
    }

}
