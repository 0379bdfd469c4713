/*
 * Creates, posts and deletes journal-related records. create saves a clone of the given bean as a
 * Payment after a budget check and a bank-balance control. post writes each JournalTrx through
 * AccountTrxWriter and commits before reading the entry back. incinerate undoes the posting of a
 * posted entry and deletes it, in a transaction driven directly through SessionManager. doPost and
 * undoPost take a caller's Session and open no transaction of their own.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.BankAccount;
import biz.raldanix.account.JournalEntry;
import biz.raldanix.account.JournalTrx;
import biz.raldanix.account.Payment;
import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.budget.InsufficientFundsException;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.dao.tasks.hibernate.helpers.AccountTrxWriter;
import biz.raldanix.dao.tasks.hibernate.helpers.BudgetKeeper;
import biz.raldanix.exceptions.IsManException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Journal entry DAO operations dispatched through {@link DAOTaskDispatcher}.
 */
public class JournalEntryTask extends DAOTaskDispatcher
{
    private static final Log logger = LogFactory.getLog(JournalEntryTask.class);
    /**
     * Passed to execute, to SessionManager.getSession and into the HQL built in incinerate.
     */
    private static final Class ENTITY_CLASS = JournalEntry.class;
    public static final String POST_TASK = "post";
    public static final String INCINERATE_TASK = "incinerate";

    @SuppressWarnings("unchecked")
    public static Collection create(Object obj, final Map<String, Object> params) throws IsManException
    {
		logger.debug("create(..): updating databean");
		return (Collection) new DBTransaction() {

			// The incoming bean is cloned and the clone becomes dbbean, so the object saved is not
			// the caller's instance; obj must be a DatabeanImpl.
			public Object execute(Class clazz) throws IsManException {
				if (obj == null) {
					throw new IsManException("empty databean");
				} else {
					Object pmtClone;
					try {
						pmtClone = ((DatabeanImpl) obj).clone();
					} catch (CloneNotSupportedException cnse) {
						logger.error("Errors found:", cnse);
						throw new IsManException(cnse.getMessage());
					}
					logger.debug("-->TASK create(): casting the clone payment");
					dbbean = (Databean) pmtClone;
				}
				return super.execute(clazz);
			}

			protected Object trxOperation(Session session) throws Exception {
				Payment payment = (Payment) dbbean;
				BankAccount bankAccount = null;
				// A refused expense throws InsufficientFundsException before anything is saved.
				BudgetKeeper budget = BudgetKeeper.getInstance(payment, session);
				if (!budget.isExpenseAllowed()) {
					throw new InsufficientFundsException();
				}
				// if an auto bank credit account exists, use it as the
				// payment bank account
				BankAccount autoAccount = (BankAccount) payment.getCreditAccount().getAutoCreditAccount();
				// The auto credit account replaces the bank account only when it differs from the
				// one already set.
				if (autoAccount != null && !autoAccount.sameAs(payment.getBankAccount())) {
					payment.setBankAccount(autoAccount);
				}
				bankAccount = (BankAccount) payment.getBankAccount();
				// The balance control runs against the bank account chosen above, after any
				// replacement.
				PaymentTaskUtil.controlBalanceBankWithdrawal(payment, bankAccount, session);
				logger.debug("TASK create(): saving requested bean");
				Serializable key = session.save(dbbean);
				Collection list = new ArrayList();
				// The saved payment is read back by its new key.
				list.add(session.get(Payment.class, key));
				return list;
			}

			public void initialize(Object key, Object[] args) throws Exception {
			}
		}.execute(ENTITY_CLASS);
	}

