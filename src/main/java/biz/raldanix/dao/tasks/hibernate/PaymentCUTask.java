/*
 * Loads, creates, updates, soft-deletes and hard-deletes Payment rows through Hibernate, adjusting
 * bank balances and account transactions along the way. load, create, update and delete each build
 * an anonymous DBTransaction: execute stores the bean in dbbean, then super.execute hands a
 * session to trxOperation, where the work is done. incinerate, updateAllPrinted, updatePayments
 * and createAll instead get a session from SessionManager, call trxBegin, do the work and call
 * trxCommit; every catch calls trxRollback and rethrows an IsManException. Balancing goes through
 * PaymentTaskUtil, and postings go through AccountTrxWriter.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.dao.hibernate.ExceptionHandler;
import biz.raldanix.dao.hibernate.HibernateUtils;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.dao.tasks.hibernate.helpers.AccountTrxWriter;
import biz.raldanix.dao.tasks.hibernate.helpers.CheckSheetInventoryAgency;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManFatalException;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;

/**
 * Task to load, create, update or delete a payment object
 *
 *
 */
public class PaymentCUTask extends DAOTaskDispatcher {

  /**
	 * logger
	 */
	private static final Log logger = LogFactory.getLog(PaymentCUTask.class);

  /**
	 * *******************************************************************
	 * Static variables
	 * *******************************************************************
	 */
  @SuppressWarnings("unchecked")
  private static final Class ENTITY_CLASS = Payment.class;

  /*
	 * Task names
	 */
  public static final String UPDATE_ALL_PRINTED_TASK = "updateAllPrinted";
  /**
   * Each task-name constant equals the name of one static method in this class, and the same
   * string is used in that method's log messages.
   */
  public static final String UPDATE_PAYMENTS_TASK = "updatePayments";
  public static final String CREATE_ALL_TASK = "createAll";
  public static final String LOAD_TASK = "load";
  public static final String CREATE_TASK = "create";
  public static final String UPDATE_TASK = "update";
  public static final String DELETE_TASK = "delete";
  public static final String INCINERATE_TASK = "incinerate";

  /**
	 * load - load all payments in process
	 *
	 * @param starterTaskData
	 * @param taskInputs
	 * @return Collection containing all payment objects
	 * @throws IsManException
	 */
  public static Collection load(Object starterTaskData, final Map<String, Object> taskInputs)
      throws IsManException {

    logger.debug("load(): loading payments in process");
    return (Collection<Payment>) new DBTransaction() {

      @SuppressWarnings("unchecked")
      @Override
      protected Object trxOperation(Session session) throws Exception {
        // The named query is fetched only for its HQL text, which is then run as a new query on
        // the same session.
        String queryString = session.getNamedQuery("payments_in_process").getQueryString();
        logger.debug("--> getting the payments");
        Collection<Payment> payments = session.createQuery(queryString).list();

        logger.debug("--> loading a payee for each payment");

        // The count is logged only for a non-empty result; an empty list is still returned as it
        // is.
        if (payments != null && !payments.isEmpty()) {

          logger.debug("--> number of payments found: " + payments.size());
        }
        return payments;
      }
    }.execute(ENTITY_CLASS);
  }

