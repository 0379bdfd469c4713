package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.Payment;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DAOImpl;
import biz.raldanix.dao.hibernate.ExceptionHandler;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.dao.tasks.hibernate.helpers.AccountTrxWriter;
import biz.raldanix.dao.tasks.hibernate.helpers.CheckSheetInventoryAgency;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManFatalException;
import biz.raldanix.hr.EmploymentTermination;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.payroll.PayrollAdjustment;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;
import biz.raldanix.web.forms.PaymentPrintingBean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.CacheMode;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;

/*=======================================================================*/

/**
 * Confirms the actual payment of a cheque and optionally updates the
 * check sheet inventory.
 *
 */
public class PaymentConfirmTask extends DAOTaskDispatcher {

    private static final Log logger = LogFactory.getLog(PaymentConfirmTask.class);

    private static final Class ENTITY_CLASS = Payment.class;

    /* Tasks keywords */
    public static final String CONFIRM_TASK = "confirm";

    /*=======================================================================*/

    /**
     * Confirm the disbursement of cheques and updates the cheque printer
     * sheet if provided.
     *
     * @param databean a valid check-printing databean
     * @param params task parameters passed using a hashmap
     */
    public static Collection confirm(Object databean, Map<String, Object> params)
        throws IsManException {
        // params is required and is also written to: the shared writer is stored under "trxwriter"
        // below.
        if (params == null) throw new IsManException("Necessary parameters were not set.");

        List payments = new ArrayList<PaymentPrintingBean>();
        if (payments == null) throw new IsManException("No payments to update");

        logger.debug("TASK confirm(): entering");
        Session session = null;
        SessionManager.Handle sessionHandle = SessionManager.Handle.getInstance();

        try {
            logger.debug("-->TASK confirm(): starting a transaction");

            /* get a session and a transaction from the manager */
            session = SessionManager.getSession(ENTITY_CLASS, sessionHandle);
            // IGNORE keeps this bulk run from reading or writing the second-level cache.
            session.setCacheMode(CacheMode.IGNORE);
            SessionManager.trxBegin(sessionHandle);

            String currentUser = (String)params.get("currentUser");

            // manage lengthy prints with a progress indicator
            // if there is no progress id given, then progressId=printConfirmation
            if (params.containsKey("payments")) payments.addAll((Collection)params.get("payments"));

            String progressId = "printConfirmation";
            if (params.containsKey("progressID")) progressId = (String)params.get("progressID");

            // The progress total counts empty beans as well, since progress is advanced for every
            // bean.
            App.initProgress(payments.size(), progressId);

            // instanciate a handy trxWriter for all deduction-related transactions
            // enter it into the params hash; its payment will be
            // replaced iteratively
            // there is one writer per request
            AccountTrxWriter trxwriter = AccountTrxWriter.createWriter(null, session);
            // Code that reads params "trxwriter", such as the bonus postings, reuses this writer
            // instead of creating one per payment. The entry stays in the caller's map after
            // return.
            params.put("trxwriter", trxwriter);

            int i = 0;
            for (Iterator iter = payments.iterator(); iter.hasNext();) {
                PaymentPrintingBean paymentBean = (PaymentPrintingBean)iter.next();
                if (!paymentBean.isEmpty()) {
                    // The payment is loaded into this session, so the changes fill makes are
                    // flushed with the batch.
                    Payment payment = (Payment)session.get(Payment.class, paymentBean.getPaymentKey());
                    paymentBean.fill(payment, currentUser);
                    // Jammed or reprinting cheques are filled, but they are neither ledgered nor
                    // taken out of stock.
                    if (!payment.isJammed() && !payment.isRePrinting()) {
                        trxwriter.setPayment(payment);
                        onConfirm(payment, session, params);
                    }
                }
                i++;
                // Every BATCH_SIZE beans, empty ones included, pending changes are flushed and the
                // session is cleared. Entities from earlier batches are then detached and must not
                // be changed again.
                if (i % DAOImpl.BATCH_SIZE == 0) {
                    //flush a batch of updates and release memory
                    session.flush();
                    session.clear();
                }
                App.incProgress(progressId);
            }
            // Everything commits at once. A failure rolls back the whole run, including batches
            // already flushed.
            SessionManager.trxCommit(sessionHandle);
            logger.debug("TASK confirm(): transaction committed");
        }
        catch (IsManException mex){
            SessionManager.trxRollback(sessionHandle);
            throw mex;
        }
        catch(StaleObjectStateException ex){
            SessionManager.trxRollback(sessionHandle);
            logger.debug("TASK confirm(): handling StaleObjectStateException",ex);
            throw new IsManException("error.isman.staleObject");
        }
        catch(JDBCException ex){
            SessionManager.trxRollback(sessionHandle);
            ExceptionHandler.handleExceptions(ex);
            throw new IsManException("error.isman.performTask");
        }
        catch(HibernateException hex){
            SessionManager.trxRollback(sessionHandle);
            logger.error("TASK confirm(): error encountered", hex);
            throw new IsManException(hex.getMessage());
        }
        catch(IsManFatalException ex){
            SessionManager.trxRollback(sessionHandle);
            logger.error("TASK confirm(): error encountered", ex);
            throw new IsManException(ex.getMessage());
        }
        catch(Exception ex){
            SessionManager.trxRollback(sessionHandle);
            logger.error("TASK confirm(): error encountered", ex);
            throw new IsManException(ex.getMessage());
        }
        // On success the result is always an empty list.
        return new ArrayList();
    }
    /*=======================================================================*/

