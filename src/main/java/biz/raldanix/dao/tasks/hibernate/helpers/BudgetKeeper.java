/*
 * Loads the budget entries that match a payment, an account transaction or a fund confirmation,
 * then checks funds on them, spends on them or undoes spending on them. Each private constructor
 * is reached through a getInstance factory and loads entries at once, so creating a keeper can
 * already throw when budgets are enforced. The loaded entries and the spent flag are shared state:
 * a spend or undoSpend applies to every loaded entry and then is skipped until a setter switches
 * to a source with a different key. When an entry's currency differs from the amount's, an
 * exchange rate for the relevant date is loaded from the session.
 */
package biz.raldanix.dao.tasks.hibernate.helpers;

import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.CurrencyExchange;
import biz.raldanix.account.Payment;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Department;
import biz.raldanix.budget.BudgetEntryNotFoundException;
import biz.raldanix.budget.Entry;
import biz.raldanix.budget.FundConfirmation;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.web.forms.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Session;

public class BudgetKeeper {

	/**
	 * Both flags are read once, when the class is initialised, from the static resources, with
	 * false passed as the fallback. BUDGET_ENFORCED makes the load methods throw when no entry
	 * matches; BUDGET_ENABLED is read by callers such as AccountTrxWriter before they touch a
	 * keeper.
	 */
	public static boolean BUDGET_ENFORCED = ConvertUtils.toBoolean(ViewUtils.staticRes.getString("budget.obligatory"), false);
	public static boolean BUDGET_ENABLED = ConvertUtils.toBoolean(ViewUtils.staticRes.getString("budget.enabled"), false);
	
	private Session sess;
	/**
	 * Set after the first entry is spent or unspent. spend and undoSpend share this flag, so once
	 * either has run, both return without touching entries until setPayment or setAccountTrx is
	 * given a different key.
	 */
	private boolean spent = false;
	private Money amount;
	private Payment payment;
	private AccountTrx acctrx;
	private FundConfirmation fc;
	/**
	 * Null when the last load found nothing; then the isExpenseAllowed methods return true and
	 * spend returns null.
	 */
	private List<Entry> budgetEntries;
	
	/**
	 * Only stores the session; the other constructors chain here and then load entries for their
	 * own source.
	 */
	private BudgetKeeper(Session sess) {
		super();
		this.sess = sess;
	}
	
	/**
	 * The payment must be stored before loadFromPayment runs, because that method reads it.
	 */
	private BudgetKeeper(Payment payment, Session sess) throws BudgetEntryNotFoundException {
		this(sess);
		this.payment = payment;
		loadFromPayment();
	}

	private BudgetKeeper(AccountTrx trx, Session sess) throws BudgetEntryNotFoundException {
		this(sess);
		this.acctrx = trx;
		load();
	}
	
	private BudgetKeeper(FundConfirmation fc, Session sess) throws BudgetEntryNotFoundException {
		this(sess);
		this.fc = fc;
		loadFromFundConfirmation();
	}


	/**
	 * Callers must use these factories, since every constructor is private.
	 */
	public static BudgetKeeper getInstance(Payment payment, Session sess) throws BudgetEntryNotFoundException {
		return new BudgetKeeper(payment, sess);
	}

	public static BudgetKeeper getInstance(AccountTrx trx, Session sess) throws BudgetEntryNotFoundException {
		return new BudgetKeeper(trx, sess);
	}

	public static BudgetKeeper getInstance(FundConfirmation fc, Session sess) throws BudgetEntryNotFoundException {
		return new BudgetKeeper(fc, sess);
	}

	
	
	/**
	 * @return the payment
	 */
	public Payment getPayment() {
		return payment;
	}

	/**
	 * @param payment the payment to set
	 */
	public void setPayment(Payment payment) throws BudgetEntryNotFoundException {
		// Only valid on a keeper built from a payment, because the current payment is
		// dereferenced. Passing a payment with the same key changes nothing and keeps spent, so
		// spending it again is skipped.
		if (!this.payment.getKey().equals(payment.getKey())) {
			this.spent = false;
			// A payment on the same budget keeps the cached entries and saves a query; any other
			// payment triggers a fresh load, which may replace the entries with null or throw.
			if (onSameBudget(payment)) {
				this.payment = payment;
			} else {
				this.payment = payment;
				loadFromPayment();
			}
		}
	}