  /**
	 * create - save one payment to the database and load it back in memory
	 * validate that the check stock numbers still exist
	 *
	 * @param databean
	 * @param taskInputs
	 * @return Collection containing one payment
	 * @throws IsManException
	 */
  public static Collection create(Object databean, final Map<String, Object> taskInputs) throws IsManException {
    logger.debug("create(..): creating databean");
    return (Collection<Payment>) new DBTransaction() {

      @SuppressWarnings({"rawtypes", "unchecked"})
      @Override
      public Object execute(Class classOfBeans) throws IsManException {
        // A null bean fails here, before any clone is made or transaction started.
        if (databean == null)
          throw new IsManException("empty databean");

        Object clone;
        try {
          // The clone, not the caller's bean, becomes dbbean, so the object that is saved and
          // returned is a separate instance from the argument.
          clone = ((DatabeanImpl) databean).clone();
        } catch (CloneNotSupportedException e) {
          // Cloning failure is logged and reported as an IsManException carrying the original
          // message.
          logger.error("Errors found:", e);
          throw new IsManException(e.getMessage());
        }

        logger.debug("-->TASK create(): casting the clone payment");
        dbbean = (Databean) clone;
        return super.execute(classOfBeans);
      }

      @Override
      protected Object trxOperation(Session session) throws Exception {
		
		// onCreate must run before save, so parent type, bank account, withdrawal balancing and
		// the creation audit trail are already on the bean when it is inserted.
		onCreate((Payment)dbbean, session);
        /*
         * make sure to store the new object
         */
        logger.debug("TASK create(): saving requested bean");

        // save returns the generated identifier, which is the only way the reload below can find
        // the new row.
        Serializable savedKey = session.save(dbbean);

        /*
				 * reload the saved object from the session
				 */
        Collection<Payment> result = new ArrayList<Payment>();
        // session.get with the saved key returns the session's instance of the new payment,
        // wrapped in a one-element collection.
        result.add((Payment) session.get(Payment.class, savedKey));
        return result;
      }


      /*
			 * no implementation needed here
			 */
      @Override
      public void initialize(Object trxInputs, Object[] otherInputs) throws Exception {
      }

    }.execute(ENTITY_CLASS);

  }

  /**
	 * update - save only one payment to the database and reload it back in
	 * memory validate that the check stock numbers still exist
	 *
	 * @param databean
	 * @param taskInputs
	 * @return Collection containing one payment
	 * @throws IsManException
	 */
  public static Collection update(Object databean, final Map<String, Object> taskInputs) throws IsManException {
    logger.debug("TASK " + UPDATE_TASK + "(): entering");

    return (Collection<Payment>) new DBTransaction() {

      @SuppressWarnings({"rawtypes", "unchecked"})
      @Override
      public Object execute(Class classOfBeans) throws IsManException {
        if (databean == null)
          throw new IsManException("empty databean");

        // Unlike create, no clone is taken here: the caller's bean itself is passed to
        // session.update.
        dbbean = (Databean) databean;
        return super.execute(classOfBeans);
      }

      @Override
      protected Object trxOperation(Session session) throws Exception {
        Payment oldPayment = (Payment) dbbean;

        /*
				 * Rebalance accounts
				 */
        Payment newPayment = PaymentTaskUtil.generateTransactionEntries(oldPayment, session, taskInputs);

        // generateTransactionEntries may return null, and then the original payment is updated.
        // Otherwise the returned payment replaces dbbean, so both the update and the reload use
        // its key.
        if (newPayment == null)
          session.update(oldPayment);
        else {
          dbbean = newPayment;
          session.update(dbbean);
        }
        /*
				 * reload the updated object from the session
				 */
        logger.debug("TASK " + UPDATE_TASK + "(): reloading updated payment..");
        Collection<Payment> result = new ArrayList<Payment>();
        // Reloads by dbbean's key, which is the replacement payment's key when one was returned.
        result.add((Payment) session.get(Payment.class, dbbean.getKey()));
        return result;
      }

    }.execute(ENTITY_CLASS);
  }

