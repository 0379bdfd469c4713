/*
 * Turns the state of a Payment into ledger postings, bank balance changes, undone side records and
 * payee year-to-date totals, all inside a Hibernate Session the caller supplies. The state can be
 * new, approved, edited after approval, printed, voided or reconciled. generateTransactionEntries
 * is the entry point: it reads the payment's flags, picks one path and hands off to the balancing,
 * posting, voiding and year-to-date helpers. Callers pass a map that holds the acting user under
 * "currentUser" and may hold a shared AccountTrxWriter under "trxwriter". Each AccountTrx posted
 * is logged on the payment under a label such as "CREDIT ACCOUNT TRX", and the rebalancing and
 * reversal methods find earlier postings by those labels. Deduction accounts are resolved through
 * a chain: deduction name, resource key, cached PreferenceSet value, account number.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.CurrencyExchange;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.base.Payee;
import biz.raldanix.base.PayeeImpl;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.dao.tasks.hibernate.helpers.AccountTrxWriter;
import biz.raldanix.dao.tasks.hibernate.helpers.CheckNumberAgency;
import biz.raldanix.dao.tasks.hibernate.helpers.CheckSheetInventoryAgency;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.payroll.ExternalLoan;
import biz.raldanix.payroll.Payroll;
import biz.raldanix.payroll.PayrollAdjustment;
import biz.raldanix.payroll.WithholdingPayment;
import biz.raldanix.payroll.YearToDateSummary;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.web.forms.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.type.Type;

/**
 * Holds only static methods and is final. None of its methods opens, flushes or commits the
 * session. They load, lock and update objects within the session the caller passes in, so the
 * caller decides when the changes become durable.
 */
public final class PaymentTaskUtil {

	/**
	 * Only loadAccount writes to this log, recording a Hibernate failure before wrapping it in an
	 * IsManException.
	 */
	private static Log logger = LogFactory.getLog(PaymentTaskUtil.class);
	
	public static final String UNIQUE_STOCK_NO_CONSTRAINT_NAME = "xukpaymentcheckstocknumber";
	/**
	 * Key in the caller's map under which the acting user's name is read. That name stamps beans,
	 * audit trails and the reconciledBy field.
	 */
	public static final String CURRENT_USER_PARAM_STRING = "currentUser";
	public static final String CHECK_SHEET_NUMBER_PARAM_STRING = "checkSheetPartNumber";
	public static final String PAYMENTS_CONTAINER = "payments";
	
	/**
	 * Caches PreferenceSet instances by the resource key of their title, in a synchronized map
	 * shared by every caller and session. Entries are added by loadPreferenceSet and never removed
	 * in this class, so a set loaded through one session is handed to later sessions as the same
	 * object.
	 */
	private static Map<String, PreferenceSet> prefererenceSets = Collections.synchronizedMap(new HashMap<String, PreferenceSet>());
	/**
	 * Maps a deduction name, as found in a payment's deductions, to the resource key whose value
	 * names the preference that holds the ledger account number.
	 */
	public static final Map<String, String> DEDUCTION_ACCT_PREF_KEYS;
	
	static {
		
		// Filled once at class load. A plain name is the employee-side deduction. The ":depense"
		// suffix is the employer expense side built by employerDeductionAccountTransactions. The
		// ":CONSULTANTS" variants are picked for consultant bonus payments.
		DEDUCTION_ACCT_PREF_KEYS = new HashMap<String, String>();
		
		DEDUCTION_ACCT_PREF_KEYS.put("CAS", "preference.key.payment.deduction.casAccount");
		DEDUCTION_ACCT_PREF_KEYS
			.put("CFGDCT", "preference.key.payment.deduction.cfgdctAccount");
		DEDUCTION_ACCT_PREF_KEYS.put("IRI", "preference.key.payment.deduction.iriAccount");
		DEDUCTION_ACCT_PREF_KEYS.put("ONA", "preference.key.payment.deduction.onaAccount");
		DEDUCTION_ACCT_PREF_KEYS.put("ONA Employeur",
				"preference.key.payment.deduction.onaEmployerAccount");
		// For example, an employer "ONA Employeur" amount is looked up as "ONA Employeur:depense"
		// and resolves to the onaExpenseAccount resource key, while the employee "ONA Employeur"
		// entry above resolves to onaEmployerAccount.
		DEDUCTION_ACCT_PREF_KEYS.put("ONA Employeur".concat(":depense"),
				"preference.key.payment.deduction.onaExpenseAccount");
		DEDUCTION_ACCT_PREF_KEYS.put("Pension",
				"preference.key.payment.deduction.pensionAccount");
		DEDUCTION_ACCT_PREF_KEYS.put("Assurance",
				"preference.key.payment.deduction.insuranceAccount");		
		DEDUCTION_ACCT_PREF_KEYS.put("Assurance Employeur",
				"preference.key.payment.deduction.insuranceAccount");
		DEDUCTION_ACCT_PREF_KEYS.put("Assurance Employeur".concat(":depense"),
				"preference.key.payment.deduction.insuranceEmployerAccount");
		
		DEDUCTION_ACCT_PREF_KEYS.put("TMS Employeur",
				"preference.key.payment.deduction.tmsEmployerAccount");
		DEDUCTION_ACCT_PREF_KEYS.put("TMS Employeur".concat(":depense"),
				"preference.key.payment.deduction.tmsExpenseAccount");
		
		DEDUCTION_ACCT_PREF_KEYS.put("Avance",
				"preference.key.payment.deduction.cashAdvanceAccount");
		DEDUCTION_ACCT_PREF_KEYS.put("OFATMA",
				"preference.key.payment.deduction.ofatmaAccount");
		DEDUCTION_ACCT_PREF_KEYS.put("OFATMA".concat(":depense"),
				"preference.key.payment.deduction.ofatmaExpenseAccount");
		
		DEDUCTION_ACCT_PREF_KEYS.put("Bonus",
				"preference.key.payment.deduction.bonusAccount");
		DEDUCTION_ACCT_PREF_KEYS.put(
				"Bonus".concat(":depense"),
				"preference.key.payment.deduction.bonusExpenseAccount");
		DEDUCTION_ACCT_PREF_KEYS.put(
				"Bonus".concat(":CONSULTANTS"),
				"preference.key.payment.deduction.consultants.bonusAccount");
		// This is the exact key employerDeductionAccountTransactions builds for a consultant
		// bonus: "Bonus" plus ":depense" plus ":CONSULTANTS".
		DEDUCTION_ACCT_PREF_KEYS.put(
				"Bonus".concat(":depense:CONSULTANTS"),
				"preference.key.payment.deduction.consultants.bonusExpenseAccount");
		
		DEDUCTION_ACCT_PREF_KEYS.put("Subvention",
				"preference.key.payment.deduction.salaryAccount");
		DEDUCTION_ACCT_PREF_KEYS.put("Subvention".concat(":depense"),
				"preference.key.payment.deduction.subsidyExpenseAccount");		
		
		DEDUCTION_ACCT_PREF_KEYS.put("Sanction",
				"preference.key.payment.deduction.sanctionAccount");
		
		DEDUCTION_ACCT_PREF_KEYS.put("Pret externe",
				"preference.key.payment.deduction.loanAccount");
	}
	
	
	/**
	 * @param payment a transaction for a payee
	 * @param session
	 * @param hiddenValues
	 * @return the payment to print, or <code>null</code>
	 * @throws Exception
	 */
	protected static Payment generateTransactionEntries(
			final Payment payment, final Session session,
			final Map<String, Object> hiddenValues) throws Exception {
		
		// Only the withholding-with-interest path and the void path assign a payment here; every
		// other path returns null.
		Payment payment2print = null;
		
		// Two cases return before any writer is created or state is touched: a reconciled payment
		// with no pending reconciliation change, and a void that already has a void date.
		if (payment.isReconciled() && !payment.isReconciliationRequested()) {
			return null;
		}
		// voidPayment sets the void date, so once a void has been processed, later passes for the
		// same payment stop here.
		if (payment.isVoided() && payment.getVoidDate() != null) {
			return null;
		}
		final String currentUser = (String) hiddenValues.get(CURRENT_USER_PARAM_STRING);
		GLAccount creditAccount = payment.getCreditAccount();
		GLAccount debitAccount = (GLAccount) payment.getDebitAccount();
		// Always null in this method. Each bank helper that receives it falls back to the credit
		// account's automatic credit account.
		final BankAccount prevBankAcct = null;
		// The writer is kept in the map so every posting of this pass shares one writer.
		// balanceAccounts, the deduction helpers and reverseAllTransactions read it back from the
		// same "trxwriter" key.
		AccountTrxWriter trxwriter = (AccountTrxWriter) hiddenValues.get("trxwriter");
		if (trxwriter == null) {
			trxwriter = AccountTrxWriter.createWriter(payment, session);
			hiddenValues.put("trxwriter", trxwriter);
		}
		
		// A payment not yet persisted only has its net amount withdrawn from the bank's control
		// balance and its creation audited. The two-argument controlBalanceBankWithdrawal acts
		// only for such payments. No ledger entry is written until the saved payment comes back
		// approved.
		if (!payment.isPersistent()) {
			payment.setParentType(payment.getPayee().getKeyType());
			PaymentTaskUtil.controlBalanceBankWithdrawal(
					payment, prevBankAcct, session);
			payment.insertAuditTrail(payment.getUserstamp(),
					AuditTrailMessages.PAYMENT_CREATED, payment
					.getNetAmount().toString());
			return null;
		}
		// First, see if we are dealing with a full approval request
		// but has a check no already.
		else if (payment.hasCheckNo() && payment.isCompleteApprovalRequest()) {
			// The payment already has a check number, so the posting block below, which needs a
			// payment without one, is skipped. Only the payee's year-to-date totals and the audit
			// trail change here.
			PaymentTaskUtil.incrementYtdSummaries(payment, 
					session, hiddenValues);
			payment.insertAuditTrail(currentUser,
					AuditTrailMessages.APPROVAL_COMPLETED,
					payment.getNetAmount().toString());
		}
		// edge case: payment has a check # but is no longer partially approved
		// or it is partially approved but we received another full partial 
		// approval request
		else if (payment.hasCheckNo() 
				&& (!payment.isPartiallyApproved() || payment.isPartialApprovalRequest())) {
			// Amounts or accounts may have changed since the first posting. The bank control
			// balance and the logged credit, debit and other entries are therefore brought in line
			// before the approval outcome is recorded.
			PaymentTaskUtil.balanceAccounts(
					payment, debitAccount, creditAccount, session, hiddenValues);
			if (payment.isRemovingAllApprovals()) {
			
				// Removing every approval takes the payment back out of the payee totals that
				// incrementYtdSummaries added when it was approved.
				PaymentTaskUtil.decrementYtdSummaries(
						payment, session, hiddenValues);
				payment.insertAuditTrail(currentUser,
						AuditTrailMessages.APPROVAL_REMOVED,
						payment.getNetAmount().toString());
			
			} else {
				payment.insertAuditTrail(currentUser,
						AuditTrailMessages.APPROVAL_PARTIALLY_REMOVED,
						payment.getNetAmount().toString());
			}
		} 
		// edge case: if payment has been persisted but no
		// check no. is assigned and the approval request is partial
		// but it is the first one, balance the bank account control
		else if (!payment.hasCheckNo() && payment.isPersistent()
				&& (!payment.isPartiallyApproved()
						|| (payment.isPartialApprovalRequest() && payment.isFirstApproval()))) {

			// Before a check number exists, only the bank account's control balance follows amount
			// or bank changes; no ledger entries exist yet to correct.
			PaymentTaskUtil.balanceBankAccountControl(payment, creditAccount,
					session, hiddenValues);
		}
		// A payment with a check stock number whose sheet has not yet been checked out has that
		// sheet taken out of inventory on this pass, whatever branch ran above.
		if (!ConvertUtils.isBlank(payment.getCheckStockNumber())
				&& !payment.isSheetingCheckedOut()) {
			final CheckSheetInventoryAgency inventoryAgent = CheckSheetInventoryAgency
					.createAgent(payment, session);
			inventoryAgent.takeOut();
		}
		
		// When a reconciliation change is handled, this pass does nothing else. Approval posting,
		// bank withdrawal and voiding wait for a later call.
		if (!PaymentTaskUtil
				.reconciliationTrxs(payment, session, hiddenValues)) {
			
			// an approved payment that is not yet printed, voided, withdrawn
			// or numbered gets a check number and its account transactions
			if (!payment.isPrinted() && !payment.isVoided() && !payment.isWithdrawn() 
					&& payment.isApproved() && !payment.hasCheckNo()) {
				
				// incrementYtdSummaries acts only when the payment has a check number, so the
				// number is assigned before the postings and totals on this path.
				CheckNumberAgency.assignNumber(payment, session);
				
				// With batch key 42 the memo reads "Lot:42"; without a batch key the postings
				// carry no memo.
				String memo = null;		
				if (payment.getBatchKey() != null) {
					memo = "Lot:".concat(payment.getBatchKey().toString());
				}

				// A withholding payment that refers to its origin record takes its own posting
				// path, which may return a reloaded payment to print.
				if (payment.getOriginRef() != null
						&& payment.getType().isWithholdingPayment()) {
					payment2print = withholdingPaymentTransactions(
						payment, debitAccount, creditAccount, session,
						hiddenValues);
				} else {	
					// The debit amount is converted into the debit account's currency when that
					// differs from the payment's net currency. The credit posting below uses the
					// net amount without conversion.
					final Money amountMoneyDebit = 	
						PaymentTaskUtil.convertCurrency(payment, debitAccount,
								payment.getDebitAccountTrxAmount(), session);					
					// The labels "DEBIT ACCOUNT TRX" and "CREDIT ACCOUNT TRX" are the keys that
					// balanceDebitAccount and balanceCreditAccount later use to find these
					// postings.
					payment.logTrx(
						trxwriter.setAccount(debitAccount).setAmount(amountMoneyDebit).post(AccountTrx.DEBIT,
								memo), "DEBIT ACCOUNT TRX");
					// The budget confirmation is read right after the debit posting and before the
					// writer is reused for the credit posting.
					payment.setBudgetRef(trxwriter.getBudgetConfirmation());
					payment.logTrx(
							trxwriter.setAccount(creditAccount).setAmount(payment.getNetAmount()).post(AccountTrx.CREDIT,
									memo), "CREDIT ACCOUNT TRX");

					// Extra entries are posted through the same writer, each converted to its own
					// account's currency.
					PaymentTaskUtil.writeOtherTrxs(payment, trxwriter, session);
					PaymentTaskUtil.incrementYtdSummaries(payment, 
							session, hiddenValues);
					payment.insertAuditTrail(currentUser,
							AuditTrailMessages.APPROVAL_COMPLETED,
							payment.getNetAmount().toString());
				}
				
			// if payment is marked as printed && not voided 
			// && not already withdrawn && it has a printer name,
			// then remove the funds from the account
			} else if (payment.isPrinted() && !payment.isVoided() 
					&& !payment.isWithdrawn() && !ConvertUtils.isBlank(payment.getPrinterUsername())) {
			
				// A printed payment that is neither withdrawn nor voided, and that has a printer
				// user, now takes its net amount out of the bank ledger. The withdrawn flag set
				// there keeps later passes from doing it again.
				PaymentTaskUtil.ledgerBalanceBankWithdrawal(payment,
						creditAccount, prevBankAcct, session, hiddenValues);
				// Deductions are posted with CREDIT on this path. Employer contributions are then
				// posted as DEBIT by employerDeductionAccountTransactions.
				if (payment.getDeduction() != null
						&& !payment.getDeduction().isEmpty()) {
					PaymentTaskUtil.deductionAccountTransactions(
						payment, session, hiddenValues, AccountTrx.CREDIT);
				}
			} else if (payment.isVoided() && payment.getVoidDate() == null 
					&& !payment.isReconciled()) {
				// A void is handled once: voidPayment dates it, and the early return at the top
				// stops any repeat. Reconciled payments are never voided here.
				payment2print = PaymentTaskUtil.voidPayment(
						payment, creditAccount, prevBankAcct, session, hiddenValues);
			}
		}
		// Null unless the withholding or void path supplied a payment instance to print.
		return payment2print;
	}