	/**
	 * Check whether the new payment is attached to the same budget entry
	 * as the one being substituted
	 * @return
	 */
	private boolean onSameBudget(Payment payment) {

		// These five checks cover the keys and currency that loadFromPayment feeds into its query,
		// so a match means a reload would select the same entries. The department and its head
		// department must not be null.
		if (!payment.getDepartment().getHeadDepartment().getKey().equals(this.payment.getDepartment().getHeadDepartment().getKey())) return false;
		if (!payment.getDebitAccount().getKey().equals(this.payment.getDebitAccount().getKey())) return false;
		if (!payment.getDebitAccount().getAccountGroup().getKey().equals(this.payment.getDebitAccount().getAccountGroup().getKey())) return false;
		if (!payment.getTimePeriod().getKey().equals(this.payment.getTimePeriod().getKey())) return false;
		if (!payment.getNetAmount().getCurrencyCode().equals(this.payment.getNetAmount().getCurrencyCode())) return false;
		return true;
	}
	
	/**
	 * @return the AccountTrx
	 */
	public AccountTrx getAccountTrx()
	{
		return acctrx;
	}
	
	/**
	 * @param acctrx the AccountTrx to set
	 */
	public void setAccountTrx(AccountTrx acctrx) throws BudgetEntryNotFoundException {
		// Only valid on a keeper built from an account transaction, because the current
		// transaction is dereferenced; a different key resets spent and may reload.
		if (!this.acctrx.getKey().equals(acctrx.getKey())) {
			this.spent = false;
			if (onSameBudget(acctrx)) {
				this.acctrx = acctrx;
			} else {
				this.acctrx = acctrx;
				load();
			}
		}
	}

	/**
	 * Check whether the new AccountTrx is attached to the same budget entry
	 * as the one being substituted
	 * @param trx
	 * @return
	 */
	private boolean onSameBudget(AccountTrx trx) {

		// Compares the same five values that load uses to select entries; unlike load, the
		// department is dereferenced without a null check.
		if (!trx.getDepartment().getHeadDepartment().getKey().equals(this.acctrx.getDepartment().getHeadDepartment().getKey())) return false;
		if (!trx.getAccount().getKey().equals(this.acctrx.getAccount().getKey())) return false;
		if (!trx.getAccount().getAccountGroup().getKey().equals(this.acctrx.getAccount().getAccountGroup().getKey())) return false;
		if (!trx.getTimePeriod().getKey().equals(this.acctrx.getTimePeriod().getKey())) return false;
		if (!trx.getTrxAmount().getCurrencyCode().equals(this.acctrx.getTrxAmount().getCurrencyCode())) return false;
		return true;
	}
	
	/**
	 * Check whether there is enough funds for the payment in question
	 *  
	 * @return boolean
	 * @throws IsManException 
	 */
	public boolean isExpenseAllowed() throws IsManException
	{
		// The payment's net amount is checked, since amount is set only by spend or undoSpend.
		return isExpenseAllowed(payment.getNetAmount(), payment.getTimePeriod(), payment.getIssuedDate());
	}

	/**
	 * Check whether there is enough funds for the AccountTrx in question
	 *  
	 * @param trx
	 * @return boolean
	 * @throws IsManException 
	 */
	public boolean isExpenseAllowed(AccountTrx trx) throws IsManException
	{
		// Every entry must have funds; the loop stops at the first entry without them. A rate is
		// loaded only when the entry's currency differs from the transaction's and the last loaded
		// rate does not target it. Example: a USD transaction against entries in EUR, EUR and GBP
		// loads USD to EUR once, reuses it for the second entry, then loads USD to GBP.
		boolean result = true;
		CurrencyExchange ce = null;
		if (budgetEntries != null) {
			for (Entry entry : budgetEntries) {
				if (!trx.getTrxCurrencyCode().equals(entry.getAmount().getCurrencyCode())
					&& (ce == null || !ce.getTargetCurrencyCode().equals(entry.getAmount().getCurrencyCode()))) {
					ce = loadCurrencyExchange(trx.getTrxDate(), trx.getTrxCurrencyCode(), entry.getAmount().getCurrencyCode());
				}
				result = entry.hasFunds(trx, ce);
				if (!result) break;
			}
		}
		return result;
	}

	/**
	 * Check whether there is enough funds for the given amount in the given period
	 *  
	 * @param money
	 * @param timePeriod
	 * @param date
	 * @return boolean
	 * @throws IsManException 
	 */
	public boolean isExpenseAllowed(Money money, TimePeriod timePeriod, Date date) throws IsManException
	{
		// Same loop as the transaction variant, but the caller supplies the amount, period and
		// rate date.
		boolean result = true;
		CurrencyExchange ce = null;
		if (budgetEntries != null) {
			for (Entry entry : budgetEntries) {
				if (!money.getCurrencyCode().equals(entry.getAmount().getCurrencyCode())
					&& (ce == null || !ce.getTargetCurrencyCode().equals(entry.getAmount().getCurrencyCode()))) {
					ce = loadCurrencyExchange(date, money.getCurrencyCode(), entry.getAmount().getCurrencyCode());
				}
				result = entry.hasFunds(money, timePeriod, ce);
				if (!result) break;
			}
		}
		return result;
	}