  /**
	 * delete - marks one payment as deleted and reverses its account
	 * transactions
	 *
	 * @param databean
	 * @param taskInputs
	 * @return an empty collection
	 * @throws IsManException
	 */
  public static Collection delete(Object databean, final Map<String, Object> taskInputs) throws IsManException {

    return (Collection<Payment>) new DBTransaction() {

      @SuppressWarnings({"rawtypes", "unchecked"})
      @Override
      public Object execute(Class classOfBeans) throws IsManException {
        if (databean == null)
          throw new IsManException("empty databean");
        dbbean = (Databean) databean;
        return super.execute(classOfBeans);
      }

      @Override
      protected Object trxOperation(Session session) throws Exception {

        logger.debug("-->TASK " + DELETE_TASK + "(): starting a transaction");

        Payment payment = (Payment) dbbean;
        // taskInputs must not be null here, because currentUser is read from it for all account
        // stamps.
        String userstamp = (String) taskInputs.get("currentUser");

        // This time is used only to stamp the bank account in the withdrawn branch.
        Date datestamp = Calendar.getInstance().getTime();

        /*
				 * balance all bank accounts including a negating transaction for
				 * the bank account
				 */
        PaymentTaskUtil.controlBalanceBankDeposit(payment, null, session, taskInputs);

        // Postings are reversed only for a payment that has a check number and is not voided; any
        // other payment is just flagged as deleted below.
        if (payment.hasCheckNo() && !payment.isVoided()) {
          // Used as the description of each reversing transaction, and appended directly, without
          // a separator, to each logTrx label.
          final String DESCRIPTION = "EFFACÉ";
          // Both accounts are loaded by key through this session, so the stamps and postings land
          // on instances the session tracks.
          Account creditAccount = (Account) session.load(Account.class, payment.getCreditAccount().getKey());
          Account debitAccount = (Account) session.load(Account.class, payment.getDebitAccount().getKey());

          // For a withdrawn payment, the bank account is the credit account's auto credit account;
          // net amount is debited to it, then the withdrawn flag is cleared.
          if (payment.isWithdrawn()) {
            BankAccount bankAccount = (BankAccount) session.load(BankAccount.class, 
                ((GLAccount) creditAccount).getAutoCreditAccount().getKey());
            bankAccount.setUserstamp(userstamp);
            bankAccount.setDatestamp(datestamp);

            // A fresh writer is created for each posting from the payment and the session, and its
            // result is logged on the payment under the given label.
            payment.logTrx(AccountTrxWriter.createWriter(payment, session).setAccount(bankAccount)
                .setAmount(payment.getNetAmount()).post(AccountTrx.DEBIT, DESCRIPTION),
                "BANK ACCOUNT TRX" + DESCRIPTION);

            payment.setWithdrawn(false);
          }

          /*
					 * Stamp both accounts with the current user
					 */
          creditAccount.stampBean(userstamp);
          // Both accounts are stamped with the current user before their reversing postings are
          // written.
          debitAccount.stampBean(userstamp);

          // Credit account gets a DEBIT and debit account a CREDIT of the net amount, the opposite
          // directions of the approval postings in PaymentApprovalTask.
          payment.logTrx(
              AccountTrxWriter.createWriter(payment, session).setAccount(creditAccount)
                  .setAmount(payment.getNetAmount()).post(AccountTrx.DEBIT, DESCRIPTION),
              "CREDIT ACCOUNT TRX" + DESCRIPTION);

          payment.logTrx(
              AccountTrxWriter.createWriter(payment, session).setAccount(debitAccount).setAmount(payment.getNetAmount())
                  .post(AccountTrx.CREDIT, DESCRIPTION),
              "DEBIT ACCOUNT TRX" + DESCRIPTION);

        }
        // Soft delete: the row stays in the database, flagged deleted and inactive.
        payment.setDeleted(true);
        payment.setActive(false);
        session.update(payment);

        return new ArrayList<Payment>();
      }

      // initialize has an empty body; this task needs only dbbean and taskInputs.
      @Override
      public void initialize(Object trxInputs, Object[] otherInputs) throws Exception {
      }

    }.execute(ENTITY_CLASS);

  }

