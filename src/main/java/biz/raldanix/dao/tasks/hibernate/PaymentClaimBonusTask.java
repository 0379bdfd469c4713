package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.Payment;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Payee;
import biz.raldanix.base.PayeeImpl;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.dao.tasks.hibernate.helpers.AccountTrxWriter;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.inventory.Inventory;
import biz.raldanix.payroll.YearToDateSummary;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;

//---------------------------------------------------------------------------

/**
 * Claims the bonus of a payment. When {@code claim(..)} is invoked, the
 * bonus deduction is set on the payment, ledger transactions are posted
 * when printing is verified and the payee's YTD summary is then updated.
 */
public class PaymentClaimBonusTask extends DAOTaskDispatcher {

    /**
     * Passed to DBTransaction.execute as the entity class under which the claim transaction runs.
     */
    private static final Class ENTITY_CLASS = Inventory.class;

    private static final Log logger = LogFactory.getLog(PaymentClaimBonusTask.class);

    /* Tasks keywords */
    public static final String CLAIM_TASK = "claim";

    //--------------------------------------------------------------------------

    /**
     * Updates deduction-related data and posts ledger transactions if
     * printing of the payment has been verified.
     *
     * @param obj    a valid payment databean
     * @param params task parameters passed using a hashmap
     */
    public static Collection claim(final Object obj, final Map<String, Object> params) throws IsManException {
        logger.debug("TASK claim(): entering");
        // All of the claim work, including the ledger postings and the YTD update, runs in this
        // one DBTransaction, so it succeeds or fails as a whole.
        return (Collection) new DBTransaction() {

            public Object execute(Class entityClass) throws IsManException {
                // A null bean is rejected before the transaction starts. Any other object must be
                // a Databean, or the cast below throws ClassCastException.
                if (obj == null) throw new IsManException("empty databean");
                this.dbbean = (Databean) obj;
                return super.execute(entityClass);
            }

            protected Object trxOperation(Session session)
                   throws Exception {

                // The bean must be a Payment, or this cast fails inside the transaction.
                Payment payment = (Payment) dbbean;

                Deduction deduction = payment.getDeduction();
                // A payment without a deduction gets a new one, attached to the payment before the
                // bonus is stored on it.
                if (payment.getDeduction() == null) {
                    deduction = new Deduction();
                    payment.setDeduction(deduction);
                }

                // The payment is marked bonus-payable whether or not printing is verified. The
                // bonus stored next is one twelfth of the gross amount, e.g. 2400.00 gross gives
                // 200.00.
                payment.setBonusPayable(true);

                //-- save the bonus amount
                deduction.setBonus(Money.divide(payment.getGrossAmount(), 12.0));

                //-- post the ledger bonus transactions when the cheque printing is verified
                if (payment.isPrintVerified()) {
                    // Unverified payments keep the stored bonus but get no ledger postings. No
                    // suffix is passed, so the logged keys are plain "Bonus" and "Bonus:depense".
                    bonusDeductionAccountTransactions(payment, session, params,
                                                 AccountTrx.CREDIT, null);
                }

                // The YTD update runs even when printing is not verified. It only acts on payments
                // holding a cheque number.
                incrementYtdSummaries(payment, session, params);
                payment.insertAuditTrail(payment.getUserstamp(), "audittrail.payment.bonus.claimed");

                // The update comes after the YTD step so that the payee and payee name set there
                // are saved with the deduction.
                session.update(payment);

                logger.debug("TASK claim(): reloading the updated payment..");
                Collection payments = new ArrayList();
                // Returns a one-element collection. Within the same session, get yields the
                // instance just updated.
                payments.add(session.get(Payment.class, payment.getKey()));
                return payments;
            }
        }.execute(ENTITY_CLASS);
    }
    //--------------------------------------------------------------------------