	/**
	 * @param aPayment
	 * @param anAccount
	 * @return
	 * @throws IsManException 
	 */
	public static Money convertCurrency(final Payment aPayment,
			final Account anAccount,
			final Money aMoneyToConvert,
			final Session session) throws IsManException {
		
		// Holds either the rate stored on the payment or a freshly looked-up rate.
		CurrencyExchange exchange;
		Money convertedMoney = aMoneyToConvert;
		// Conversion happens only when the account has a currency code and that code differs from
		// the payment's net currency; otherwise the input Money comes back as is. An account with
		// a blank currency code therefore always receives the unconverted amount.
		if (!ConvertUtils.isBlank(anAccount.getCurrencyCode())
				&& !anAccount.getCurrencyCode().equals(aPayment.getNetAmount().getCurrencyCode())) {
			// use an existing rate on the payment
			exchange = CurrencyExchange.valueOf(aPayment.getExchangeRate());
			// No usable rate stored on the payment means a rate for today is looked up.
			// getExchange moves a weekend date back to Friday first.
			if (exchange == null) {
				final Date dateOfEffect = Calendar.getInstance().getTime();
				exchange = PaymentTaskUtil.getExchange(dateOfEffect, session);
				// A missing rate stops the posting, and the date that was tried is named in the
				// error.
				if (exchange == null) {
					throw new IsManException(
							"error.exchange.rate.notFound.for.debit",
							new String[] { ConvertUtils.toEscape(dateOfEffect)});
				}
				// The chosen rate is written onto the payment and noted in its audit trail. The
				// payment's stored rate is what this method reads first, so later postings for the
				// same payment can reuse it instead of looking up a newer one.
				aPayment.setExchangeRate(exchange.toString());
				aPayment
						.insertAuditTrail(aPayment.getUserstamp(),
								"audittrail.exchange.rate",
								exchange.toString());
			}
			// Both the stored rate and a new rate are applied through CurrencyExchange.exchange,
			// which gives the amount in the account's currency.
			convertedMoney = exchange.exchange(convertedMoney);
		}

		return convertedMoney;	
	}

	/**
	 * Find an existing <code>CurrencyExchange</code> given a date. If the
	 * date if for a weekend, the record retrieve should be for the previous
	 * Friday
	 * @param rateDate
	 * @param session
	 * @return a <code>CurrencyExchange</code>
	 */
	public static CurrencyExchange getExchange(Date rateDate,
			Session session) {
		
		// The date is cloned before it is moved, so the caller's Date object is not changed.
		final Calendar cal = GregorianCalendar.getInstance();
		cal.setTime((Date) rateDate.clone());
		// Sunday goes back two days and Saturday one, so both land on the Friday before; weekdays
		// keep their own date.
		int day = cal.get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.SUNDAY) {
			cal.add(Calendar.DAY_OF_YEAR, -2);
		} else if (day == Calendar.SATURDAY) {
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		rateDate = cal.getTime();
				
		// The same date fills both positional parameters of the named query exchange_rate, and the
		// query is read-only. uniqueResult gives null when no row matches, which convertCurrency
		// turns into an error; it throws when several rows match.
		return (CurrencyExchange) session.getNamedQuery(
				"exchange_rate").setParameters(new Object[] {rateDate, rateDate},
				new Type[] {Hibernate.DATE, Hibernate.DATE}).setReadOnly(true).uniqueResult();
	}
	