  /**
	 * incinerate - reverses the account transactions of one payment and
	 * removes it from the database
	 *
	 * @param databean
	 * @param taskInputs
	 * @return an empty collection
	 * @throws IsManException
	 */
  @SuppressWarnings("unchecked")
  public static Collection incinerate(Object databean, Map<String, Object> taskInputs) throws IsManException {

    SessionManager.Handle trxHandle = SessionManager.Handle.getInstance();
    Session session = SessionManager.getSession(ENTITY_CLASS, trxHandle);

    logger.debug("TASK " + INCINERATE_TASK + "(): entering");

    try {
      // The null check is inside the try, so it goes through the IsManException catch, which calls
      // trxRollback and rethrows.
      if (databean == null)
        throw new IsManException("empty databean");

      logger.debug("-->TASK " + INCINERATE_TASK + "(): starting a transaction");

      SessionManager.trxBegin(trxHandle);

      Payment payment = (Payment) databean;
      String userstamp = (String) taskInputs.get("currentUser");

      Date datestamp = Calendar.getInstance().getTime();

      /*
			 * balance all bank accounts including a negating transaction for the
			 * bank account
			 */
      PaymentTaskUtil.controlBalanceBankDeposit(payment, null, session, taskInputs);

      // Same reversal as delete, but the postings are not logged on the payment and the withdrawn
      // flag is not changed; the row itself is removed further down.
      if (payment.hasCheckNo() && !payment.isVoided()) {
        final String DESCRIPTION = "EFFACÉ";
        Account creditAccount = (Account) session.load(Account.class, payment.getCreditAccount().getKey());
        Account debitAccount = (Account) session.load(Account.class, payment.getDebitAccount().getKey());

        if (payment.isWithdrawn()) {
          BankAccount bankAccount = (BankAccount) session.load(BankAccount.class,
              ((GLAccount) creditAccount).getAutoCreditAccount().getKey());
          bankAccount.setUserstamp(userstamp);
          bankAccount.setDatestamp(datestamp);

          AccountTrxWriter.createWriter(payment, session).setAccount(bankAccount).setAmount(payment.getNetAmount())
              .post(AccountTrx.DEBIT, DESCRIPTION);
        }

        // Accounts are stamped field by field here, with the shared datestamp, rather than through
        // stampBean.
        creditAccount.setUserstamp(userstamp);
        creditAccount.setDatestamp(datestamp);

        debitAccount.setUserstamp(userstamp);
        debitAccount.setDatestamp(datestamp);

        AccountTrxWriter.createWriter(payment, session).setAccount(creditAccount).setAmount(payment.getNetAmount())
            .post(AccountTrx.DEBIT, DESCRIPTION);

        AccountTrxWriter.createWriter(payment, session).setAccount(debitAccount).setAmount(payment.getNetAmount())
            .post(AccountTrx.CREDIT, DESCRIPTION);
      }

      // For example, this gives "from biz.raldanix.account.Payment where key=?". The row is read
      // again, so the instance held by this session is deleted rather than the bean that was
      // passed in.
      String hql = MessageFormat.format("from {0} where key=?", Payment.class.getName());
      Query query = session.createQuery(hql);
      // The single positional parameter, index 0, is bound to the payment key as a long.
      query.setParameter(0, payment.getKey(), Hibernate.LONG);

      List<Payment> payments = query.list();
      // Only the first match is deleted; with no match nothing is removed, yet the reversing
      // postings are still committed.
      if (payments != null && !payments.isEmpty())
        session.delete(payments.get(0));

      SessionManager.trxCommit(trxHandle);
      logger.debug("TASK " + INCINERATE_TASK + "(): transaction committed");

    } catch (IsManException e) {
      // IsManException is rolled back and rethrown unchanged; other exceptions are wrapped with
      // the task name prefixed.
      SessionManager.trxRollback(trxHandle);
      throw e;

    } catch (Exception e) {
      SessionManager.trxRollback(trxHandle);
      logger.error("TASK " + INCINERATE_TASK + "(): error encountered", e);
      throw new IsManException("TASK " + INCINERATE_TASK + "(): error encountered : " + e.getMessage());
    }

    return new ArrayList<Payment>();
  }

