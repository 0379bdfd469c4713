/*
 * createPayment merges a clone of the given TimeBenefit inside a DBTransaction and returns the
 * merged instance. removePayment validates the bean and returns an empty collection without
 * changing the database. generateTrxEntries runs inside an open session for a payment tied to a
 * time benefit. It withdraws from the control balance for a new payment, assigns a missing check
 * number, and posts debit and credit transactions plus YTD increments for approved, unprinted
 * payments.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.dao.tasks.hibernate.helpers.AccountTrxWriter;
import biz.raldanix.dao.tasks.hibernate.helpers.CheckNumberAgency;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.util.AuditTrailMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * This class is implemented for time benefits management all over the place..
 *
 */
public class TimeBenefitPaymentTask extends DAOTaskDispatcher {

    private static Log logger = LogFactory.getLog(TimeBenefitPaymentTask.class);

    public static final Class ENTITY_CLASS = TimeBenefit.class;
    /** Used to identify a task in the map.*/
    public static final String CREATE_PAYMENT_TASK = "createPayment";
    public static final String REMOVE_PAYMENT_TASK = "removePayment";
    /** Used to identify the name of the user in the map.*/
    public static final String CURRENT_USER_PARAM_STRING = "currentUser";

    /**
     * Create a new time benefit payment.
     * 
     * @param obj Databean
     * @param params Task parameters
     * @return A collection with the merged time benefit
     * @throws biz.raldanix.exceptions.IsManException Une erreur est survenue
     */
    public static Collection createPayment(Object obj, Map<String, Object> params) throws IsManException {
        logger.debug("createPayment(..): ");
        if (obj == null) {
            throw new IsManException("empty databean");
        }

        return (Collection) new DBTransaction() {

            @Override
            protected Object trxOperation(Session session) throws Exception {

                // obj must be a DatabeanImpl whose clone is a TimeBenefit. The caller's instance
                // is not attached to the session, and merge returns the persistent copy that ends
                // up in the result.
                TimeBenefit dbbean = (TimeBenefit)((DatabeanImpl)obj).clone();

                Collection dbs = new ArrayList();
                dbs.add(session.merge(dbbean));
                return dbs;
            }   // end of code block
            
            // The initialize override does nothing, since trxOperation reads obj directly.
            @Override
            public void initialize(Object obj, Object[] params) throws Exception {
            }
        }.execute(ENTITY_CLASS);
    }

    // Time benefit payment is not removed from the database.
    public static Collection removePayment(Object obj, Map<String, Object> params) throws IsManException {
        logger.debug("TASK " + REMOVE_PAYMENT_TASK + "(): entering");

// parameter check
        if (obj == null) {
            throw new IsManException("empty databean");
        }

        return (Collection) new DBTransaction() {

            @Override
            protected Object trxOperation(Session session)
            throws Exception {

                // Only a cast is performed, so nothing is deleted; a bean that is not a
                // TimeBenefit fails here with a ClassCastException inside the transaction.
                TimeBenefit dbbean = (TimeBenefit)obj;
                return new ArrayList();
            }

            @Override
            public void initialize(Object obj, Object[] params) throws Exception {
            }
        }.execute(ENTITY_CLASS);
    }

    /*
     * generating approval transaction on persisting payment
     */
    protected static void generateTrxEntries(Payment payment, TimeBenefit timeBenefit, Session session,
            Map<String, Object> params) throws Exception {
        // Callers must supply a payment with a payee, debit and credit accounts, and the time
        // benefit whose key is used in both reason texts.
        logger.debug("---| generateTransactionEntries(): begin...");

        GLAccount cAcnt = payment.getCreditAccount();
        GLAccount dAcnt = (GLAccount) payment.getDebitAccount();

        // The bank account stays null and is passed as null to the control balance withdrawal.
        BankAccount bAcnt = null;

        payment.setParentType(payment.getPayee().getKeyType());

        // For a time benefit with key 42, the audit reason becomes "Time benefit ref: 42".
        String rezon = new StringBuilder("Time benefit ref: ").append(timeBenefit.getKey().toString()).toString();
        
        // The control-balance withdrawal and the creation audit entry happen only for a payment
        // not yet persisted, so a repeat call on a saved payment does not withdraw twice.
        if (!payment.isPersistent()) {
            logger.debug("---| generateTransactionEntries(): withdrawing money from control balance");
            PaymentTaskUtil.controlBalanceBankWithdrawal(payment, bAcnt, session);
            payment.insertAuditTrail(payment.getUserstamp(), AuditTrailMessages.PAYMENT_CREATED, rezon);
        }

        // An existing check number is kept; CheckNumberAgency assigns one only when the payment
        // has none.
        if (!payment.hasCheckNo()) {
            logger.debug("---| generateTransactionEntries(): assigning a CHECK NUMBER");
            CheckNumberAgency.assignNumber(payment, session);
        }

        // Postings happen only for an approved payment that is not yet printed, voided or
        // withdrawn.
        if (!payment.isPrinted() && !payment.isVoided() && !payment.isWithdrawn() && payment.isApproved()) {
            logger.debug("---| generateTransactionEntries(): new AccountTrx on debit and credit");
            String description = new StringBuilder("Avance:").append(timeBenefit.getKey().toString()).toString();
            dAcnt.setUserstamp(payment.getUserstamp());
            dAcnt.setDatestamp(payment.getDatestamp());
            // The debit uses the adjusted gross amount and the credit uses the net amount; an
            // adjusted gross of 1000 and a net of 850 post a 1000 debit and an 850 credit.
            payment.logTrx(AccountTrxWriter.createWriter(payment, session)
                    .setAccount(dAcnt).setAmount(payment.getAdjustedGrossAmount())
                    .post(AccountTrx.DEBIT, description), "DEBIT ACCOUNT TRX");

            cAcnt.setUserstamp(payment.getUserstamp());
            cAcnt.setDatestamp(payment.getDatestamp());
            payment.logTrx(AccountTrxWriter.createWriter(payment, session)
                    .setAccount(cAcnt).setAmount(payment.getNetAmount())
                    .post(AccountTrx.CREDIT, description), "CREDIT ACCOUNT TRX");

            // YTD summaries are incremented only together with the postings, under the same
            // condition.
            PaymentTaskUtil.incrementYtdSummaries(payment, session, params);

            payment.insertAuditTrail(payment.getUserstamp(), AuditTrailMessages.APPROVAL_COMPLETED, rezon);
        }

        logger.debug("---| generateTransactionEntries(): end");
    }

}