    /**
     * Posts account transactions for the bonus deduction of a payment.
     *
     * @param payment desired payment container whose bonus deduction will be
     *                posted
     * @param session the current Hibernate session
     * @param params task parameters
     * @param transactionType the transaction type to post
     * @param suffix optional suffix to apply to the payment key
     * @throws Exception just in case
     */
    private static void bonusDeductionAccountTransactions(Payment payment,
                                                     Session session,
                                                     Map params,
                                                     String transactionType,
                                                     String suffix)
               throws Exception {
        // Nothing is posted, on either the employee or the employer side, for a missing payment, a
        // missing deduction or an empty deduction.
        if (payment == null) return;
        if (payment.getDeduction() == null) return;
        if (payment.getDeduction().isEmpty()) return;

        PreferenceSet deductionSet = PaymentTaskUtil.loadPreferenceSet(session,
                                          "preference.title.payment.deduction");

        // Without "currentUser" in params, the account is stamped with null.
        String postedBy = (String) params.get("currentUser");

        // Only a positive bonus posts here. The employer method below is still called and repeats
        // the check itself.
        if (payment.getDeduction().getBonusAmount() > 0) {
            // A writer shared through params, such as the one PaymentConfirmTask puts there, is
            // reused. Otherwise a writer bound to this payment is created.
            AccountTrxWriter trxwriter = (AccountTrxWriter)params.get("trxwriter");
            if (trxwriter == null) trxwriter = AccountTrxWriter.createWriter(payment, session);

            Money amount = payment.getDeduction().getBonus();

            String key = "Bonus";
            // The bonus account number comes from the deduction preference set. A blank number, or
            // one that matches no account, aborts the whole transaction.
            String prefAcctNo = deductionSet.getValue(PaymentTaskUtil.loadDeductionPreferenceKey(key));
            if (ConvertUtils.isBlank(prefAcctNo))
                throw new IsManException("isman.error.deduction.accountNotFound");

            Account account = PaymentTaskUtil.loadAccount(prefAcctNo, session);
            if (account == null) throw new IsManException("isman.error.deduction.accountNotFound");
            account.stampBean(postedBy);

            AccountTrx trx = trxwriter.setAccount(account)
                                  .setAmount(amount)
                                  .post(transactionType, "Bonus reclam\u00e9");

            // The suffix is appended to the log key, e.g. suffix "-R" gives "Bonus-R".
            if (suffix != null) payment.logTrx(trx, key.concat(suffix));
            else payment.logTrx(trx, key);
        }

        // The employer side runs after the employee posting, with the same writer source and
        // preference set.
        employerBonusDeductionAccountTransactions(payment, transactionType, session, params, suffix, deductionSet);
    }

    //--------------------------------------------------------------------------

    /**
     * Registers employer's bonus deduction transactions.
     *
     * @param payment payment container to credit
     * @param transactionType transactions to post
     * @param session current Hibernate session
     * @param params task parameters
     * @param suffix optional suffix to apply to the payment key
     * @param deductionSet collection of app prefs tied to deduction accounts
     * @throws Exception just in case
     */
    private static void employerBonusDeductionAccountTransactions(Payment payment,
                                                         String transactionType,
                                                         Session session,
                                                         Map params,
                                                         String suffix,
                                                         PreferenceSet deductionSet)
    throws Exception {
            if (payment.getDeduction() == null) return;
            if (payment.getDeduction().getBonusAmount() <= 0.0) return;

            AccountTrxWriter trxwriter = (AccountTrxWriter) params.get("trxwriter");
            if (trxwriter == null) trxwriter = AccountTrxWriter.createWriter(payment, session);

            Money amount = payment.getDeduction().getBonus();

            // Produces the preference key "Bonus:depense".
            String key = MessageFormat.format("{0}:depense", "Bonus");
            String prefAcctNo = deductionSet.getValue(PaymentTaskUtil.loadDeductionPreferenceKey(key));
            if (ConvertUtils.isBlank(prefAcctNo))
                throw new IsManException("isman.error.deduction.accountNotFound");

            Account account = PaymentTaskUtil.loadAccount(prefAcctNo, session);
            if (account == null) throw new IsManException("isman.error.deduction.accountNotFound");

            // the expense side posts the opposite of the given transaction type
            String rtransactionType = (AccountTrx.DEBIT.equals(transactionType))? AccountTrx.CREDIT: AccountTrx.DEBIT;

            // claim passes CREDIT, so this posts a DEBIT on the expense account for the same
            // amount.
            AccountTrx trx = trxwriter.setAccount(account)
                                    .setAmount(amount)
                                    .post(rtransactionType, "Bonus reclam\u00e9");

            // Logged as "Bonus:depense" plus the optional suffix.
            if (suffix != null) payment.logTrx(trx, key.concat(suffix));
            else payment.logTrx(trx, key);
    }
    //--------------------------------------------------------------------------

