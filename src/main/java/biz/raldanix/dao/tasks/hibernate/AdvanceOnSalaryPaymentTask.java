/*
 * Creates and removes the payment of an advance on salary, each inside a DBTransaction run for the
 * AdvanceOnSalary class. createPayment works on a clone of the advance: generateTrxEntries records
 * the control-balance withdrawal, check number, debit and credit postings and audit lines, then
 * the payment is saved, read back and merged into the advance. removePayment reverses this on the
 * advance it is given: it returns the money to the control balance, detaches the payment, undoes
 * the cash-out, updates the advance and deletes the payment row by key.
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
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.util.AuditTrailMessages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.Session;

/**
 * Payment tasks specific to the Advance On Salary implementation, 
 * The Advance On Salary has a one-to-one relation with Payment. 
 * For it to work and since there are no one-to-one (Payment->AdvanceOnSalary) mapping 
 * the implementation will not use cascading-update but rather will create and remove the 
 * payment as a separated Task. 
 * 
 */
public class AdvanceOnSalaryPaymentTask extends DAOTaskDispatcher {
	
	private static Log logger = LogFactory.getLog(AdvanceOnSalaryPaymentTask.class);
	
	private static final Class ENTITY_CLASS = AdvanceOnSalary.class;	
	
	public static final String CREATE_PAYMENT_TASK = "createPayment";
    public static final String REMOVE_PAYMENT_TASK = "removePayment";
        
