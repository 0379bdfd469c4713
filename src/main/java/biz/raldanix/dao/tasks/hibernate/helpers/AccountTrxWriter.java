package biz.raldanix.dao.tasks.hibernate.helpers;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.JournalTrx;
import biz.raldanix.account.Payment;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import org.hibernate.LockMode;
import org.hibernate.Session;

/**
 * <p>
 * This class provides a mechanism for posting accounting transactions to accounts.
 * All transactions posted will pass the budget process when it is enabled.
 * </p>
 */
public class AccountTrxWriter
{
	private Account acct;
	private Money amt;
	private Payment pmnt;
	private Session sess;
	private String budgetConfirmation;
	private BudgetKeeper budgetKeeper;
	
	/**
	 * The constructor.
	 * @param pmnt
	 * @param sess
	 */
	private AccountTrxWriter(Payment pmnt, Session sess)
	{
		this.pmnt = pmnt;
		this.sess = sess;
	}
	
	public String getBudgetConfirmation()
	{
		return budgetConfirmation;
	}

	public static AccountTrxWriter createWriter(Payment payment, Session sess)
	{
		return new AccountTrxWriter(payment, sess);
	}
	
	/**
	 * Set which account should be debited for payment
	 * @param acct
	 * @return the writer object
	 */
	public AccountTrxWriter setAccount(Account acct)
	{
		this.acct = acct;
		return this;
	}
	
	public AccountTrxWriter setPayment(Payment pmnt)
	{
		this.pmnt = pmnt;
		return this;
	}
	
	public AccountTrxWriter setAmount(Money money)
	{
		this.amt = money.replica();
		return this;
	}
	
	/**
	 * Sets the Budget Keeper for accounting transactions for the same payment.
	 * @param budgetKeeper
	 * @return the AccountTrxWriter object
	 */
	public AccountTrxWriter setBudgetKeeper(BudgetKeeper budgetKeeper)
	{
		// Sharing one keeper across the posts of a payment carries its loaded entries and spent
		// flag from one post to the next.
		this.budgetKeeper = budgetKeeper;
		return this;
	}
	
	/**
	 * Post debit transaction to account
	 * @return the debit transaction
	 */
	public AccountTrx post(String trxType, String note) throws Exception
	{
		return post(acct, amt, trxType, note);
	}
	
	/**
	 * Post debit transaction to account
	 * @return the debit transaction
	 */
	public AccountTrx post(String trxType) throws Exception
	{
		return post(acct, amt, trxType, null);
	}
	
	/**
	 * Post transaction to account
	 * @return the transaction
	 */
	private AccountTrx post(Account acct, Money amt, String trxType, String note) throws IsManException
	{
		// Replaces the stored account with the instance this session returns for the key. The new
		// transaction is built on that instance.
		this.acct = (Account) sess.load(Account.class, acct.getKey());
		// The period, reference, page, department, stamp and owner all come from the payment, so a
		// payment must be set here. post(JournalTrx) and undoPost clear it, so setPayment is
		// needed before using this path again.
		AccountTrx trx = new AccountTrx(this.acct, amt, trxType, pmnt.getTimePeriod());
		trx.setNote(note);
		trx.setPaymentRef(pmnt.getRefForTrx());
		trx.setJournalPage(pmnt.getJournalPage());
		trx.setDepartment(pmnt.getDepartment());
		trx.stampBean(pmnt.getUserstamp());
		trx.setOwnerRef(pmnt.getPayee().getKey());
		// The transaction is saved before the budget is charged. An exception from the budget step
		// still leaves the save in the session, unless the caller rolls back.
		sess.save(trx);
		goThroughBudget(trx);
		return trx;
	}
	
	/**
	 * Post method for Journal Transactions
	 * @param trx
	 * @return the journal transaction
	 * @throws IsManException
	 */
	public JournalTrx post(JournalTrx trx) throws IsManException
	{
		// Clearing the payment makes the budget step take the category from the journal
		// transaction, not from a payment left over from an earlier post.
		pmnt = null;
		// UPGRADE_NOWAIT asks for a row lock without waiting, so an account already locked by
		// another transaction fails at once instead of blocking.
		this.acct = (Account) sess.load(Account.class, trx.getAccount().getKey(), LockMode.UPGRADE_NOWAIT);
		goThroughBudget(trx);
		return trx;
	}
	
	/**
	 * Reverts the budget spending of a Journal Transaction
	 * @param trx
	 * @throws IsManException
	 */
	public void undoPost(JournalTrx trx) throws IsManException
	{
		pmnt = null;
		this.acct = (Account) sess.load(Account.class, trx.getAccount().getKey(), LockMode.UPGRADE_NOWAIT);
		returnToBudget(trx);
	}
	
	/**
	 * Expense and income accounts are always charged. Asset accounts are charged only under the
	 * "Investissement" category. Other types clear the confirmation, and so does an asset under
	 * any other category.
	 */
	private void goThroughBudget(AccountTrx trx) throws IsManException
	{
		if (!BudgetKeeper.BUDGET_ENABLED) {
			budgetConfirmation = null;
		} else if (trx.getAccount().isTypeExpense() || trx.getAccount().isTypeIncome()) {
			spendOnBudget(trx);
		} else if (trx.getAccount().isTypeAsset()) {
			String category = "";
			// A payment's category takes precedence over the journal transaction's own category.
			if (pmnt != null && pmnt.getCategory() != null) {
				category = pmnt.getCategory().getLabel();
			} else if (trx instanceof JournalTrx) {
				if (((JournalTrx) trx).getCategory() != null) {
					category = ((JournalTrx) trx).getCategory().getLabel();
				}
			}
			if (!ConvertUtils.isBlank(category) && "Investissement".equals(category)) {
				spendOnBudget(trx);
			} else {
				budgetConfirmation = null;
			}
		} else {
			budgetConfirmation = null;
		}
	}

	private void spendOnBudget(AccountTrx trx) throws IsManException
	{
		// The keeper is created on the first charge and reused after that. setAccountTrx reloads
		// entries only when the new transaction falls on a different budget.
		if (budgetKeeper == null) {
			budgetKeeper = BudgetKeeper.getInstance(trx, sess);
		} else {
			budgetKeeper.setAccountTrx(trx);
		}
		budgetConfirmation = budgetKeeper.spend(trx);
	}
	
	/**
	 * Mirrors goThroughBudget, except that budgetConfirmation is left untouched for account types
	 * outside the budget.
	 */
	private void returnToBudget(AccountTrx trx) throws IsManException
	{
		if (!BudgetKeeper.BUDGET_ENABLED) {
			budgetConfirmation = null;
		} else if (trx.getAccount().isTypeExpense() || trx.getAccount().isTypeIncome()) {
			undoSpendOnBudget(trx);
		} else if (trx.getAccount().isTypeAsset()) {
			String category = "";
			if (pmnt != null && pmnt.getCategory() != null) {
				category = pmnt.getCategory().getLabel();
			} else if (trx instanceof JournalTrx) {
				if (((JournalTrx) trx).getCategory() != null) {
					category = ((JournalTrx) trx).getCategory().getLabel();
				}
			}
			if (!ConvertUtils.isBlank(category) && "Investissement".equals(category)) {
				undoSpendOnBudget(trx);
			}
		}
	}

	private void undoSpendOnBudget(AccountTrx trx) throws IsManException
	{
		if (budgetKeeper == null) {
			budgetKeeper = BudgetKeeper.getInstance(trx, sess);
		} else {
			budgetKeeper.setAccountTrx(trx);
		}
		budgetKeeper.undoSpend(trx);
	}
}