    /**
     * Increments the employee's YTD summaries based on deductions. Only those
     * payments that hold a cheque number are considered.
     *
     * @throws IsManException when a somehow incomplete request is attempted
     * @throws HibernateException if session caching encounters problems
     */
    private static void incrementYtdSummaries(Payment payment,
                                              Session session,
                                              Map params)
                  throws HibernateException, IsManException {
        //-- only payments holding a cheque number are considered
        if (payment.hasCheckNo()) {
            // UPGRADE_NOWAIT locks the payee row and fails at once, instead of waiting, if another
            // transaction holds it. The payment must have a payee.
            Payee payee = (Payee) session.load(PayeeImpl.class,
                                               payment.getPayee().getKey(),
                                               LockMode.UPGRADE_NOWAIT);

            String userstamp = (String) params.get("currentUser");

            // get the year of the payment period
            Calendar cal = Calendar.getInstance();
            // The fiscal year comes from the period's begin date, in the default time zone. A
            // period that starts in December and ends in January counts toward the earlier year.
            cal.setTime(payment.getTimePeriod().getBeginDate());
            int currentYear = cal.get(Calendar.YEAR);
            YearToDateSummary ytdSummary = payee.retrieveYtdSummary(currentYear);

            // look it up - create it if it is not present
            if (ytdSummary == null) {
                // A missing summary for that year is created, stamped and attached to the payee,
                // so updating the payee saves it.
                ytdSummary = new YearToDateSummary();
                ytdSummary.setCreatedBy(userstamp);
                ytdSummary.setCreatedDate(Calendar.getInstance().getTime());
                ytdSummary.setFiscalYear(currentYear);

                //-- tie the ytdSummary to the payee
                payee.insertYtdSummary(ytdSummary);
            }

            //== UPDATE ACCUMULATED VALUES ==
            ytdSummary.setUserstamp(userstamp);
            ytdSummary.setDatestamp(Calendar.getInstance().getTime());

            // Only a positive bonus is added to the "Bonus" detail.
            if (payment.getDeduction() != null && payment.getDeduction().getBonusAmount() > 0.0){
                ytdSummary.insertDetail("Bonus", payment.getDeduction().getBonus());
            }
            //-- persist this YTD summary
            session.update(payee);

            // The payment is pointed at the locked payee instance and its current name.
            payment.setPayee(payee);
            payment.setPayeeName(payee.getName());
        }
    }
    //--------------------------------------------------------------------------

    /**
     * Reverses YTD summaries based on deductions.
     *
     * @throws IsManException when a somehow incomplete request is attempted
     * @throws HibernateException if session caching encounters problems
     */
    private static void decrementYtdSummaries(Payment payment,
                                              Session session,
                                              Map params)
                  throws HibernateException, IsManException {
        //-- only payments holding a cheque number are considered
        if (payment.hasCheckNo()) {
            Payee payee = (Payee) session.load(PayeeImpl.class,
                                               payment.getPayee().getKey(),
                                               LockMode.UPGRADE_NOWAIT);

            String userstamp = (String) params.get("currentUser");

            // get the year of the payment period
            Calendar cal = Calendar.getInstance();
            cal.setTime(payment.getTimePeriod().getBeginDate());
            int currentYear = cal.get(Calendar.YEAR);
            YearToDateSummary ytdSummary = payee.retrieveYtdSummary(currentYear);

            // look it up
            if (ytdSummary != null) {
                ytdSummary.setUserstamp(userstamp);
                ytdSummary.setDatestamp(Calendar.getInstance().getTime());

                if (payment.getDeduction() != null && payment.getDeduction().getBonusAmount() > 0.0){
                    ytdSummary.subtractDetail("Bonus", payment.getDeduction().getBonus());
                }
            }
            session.update(payee);

            payment.setPayee(payee);
            payment.setPayeeName(payee.getName());
        }
    }
    //-------------------------------------------------------------------
}

// EOF