  /**
	 * updateAllPrinted - Updates the printed payments, generating their
	 * transaction entries before saving them.
	 *
	 * @param unused
	 * @param params
	 * @return an empty collection
	 * @throws IsManException
	 */
  public static Collection updateAllPrinted(Object unused, Map<String, Object> params) throws IsManException {
    SessionManager.Handle trxHandle = SessionManager.Handle.getInstance();
    Session session = SessionManager.getSession(ENTITY_CLASS, trxHandle);
    List<Payment> payments = new ArrayList<Payment>();

    logger.debug("TASK " + UPDATE_ALL_PRINTED_TASK + "(): entering");

    try {
      // A null params fails inside the try, so it goes through the IsManException catch with a
      // rollback.
      if (params == null)
        throw new IsManException("Necessary parameters were not set.");

      logger.debug("-->TASK " + UPDATE_ALL_PRINTED_TASK + "(): starting a transaction");
      SessionManager.trxBegin(trxHandle);

      // Payments are copied into a fresh list; without a payments key the list stays empty and the
      // loop commits an empty transaction.
      if (params.containsKey("payments"))
        payments.addAll((Collection<Payment>) params.get("payments"));

      if (payments == null)
        throw new IsManException("No payments to update");

      for (Payment payment : payments) {
        // Same rebalancing rule as update: null means keep the original payment, otherwise the
        // returned payment is the one updated.
        Payment newPayment = PaymentTaskUtil.generateTransactionEntries(payment, session, params);

        if (newPayment == null) {
          session.update(payment);
          HibernateUtils.emptyTrash(payment, session);
        } else {
          // emptyTrash is given the original payment in both branches, even when newPayment is the
          // one updated.
          session.update(newPayment);
          HibernateUtils.emptyTrash(payment, session);
        }
      }

      SessionManager.trxCommit(trxHandle);
      logger.debug("TASK " + UPDATE_ALL_PRINTED_TASK + "(): transaction committed");

    } catch (JDBCException e) {
      SessionManager.trxRollback(trxHandle);
      ExceptionHandler.handleExceptions(e);
      throw new IsManException("error.isman.performTask");

    } catch (StaleObjectStateException e) {
		SessionManager.trxRollback(trxHandle);
		logger.debug("TASK " + UPDATE_ALL_PRINTED_TASK + "(): handling StaleObjectStateException", e);
		throw new IsManException("error.isman.staleObject");

    } catch (IsManException e) {
      SessionManager.trxRollback(trxHandle);
      throw e;

    } catch (HibernateException e) {
      SessionManager.trxRollback(trxHandle);
      logger.error("TASK " + UPDATE_ALL_PRINTED_TASK + "(): error encountered", e);
      throw new IsManException(e.getMessage());

    } catch (IsManFatalException e) {
      SessionManager.trxRollback(trxHandle);
      logger.error("TASK " + UPDATE_ALL_PRINTED_TASK + "(): error encountered", e);
      throw new IsManException(e.getMessage());

    } catch (Exception e) {
      SessionManager.trxRollback(trxHandle);
      logger.error("TASK " + UPDATE_ALL_PRINTED_TASK + "(): error encountered", e);
      throw new IsManException(e.getMessage());
    }

    return new ArrayList<Payment>();
  }

