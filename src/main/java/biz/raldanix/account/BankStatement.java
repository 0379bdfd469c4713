/*
 * Bank statement for one account over a date range, used when reconciling. Checks (Payments),
 * account transactions and reconciliation worknotes live in TreeSets created on first insert, and
 * has() refuses duplicates through sameAs. Removing a check or transaction also drops its entry
 * from itemDescriptions, which is keyed by item key. getTotal nets the checks and transactions,
 * isClosed and isReconciled read the two stamps, and statements match or sort by bank account and
 * beginning date.
 */
package biz.raldanix.account;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.DatedStamp;
import biz.raldanix.util.Money;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Represents a bank statement at an account level of detail.  It
 * is used in the BankAccount Reconciliation procedure.
 *
 */
public class BankStatement extends AuditableBean implements Comparable 
{
	public static int ENTITY_ID = 4086;
	/**
	 * Only these four names are resolved here; anything else, worknotes included, goes to the
	 * parent's lookup.
	 */
	public final static String LAZY_CHECKS = "checks";
	public final static String LAZY_ITEM_DESCRIPTIONS = "itemDescriptions";
	public final static String LAZY_TRANSACTIONS = "transactions";
	public final static String LAZY_BANKACCOUNT = "bankAccount";

    private BankAccount bankAccount;
    private Date beginningDate;
    private Date endingDate;
    private Money endingBalance;
    private Money beginningBalance;
    private Collection checks;
    private Collection transactions;
    /**
     * Keyed by the key of a check or transaction; the remove methods keep it in step with those
     * collections.
     */
    private Map itemDescriptions;
    private Collection worknotes;
    private DatedStamp closedStamp;
    private DatedStamp reconciliationStamp;

    
	public BankStatement()
	{
		super();
		setKeyType(new EntityType(ENTITY_ID));
	}
	public BankAccount getBankAccount()
	{
		return bankAccount;
	}
	public void setBankAccount(BankAccount bean)
	{
		this.bankAccount = bean;
	}
	/**
	 * Null when no account is set; compareTo and getText use this number.
	 */
	public String getBankAccountNo()
	{
		String no = null;
		if (bankAccount != null)
			no = bankAccount.getNumber();
		return no;
	}
	public String getCurrencyCode()
	{
		String code = null;
		if (bankAccount != null)
			code = bankAccount.getCurrencyCode();
		return code;
	}
	
	public Date getBeginningDate() {
		return beginningDate;
	}
	public String getBeginningDateAsString() 
	{
		return ConvertUtils.toEscape(beginningDate);
	}
	public void setBeginningDate(Date beginningDate) {
		this.beginningDate = beginningDate;
	}

	public Date getEndingDate() {
		return endingDate;
	}
	public String getEndingDateAsString() 
	{
		return ConvertUtils.toEscape(endingDate);
	}
	public void setEndingDate(Date endingDate) {
		this.endingDate = endingDate;
	}
	
	public Money getEndingBalance() {
		return endingBalance;
	}
	public void setEndingBalance(Money endingBalance) {
		this.endingBalance = endingBalance;
	}
	public Money getBeginningBalance() {
		return beginningBalance;
	}
	public void setBeginningBalance(Money beginningBalance) {
		this.beginningBalance = beginningBalance;
	}

	public Collection getChecks() 
	{
		return checks;
	}
	public void setChecks(Collection checks) 
	{
		this.checks = checks;
	}