	/**
	 * Create the <code>AccountTrx</code> records for the additional entries
	 * stored in the list.
	 * 
	 * @param payment
	 * @param trxwriter the <code>AccountTrxWriter</code> object
	 * @param session
	 * @throws Exception
	 */
	protected static void writeOtherTrxs(final Payment payment,
			AccountTrxWriter trxwriter, Session session) throws Exception {
				
		// A null or empty list of other entries posts nothing.
		if (payment.getOtherTrxEntries() != null && !payment.getOtherTrxEntries().isEmpty()) {
			for (Payment.TrxEntry trxEntry : payment.getOtherTrxEntries()) {
					if (!trxEntry.isPosted()) {
						// Each entry's amount is converted to its own account's currency, using
						// the same stored rate rule as the main debit.
						final Money amountMoney = 
							PaymentTaskUtil.convertCurrency(payment, 
								trxEntry.getAccount(), trxEntry.getAmount(), session);
							// The posted transaction is stored on the entry. That marks it posted
							// for balanceOtherTrxAccounts and gives reverseAllTransactions
							// something to reverse.
							trxEntry.setAccountTrx(
								trxwriter.setAccount(trxEntry.getAccount())
									.setAmount(amountMoney)
									.post(trxEntry.getTrx(), trxEntry.getMemo()));					
					} else {
						// An entry that is already posted makes the whole call throw rather than
						// posting it a second time; entries earlier in the list have already been
						// posted by then.
						throw new Exception("writeOtherTrxs(): posting a "
								.concat("trx that has already been posted"));
					}
			}			
		} 		
	}

	
	/**
	 * 
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @return <code>true</code> if a reconciliation change was processed
	 * @throws Exception
	 */
	protected static boolean reconciliationTrxs(final Payment payment,
			final Session session,
			Map<String, Object> hiddenFields) throws Exception {

		// Starts true and is cleared only when neither reconciliation branch applies. The result
		// therefore tells generateTransactionEntries whether this pass was spent on
		// reconciliation.
		boolean reconciliationRequested = true;
		
		final String currentUser = (String) hiddenFields.get(
				PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
		
		if (!payment.isReconciled() && payment.isReconciliationRequested()) {		
			
			// session.load with an existing instance reads the stored state for this key into that
			// same payment object before its flags are changed.
			session.load(payment, payment.getKey());
			payment.stampBean(currentUser);
			// Clearing the request flag means a second call for the same payment falls through to
			// the last branch and returns false.
			payment.setReconciled(true);
			payment.setReconciledBy(currentUser);
			payment.setReconciliationRequested(false);
			// Reconciling moves the net amount out of the bank account's reconciled balance. The
			// bank account is the one recorded on the payment, or the credit account's automatic
			// one when none is recorded.
			PaymentTaskUtil.reconciledBalanceBankWithdrawal(payment, 
					(BankAccount) payment.getBankAccount(), session, hiddenFields);
			payment.insertAuditTrail((String) hiddenFields.get(
					PaymentTaskUtil.CURRENT_USER_PARAM_STRING),
					AuditTrailMessages.PAYMENT_RECONCILED,
					payment.getNetAmount().toString());
		}
		else if (payment.isReconciled() && payment.isReconciliationRequested()) {
			// Unreconciling reloads the payment the same way and puts the net amount back into the
			// reconciled balance, the mirror of the withdrawal above.
			session.load(payment, payment.getKey());
			payment.setReconciled(false);
			payment.setReconciliationRequested(false);
			PaymentTaskUtil.reconciledBalanceBankDeposit(payment, 
					(BankAccount) payment.getBankAccount(), session, hiddenFields);
			payment.insertAuditTrail(currentUser,
					AuditTrailMessages.PAYMENT_RECONCILIATION_REMOVED,
					payment.getNetAmount().toString());
		}
		else {
			reconciliationRequested = false;
		}
		
		return reconciliationRequested;
	}

	
	/**
	 * Make sure the bank account is balanced with ledgers or deposits are made
	 * in the _correct_ bank account
	 * 
	 * @param payment
	 * @param session
	 */
	protected static void balanceBankAccountControl(Payment payment,
			GLAccount creditAccount, 
			Session session, 
			Map<String, Object> hiddenFields) throws Exception {

		// With a previous net of 100 and a current net of 120 in one currency, the change is 20.
		// When the currencies differ, the change is the full current amount. With no previous
		// amount it stays null.
		Money changeAmount = null;
		final Money prevAmount = payment.getOldNetAmount();
		final Money currentAmount = payment.getNetAmount();
		if (prevAmount != null && prevAmount.getCurrency().equals(currentAmount.getCurrency())) {
			changeAmount = new Money(currentAmount);
			changeAmount.subtract(prevAmount);
		// if both currencies are not of the same type, then a new balance adjustement
		// must be made with currentAmount
		} else if (prevAmount != null && !prevAmount.getCurrency().equals(currentAmount.getCurrency())) {
			changeAmount = currentAmount;
		}
		// previous bank account from the payment, current one from the credit account
		final BankAccount prevBankAcct = (BankAccount) payment.getBankAccount();
		// The current bank is the credit account's automatic credit account, so switching the
		// payment's credit account can move it to another bank.
		final BankAccount currentBankAcct = (BankAccount) creditAccount.getAutoCreditAccount();
		
		// check if the bankAccount has changed
		boolean changeMade = false;
		// A currency change without a bank change is refused with an exception. A bank change
		// always counts as a change, even when the amounts are equal.
		if (currentBankAcct.sameAs(prevBankAcct)) {
			if (prevAmount != null && !prevAmount.getCurrencyCode().equals(currentAmount.getCurrencyCode())) {
				throw new IsManException("SERIOUS ERROR: the bank account has not change but the currency has. Contact Vendex immediately");
			}
		} else {
			changeMade = true;
		}
		// Instead of applying only the difference, the old amount goes back on the previous bank's
		// control balance and the new amount comes off the current one. For example, 100 to 120 on
		// the same bank deposits 100 and withdraws 120. After a bank change, the old bank gains
		// 100 and the new one loses 120. A null or zero previous amount makes the deposit fall
		// back to the net amount.
		if ((changeAmount != null && changeAmount.getAmount() != 0.0) || changeMade) {
		
			controlBalanceBankDeposit(payment, prevAmount, prevBankAcct, 
					session, hiddenFields);
			
			controlBalanceBankWithdrawal(payment, 
					currentAmount, currentBankAcct, session);
			
			if (changeMade) {
				// The payment records the new bank only after both control updates. The next call
				// then treats that bank as the previous one.
				payment.setBankAccount(currentBankAcct);
			}
		}
	}
	

	/**
	 * @param payment
	 * @param debitAccount
	 * @param creditAccount
	 * @param session
	 * @param hiddenFields
	 * @throws Exception
	 */
	protected static void balanceAccounts(Payment payment,
			GLAccount debitAccount,
			GLAccount creditAccount, 
			Session session,
			Map<String, Object> hiddenFields) throws Exception {
		
		// The bank control rebalance runs first. The logged credit, debit and other postings are
		// corrected after it.
		balanceBankAccountControl(payment, creditAccount, session, hiddenFields);
		
		final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
				
		// Unlike in generateTransactionEntries, a writer created here is not put back into the
		// map.
		AccountTrxWriter trxwriter = (AccountTrxWriter) hiddenFields.get("trxwriter");
		if (trxwriter == null) {
			trxwriter = AccountTrxWriter.createWriter(payment, session);
		}
		PaymentTaskUtil.balanceCreditAccount(payment, creditAccount, currentUser, session, trxwriter);
		PaymentTaskUtil.balanceDebitAccount(payment, debitAccount, currentUser, session, trxwriter);
		PaymentTaskUtil.balanceOtherTrxAccounts(payment, currentUser, session);
	}	

	/**
	 * @param payment
	 * @param creditAccount
	 * @param currentUser
	 * @param session
	 * @param trxwriter
	 * @throws Exception
	 */
	private static void balanceCreditAccount(Payment payment,
			GLAccount creditAccount, final String currentUser, Session session,
			AccountTrxWriter trxwriter) throws Exception {

		Money changeAmount = null;
		final Money prevAmount = payment.getOldNetAmount();
		final Money currentAmount = payment.getNetAmount().replica();		
		if (prevAmount != null && prevAmount.getCurrency().equals(currentAmount.getCurrency())) {
			changeAmount = new Money(currentAmount);
			changeAmount.subtract(prevAmount);
		// if both currencies are not of the same type, then a new balance adjustement
		// must be made with currentAmount
		} else if (prevAmount != null && !prevAmount.getCurrency().equals(currentAmount.getCurrency())) {
			changeAmount = currentAmount;
		}
		
		String memo = null;		
		if (payment.getBatchKey() != null) {
			memo = "Lot:".concat(payment.getBatchKey().toString());
		}
		// The credit posting is found under the label it was logged with at approval. Without it
		// there is nothing to rebalance, so the method throws and names the padded check number.
		AccountTrx accountTrx = null;
		if (payment.getTrxDetails().containsKey("CREDIT ACCOUNT TRX")) {
			accountTrx = payment.getTrxDetails().get("CREDIT ACCOUNT TRX");
		}
		if (accountTrx == null) {
			throw new IsManException("Vendex::NULL credit transaction for check no. ".concat(
					payment.getCheckNoPadded()));
		}
		// On the same account, a real amount change rewrites the existing transaction to the
		// current net amount instead of posting a correcting entry. A change equal to the whole
		// current amount, as in the different-currency case, is refused.
		if (creditAccount.sameAs(accountTrx.getAccount())) {
			if (changeAmount != null && changeAmount.getAmount() != 0.0
					&& !changeAmount.equals(currentAmount)) {
				accountTrx.changeTrxAmountTo(currentAmount);
				accountTrx.stampBean(currentUser);
				session.update(accountTrx);
			} else if (currentAmount.equals(changeAmount)) {
				throw new IsManException("SERIOUS ERROR: the credit account has not change but the currency has. Contact Vendex immediately");
			}
		} else if (creditAccount.sameAs(accountTrx.getAccount())) {
			throw new IsManException("Vendex::Could not retreive the old credit transaction for check no. ".concat(
					payment.getCheckNoPadded()));
		// must be new account or account has changed
		} else {
			// A different account means the old posting is set to zero in its own currency and
			// saved. A fresh credit for the net amount is then posted to the new account and
			// logged under the same label.
			accountTrx.changeTrxAmountTo(new Money(0d, accountTrx.getTrxAmount().getCurrency()));
			accountTrx.stampBean(currentUser);
			session.update(accountTrx);

			payment.logTrx(
					trxwriter.setAccount(creditAccount).setAmount(payment.getNetAmount()).post(
							AccountTrx.CREDIT, memo), "CREDIT ACCOUNT TRX");
		}
	}

	
	/**
	 * @param payment
	 * @param debitAccount
	 * @param currentUser
	 * @param session
	 * @param trxwriter
	 * @throws Exception
	 */
	private static void balanceDebitAccount(Payment payment,
			GLAccount debitAccount, final String currentUser, Session session,
			AccountTrxWriter trxwriter) throws Exception {

		// The previous side is the old adjusted gross, compared with the amount the debit account
		// should carry now. A null previous amount always triggers a rewrite.
		final Money prevAmount = payment.getOldAdjustedGrossAmount();
		final Money currentAmount = payment.getDebitAccountTrxAmount();
		
		String memo = null;		
		if (payment.getBatchKey() != null) {
			memo = "Lot:".concat(payment.getBatchKey().toString());
		}
		AccountTrx accountTrx = null;
		if (payment.getTrxDetails().containsKey("DEBIT ACCOUNT TRX")) {
			accountTrx = payment.getTrxDetails().get("DEBIT ACCOUNT TRX");
		}
		if (accountTrx == null) {
			throw new IsManException("Vendex::NULL debit transaction for check no. ".concat(
					payment.getCheckNoPadded()));
		}

		if (debitAccount.sameAs(accountTrx.getAccount())) {
			if (prevAmount == null || !prevAmount.equals(currentAmount)) {
				// The rewritten amount is converted to the debit account's currency, exactly as at
				// approval.
				accountTrx.changeTrxAmountTo(PaymentTaskUtil.convertCurrency(payment,
						debitAccount, currentAmount, session));
				accountTrx.stampBean(currentUser);
				session.update(accountTrx);
			} 
		} else if (debitAccount.sameAs(accountTrx.getAccount())) {
			throw new IsManException("Vendex::Could not retreive the old debit transaction for check no. ".concat(
					payment.getCheckNoPadded()));
		// debitAccount must be new account or account has changed
		} else {
			// A different debit account resets the old transaction to a new Money in that
			// transaction's own currency. A new converted debit is then posted to the new account
			// under the same label.
			accountTrx.changeTrxAmountTo(new Money(accountTrx.getTrxAmount().getCurrency()));
			accountTrx.stampBean(currentUser);
			session.update(accountTrx);

			payment.logTrx(
					trxwriter.setAccount(debitAccount).setAmount(PaymentTaskUtil.convertCurrency(payment,
							debitAccount, currentAmount, session)).post(AccountTrx.DEBIT, memo), "DEBIT ACCOUNT TRX");
		}
	}
	
	/**
	 * @param payment
	 * @param currentUser
	 * @param session
	 * @throws Exception
	 */
	private static void balanceOtherTrxAccounts(Payment payment, 
			final String currentUser, Session session) throws Exception {

		if (payment.getOtherTrxEntries() != null 
				&& !payment.getOtherTrxEntries().isEmpty()) {
			for (Payment.TrxEntry _trxEntry : payment.getOtherTrxEntries()) {
				
				// Unposted entries have no transaction to correct and are skipped; this method
				// never posts them.
				if (!_trxEntry.isPosted()) {
					continue;
				}
				final AccountTrx accountTrx = _trxEntry.getAccountTrx(); 
				final Money prevAmount = accountTrx.getTrxAmount().replica();
				final Money currentAmount = _trxEntry.getAmount().replica();
				
				// On the same account the transaction amount is rewritten only when it differs
				// from the entry's amount. On another account the existing transaction is
				// repointed to the entry's account, memo and trx type, and updated in place rather
				// than reversed and posted again.
				if (_trxEntry.getAccount().sameAs(accountTrx.getAccount())) {
					if (prevAmount == null || !prevAmount.equals(currentAmount)) {
						accountTrx.changeTrxAmountTo(currentAmount);
						accountTrx.stampBean(currentUser);
						session.update(accountTrx);
					} 
				// not same account as previous transaction
				} else {
					accountTrx.changeTrxAmountTo(currentAmount);					
					accountTrx.setAccount(_trxEntry.getAccount());
					accountTrx.setNote(_trxEntry.getMemo());
					accountTrx.setTrx(_trxEntry.getTrx());
					accountTrx.stampBean(currentUser);
					session.update(accountTrx);				
				}
			}
		} 	
	}
	

	/**
	 * Remove transaction money of a <code>Payment</code> from a BankAccount
	 * 
	 * @param payment
	 * @param bankAccount optional
	 * @param session
	 * @throws Exception
	 */
	protected static void ledgerBalanceBankWithdrawal(Payment payment,
			GLAccount creditAccount,
			BankAccount bankAccount,
			Session session, Map<String, Object> hiddenFields) throws Exception {
		
		// Falls back to the credit account's automatic credit account when no bank account is
		// given, as is always the case when called from generateTransactionEntries.
		BankAccount _bankAccount = bankAccount;
		if (_bankAccount == null) {
			_bankAccount = (BankAccount) creditAccount.getAutoCreditAccount();
		}
		// A batch gives the memo "Payroll:<batch key>". A withholding payment with an origin
		// reference overrides that with "Paiement de retenue:<reference>".
		String memo = null;		
		if (payment.getBatchKey() != null) {
			memo = "Payroll:".concat(payment.getBatchKey().toString());
		}
		
		if (payment.getOriginRef() != null
				&& payment.getType().isWithholdingPayment()) {
			memo = "Paiement de retenue:".concat(payment.getOriginRef()
					.toString());
		}
		
		AccountTrxWriter trxwriter = (AccountTrxWriter) hiddenFields.get("trxwriter");
		if (trxwriter == null) {
			trxwriter = AccountTrxWriter.createWriter(payment, session);
		}
		
		// The net amount is credited to the bank account's ledger and logged as "BANK ACCOUNT
		// TRX". Marking the payment withdrawn keeps generateTransactionEntries from withdrawing it
		// again.
		payment.logTrx(
				trxwriter.setAccount(_bankAccount).setAmount(payment.getNetAmount()).post(
						AccountTrx.CREDIT, memo), "BANK ACCOUNT TRX");
		
		payment.setWithdrawn(true);
		
	}
	
	/**
	 * Add the amount of a <code>Payment</code> to a BankAccount
	 * @param payment
	 * @param bankAccount optional
	 * @param hiddenFields 
	 * @param session
	 * @throws Exception
	 */
	protected static void ledgerBalanceBankDeposit(Payment payment,
			GLAccount creditAccount,
			BankAccount bankAccount,
			Map<String, Object> hiddenFields, Session session) throws Exception {
		
		// The acting user stamps the bank account before the reversing postings are made.
		final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
		BankAccount _bankAccount = bankAccount;
		if (_bankAccount == null) {
			_bankAccount = (BankAccount) creditAccount.getAutoCreditAccount();
		}
		_bankAccount.stampBean(currentUser);
		String memo = null;		
		if (payment.getBatchKey() != null) {
			memo = "Lot:".concat(payment.getBatchKey().toString());
		}		
		if (payment.getOriginRef() != null
				&& payment.getType().isWithholdingPayment()) {
			memo = "Paiement de retenue:".concat(payment.getOriginRef()
					.toString());
		}
		
		AccountTrxWriter trxWriter = (AccountTrxWriter) hiddenFields.get("trxwriter");
		if (trxWriter == null) {
			trxWriter = AccountTrxWriter.createWriter(payment, session);
		}
		// Undoes a withdrawal. The bank account is debited with the net amount under "BANK ACCOUNT
		// TRX[reversed]" and the credit account is credited under "CREDIT ACCOUNT TRX[From Bank]".
		// The withdrawn flag is then cleared, so a later print can withdraw again.
		final String originalLabel = "BANK ACCOUNT TRX".concat("[reversed]");
		payment.logTrx(
				
			trxWriter.setAccount(_bankAccount).setAmount(payment.getNetAmount())
				.post(AccountTrx.DEBIT, memo), originalLabel);
		
		payment.logTrx(
				trxWriter.setAccount(creditAccount).setAmount(payment.getNetAmount())
					.post(AccountTrx.CREDIT, memo), "CREDIT ACCOUNT TRX" + 
							"[From Bank]");

		payment.setWithdrawn(false);
	}
	
	/**
	 * Deposit money from a reconciled <code>Payment</code> to a BankAccount
	 * @param payment
	 * @param bankAccount optional
	 * @param session
	 * @throws Exception
	 */
	protected static void reconciledBalanceBankDeposit(Payment payment,
			BankAccount bankAccount,
			Session session,
			Map<String, Object> hiddenFields) throws Exception {
		
		// Without a bank account argument, the payment's credit account supplies its automatic
		// credit account.
		BankAccount _bankAccount = bankAccount;
		if (_bankAccount == null) {
			_bankAccount = (BankAccount) payment.getCreditAccount().getAutoCreditAccount();
		}
		_bankAccount.setUserstamp((String) hiddenFields
				.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING));
		_bankAccount.setDatestamp(Calendar.getInstance().getTime());
		// Only the reconciled balance changes here. The bank account is not locked, unlike the
		// control-balance methods, and is updated with the acting user and the current time.
		_bankAccount.depositReconciled(payment.getNetAmount());
		session.update(_bankAccount);
	}
	