  /**
	 * update Payments -- updates each payment and takes out its check sheet
	 * when needed, reporting the progress.
	 *
	 * @param unused
	 * @param params
	 * @return an empty collection
	 * @throws IsManException
	 */
  @SuppressWarnings("unchecked")
  public static Collection updatePayments(Object unused, Map<String, Object> params) throws IsManException {
    SessionManager.Handle trxHandle = SessionManager.Handle.getInstance();
    Session session = SessionManager.getSession(ENTITY_CLASS, trxHandle);
    List<Payment> payments = new ArrayList<Payment>();

    logger.debug("TASK " + UPDATE_PAYMENTS_TASK + "(): entering");

    // These checks run before the try, so a failure throws without any rollback call, before the
    // transaction begins.
    if (params == null)
      throw new IsManException("Necessary parameters were not set.");

    if (params.containsKey("payments"))
      payments.addAll((Collection<Payment>) params.get("payments"));

    if (payments == null)
      throw new IsManException("No payments to update");

    try {
      /*
			 * Update all payments in one transaction.
			 */
      logger.debug("-->TASK " + UPDATE_PAYMENTS_TASK + "(): starting a transaction");
      SessionManager.trxBegin(trxHandle);

      // The progress ID defaults to the task name unless the caller supplies progressID, so
      // callers can track their own progress bar.
      String progressID = UPDATE_PAYMENTS_TASK;
      if (params.containsKey("progressID"))
        progressID = (String) params.get("progressID");

      // Progress is sized to the payment count and advanced once per processed payment; on failure
      // it stops at the last finished payment.
      App.initProgress(payments.size(), progressID);

      for (Payment payment : payments) {
        /*
				 * Take out the check sheet of the reloaded payment if needed
				 */
        session.update(payment);
        onUpdate((Payment) session.get(Payment.class, payment.getKey()), session);
        session.update(payment);

        HibernateUtils.emptyTrash(payment, session);

        // Progress is advanced only after the payment's update and trash handling succeed.
        App.incProgress(progressID);
      }

      SessionManager.trxCommit(trxHandle);
      logger.debug("TASK " + UPDATE_PAYMENTS_TASK + "(): transaction committed");

    } catch (JDBCException e) {
      SessionManager.trxRollback(trxHandle);
      ExceptionHandler.handleExceptions(e);
      throw new IsManException("error.isman.performTask");

    } catch (StaleObjectStateException e) {
      SessionManager.trxRollback(trxHandle);
      logger.debug("TASK " + UPDATE_PAYMENTS_TASK + "(): handling StaleObjectStateException", e);
      throw new IsManException("error.isman.staleObject");

    } catch (IsManException e) {
      SessionManager.trxRollback(trxHandle);
      throw e;

    } catch (Exception e) {
      SessionManager.trxRollback(trxHandle);
      logger.error("TASK " + UPDATE_PAYMENTS_TASK + "(): error encountered", e);
      throw new IsManException(e.getMessage());
    }

    return new ArrayList<Payment>();
  }