    /**
     * Update the cheque stock once the payment has been actually disbursed
     * and post the related ledger transactions.
     *
     * @throws Exception just in case!
     */
    private static void onConfirm(Payment payment,
                                   Session session,
                                   Map params)
   throws Exception {
        // Stock is taken out only for a payment with a cheque stock number whose sheet is not yet
        // checked out. This is the same guard as PaymentDeliveryTask.onDelivery.
        if (!ConvertUtils.isBlank(payment.getCheckStockNumber()) &&
           !payment.isSheetingCheckedOut()) {

            CheckSheetInventoryAgency ia =
                    CheckSheetInventoryAgency.createAgent(payment, session);

            //--- take out from inventory
            ia.takeOut();
        }

        // ledger the transaction - cash disappears from the bank
        PaymentTaskUtil.ledgerBalanceBankWithdrawal(payment, payment.getCreditAccount(), null, session, params);

        // insert deduction account transactions
        if (payment.getDeduction() != null && !payment.getDeduction().isEmpty()){
            // Deduction postings use CREDIT, as the bonus claim does.
            PaymentTaskUtil.deductionAccountTransactions(payment, session, params, AccountTrx.CREDIT);
        }

        // termination payments post their remaining transactions,
        // fulltime payroll payments increment time benefits
        if (payment.getType().isTerminationPayment()){
            // Termination is checked first, so a termination payment never increments time
            // benefits here.
            processTerminationTransactions(payment, session, params);
        }
        else if (payment.getType().isPayrollFulltime()) {
            incrementTimeBenefits(payment, session, params);
        }
    }

    /**
     * Processes additional termination transactions, if applicable, if we are
     * dealing with a termination type payment. This method posts adjustment
     * account transactions, if applicable. We also use this moment to stamp
     * outgoing payroll adjustments to the payment so that they move properly
     * in the user's interface.
     */
    private static void processTerminationTransactions(Payment payment, Session session, Map params)
    throws Exception {
        // load returns a proxy; a missing termination surfaces as a Hibernate exception when the
        // proxy is first used.
        final EmploymentTermination term = (EmploymentTermination)session.load(EmploymentTermination.class, payment.getOriginRef());

        //-- bail out if no dues details; no errors since this might occur in normal operations
        if ( (term.getDuesDetails() == null) || term.getDuesDetails().isEmpty()) return;

        // account number of the advance deduction preference
        final String prefKey = App.getPrefValue("preference.title.payment.deduction",
                                                PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get("Avance"));

        // if it is an advance, we process the advance by inscribing the deduction
        for( Iterator iter = term.getDuesDetails().iterator(); iter.hasNext(); ){
            final EmploymentTermination.Detail detail = (EmploymentTermination.Detail)iter.next();
            // A detail counts as an advance when its account number equals the "Avance" deduction
            // preference value.
            if (detail.getAccount() != null && detail.getAccount().getNumber().equals(prefKey)) {
                logger.debug(MessageFormat.format("processTerminationTransactions(): " +
                   "processing advance; advkey={0,number,####}", detail.getRefKey()));

                // this detail describes an advance on salary deduction payment
                // so process its deduction now by loading its advance and
                // inserting the deduction payment
                AdvanceOnSalary advance = (AdvanceOnSalary) session.load(AdvanceOnSalary.class, detail.getRefKey());

                // Records this payment as a deduction on the advance, with the advance's last
                // deduction amount, which may be null.
                advance.insertDeductionPayment(payment,
                        (advance.getLastDeductionAmount() == null)? null: advance.getLastDeductionAmount());
            }
            // an adjustment is recognized by its description
            else if (detail.getAccount() != null && detail.getDescription().toLowerCase().contains("ajustement")) {
                logger.debug(MessageFormat.format("processTerminationTransactions(): " +
                   "processing adjustment; adjkey={0,number,####}", detail.getRefKey()));
                final PayrollAdjustment adjustment = (PayrollAdjustment) session.load(PayrollAdjustment.class, detail.getRefKey());
                // tie this payment to the adjustment
                adjustment.setPayment(payment);
            }
        }
        // process cash advance and adjustment transactions
        if ((payment.getDeduction() != null) && !payment.getDeduction().isEmpty()){
            // Cash advance and "other" postings run only for a non-empty deduction, with no key
            // suffix.
            if (payment.getDeduction().getCashAdvance() != null)
                    PaymentTaskUtil.cashAdvanceTransactions(payment, session, params, null);
            if (payment.getDeduction().getOther() != null)
                    PaymentTaskUtil.adjustmentTransactions(payment, session, params, null);
        }
    }
    /*=======================================================================*/

    /**
     * Increments eligible employee time benefits, if applicable, for the
     * payment time period.
     */
    private static void incrementTimeBenefits(final Payment payment,
                                              final Session session,
                                              final Map params)
    throws Exception {
        // load the employee
        final Employee employee = (Employee)session.load(Employee.class, payment.getPayee().getKey());

        //-- bail out if no time benefits; no errors since this might occur in normal operations
        if ( (employee.getTimeBenefits() == null) || employee.getTimeBenefits().isEmpty()) return;

        // The first result of this named query is used as the rank passed to each
        // benefit.
        final Collection refs =
            session.getNamedQuery("number_of_times_employee_is_referred_to_in_organigramme")
            .setParameter("empKey", employee.getKey(), Hibernate.LONG)
            .list();

        // With no rows the count stays 0. The first row must be a Long, or the cast fails.
        Long rank = Long.valueOf(0);
        if (refs != null && !refs.isEmpty()){
            rank = (Long) refs.toArray()[0];
        }

        for (Iterator iter = employee.getTimeBenefits().iterator(); iter.hasNext();){
            final TimeBenefit tbenefit = (TimeBenefit) iter.next();
            // Every time benefit of the employee is auto-incremented for the payment's time
            // period.
            tbenefit.autoIncrement(payment.getTimePeriod(),
                                   rank.intValue(),
                                   (String)params.get("currentUser"));
        }
    }
}

//EOF