    public static final String CURRENT_USER_PARAM_STRING = "currentUser";

    
	public static Collection createPayment(final Object obj, final Map<String, Object> params) throws IsManException {
		logger.debug("createPayment(..): ");
		if (obj == null)
			throw new IsManException("empty databean");
		
		return (Collection) new DBTransaction() {
			public void initialize(Object obj, Object[] args) throws Exception {}
		
			protected Object trxOperation(Session s) throws Exception {
				
				// Works on the clone rather than on obj; the caller gets back the merged copy
				// inside the returned collection.
				AdvanceOnSalary advance = (AdvanceOnSalary) ((DatabeanImpl) obj).clone();
				Payment p = advance.getPayment();
				
				// Runs before save, so p.isPersistent() inside it shows whether the payment
				// arrived already saved.
				generateTrxEntries(p, advance, s, params);
				
				Serializable id = s.save(p);
				// Reads back by the id that save returned, giving the instance the session holds
				// for it.
				p = (Payment) s.get(Payment.class, id);
				
				// The credit account's auto-credit bank account replaces the payment's bank
				// account only when it exists and differs from it.
				BankAccount ba = (BankAccount) p.getCreditAccount().getAutoCreditAccount();
				if (ba != null && !ba.sameAs(p.getBankAccount()))
					p.setBankAccount(ba);
				logger.debug("createPayment(): Updating the payment object");
				advance.setPayment(p);
				Collection matches = new ArrayList();
				// merge returns the session's managed copy, and that copy is what the caller
				// receives.
				matches.add(s.merge(advance));
				return matches;
			}
		}.execute(ENTITY_CLASS);
	}
	

	
	public static Collection removePayment(Object obj, final Map<String, Object> params) throws IsManException {
		logger.debug("TASK removePayment(): entering");
		if (obj == null)
			throw new IsManException("empty databean");

		return (Collection) new DBTransaction() {
			public void initialize(Object obj, Object[] args) throws Exception {}
		
			protected Object trxOperation(Session s) throws Exception {
				// Unlike createPayment, this changes the advance passed in directly. Both return
				// paths give an empty collection.
				AdvanceOnSalary advance = (AdvanceOnSalary) obj;
				Collection<Payment> matches = new ArrayList<Payment>();
				if (advance.getPayment() == null)
					return matches;
				// The key is read now because the payment is detached from the advance a few lines
				// below.
				Long pid = advance.getPayment().getKey();
				
				advance.setPaymentCreationDate(null);

				
				// --- update balance fields 
				PaymentTaskUtil.controlBalanceBankDeposit(advance.getPayment(), null, s, params);
				// The deposit call above must run while the advance still points at its payment.
				advance.setPayment(null);
				
				// --- update the balance SOTs
				advance.undoCashOut(advance.getUserstamp(), null);
				
				s.update(advance);
				
				// count is the number of rows the bulk statement removed; it is 0 when no payment
				// had that key.
				int count = s.createQuery("DELETE FROM Payment WHERE key=?").setParameter(0, pid, Hibernate.LONG).executeUpdate();
				logger.debug("TASK removePayment(): deleted " + count + " payments");
				
				return matches;
	
			}
		}.execute(ENTITY_CLASS);
	}
	
	
	/** 
	 * ---------------------------------------------------------------------------------- 
	 * generateTransactionEntries()
	 *   
	 * Creates the audit trail, check number and debit/credit account transactions
	 * for the payment of the given advance on salary.
	 * ---------------------------------------------------------------------------------- 
	 */
	protected static void generateTrxEntries(Payment p, AdvanceOnSalary a, Session s, Map<String, Object> params) throws Exception {
		
		logger.debug("---| generateTransactionEntries(): begin...");
		
		GLAccount credit = p.getCreditAccount();
		GLAccount debit = (GLAccount) p.getDebitAccount();

		BankAccount bank = null;
		
		p.setParentType(p.getPayee().getKeyType());  // set the parentType before logging the trx 
		// An advance key of 42 gives Avance ref: 42; a null key fails here.
		String paymentRef = "Avance ref: ".concat(a.getKey().toString());
	
		// --- if the payment is new (not persistent), decrement the control balance bank account
		if (!p.isPersistent()) {
			// Only a payment not yet saved is withdrawn and logged as created, so a payment that
			// is already saved does not get either step again.
			logger.debug("---| generateTransactionEntries(): withdrawing money from control balance");
			PaymentTaskUtil.controlBalanceBankWithdrawal(p, bank, s);
			p.insertAuditTrail(p.getUserstamp(), AuditTrailMessages.PAYMENT_CREATED, paymentRef);
		}

		// --- assign check number
		if (!p.hasCheckNo()) {
			logger.debug("---| generateTransactionEntries(): assigning a CHECK NUMBER");
			CheckNumberAgency.assignNumber(p, s);
		}
	
		// --- handles debit and credit
		if (!p.isPrinted() && !p.isVoided() && !p.isWithdrawn() && p.isApproved()) {
	
			// Postings happen only for an approved payment that is not printed, voided or
			// withdrawn. The debit gets the adjusted gross amount and the credit the net amount,
			// both described as Avance:42 for key 42; then the year-to-date summaries and the
			// approval audit line follow.
			logger.debug("---| generateTransactionEntries(): new AccountTrx on debit and credit");
			
			String description = "Avance:".concat(a.getKey().toString());

			// Each account takes the payment's user and date stamps before its posting is written.
			debit.setUserstamp(p.getUserstamp());
			debit.setDatestamp(p.getDatestamp());
			p.logTrx(AccountTrxWriter
					.createWriter(p, s)
					.setAccount(debit)
					.setAmount(p.getAdjustedGrossAmount())
					.post(AccountTrx.DEBIT, description), "DEBIT ACCOUNT TRX");
	
			credit.setUserstamp(p.getUserstamp());
			credit.setDatestamp(p.getDatestamp());
			p.logTrx(AccountTrxWriter
					.createWriter(p, s)
					.setAccount(credit)
					.setAmount(p.getNetAmount())
					.post(AccountTrx.CREDIT, description), "CREDIT ACCOUNT TRX");
				
			PaymentTaskUtil.incrementYtdSummaries(p, s, params);
	
			p.insertAuditTrail(p.getUserstamp(), AuditTrailMessages.APPROVAL_COMPLETED, paymentRef);
		}
	
		logger.debug("---| generateTransactionEntries(): end");
	}
	

}