  /**
	 * createAll - creates all payment objects to the database and loads them
	 * back in memory validate that the check stock numbers still exist
	 *
	 * @param payments
	 * @param params
	 * @return Collection<Payment>
	 * @throws IsManException
	 */
  @SuppressWarnings("unchecked")
  public static Collection createAll(Object payments, Map<String, Object> params) throws IsManException {
    SessionManager.Handle trxHandle = SessionManager.Handle.getInstance();
    Session session = SessionManager.getSession(ENTITY_CLASS, trxHandle);
    List<Payment> result = new ArrayList<Payment>();

    logger.debug("TASK " + CREATE_ALL_TASK + "(): entering");

    // Anything other than a Collection, including null, is rejected before a transaction starts.
    if (payments == null || !(payments instanceof Collection<?>))
      throw new IsManException("This operation is expecting a collection of payments.");

    Collection<Payment> paymentList = (Collection<Payment>) payments;

    // An empty collection is rejected by the else branch, with a no-payments-to-update message.
    if (paymentList != null && !paymentList.isEmpty()) {
      try {
        logger.debug("-->TASK " + CREATE_ALL_TASK + "(): starting a transaction");
        SessionManager.trxBegin(trxHandle);

        // params must not be null; a null fails here inside the try and surfaces through the
        // generic catch as an IsManException.
        String userstamp = (String) params.get("currentUser");
        Serializable savedKey = null;

        for (Payment payment : paymentList) {
          BankAccount anyBankAccount = null;
          // Parent type is copied from the payee's key type, as in onCreate.
          payment.setParentType(payment.getPayee().getKeyType());

          /*
					 * Balance payment and bank account
					 */
          PaymentTaskUtil.controlBalanceBankWithdrawal(payment, anyBankAccount, session);

          payment.stampBean(userstamp); // explicitly setting userstamp

          /*
					 * Fall back to the auto credit account of the credit account
					 */
          if (anyBankAccount == null) {
            // anyBankAccount is still null here, since Java passes the reference by value, so the
            // bank account comes from the credit account's auto credit account, cast to
            // BankAccount.
            anyBankAccount = (BankAccount) payment.getCreditAccount().getAutoCreditAccount();
          }

          // The bank account is replaced only when a candidate exists and differs from the current
          // one by sameAs.
          if ((anyBankAccount != null) && !anyBankAccount.sameAs(payment.getBankAccount())) {
            payment.setBankAccount(anyBankAccount);
          }

          // The audit entry records the user just stamped and the text of the net amount's
          // replica.
          payment.insertAuditTrail(payment.getUserstamp(), AuditTrailMessages.PAYMENT_CREATED, 
              payment.getNetAmount().replica().toString());

          /*
					 * make sure to store the new object
					 */
          logger.debug("TASK " + CREATE_ALL_TASK + "(): saving requested bean");

          // Each payment is saved, then reloaded by its new key, so the result holds the session's
          // instances in input order.
          savedKey = session.save(payment);

          result.add((Payment) session.get(Payment.class, savedKey));
        }

        SessionManager.trxCommit(trxHandle);
        logger.debug("TASK " + CREATE_ALL_TASK + "(): transaction committed");

      } catch (JDBCException e) {
        SessionManager.trxRollback(trxHandle);
        ExceptionHandler.handleExceptions(e);
        throw new IsManException("error.isman.performTask");

      } catch (StaleObjectStateException e) {
        SessionManager.trxRollback(trxHandle);
        logger.debug("TASK " + CREATE_ALL_TASK + "(): handling StaleObjectStateException", e);
        throw new IsManException("error.isman.staleObject");

      } catch (IsManException e) {
        SessionManager.trxRollback(trxHandle);
        throw e;

      } catch (Exception e) {
        SessionManager.trxRollback(trxHandle);
        logger.error("TASK " + CREATE_ALL_TASK + "(): error encountered", e);
        throw new IsManException(e.getMessage());
      }

    } else
      throw new IsManException("TASK " + CREATE_ALL_TASK + "(): No payments to update");

    return result;
  }

  
  
  
  
  /**
	 * Custom code before creating a payment
	 * @param payment
	 * @param session
	 * @throws Exception
	 */
  public static void onCreate(Payment payment, Session session) throws Exception {
    // Parent type follows the payee's key type, and the bank account is always reset to the credit
    // account's auto credit account.
    payment.setParentType(payment.getPayee().getKeyType());
    payment.setBankAccount(payment.getCreditAccount().getAutoCreditAccount());
    
    /*
     * Balance payment and bank account
     */
    PaymentTaskUtil.controlBalanceBankWithdrawal(payment, (BankAccount) payment.getBankAccount(), session);
    // The audit trail uses the userstamp already on the payment; this method sets no stamp of its
    // own.
    payment.insertAuditTrail(payment.getUserstamp(), AuditTrailMessages.PAYMENT_CREATED, payment.getNetAmount().toString());
      
  }
  

  /**
	 * Customize code before updating this payment
	 * @param payment
	 * @param session
	 * @throws Exception
	 */
  private static void onUpdate(Payment payment, Session session) throws Exception {

    // The check sheet is taken out only when a check stock number is present and the sheet is not
    // already checked out, so a second update does not take it out again.
    if (!ConvertUtils.isBlank(payment.getCheckStockNumber()) && !payment.isSheetingCheckedOut()) {
			CheckSheetInventoryAgency.createAgent(payment, session).takeOut();
		}
	}
}