	/**
	 * Spends the amount of the fund confirmation on the budget entries
	 *  
	 * @param fc
	 * @return String
	 * @throws IsManException 
	 */
	public final String spend(FundConfirmation fc) throws IsManException
	{
		// The rate date is the current time, not a transaction date. With several entries the
		// returned string is that of the last entry spent, and earlier results are dropped.
		amount = fc.getAmount();
		String result = null;
		CurrencyExchange ce = null;
		if (budgetEntries != null && !spent) {
			for (Entry entry : budgetEntries) {
				if (!amount.getCurrencyCode().equals(entry.getAmount().getCurrencyCode())
					&& (ce == null || !ce.getTargetCurrencyCode().equals(entry.getAmount().getCurrencyCode()))) {
					ce = loadCurrencyExchange(Calendar.getInstance().getTime(), amount.getCurrencyCode(), entry.getAmount().getCurrencyCode());
				}
				result = entry.spend(fc, ce);
				spent = true;
			}
		}
		return result;
	}
	
	/**
	 * Spends the amount of the AccountTrx on the budget entries
	 *  
	 * @param trx
	 * @return String
	 * @throws IsManException 
	 */
	public final String spend(AccountTrx trx) throws IsManException
	{
		// The amount is rebuilt from its double value and currency code, so it is a new Money and
		// not the transaction's own object.
		amount = Money.getInstance(trx.getTrxAmountValue().doubleValue(), trx.getTrxAmount().getCurrencyCode());
		String result = null;
		CurrencyExchange ce = null;
		if (budgetEntries != null && !spent) {
			for (Entry entry : budgetEntries) {
				if (!trx.getTrxCurrencyCode().equals(entry.getAmount().getCurrencyCode())
					&& (ce == null || !ce.getTargetCurrencyCode().equals(entry.getAmount().getCurrencyCode()))) {
					ce = loadCurrencyExchange(trx.getTrxDate(), trx.getTrxCurrencyCode(), entry.getAmount().getCurrencyCode());
				}
				result = entry.spend(trx, ce);
				spent = true;
			}
		}
		return result;
	}
	
	public final void undoSpend(AccountTrx trx) throws IsManException {
		// No exchange rate is loaded here; each entry receives only the transaction to reverse.
		amount = Money.getInstance(trx.getTrxAmountValue().doubleValue(), trx.getTrxAmount().getCurrencyCode());

		if (budgetEntries != null && !spent) {
			for (Entry entry : budgetEntries) {
				entry.undoSpend(trx);
				spent = true;
			}
		}		
	}

	/**
	 * Loads the exchange rate valid at the given date
	 * @param date
	 * @param srcode source currency code
	 * @param tgcode target currency code
	 * @throws IsManException when no exchange rate is found
	 */
	private CurrencyExchange loadCurrencyExchange(Date date, String srcode, String tgcode) throws IsManException {
		
		// The same date is bound to both validity bounds, so the rate is picked for the given day;
		// the query is cacheable, and uniqueResult expects at most one matching row.
		CurrencyExchange ce = (CurrencyExchange) sess.getNamedQuery("exchange_rate_all_params")
				.setParameter("validFrom", date, Hibernate.DATE)
				.setParameter("validTo", date, Hibernate.DATE)
				.setParameter("sourceCurrency", srcode, Hibernate.STRING)
				.setParameter("targetCurrency", tgcode)
				.setCacheable(true)
				.uniqueResult();
		// A missing rate stops the operation; the escaped date and both currency codes become
		// message arguments.
		if (ce == null) {
			throw new IsManException("error.exchange.rate.required", new String[]{ConvertUtils.toEscape(date), srcode, tgcode}, true);
		}
		return ce;
	}