    /**
     * Posts all the transactions of a {@link JournalEntry}.
     * 
     * @param object
     *            -- {@link JournalEntry} to post.
     * @param params
     *            -- Map params
     * @return Collection.
     * @throws IsManException
     */
    public static Collection post(Object object, final Map<String, Object> params) throws IsManException
    {
		logger.debug("TASK post(): entering");
		return (Collection) new DBTransaction() {
			// A null object throws IsManException before any transaction work.
			public Object execute(Class clazz) throws IsManException {
				if (object == null) {
					throw new IsManException("empty databean");
				}
				dbbean = (Databean) object;
				return super.execute(clazz);
			}

			protected Object trxOperation(Session session) throws Exception {
				JournalEntry entry = (JournalEntry) dbbean;
				doPost(entry, session);
				session.update(entry);
				// The posting is committed and a fresh session and transaction are opened, so the
				// entry returned below is read anew rather than being the updated instance.
				trxCommit();
				closeSession();
				session = getSession();
				trxBegin();
				logger.debug("TASK update(): reloading updated journal..");
				Collection list = new ArrayList();
				// The read uses JournalEntry.class with the entry's key.
				list.add(session.get(JournalEntry.class, dbbean.getKey()));
				return list;
			}
		}.execute(ENTITY_CLASS);
	}

    @SuppressWarnings("unchecked")
    public static Collection incinerate(Object obj, final Map<String, Object> params) throws IsManException
    {
		// Deletes a journal entry, with its lines, in a transaction managed by hand. Any exception
		// rolls back: an IsManException is rethrown as is, anything else is logged and wrapped.
		// Success returns an empty list.
		SessionManager.Handle handle = SessionManager.Handle.getInstance();
		// The handle ties this session to the begin, commit and rollback calls below.
		Session session = SessionManager.getSession(ENTITY_CLASS, handle);
		logger.debug("TASK incinerate(): entering");
		try {
			if (obj == null) {
				throw new IsManException("empty databean");
			}
			logger.debug("-->TASK incinerate(): starting a transaction");
			SessionManager.trxBegin(handle);
			JournalEntry bean = (JournalEntry) obj;
			// A posted entry first gives back to the budget what its lines took.
			if (bean.isPosted()) {
				// undoPost runs in the same transaction as the delete, so a failure in either one
				// rolls both back through the catch.
				undoPost(bean, session);
			}
			// find the persistent journal entry
			Query query = session.createQuery("from ".concat(ENTITY_CLASS.getName()).concat(" where key=?"));
			query.setParameter(0, bean.getKey(), Hibernate.LONG);
			List list = query.list();
			// When no row matches, nothing is deleted, yet the transaction still commits and an
			// empty list is returned.
			if (list != null && !list.isEmpty()) {
				session.delete(list.get(0));// delete the only 1st entry
			}
			SessionManager.trxCommit(handle);
			logger.debug("TASK incinerate(): transaction committed");
		} catch (Exception e) {
			SessionManager.trxRollback(handle);
			if (e instanceof IsManException) {
				throw (IsManException) e;
			} else {
				logger.error("TASK incinerate(): error encountered", e);
				throw new IsManException("TASK incinerate(): error encountered : "
								+ e.getMessage());
			}
		}
		return new ArrayList();
	}

    /**
     * Posts all {@link JournalTrx} within an {@link JournalEntry}.
     * 
     * @throws IsManException
     */
    public static void doPost(JournalEntry entry, Session session) throws IsManException
    {
		// The writer posts each trx in list order, and the first non-null budget confirmation read
		// after a post is kept. E.g. if trxs A, B and C yield null, X and Y, the budget reference
		// is X; with no trxs or no confirmation it is set to null.
		AccountTrxWriter writer = AccountTrxWriter.createWriter(null, session);
		String budgetConfirmation = null;
		for (JournalTrx trx : entry.getTrxs()) {
			writer.post(trx);
			if (budgetConfirmation == null) {
				budgetConfirmation = writer.getBudgetConfirmation();
			}
		}
		entry.setBudgetRef(budgetConfirmation);
	}

    public static void undoPost(JournalEntry entry, Session session) throws IsManException
    {
		// Each trx is reversed through the writer; the entry's budget reference and posted state
		// are not changed here.
		AccountTrxWriter writer = AccountTrxWriter.createWriter(null, session);
		for (JournalTrx trx : entry.getTrxs()) {
			writer.undoPost(trx);
		}
	}

}