	/**
	 * Remove reconciled money from a BankAccount
	 * 
	 * @param payment
	 * @param bankAccount optional
	 * @param session
	 * @throws Exception
	 */
	protected static void reconciledBalanceBankWithdrawal(Payment payment,
			BankAccount bankAccount,
			Session session,
			Map<String, Object> hiddenFields) throws Exception {
		
		// The same fallback as the deposit above: the payment's credit account supplies the bank
		// when none is given.
		BankAccount _bankAccount = bankAccount;
		if (_bankAccount == null) {
			_bankAccount = (BankAccount) payment.getCreditAccount().getAutoCreditAccount();
		}
		_bankAccount.setUserstamp((String) hiddenFields
				.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING));
		_bankAccount.setDatestamp(Calendar.getInstance().getTime());
		// Takes the payment's net amount off the reconciled balance; reconciliationTrxs calls this
		// when a payment is reconciled.
		_bankAccount.withdrawReconciled(payment.getNetAmount());
		
		session.update(_bankAccount);
	}
	
	
	/**
	 * Make sure the bank account is balanced with ledgers
	 * 
	 * @param payment
	 * @param session
	 * @throws Exception
	 */
	public static void controlBalanceBankWithdrawal(Payment payment,
			BankAccount bankAccount,
			Session session) throws Exception {
		
		// Passing a null amount means only a payment not yet persisted changes the control
		// balance. For a saved payment this overload does nothing.
		controlBalanceBankWithdrawal(payment, null, bankAccount, session);
	}
	
	/**
	 * We assume here that we did not reassign bank accounts.
	 * 
	 * @param payment
	 * @param amount amount to withdraw, the net amount if null or zero
	 * @param bankAccount
	 * @param session
	 * @throws Exception
	 */
	public static void controlBalanceBankWithdrawal(Payment payment, 
			Money amount,
			BankAccount bankAccount,
			Session session) throws Exception {
		
		// A saved payment is charged only with an explicit non-zero amount. For example, a new
		// payment of 250 called with no amount withdraws 250, and a saved payment called with 30
		// withdraws 30.
		if (!payment.isPersistent() || (amount != null && amount.getAmount() != 0.0)) {
			
			Money balanceAmount;
			if (amount != null && amount.getAmount() != 0.0) {
				balanceAmount = amount;
			} else {
				balanceAmount = payment.getNetAmount();
			}
			BankAccount _bankAccount = bankAccount;
			if (_bankAccount == null) {
				_bankAccount = (BankAccount) payment.getCreditAccount()
						.getAutoCreditAccount();
			}
				
			// The bank row is reloaded with LockMode.UPGRADE_NOWAIT. On databases that support it,
			// the row is locked for update and the call fails at once instead of waiting when
			// another transaction holds it. The control balance change is applied to that locked
			// instance.
			_bankAccount =	(BankAccount) session.load(BankAccount.class,
					_bankAccount.getKey(), LockMode.UPGRADE_NOWAIT);
			_bankAccount.withdrawControl(balanceAmount);
			session.update(_bankAccount);
		}
	}

	/**
	 * @param payment
	 * @param bankAccount
	 * @param session
	 * @param hiddenFields
	 * @throws Exception
	 */
	public static void controlBalanceBankDeposit(Payment payment,
			BankAccount bankAccount,
			Session session, Map<String, Object> hiddenFields) throws Exception {

		// Deposits the payment's net amount, because the amount passed on is null.
		controlBalanceBankDeposit(payment, null, bankAccount, session, hiddenFields);
	}
	
	/**
	 * We assume here that we did not reassign bank accounts.
	 * @param payment
	 * @param amount amount to deposit, the net amount if null or zero
	 * @param bankAccount
	 * @param session
	 * @param hiddenFields
	 * @throws Exception
	 */
	protected static void controlBalanceBankDeposit(Payment payment,
			final Money amount,
			BankAccount bankAccount,
			Session session,
			Map<String, Object> hiddenFields) throws Exception {

		// There is no persistence check here, unlike the withdrawal: a null or zero amount
		// deposits the payment's net amount into the control balance.
		Money balanceAmount;
		if (amount != null && amount.getAmount() != 0.0) {
			balanceAmount = amount;
		} else {
			balanceAmount = payment.getNetAmount();
		}
		final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
		BankAccount _bankAccount = bankAccount;
		if (_bankAccount == null) {
			_bankAccount = (BankAccount) payment.getCreditAccount().getAutoCreditAccount();
		}
		// Locked with UPGRADE_NOWAIT in the same way as the withdrawal, then stamped with the
		// acting user before the deposit.
		_bankAccount =	(BankAccount) session.load(BankAccount.class,
				_bankAccount.getKey(), LockMode.UPGRADE_NOWAIT);
		_bankAccount.stampBean(currentUser);
		_bankAccount.depositControl(balanceAmount);
		session.update(_bankAccount);
	}
	
	
	/**
	 * 
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @throws Exception
	 */
	protected static Payment voidPayment(Payment payment,
			GLAccount creditAccount,
			BankAccount bankAccount,
			Session session, 
			Map<String, Object> hiddenFields) throws Exception {
		
		final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
		// Every logged posting is first reversed with the suffix "[VOID]", so the payment's ledger
		// entries are offset before the related advance, loan and adjustment records are undone.
		reverseAllTransactions(payment, session, hiddenFields, "[VOID]");
		
		// Only an advance payment has an advance cash-out to undo. The deduction, loan and
		// adjustment undos run for every payment type and check their own conditions.
		if (payment.getType().isAdvance()) {
			voidAdvancePayment(payment, session, hiddenFields);
		}
		voidAdvanceDeduction(payment, session, hiddenFields);
		voidLoanDeduction(payment, session, hiddenFields);
		voidAdjustment(payment, session, hiddenFields);
		
		Payment result = payment;
		// Only a batch key above zero updates the payroll batch. The payment returned from there
		// replaces this one whenever the session finds it.
		if (result.getBatchKey() != null && result.getBatchKey().longValue() > 0) {
			payment = updateBatchVoidedPayments(payment, session, hiddenFields);
			if (payment != null) {
				result = payment;
			}
		}
		
		// The bank comes from the argument, else the credit account passed in, else the payment's
		// own credit account.
		BankAccount theBankAcct = bankAccount;
		if (theBankAcct == null) {
			if (creditAccount != null) {
				theBankAcct = (BankAccount) creditAccount.getAutoCreditAccount();
			} else {
				theBankAcct = (BankAccount) result.getCreditAccount().getAutoCreditAccount();
			}
		}
		
		// The net amount goes back onto the control balance, the opposite of the withdrawal made
		// when the payment was created.
		PaymentTaskUtil.controlBalanceBankDeposit(result, 
				theBankAcct, session, hiddenFields);
		
		result.setWithdrawn(false);
		// Setting the void date is what makes generateTransactionEntries return early for this
		// payment from now on.
		result.setVoidDate(Calendar.getInstance().getTime());
		result.insertAuditTrail(currentUser,
				AuditTrailMessages.PAYMENT_VOIDED);
		// The payee's year-to-date totals lose this payment, which only happens when it holds a
		// check number.
		PaymentTaskUtil.decrementYtdSummaries(result, session, hiddenFields);
		
		return result;
	}
	
	/**
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @throws IsManException
	 * @throws HibernateException
	 */
	public static void voidAdvancePayment(Payment payment,
			Session session, Map<String, Object> hiddenFields)
			throws IsManException, HibernateException {

		final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
		// The HQL is built by appending the payment key to the query text rather than binding it
		// as a parameter.
		final StringBuilder queryString = new StringBuilder(254);
		queryString.append("FROM ")
			.append(AdvanceOnSalary.class.getName())
			.append(" as obj ")			
			.append(" WHERE obj.deleted=false AND obj.active=true ")
			.append(" AND obj.payment.key=")
			.append(payment.getKey().toString());

		Collection p = session.createQuery(queryString.toString()).list();
		// Exactly one active, undeleted advance must point to this payment. None or several each
		// throw a distinct error.
		if (p.size() == 1) {
			final AdvanceOnSalary advance = (AdvanceOnSalary) p.toArray()[0];
			advance.undoCashOut(currentUser, null);
			advance.setUserstamp(currentUser);
			advance.setDatestamp(Calendar.getInstance().getTime());
			session.update(advance);
		} else if (p.size() < 1) {
			throw new IsManException("error.advanceOnSalary.notFound");
		} else if (p.size() > 1) {
			throw new IsManException("error.advanceOnSalary.payment.notUnique");
		}
	}
	
	/**
	 * Void a deduction previously transferred to an advance. The advance become active.
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @throws IsManException
	 * @throws HibernateException
	 */
	public static void voidAdvanceDeduction(Payment payment,
			Session session, Map<String, Object> hiddenFields)
			throws IsManException, HibernateException {
		
		// Runs only when the payment carries a cash advance deduction whose amount is below zero.
		if (payment.getDeduction() != null 
				&& payment.getDeduction().getCashAdvance() != null
				&& payment.getDeduction().getCashAdvanceAmount() < 0.0) {
		
			final StringBuilder queryString = new StringBuilder(254);
			// The join selects active, undeleted advances whose deductionPayments map has an entry
			// keyed by this payment's key.
			queryString.append(" FROM ")
				.append(AdvanceOnSalary.class.getName())
				.append(" as obj ")	
				.append(" LEFT JOIN obj.deductionPayments map")
				.append(" WHERE obj.deleted=false AND obj.active=true ")
				.append(" AND index(map)=").append(payment.getKey().toString());

			Collection p = session.createQuery(queryString.toString()).list();
			if (p != null && !p.isEmpty()) {
				final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
				// Each result has this payment's cash advance deduction undone for the payment's
				// time period, and is stamped and updated.
				for (final Object o : p) {
					final AdvanceOnSalary advance = (AdvanceOnSalary) o;
					advance.undoDeduction(payment.getDeduction().getCashAdvance(), currentUser, null, 
							payment.getTimePeriod());
					advance.setUserstamp(currentUser);
					advance.setDatestamp(Calendar.getInstance().getTime());
					session.update(advance);
				}
			} else if (p != null && p.size() < 1) {
				// Reached when the query returns an empty list, so an expected advance that cannot
				// be found stops the void.
				throw new IsManException("error.advanceOnSalary.notFound");
			} 
		}
	}
	
	/**
	 * Void a deduction previously transferred to an loan. The loan become active.
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @throws IsManException
	 * @throws HibernateException
	 */
	public static void voidLoanDeduction(Payment payment,
			Session session, Map<String, Object> hiddenFields)
			throws IsManException, HibernateException {
		
		// The same rule as for advances, applied to an external loan deduction below zero.
		if (payment.getDeduction() != null 
				&& payment.getDeduction().getLoanExternal() != null
				&& payment.getDeduction().getLoanExternalAmount() < 0.0) {
		
			final StringBuilder queryString = new StringBuilder(254);
			queryString.append(" FROM ")
				.append(ExternalLoan.class.getName())
				.append(" as obj ")	
				.append(" LEFT JOIN obj.deductionPayments map")
				.append(" WHERE obj.deleted=false AND obj.active=true ")
				.append(" AND index(map)=").append(payment.getKey().toString());

			Collection p = session.createQuery(queryString.toString()).list();
			if (p != null && !p.isEmpty()) {
				final String currentUser = (String) hiddenFields.get(
						PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
				for (final Object o : p) {
					final ExternalLoan loan = (ExternalLoan) o;
					// Each matching loan has the deduction for this payment's period undone, and
					// is stamped and updated.
					loan.undoDeduction(payment.getDeduction().getLoanExternal(), 
							currentUser, null, payment.getTimePeriod());
					loan.setUserstamp(currentUser);
					loan.setDatestamp(Calendar.getInstance().getTime());
					session.update(loan);
				}
			} else if (p != null && p.size() < 1) {
				// An empty result for a qualifying loan deduction stops the void with
				// error.externalLoan.notFound.
				throw new IsManException("error.externalLoan.notFound");
			} 
		}

	}
	
	/**
	 * Void the adjustments associated with this payment.
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @throws IsManException
	 * @throws HibernateException
	 */
	public static void voidAdjustment(Payment payment,
			Session session, Map<String, Object> hiddenFields)
		throws IsManException, HibernateException {

		// Runs only when the other-deduction amount is below zero.
		if (payment.getDeduction() != null && payment.getDeduction().getOther() != null
				&& payment.getDeduction().getOtherAmount() < 0.0) {
			
			// The named query load_adjustment_from_parent binds the payment key as a long and
			// skips the query cache. An empty result is not an error here, unlike for advances and
			// loans.
			final Collection p = session.getNamedQuery("load_adjustment_from_parent")
				.setParameter(0, payment.getKey(), Hibernate.LONG)
				.setCacheable(false).list();
			if (p != null && p.size() > 0) {
				final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
				for (final Object o : p) {
					final PayrollAdjustment adjustment = (PayrollAdjustment) o;
					adjustment.undoCashOut(currentUser);
					adjustment.stampBean(currentUser);
					session.update(adjustment);
				}
			} else if (p != null && p.size() < 1) {
			}	
		}	
	}
	
	/**
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 */
	public static Payment updateBatchVoidedPayments(Payment payment,
			Session session, Map<String, Object> hiddenFields) throws HibernateException {
		
		// The payment is reattached with update before the batch records it among its voided
		// payments.
		session.update(payment);
		final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
		// session.load expects the payroll batch to exist. The method then returns what
		// session.get finds for the payment key, and voidPayment uses that instead of its own
		// reference when it is not null.
		final Payroll batch = (Payroll) session.load(Payroll.class, payment.getBatchKey());
		batch.insertVoidedPayment(payment);
		batch.stampBean(currentUser);
		session.update(batch);
		return (Payment) session
			.get(Payment.class, payment.getKey());
	}

	
	/**
	 * @param payment
	 * @param debitAccount
	 * @param creditAccount
	 * @param session
	 * @param hiddenFields
	 * @return
	 * @throws Exception
	 */
	public static Payment withholdingPaymentTransactions(Payment payment,
			Account debitAccount,
			Account creditAccount, 
			Session session,
			Map<String, Object> hiddenFields) throws Exception {
									
		// Starts empty, so a payment that is not a withholding payment posts with an empty memo
		// rather than a null one.
		String memo = "";
		Payment payment2print = null;
		if (payment.getOriginRef() != null
				&& payment.getType().isWithholdingPayment()) {
			memo = "Paiement de retenue:".concat(payment.getOriginRef()
					.toString());
		}
		final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
		AccountTrxWriter trxwriter = (AccountTrxWriter) hiddenFields.get("trxwriter");
		if (trxwriter == null) {
			trxwriter = AccountTrxWriter.createWriter(payment, session);
		}
		
		// post interest entries when the payment details carry an interest
		if (payment.getOriginRef() != null
				&& payment.getType().isWithholdingPayment()
				&& payment.getDetails() != null
				&& payment.getDetails().containsKey(
						WithholdingPayment.INTEREST_KEY)) {

			// The interest path applies only when the payment details hold
			// WithholdingPayment.INTEREST_KEY. The payment is saved and loaded again as
			// payment2print, and the withholding record is loaded through the origin reference.
			// Postings on this path are logged on the reloaded instance.
			session.update(payment);
			final WithholdingPayment whp = (WithholdingPayment) session.load(
					WithholdingPayment.class, payment.getOriginRef());
			payment2print = (Payment) session.load(
					Payment.class, payment.getKey());
			// The withholding type is appended straight onto the memo. With reference 7 and type
			// "Interet" the memo reads "Paiement de retenue:7Interet".
			memo = memo.concat(whp.getType());
			// at this point whp should have been processed to calculate
			// interest amount
			if (whp.getInterestAmount() == null || whp.getInterestAmount() == null
					|| whp.getInterestAmount().getAmount() == 0.0) {
				// A missing or zero interest amount stops the posting with an exception before any
				// entry is made.
				throw new IsManException("");
			}

			// debit the debit account with the amount before interest
			Money beforeInterestAmount = whp.getNetBeforeInterest();
			// The writer is pointed at the reloaded payment for the three postings and pointed
			// back afterwards, because the same writer may be shared through the map.
			trxwriter.setPayment(payment2print);
			
			// Two debits are offset by one credit of the net amount: the amount before interest
			// goes to the debit account, and the interest goes to the withholding's interest
			// account, logged under the withholding type.
			payment2print.logTrx(
					trxwriter.setAccount(debitAccount).setAmount(beforeInterestAmount).post(
						AccountTrx.DEBIT, memo), "DEBIT ACCOUNT TRX");
			
			payment2print.logTrx(
					trxwriter.setAccount(whp.getInterestAccount()).setAmount(whp.getInterestAmount()).post(
							AccountTrx.DEBIT, memo), whp.getType());

			creditAccount.stampBean(payment2print.getUserstamp());
			payment2print.logTrx(
					trxwriter.setAccount(creditAccount).setAmount(payment2print.getNetAmount()).post(
							AccountTrx.CREDIT,memo), "CREDIT ACCOUNT TRX");

			trxwriter.setPayment(payment);
			// The totals are raised on the reloaded instance, which is also the one returned for
			// printing.
			PaymentTaskUtil.incrementYtdSummaries(payment2print, 
					session, hiddenFields);
			
			payment2print.insertAuditTrail(currentUser,
					AuditTrailMessages.APPROVAL_COMPLETED);
			
		} else {
			// Without interest, the adjusted gross is debited and the net amount credited on the
			// payment itself, and null is returned.
			payment.logTrx(
					trxwriter.setAccount(debitAccount).setAmount(payment.getAdjustedGrossAmount()).post(
							AccountTrx.DEBIT, memo), "DEBIT ACCOUNT TRX");
			
			creditAccount.stampBean(currentUser);
			payment.logTrx(
					trxwriter.setAccount(creditAccount).setAmount(payment.getNetAmount()).post(
							AccountTrx.CREDIT, memo), "CREDIT ACCOUNT TRX");
			
			PaymentTaskUtil.incrementYtdSummaries(payment, session, 
					hiddenFields);
			
			payment.insertAuditTrail(currentUser,
					AuditTrailMessages.APPROVAL_COMPLETED);
		}
		return payment2print;
	}
	
	/**
	 * Apply a trx entry for each deduction
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @return
	 * @throws IsManException
	 */
	protected static boolean deductionAccountTransactions(Payment payment,
			Session session, Map<String, Object> hiddenFields, final String TRX_TYPE
	) throws Exception {
		// The same as the five-argument form, with no suffix on the log labels.
		return deductionAccountTransactions(payment, session, hiddenFields,
				TRX_TYPE, null);
	}
	
	/**
	 * Apply a trx entry for each deduction
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @param suffix a string to suffix the description of origin of the transaction
	 * @return
	 * @throws Exception
	 */
	protected static boolean deductionAccountTransactions(Payment payment,
			Session session, Map<String, Object> hiddenFields,
			final String TRX_TYPE, final String suffix) throws Exception {

		// No payment, or no deductions, returns at once before the preference set is loaded.
		if (payment == null || payment.getDeduction() == null
				|| payment.getDeduction().isEmpty()) {
			return false;
		}
		// The deduction preference set is served from the shared cache after its first load.
		final PreferenceSet deductPrefs = loadPreferenceSet(
				session, "preference.title.payment.deduction");

		final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
		final List deductions = payment.getDeduction().getMoneysWithheld();
		if (deductions != null && !deductions.isEmpty()) {
			String memo = null;
			// Uses the shared writer when the map has one, otherwise a new writer that is not
			// stored back.
			final AccountTrxWriter trxwriter = (AccountTrxWriter) hiddenFields
					.get("trxwriter") == null ? AccountTrxWriter
					.createWriter(payment, session) : (AccountTrxWriter) hiddenFields
					.get("trxwriter");
			// Each withheld entry is a pair: the deduction name at index 0 and its Money at index
			// 1.
			for (final Object[] deduction : (List<Object[]>) deductions) {
				final Money deductionAmount = (Money) deduction[1];
				String key = (String) deduction[0];
				// The memo stays null without a batch. With batch 42 and the key "ONA" it reads
				// "Lot:42-ONA".
				if (payment.getBatchKey() != null) {
					memo = "Lot:".concat(payment.getBatchKey().toString()).concat("-").concat(key);
				}
				String preferenceAcct;
				// For consultant bonus payments, a "Bonus" deduction uses the "Bonus:CONSULTANTS"
				// mapping instead of the plain one.
				if (payment.getType().isPayrollBonusConsultants()
						&& key.equalsIgnoreCase("Bonus")) {
						preferenceAcct = deductPrefs
						.getValue(PaymentTaskUtil
								.loadDeductionPreferenceKey(key.concat(":CONSULTANTS")));
				}
				else  {
					// The account number comes through a chain: the deduction name, its resource
					// key in DEDUCTION_ACCT_PREF_KEYS, the resource value naming the preference,
					// then the value of that preference. loadAccount matches that value against
					// Account.number.
					preferenceAcct = deductPrefs
						.getValue(PaymentTaskUtil
								.loadDeductionPreferenceKey(key));
				}
				// A blank preference value, or an account number that matches no account, stops
				// the run with isman.error.deduction.accountNotFound.
				if (ConvertUtils.isBlank(preferenceAcct)) {
					throw new IsManException(
							"isman.error.deduction.accountNotFound");
				}
				final Account debitAccount = PaymentTaskUtil.loadAccount(
						preferenceAcct, session);
				if (debitAccount == null) {
					throw new IsManException(
							"isman.error.deduction.accountNotFound");
				}
				
				debitAccount.stampBean(currentUser);
				// Each employee deduction posts with the type the caller passes, CREDIT from the
				// printed path, and is logged under its name plus any suffix.
				final AccountTrx trx = trxwriter.setAccount(debitAccount).setAmount(deductionAmount)
						.post(TRX_TYPE, memo);
				if (suffix != null) {
					payment.logTrx(trx, key.concat(suffix));
				} else {
					payment.logTrx(trx, key);
				}
			}
		}
		// Employer contributions follow with the opposite type, then the adjustment pair, whatever
		// the employee list held.
		PaymentTaskUtil.employerDeductionAccountTransactions(
			payment, TRX_TYPE, session, hiddenFields, suffix, deductPrefs);
		
		PaymentTaskUtil.adjustmentAccountTransactions(payment, session,
				hiddenFields);
		return false;
	}

	/**
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @throws Exception
	 */
	private static void adjustmentAccountTransactions(Payment payment,
			Session session, Map<String, Object> hiddenFields) throws Exception {

		// Needs both an adjustment account and an other-deduction amount. The same amount is
		// debited to the adjustment account and credited to the payment's debit account, logged as
		// "Adj-" and "Adj+".
		if (payment != null && payment.getAdjustmentAccount() != null
				&& payment.getDeduction() != null
				&& payment.getDeduction().getOther() != null) {

			final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
			final Account adjustmentAccount = payment.getAdjustmentAccount();
			final Account debitAccount = payment.getDebitAccount();
			
			// The memo is "Adj:" followed by the deduction's description for the other amount.
			final String memo = "Adj:".concat(payment.getDeduction()
					.getDescriptionForOther());
			final AccountTrxWriter trxwriter = (AccountTrxWriter) hiddenFields
					.get("trxwriter") == null ? AccountTrxWriter
					.createWriter(payment, session) : (AccountTrxWriter) hiddenFields
					.get("trxwriter");
			adjustmentAccount.stampBean(currentUser);
			payment.logTrx(
					trxwriter.setAccount(adjustmentAccount).setAmount(payment.getDeduction().getOther()).post(
							AccountTrx.DEBIT, memo), "Adj-");
			debitAccount.stampBean(currentUser);
			payment.logTrx(
					trxwriter.setAccount(debitAccount).setAmount(payment.getDeduction().getOther()).post(
							AccountTrx.CREDIT, memo), "Adj+");
		}
	}
	
	/**
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @param suffix
	 * @throws Exception
	 */
	public static void cashAdvanceTransactions(Payment payment,
			Session session, Map<String, Object> hiddenFields,
			final String suffix) throws Exception {

		// Runs only when the payment carries a cash advance deduction; a zero amount is still
		// posted.
		if (payment != null
				&& payment.getDeduction() != null
				&& payment.getDeduction().getCashAdvance() != null) {
			final PreferenceSet deductPrefs = loadDeductionPreferenceSet(session);

			final String key = "Avance";
			// The key "Avance" maps to the cash advance account's resource key. A missing key, a
			// blank preference and an unknown account each throw a different error.
			final String preferenceKey = loadDeductionPreferenceKey(key);
			if (ConvertUtils.isBlank(preferenceKey)) {
				throw new IsManException("isman.error.deduction.preferencesNotFound", true);					
			}
			
			String preferenceAcct =	deductPrefs.getValue(preferenceKey);
			if (ConvertUtils.isBlank(preferenceAcct)) {
				throw new IsManException("isman.error.deduction.accountNotFound", true);					
			}
			final Account debitAccount = PaymentTaskUtil.loadAccount(
					preferenceAcct, session);
			if (debitAccount == null) {
				throw new IsManException("isman.error.load.account", true);					
			}

			String memo;
			if (payment.getBatchKey() != null) {
				memo = "Lot:".concat(payment.getBatchKey().toString()).concat("-").concat(key);
			} else {
				memo = key;
			}
			debitAccount.stampBean(payment.getUserstamp());
			final AccountTrxWriter trxwriter = (AccountTrxWriter) hiddenFields
					.get("trxwriter") == null
					? AccountTrxWriter.createWriter(payment, session)
					: (AccountTrxWriter) hiddenFields.get("trxwriter");
			
			// The sign picks the side. An advance amount of -500 posts a CREDIT of 500, and a
			// positive amount posts a DEBIT. negate is called on the replica, not on the
			// deduction's own Money.
			final Money cashTrxAmount = payment.getDeduction().getCashAdvance().replica();
			
			String trxType = AccountTrx.DEBIT;
			if (cashTrxAmount.isNegative()) { 
				trxType = AccountTrx.CREDIT;
				cashTrxAmount.negate();
			}
			// setPayment ties the writer, which may have come from the map, to this payment before
			// posting.
			final AccountTrx trx = trxwriter.setPayment(payment).setAccount(debitAccount)
					.setAmount(cashTrxAmount).post(
					trxType, memo);
			
			if (suffix != null) {
				payment.logTrx(trx, key.concat(suffix));
			} else {
				payment.logTrx(trx, key);
			}
		}
	}
	
	/**
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @param suffix 
	 * @throws Exception
	 */
	public static void adjustmentTransactions(Payment payment,
			Session session, Map<String, Object> hiddenFields, 
			final String suffix) throws Exception {

		// Skipped when there is no other-deduction amount or when that amount is zero.
		if (payment != null
				&& payment.getDeduction() != null
				&& payment.getDeduction().getOther() != null
				&& !payment.getDeduction().getOther().isZero()) {
			
			Money adjustedAmount = payment.getDeduction().getOther().replica();
			// Without an adjustment account, the payment's debit account takes the posting.
			Account adjustedAccount = payment.getAdjustmentAccount();
			if (adjustedAccount == null) {
				adjustedAccount = payment.getDebitAccount();
			}

			// The key is both the tail of the memo and the log label. With batch 42 the memo reads
			// "Lot:42-Ajustemen".
			final String key = "Ajustemen";
			String memo;
			if (payment.getBatchKey() != null) {
				memo = "Lot:".concat(payment.getBatchKey().toString()).concat("-").concat(key);
			} else {
				memo = key;
			}
			adjustedAccount.stampBean(payment.getUserstamp());
			final AccountTrxWriter trxwriter = (AccountTrxWriter) hiddenFields
					.get("trxwriter") == null
					? AccountTrxWriter.createWriter(payment, session)
					: (AccountTrxWriter) hiddenFields.get("trxwriter");
			
			// As for cash advances, a negative amount becomes a CREDIT of its absolute value, and
			// a positive one a DEBIT.
			String trxType = AccountTrx.DEBIT;
			if (adjustedAmount.isNegative()) { 
				trxType = AccountTrx.CREDIT;
				adjustedAmount.negate();
			}			
						
			adjustedAccount.stampBean(payment.getUserstamp());
			final AccountTrx trx = trxwriter.setPayment(payment).setAccount(adjustedAccount)
					.setAmount(adjustedAmount).post(
					trxType, memo);
			
			if (suffix != null) {
				payment.logTrx(trx, key.concat(suffix));
			} else {
				payment.logTrx(trx, key);
			}
		}
	}
	
	/**
	 * @param payment
	 * @param trxType
	 * @param session
	 * @param hiddenFields
	 * @param suffix
	 * @param deductPrefs
	 * @throws Exception
	 * @throws IsManException
	 */
	private static void employerDeductionAccountTransactions(Payment payment,
			final String trxType, Session session,
			Map<String, Object> hiddenFields, final String suffix,
			final PreferenceSet deductPrefs) throws Exception, IsManException {
		
		// The employer side reads getMoneysFromEmployer, which gives name and Money pairs like the
		// employee side.
		final List employerMoneys = payment.getDeduction() 
			.getMoneysFromEmployer();
		
		if (employerMoneys != null && !employerMoneys.isEmpty()) {
			String memo = null;
			final AccountTrxWriter trxwriter = (AccountTrxWriter) hiddenFields
					.get("trxwriter") == null ? AccountTrxWriter
					.createWriter(payment, session) : (AccountTrxWriter) hiddenFields
					.get("trxwriter");
			for (final Object[] deduction : (List<Object[]>) employerMoneys) {
				final Money deductionAmount = (Money) deduction[1];
				String key = (String) deduction[0];
				// Each name gets ":depense" appended, so "OFATMA" resolves through
				// "OFATMA:depense" to the OFATMA expense account. A name with no ":depense" entry
				// in DEDUCTION_ACCT_PREF_KEYS, such as "CAS", makes loadDeductionPreferenceKey
				// throw.
				key = key.concat(":depense");
				
				if (payment.getBatchKey() != null) {
					memo = "Lot:".concat(payment.getBatchKey().toString()).concat("-").concat(key);
				}
				String preferenceAcct;
				// For consultant bonus payments, "Bonus:depense" becomes
				// "Bonus:depense:CONSULTANTS".
				if (payment.getType().isPayrollBonusConsultants()
						&& key.equalsIgnoreCase("Bonus".concat(":depense"))) {
						preferenceAcct = deductPrefs
						.getValue(PaymentTaskUtil
								.loadDeductionPreferenceKey(key.concat(":CONSULTANTS")));
				}
				else  {
					preferenceAcct = deductPrefs
						.getValue(PaymentTaskUtil
								.loadDeductionPreferenceKey(key));
				}
				if (ConvertUtils.isBlank(preferenceAcct)) {
					throw new IsManException(
							"isman.error.deduction.accountNotFound");
				}
				final Account debitAccount = PaymentTaskUtil.loadAccount(
						preferenceAcct, session);
				if (debitAccount == null) {
					throw new IsManException(
							"isman.error.deduction.accountNotFound");
				}
				
				// reverse the trx type that is passed
				final String _trxType = AccountTrx.DEBIT.equals(trxType)
						? AccountTrx.CREDIT : AccountTrx.DEBIT;
				// A DEBIT request posts the employer amounts as CREDIT. CREDIT, or any other
				// value, posts them as DEBIT.
				final AccountTrx trx = trxwriter.setAccount(debitAccount).setAmount(deductionAmount)
						.post(_trxType, memo);
				
				if (suffix != null) {
					payment.logTrx(trx, key.concat(suffix));
				} else {
					payment.logTrx(trx, key);
				}
			}
		}
	}

	/**
	 * Create new trx entries for each exisiting entry with the inverse trx type
	 * 
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @return
	 * @throws Exception
	 */
	protected static boolean reverseAllTransactions(Payment payment,
			Session session, Map<String, Object> hiddenFields,
			final String suffix) throws Exception {

		boolean _trx = false;
		// The keys are copied into a list before posting, so the loop works on a fixed snapshot
		// while logTrx records the reversing entries on the same payment.
		final List<String> keys = new ArrayList<String>();
		AccountTrxWriter trxwriter = null;
		
		if (payment != null && payment.getTrxDetails() != null) {
			final Set trxKeys = payment.getTrxDetails().keySet();
			if (trxKeys != null && !trxKeys.isEmpty()) {
				for (final Object key : trxKeys) {
					keys.add((String) key);
				}
			}
		} else {
			// A payment without trx details reverses no logged entries, although its other entries
			// are still checked below.
			_trx  = false;
		}

		if (!keys.isEmpty()) {
			trxwriter = (AccountTrxWriter) hiddenFields.get("trxwriter");
			if (trxwriter == null) {
				trxwriter = AccountTrxWriter.createWriter(payment, session);
			}
			for (final String key : keys) {

				final AccountTrx trx = payment
						.getTrxDetails().get(key);
				Account account = trx.getAccount();
				account.stampBean(payment.getUserstamp());
				String note;
				// A note of "Lot:12" with the suffix "[VOID]" becomes "Lot:12[VOID]". A missing
				// note becomes the suffix alone, and without a suffix the original note is kept.
				if (trx.getNote() != null && suffix != null) {
					note = trx.getNote().concat(suffix);
				} else if (trx.getNote() == null && suffix != null) {
					note = suffix;
				} else {
					note = trx.getNote();
				}
				
				// Each reversal posts the original amount to the original account with the inverse
				// trx type.
				final AccountTrx _trx2 = trxwriter.setAccount(account).setAmount(trx.getTrxAmount())
						.post(trx.getTrxInverse(), note);
				
				// With the suffix "[VOID]", the key "CREDIT ACCOUNT TRX" becomes "CREDIT ACCOUNT
				// TRX[VOID]". Without a suffix, "[reversed]" is appended instead.
				if (suffix != null) {
					payment.logTrx(_trx2, key.concat(suffix));
				} else {
					payment.logTrx(_trx2, key.concat("[reversed]"));
				}
			}
		}
		// Posted other entries are reversed as well, with their own memo and no suffix. A writer
		// is fetched here only if no logged entry needed one.
		if (payment.getOtherTrxEntries() != null && !payment.getOtherTrxEntries().isEmpty()) {
			if (trxwriter == null) {
				trxwriter = (AccountTrxWriter) hiddenFields.get("trxwriter");
				if (trxwriter == null) {
					trxwriter = AccountTrxWriter.createWriter(payment, session);
				}
			}
			for (Payment.TrxEntry _trxEntry : payment.getOtherTrxEntries()) {
				if (_trxEntry.isPosted()) {
					// The old transaction is logged under the label "Autre Trx [reveresed]", and
					// the entry is then pointed at the reversing transaction.
					final AccountTrx _trx2 = trxwriter.setAccount(_trxEntry.getAccount())
						.setAmount(_trxEntry.getAmount()).post(
								_trxEntry.getTrxInverse(), _trxEntry.getMemo());
					payment.logTrx(_trxEntry.getAccountTrx(),
							"Autre Trx [reveresed]");
					_trxEntry.setAccountTrx(_trx2);
				}
			}
		} 
		return _trx;
	}
	
	/**
	 * Load the account with the given unique number
	 * 
	 * @param accountNumber
	 * @return
	 * @throws IsManException 
	 * @throws HibernateException 
	 */
	protected static Account loadAccount(final String accountNumber, 
			final Session session) throws IsManException, HibernateException {
		
		// Only a null number is refused here; an empty string still goes to the query.
		if (accountNumber == null) {
			throw new IsManException("[Vendex]can not load a null or empty account.");
		}
		final Query q = session.createQuery(
				" FROM biz.raldanix.account.Account WHERE number=?");
		q.setParameter(0, accountNumber, Hibernate.STRING);
		try {
			// uniqueResult returns null when no account matches, and callers check for that. Any
			// Hibernate error, including several matches, is logged and rethrown as
			// isman.error.load.account.
			return (Account) q.uniqueResult();
		} catch (HibernateException e) {
			PaymentTaskUtil.logger.error(e);
			throw new IsManException("isman.error.load.account", true);
		}	
	}
	
	/**
	 * Get the instance of a <code>PreferenceSet</code> which title 
	 * is given by key "preference.title.payment.deduction"
	 * 
	 * @param session
	 * @return
	 * @throws IsManException 
	 * @throws HibernateException 
	 */
	protected static PreferenceSet loadDeductionPreferenceSet(
			final Session session) throws IsManException, HibernateException {
		// Served from the shared cache after the first load, through the same title key
		// deductionAccountTransactions uses.
		return loadPreferenceSet(session, "preference.title.payment.deduction");
	}
	
	/**
	 * Get the instance of a <code>PreferenceSet</code> which title 
	 * is given by the resource key <code>title</code>
	 * 
	 * @param session
	 * @return
	 * @throws IsManException 
	 * @throws HibernateException 
	 */
	protected static PreferenceSet loadPreferenceSet(
			final Session session, final String title) throws IsManException, HibernateException {

		// Cached by the resource key passed in, not by the resolved title. Once a key is cached,
		// the session is never queried for it again.
		if (prefererenceSets != null
				&& prefererenceSets.containsKey(title)) {
			return prefererenceSets.get(title);
		}
		// The resource key is resolved to the real title through ViewUtils.staticRes; a blank
		// result throws error.resources.key.
		String preferenceTitle = ViewUtils.staticRes
				.getString(title);
		if (ConvertUtils.isBlank(preferenceTitle)) {
			throw new IsManException("error.resources.key",
					new String[] { title }, true);
		}

		final Collection p = session.getNamedQuery(
				"load_prefset_from_title").setParameter(0,
				preferenceTitle, Hibernate.STRING).list();
		// Exactly one preference set must carry the title. Only that case is cached; several or
		// none each throw.
		if (p != null && p.size() == 1) {
			final PreferenceSet prefs = (PreferenceSet) p
					.toArray()[0];
			prefererenceSets.put(title, prefs);

			return prefs;
		} else if (p != null && p.size() > 1) {
			throw new IsManException(
					"isman.error.deduction.preferencesNotUnique", true);
		} else {
			throw new IsManException(
					"isman.error.deduction.preferencesNotFound", true);
		}
	}
	
	/**
	 * Get the preference key of the deduction type identified by name
	 * 
	 * @param deductionType
	 * @return the resource value of the deduction type's preference key
	 * @throws IsManException 
	 */
	protected static String loadDeductionPreferenceKey(
			final String deductionType) throws IsManException {
		String value =	null;
		String preferenceKey = null;
		try {
			// An unknown deduction name and any failure of the resource lookup are both reported
			// as error.resources.key, naming the deduction type.
			preferenceKey = PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get(deductionType);
			if (preferenceKey == null) {
				throw new Exception(
						"[Vendex]A key could could not be found based on the given deduction type.");
			}
			value = ViewUtils.staticRes.getString(preferenceKey
					.trim());
		} catch (Exception e) {
			throw new IsManException("error.resources.key",
					new String[] { deductionType }, true);
		}
		// must not be blank
		if (ConvertUtils.isBlank(value)) {
			throw new IsManException("error.resources.key",
					new String[] { preferenceKey }, true);
		} else {
			return ConvertUtils.stripBlanks(value);
		}
	}

	
	/**
	 * Increment the <code>YtdSummary</code> for this instance of <code>Payment</code>
	 * 
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @throws HibernateException
	 * @throws IsManException 
	 */
	public static void incrementYtdSummaries(
			Payment payment, Session session, Map<String, Object> hiddenFields
	) throws HibernateException, IsManException {

		// Without a check number nothing is recorded, which is why numbering comes before this
		// call on the approval path.
		if (payment.hasCheckNo()) {
			// The payee is loaded with UPGRADE_NOWAIT, so a concurrent update of the same payee's
			// totals fails at once instead of waiting.
			final Payee payee = (Payee) session.load(PayeeImpl.class,
					payment.getPayee().getKey(), LockMode.UPGRADE_NOWAIT);
			final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
			// The fiscal year is the calendar year of the pay period's begin date, so a period
			// that begins late in one year counts in that year.
			final Calendar ytdCal = Calendar.getInstance();
			ytdCal.setTime(payment.getTimePeriod().getBeginDate());
			final int fiscalYear = ytdCal.get(Calendar.YEAR);
			YearToDateSummary ytdSummary = payee.retrieveYtdSummary(fiscalYear);

			// The first payment of a year creates that year's summary and attaches it to the
			// payee.
			if (ytdSummary == null) {
				ytdSummary = new YearToDateSummary();
				ytdSummary.setFiscalYear(fiscalYear);
				payee.insertYtdSummary(ytdSummary);
			}
			ytdSummary.stampBean(currentUser);
			// Every payment adds its net to "NET" and its gross to "BRUT". Only the first matching
			// type below adds a further line.
			ytdSummary.insertDetail("NET",
					payment.getNetAmount());
			ytdSummary.insertDetail(
				"BRUT", payment.getGrossAmount());

			if (payment.getType().isOvertime()) {
				ytdSummary.insertDetail("HS brut",
						payment.getGrossAmount());
			} else if (payment.getType().isAllowances()) {
				ytdSummary.insertDetail("Frais brut",
						payment.getGrossAmount());
			} else if (payment.getType().isOtherAllowances()) {
				ytdSummary.insertDetail("Autre frais brut",
						payment.getGrossAmount());
			} else if (payment.getType().isPayrollPrize()) {
				ytdSummary.insertDetail("Prime",
						payment.getNetAmount());
			} else if (payment.getType().isPayrollBonus()
					|| payment.getType().isPayrollBonusConsultants()) {
				
				// The bonus gross is reduced by the other-deduction amount. A currency mismatch in
				// that subtraction is rethrown as an IsManException.
				Money bonusBrut = payment.getGrossAmount().replica();
				
				if ((payment.getDeduction() != null)	
					&& (payment.getDeduction().getOther() != null) && 
						!payment.getDeduction().getOther().isZero()
				) {
					try {
						bonusBrut.subtract(payment.getDeduction().getOther());
					} catch (IsManTypeConversionException e) {
						throw new IsManException(e.getMessage(), true);
					}
				}
				String bonusKey = "Bonus";
				// Currencies other than "HTG" keep separate bonus lines. A gross in USD uses
				// "Bonus[USD]" and "Bonus[USD] payé".
				if (!"HTG".equals(payment.getGrossAmount().getCurrencyCode())) {
					bonusKey =  bonusKey.concat("[").concat(payment.getGrossAmount().getCurrencyCode()).concat("]");
				}
				Money previousBonus = null;
				// The previous-year part is read from the payment detail named "<year - 1> bonus"
				// and parsed in the net amount's currency.
				if (payment.getDetails() != null) { 
					previousBonus = Money.toMoney(payment.getDetails()
						.get(String.valueOf(fiscalYear - 1).concat(" bonus")),
						payment.getNetAmount().getCurrencyCode());
				}
				// That part comes off last year's bonus line and out of this year's remainder.
				if (previousBonus != null && !previousBonus.isZero()) {
					payee.retrieveYtdSummary(fiscalYear - 1).subtractDetail(
							bonusKey, previousBonus);
					bonusBrut.subtract(previousBonus);
				}
				// A remainder close to zero is reset before it is subtracted.
				if (bonusBrut.isAlmostZero()) {
					bonusBrut.reset();
				}
				// For example, a gross of 1000 with other 100 and a previous-year bonus of 300
				// takes 300 off last year's line and 600 off this year's. The net is added to the
				// "payé" line.
				ytdSummary.subtractDetail(bonusKey, bonusBrut);
				ytdSummary.insertDetail(bonusKey.concat(" payé"),
						payment.getNetAmount());
			}
			if (payment.getDeduction() != null) {
				final List<Object[]> deductions = payment.getDeduction().getMoneys();
				if (deductions != null && !deductions.isEmpty()) {
					// Each deduction pair adds its amount under its own name.
					for (final Object[] deduction : deductions) {
						// Prize payments leave their "Ajustement" deduction out of the totals.
						if (payment.getType().isPayrollPrize()
								&& "Ajustement".equals(deduction[0])) {
							continue;
						}
						ytdSummary.insertDetail((String) deduction[0],
								((Money) deduction[1])); 
					}
				}			
			}
			final Map details = payment.getDetails();
			// Two named details of the payment are added through the parsing helper, which negates
			// them.
			addDetailToYtdSummaries(details,
				"Mise en disponibilit\u00e9", ytdSummary);
			addDetailToYtdSummaries(details,
					"Absence sans-solde", ytdSummary);

			// The locked payee is saved and set back on the payment together with its current
			// name.
			session.update(payee);
			payment.setPayee(payee);
			payment.setPayeeName(payee.getName());
		}
	}
	
	/**
	 * Decrement <code>YtdSummary</code> in this payment period for this instance of <code>Payment</code>
	 * 
	 * @param payment
	 * @param session
	 * @param hiddenFields
	 * @throws HibernateException
	 * @throws IsManException 
	 */
	protected static void decrementYtdSummaries(
			Payment payment, Session session, Map<String, Object> hiddenFields
	) throws HibernateException, IsManException {
		
		// Mirrors incrementYtdSummaries and does nothing without a check number.
		if (payment.hasCheckNo()) {
			final Payee beneficiary = (Payee) session.load(PayeeImpl.class,
					payment.getPayee().getKey(), LockMode.UPGRADE_NOWAIT);
			final String currentUser = (String) hiddenFields.get(PaymentTaskUtil.CURRENT_USER_PARAM_STRING);
			final Calendar ytdCal = Calendar.getInstance();
			ytdCal.setTime(payment.getTimePeriod().getBeginDate());
			final int fiscalYear = ytdCal.get(Calendar.YEAR);
			// A year with no summary skips every subtraction, but the payee is still updated and
			// set back on the payment.
			final YearToDateSummary ytdSummary = beneficiary.retrieveYtdSummary(fiscalYear);
			
			if (ytdSummary != null) {
				ytdSummary.setUserstamp(currentUser);
				ytdSummary.setDatestamp(Calendar.getInstance().getTime());
				// NET and BRUT, and the one type-specific line, are reduced by the same amounts
				// the increment added.
				ytdSummary.subtractDetail("NET",
						payment.getNetAmount());
				ytdSummary.subtractDetail(
					"BRUT", payment.getGrossAmount());

				if (payment.getType().isOvertime()) {
					ytdSummary.subtractDetail("HS brut",
							payment.getGrossAmount());
				} else if (payment.getType().isAllowances()) {
					ytdSummary.subtractDetail("Frais brut",
							payment.getGrossAmount());
				} else if (payment.getType().isOtherAllowances()) {
					ytdSummary.subtractDetail("Autre frais brut",
							payment.getGrossAmount());
				}  else if (payment.getType().isPayrollPrize()) {
					ytdSummary.subtractDetail("Prime",
							payment.getNetAmount());
				} else if (payment.getType().isPayrollBonus()
						|| payment.getType().isPayrollBonusConsultants()) {
					// The bonus gross less the other-deduction amount is what goes back onto the
					// outstanding bonus line.
					Money bonusBrut = payment.getGrossAmount().replica();
					if ((payment.getDeduction() != null)	
							&& (payment.getDeduction().getOther() != null) && 
								!payment.getDeduction().getOther().isZero()) {
						try {
							bonusBrut.subtract(payment.getDeduction().getOther());
						} catch (IsManTypeConversionException e) {
							throw new IsManException(e.getMessage());
						}
					}
					
					String bonusKey = "Bonus";
					if (!"HTG".equals(payment.getGrossAmount().getCurrencyCode())) {
						bonusKey =  bonusKey.concat('['
								+ payment.getGrossAmount().getCurrencyCode() + ']');
					}
					// The bonus gross minus other and minus any previous-year bonus is returned to
					// the outstanding bonus, and the net is taken off "payé". A previous-year bonus
					// is returned to last year's summary.
					ytdSummary.insertDetail(bonusKey, bonusBrut);
					ytdSummary.subtractDetail(bonusKey.concat(" payé"),
							payment.getNetAmount());
					Money previousBonus = null;
					if (payment.getDetails() != null) { 
						previousBonus = Money.toMoney(payment.getDetails()
							.get(String.valueOf(fiscalYear - 1).concat(" bonus")),
							payment.getNetAmount().getCurrencyCode());
					}
					// With the earlier figures, 900 goes back onto this year's bonus line, and 300
					// of it then moves back to last year's. This year's line regains exactly the
					// 600 taken off, and last year's the 300.
					if (previousBonus != null && !previousBonus.isZero()) {
						beneficiary.retrieveYtdSummary(fiscalYear - 1).insertDetail(
								bonusKey, previousBonus);
						ytdSummary.subtractDetail(bonusKey, previousBonus);
					}
				}
	
				List<Object[]> deductions = null;
	
				if (payment.getDeduction() != null) {
					deductions = payment.getDeduction().getMoneys();
				}
				if (deductions != null && !deductions.isEmpty()) {
					for (final Object[] deduction : deductions) {
						// Prize payments skip "Ajustement" here too, so only what was added is
						// taken off.
						if (payment.getType().isPayrollPrize()
								&& "Ajustement".equals(deduction[0])) {
							continue;
						}
						ytdSummary.subtractDetail((String) deduction[0],
							((Money) deduction[1])); 
					}
				} 

				final Map details = payment.getDetails();
				// The two named details are undone through the matching subtraction helper.
				subtractDetailFromYtdSummaries(details,
					"Mise en disponibilit\u00e9", ytdSummary);
				subtractDetailFromYtdSummaries(details,
						"Absence sans-solde", ytdSummary);
			}
			session.update(beneficiary);
			payment.setPayee(beneficiary);
			payment.setPayeeName(beneficiary.getName());
		}
	}
	
	/**
	 * Special subprocedure to add the details of <code>Payment</code> to
	 * a <code>YtdSummary</code> object
	 * 
	 * @param paymentDetails
	 * @param detailKey
	 * @param ytdSummary
	 * @throws IsManTypeConversionException 
	 */
	private static void addDetailToYtdSummaries(final Map<String, String> paymentDetails, 
			final String detailKey, final YearToDateSummary ytdSummary) 
		throws IsManTypeConversionException {

		// A payment without details adds nothing.
		if (paymentDetails == null) {
			return;
		}
		if (paymentDetails.containsKey(detailKey)) {
			final String amt = paymentDetails.get(detailKey);
			Money amtMoney;
			// A value that starts with an opening parenthesis followed by three letters, such as
			// "(ABC 12.50)", has its first and last characters stripped before parsing; any other
			// value is parsed whole. Both results are negated, so the summary receives the
			// opposite sign of the parsed value.
			if (amt.matches("^\\([a-zA-Z]{3}.+\\)*$")) {
				amtMoney = Money
						.toMoney(amt.substring(1, amt.length() - 1)).negate();
			} else {
				amtMoney = Money.toMoney(amt).negate();
			}
			ytdSummary.insertDetail(detailKey, amtMoney);
		}
	}
	
	/**
	 * Special subprocedure to substract the details 
	 * of <code>Payment</code> to a <code>YtdSummary</code> object
	 * @param paymentDetails
	 * @param detailKey
	 * @param ytdSummary
	 * @throws IsManTypeConversionException 
	 */
	private static void subtractDetailFromYtdSummaries(final Map<String, String> paymentDetails, 
			final String detailKey, final YearToDateSummary ytdSummary
	) throws IsManTypeConversionException {

		// Also returns when there is no summary, which happens when decrementYtdSummaries found
		// none for the year.
		if (paymentDetails == null || ytdSummary == null) {
			return;
		}
		if (paymentDetails.containsKey(detailKey)) {
			final String amt = paymentDetails.get(detailKey);
			Money amtMoney;
			// Parsed and negated exactly as in addDetailToYtdSummaries, then subtracted, which
			// undoes that insertion.
			if (amt.matches("^\\([a-zA-Z]{3}.+\\)*$")) {
				amtMoney = Money
						.toMoney(amt.substring(1, amt.length() - 1)).negate();
			} else {
				amtMoney = Money.toMoney(amt).negate();
			}
			ytdSummary.subtractDetail(detailKey, amtMoney);
		}
	}
}