	/**
	 * Load the budget entries that correspond to the AccountTrx.
	 */
	@SuppressWarnings("unchecked")
	public final void load() throws BudgetEntryNotFoundException
	{
		// The budgetables are the account, its account group, the period and, when present, the
		// head department. Without a department only three keys are sent, and the department and
		// city parameters stay null.
		List<Long> objects = new ArrayList<Long>();
		objects.add(acctrx.getAccount().getKey());
		objects.add(acctrx.getAccount().getAccountGroup().getKey());
		objects.add(acctrx.getTimePeriod().getKey());
		Department d = acctrx.getDepartment();
		Long department = null;
		String city = null;
		if (d != null) {
			d = d.getHeadDepartment();
			objects.add(d.getKey());
			department = d.getKey();
			city = d.getCity();
		}
		
		// The query narrows the budgetables by the period's dates, the transaction currency, the
		// head department and its city.
		List<Entry> entries = (List<Entry>) sess.getNamedQuery("bgt_load_current_entries")
			.setParameterList("budgetables", objects)
			.setParameter("beginDate", acctrx.getTimePeriod().getBeginDate(), Hibernate.DATE)
			.setParameter("endDate", acctrx.getTimePeriod().getEndDate(), Hibernate.DATE)
			.setParameter("currencyCode", acctrx.getTrxAmount().getCurrencyCode(), Hibernate.STRING)
			.setParameter("department", department, Hibernate.LONG)
			.setParameter("city", city, Hibernate.STRING)
			.list();
		// A copy of the result is kept; an empty result leaves budgetEntries null, and under
		// enforcement the exception carries the account number, department and city.
		if (entries != null && !entries.isEmpty()) {
			budgetEntries = new ArrayList<Entry>(entries);			
		} else {
			budgetEntries = null;
			if (BUDGET_ENFORCED) throw new BudgetEntryNotFoundException(new String[]{"--[" + acctrx.getAccount().getNumber() + " : "+acctrx.getDepartment()+" : "+city});
		}
	}

	/**
	 * Load the Budget Entries that match a particular payment.
	 */
	@SuppressWarnings("unchecked")
	public final void loadFromPayment() throws BudgetEntryNotFoundException
	{
		// Unlike load, the payment's department and head department are required, since their keys
		// are read before the null check below.
		List<Long> objects = new ArrayList<Long>();
		objects.add(payment.getDebitAccount().getKey());
		objects.add(payment.getDebitAccount().getAccountGroup().getKey());
		objects.add(payment.getTimePeriod().getKey());
		objects.add(payment.getDepartment().getHeadDepartment().getKey());
		Department d = payment.getDepartment().getHeadDepartment();
		Long department = null;
		String city = null;
		if (d != null) {
			department = d.getKey();
			city = d.getCity();
		}
		
		// The currency filter comes from the payment's net amount, the same currency onSameBudget
		// compares.
		List<Entry> entries = (List<Entry>) sess.getNamedQuery("bgt_load_current_entries")
			.setParameterList("budgetables", objects)
			.setParameter("beginDate", payment.getTimePeriod().getBeginDate(), Hibernate.DATE)
			.setParameter("endDate", payment.getTimePeriod().getEndDate(), Hibernate.DATE)
			.setParameter("currencyCode", payment.getNetAmount().getCurrencyCode(), Hibernate.STRING)
			.setParameter("department", department, Hibernate.LONG)
			.setParameter("city", city, Hibernate.STRING)
			.list();
		if (entries != null && !entries.isEmpty()) {
			budgetEntries = new ArrayList<Entry>(entries);			
		} else {
			budgetEntries = null;
			if (BUDGET_ENFORCED) throw new BudgetEntryNotFoundException(new String[]{"--[" + payment.getDebitAccount().getNumber() + " : "+payment.getDepartment()+" : "+city});
		}
	}
	

	/**
	 * Load the Budget Entries that match a particular fund confirmation.
	 */
	@SuppressWarnings("unchecked")
	public final void loadFromFundConfirmation() throws BudgetEntryNotFoundException
	{
		// Built from the confirmation's own account, period and department; its amount supplies
		// the currency filter, as spend(FundConfirmation) later uses the same amount.
		List<Long> objects = new ArrayList<Long>();
		objects.add(fc.getAccount().getKey());
		objects.add(fc.getAccount().getAccountGroup().getKey());
		objects.add(fc.getPeriod().getKey());
		objects.add(fc.getDepartment().getHeadDepartment().getKey());
		Department d = fc.getDepartment().getHeadDepartment();
		Long department = null;
		String city = null;
		if (d != null) {
			department = d.getKey();
			city = d.getCity();
		}

		List<Entry> entries = (List<Entry>) sess.getNamedQuery("bgt_load_current_entries")
			.setParameterList("budgetables", objects)
			.setParameter("beginDate", fc.getPeriod().getBeginDate(), Hibernate.DATE)
			.setParameter("endDate", fc.getPeriod().getEndDate(), Hibernate.DATE)
			.setParameter("currencyCode", fc.getAmount().getCurrencyCode(), Hibernate.STRING)
			.setParameter("department", department, Hibernate.LONG)
			.setParameter("city", city, Hibernate.STRING)
			.list();
		if (entries != null && !entries.isEmpty()) {
			budgetEntries = new ArrayList<Entry>(entries);			
		} else {
			budgetEntries = null;
			if (BUDGET_ENFORCED) throw new BudgetEntryNotFoundException(new String[]{"--[" + fc.getAccount().getNumber() + " : "+fc.getDepartment()+" : "+city});
		}
	}

}