	/**
	 * has() gates the add by sameAs, so an item that sameAs matches to one already present is not
	 * added even if the TreeSet ordering would tell them apart; items must still be orderable by
	 * the TreeSet.
	 */
	public void insertCheck(Payment item)
	{
		if (checks == null)
			checks = new TreeSet();
		if (!this.has(item))
		{
			checks.add(item);
		}
	}
	/**
	 * Returns false for a null item, no checks or no sameAs match. The removal itself goes through
	 * the collection's own lookup, and the description under item.getKey() is dropped in the same
	 * branch.
	 */
	public boolean removeCheck(Payment item)
	{
		boolean result = false;
		if (checks != null && item != null)
		{
			if (this.has(item))
			{
				result = checks.remove(item);
				if (itemDescriptions != null &&itemDescriptions.containsKey(item.getKey()))
					itemDescriptions.remove(item.getKey());
			}
		}
		return result;
	}
	public boolean has(Payment item)
	{
		boolean result = false;
		if (checks != null && item != null)
		{
			Iterator it = checks.iterator();
			while (it.hasNext())
			{
				if (item.sameAs((Databean)it.next()))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public Map getItemDescriptions() {
		return itemDescriptions;
	}
	public void setItemDescriptions(Map itemDescriptions) {
		this.itemDescriptions = itemDescriptions;
	}
	public Collection getTransactions() 
	{
		return transactions;
	}
	public void setTransactions(Collection trans) 
	{
		this.transactions = trans;
	}
	public void insertTransaction(AccountTrx item)
	{
		if (transactions == null)
			transactions = new TreeSet();
		if (!this.has(item))
		{
			transactions.add(item);
		}
	}
	public boolean removeTransaction(AccountTrx item)
	{
		boolean result = false;
		if (transactions != null && item != null)
		{
			if (this.has(item))
			{
				result = transactions.remove(item);
				if (itemDescriptions != null && itemDescriptions.containsKey(item.getKey()))
					itemDescriptions.remove(item.getKey());
			}
		}
		return result;
	}	
	public boolean has(AccountTrx item)
	{
		// Same first-match scan as for checks; the early return covers a null item or no
		// transactions.
		if (transactions == null || item == null) return false;
		boolean result = false;
		Iterator it = transactions.iterator();
		while(it.hasNext())
		{
			if (item.sameAs((Databean)it.next()))
			{
				result = true;
				break;
			}
		}
	
		return result;
	}

	public DatedStamp getClosedStamp() {
		return closedStamp;
	}
	public void setClosedStamp(DatedStamp closedStamp) {
		this.closedStamp = closedStamp;
	}
	/**
	 * True only when a stamp exists and reports itself stamped; a stamp that is set but not
	 * stamped counts as open.
	 */
	public boolean isClosed()
	{
		boolean result = false;
		if (closedStamp != null)
			result = closedStamp.isStamped();
		return result;
	}

	public DatedStamp getReconciliationStamp() {
		return reconciliationStamp;
	}
	public void setReconciliationStamp(DatedStamp stamp) {
		this.reconciliationStamp = stamp;
	}
	public boolean isReconciled()
	{
		boolean result = false;
		if (reconciliationStamp != null)
			result = reconciliationStamp.isStamped();
		return result;
	}
	
	public Collection getWorknotes()
	{
		return worknotes;
	}
	public void setWorknotes(Collection value)
	{
		this.worknotes = value;
	}
	
	public void insertWorknote(ReconciliationNote note)
	{
		if (worknotes == null)
			worknotes = new TreeSet();
		
		if (!has(note))
			worknotes.add(note);
	}
	
	public boolean has(ReconciliationNote note)
	{
		boolean result = false;
		if (worknotes != null && note != null)
		{
			Iterator it = worknotes.iterator();
			while (it.hasNext())
			{
				if (note.sameAs((Databean)it.next()))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Delegates to ReconciliationNote over this statement's worknotes, which stay null until a
	 * note is inserted.
	 */
	public Money getUnresolvedNotesTotal()
	{
		return ReconciliationNote.getUnresolvedTotal(worknotes);
	}
	
	/**
	 * Static so a caller can total any note collection, not just a statement's own.
	 */
	public static Money getWorkNotesTotal(Collection notes)
	{
		return ReconciliationNote.getTotal(notes);
	}
	
	public Object[] getLazyAssociation(String name) throws NoSuchMethodException {
		Object[] result = null;
		// A null name matches none of the constants, since equalsIgnoreCase(null) is false, and is
		// passed on to super unchanged.
		if (LAZY_CHECKS.equalsIgnoreCase(name))
			result = new Object[] {checks};
		else if (LAZY_TRANSACTIONS.equalsIgnoreCase(name))
			result = new Object[] {transactions};
		else if (LAZY_ITEM_DESCRIPTIONS.equalsIgnoreCase(name))
			result = new Object[] {itemDescriptions};
		else if (LAZY_BANKACCOUNT.equalsIgnoreCase(name))
			result = new Object[] {bankAccount};
		else
			result = super.getLazyAssociation(name);
		return result;
	}

	/**
	 * Equal when the other statement's account is sameAs this one's and the beginning dates are
	 * equal. Any exception, such as a non-statement argument or the other statement lacking an
	 * account or date, gives false.
	 */
	public boolean sameAs(Databean databean) 
	{
		boolean result = false;
		try
		{
			BankStatement other = (BankStatement)databean;
			if (!other.getBankAccount().sameAs(this.bankAccount))
				result = false;
			else if (!other.getBeginningDate().equals(this.beginningDate))
				result = false;
			else
				result = true;
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Compares bank statements based on bank account and beginning date
	 */
	public int compareTo(Object obj)
    {
    	// A statement missing its account or beginning date gets an empty key, so it sorts before
    	// all others and ties with any other such statement. Within an account the beginning dates
    	// compare chronologically.
    	BankStatement stmt = (BankStatement)obj;
    	String t = "";
    	String o = "";
    	if (bankAccount != null && beginningDate != null)
    		t = this.getBankAccountNo();
    	if (stmt.getBankAccount() != null && stmt.getBeginningDate() != null)
    		o = stmt.getBankAccountNo();
    	
    	// Two statements on account "123" compare by beginning date. One on "123" and one on "45"
    	// compare as strings, and "123" sorts first because '1' precedes '4'.
    	return t.length() > 0 && t.equals(o) ? beginningDate.compareTo(stmt.getBeginningDate()) : t.compareTo(o);
    }
	
	/**
	 * Starting from a default Money, each check adds its net amount and each transaction adds its
	 * credit and subtracts its debit. A check of 50 and a transaction crediting 100 and debiting
	 * 30 raise it by 120. The results of add and subtract are not kept, so the total relies on
	 * them changing result in place.
	 */
	public Money getTotal() throws IsManTypeConversionException
	{
		Money result = new Money();
		if (checks != null)
		{
			for (Object check : checks) 
			{
				Payment p = (Payment)check;
				result.add(p.getNetAmount());
			}
		}
		if (transactions != null)
		{
			for (Object tran : transactions) 
			{
				AccountTrx t = (AccountTrx)tran;
				result.add(t.getCreditAmount());	// add credits first
				result.subtract(t.getDebitAmount()); // subtract debits later
				
			}
		}
		return result;
	}
	/**
	 * Builds the account number and the dates, then " : " and the ending balance only when one is
	 * set; with no account the text null is appended, as StringBuilder does for a null String.
	 */
	public String getText()
	{
		StringBuilder result = new StringBuilder(128);
		result.append(this.getBankAccountNo());
		result.append(" ");
		result.append(ConvertUtils.datesToString(beginningDate, endingDate));
		
		if (endingBalance != null)
			result.append(" : ").append(getEndingBalance());
		
		return result.toString();
	}
}
