/*
 * Bank account entity that holds its bank, check document, signers, a bank statement and three
 * running balances: ledger, control and reconciled. Each deposit or withdrawal method works on one
 * balance through alterBalanceObject. That helper creates the balance on first use with the
 * matching type, then restamps it with this account's userstamp and key before the amount is
 * applied. Signers sit in a TreeSet but duplicates are caught by has() through sameAs.
 * relationships and getLazyAssociation expose the associated objects by name.
 */
package biz.raldanix.account;

import biz.raldanix.base.Bank;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class BankAccount extends AccountImpl
{
	private static final long serialVersionUID = -269703371740520870L;
	/**
	 * Read by both constructors to build keyType; it is not final, so a new value reaches only
	 * accounts constructed afterwards.
	 */
	public static int ENTITY_ID =  1001;
	/**
	 * These are the names getLazyAssociation matches, ignoring case; that method compares against
	 * the same literal text rather than these constants, so a rename here must also change the
	 * literal there.
	 */
	public final static String LAZY_BANK = "bank";
	public final static String LAZY_CHECK_DOCUMENT = "checkDocument";
	public final static String LAZY_SIGNERS = "signers";
	public final static String LAZY_LEDGER_BALANCE = "ledgerBalance";
	public final static String LAZY_CONTROL_BALANCE = "controlBalance";
	public final static String LAZY_RECONCILED_BALANCE = "reconciledBalance";
	public final static String LAZY_BANK_STATEMENT = "bankStatement";
	
    private Bank bank;
	private AccountDocument checkDoc;
    private Collection signers;
    private BankBalance ledgerBalance;
    private BankBalance controlBalance;
    private BankBalance reconciledBalance;
    private BankStatement bankStatement;

    public BankAccount() 
    {
	super();
	// Set after super() so the account carries this entity id; alterBalanceObject and insertSigner
	// copy it into children as their parent type.
	keyType = new EntityType(ENTITY_ID);
	accountType = "Banque";
    }
    public BankAccount(Long key, String id, String name) {
	super(key, id, name);
	keyType = new EntityType(ENTITY_ID);
	accountType = "Banque";
    }
    public Bank getBank() {
		return bank;
	}
	public void setBank(Bank bank) {
		this.bank = bank;
	}

    public AccountDocument getCheckDocument() 
    {
    	return checkDoc;
    }
    public void setCheckDocument(AccountDocument checkDoc)
    {
    	this.checkDoc = checkDoc;
    }
    
    public Collection getSigners()
    {
    	return signers;
    }
    public void setSigners(Collection signers)
    {
    	this.signers = signers;
    } 
    
    /**
     * A null employee is ignored. Duplicates are found by has(), that is by sameAs, not by the
     * TreeSet ordering, yet the TreeSet still needs employees it can order.
     */
    public void insertSigner(Employee bean)
    {
    	if (bean != null)
    	{
    		if (signers == null)
    			signers = new TreeSet();
    		
    		if (!this.has(bean))
    		{
    			bean.setParentType(super.getKeyType()); // signer's parent type becomes this account's type
    			signers.add(bean);
    		}
    	}
    }
	/**
	 * Linear scan that stops at the first element sameAs matches; each element is cast to
	 * Databean, so a collection given through setSigners must hold Databeans. A null bean or no
	 * signers gives false.
	 */
	public boolean has(Employee bean)
	{
		boolean result = false;
		if (getSigners() != null && bean != null)
		{
			Iterator it = getSigners().iterator();
			while (it.hasNext() && !result)
			{
				if (bean.sameAs((Databean)it.next()))
					result = true;
			}
		}
		return result;
	}
    
    public BankBalance getControlBalance()
    {
    	return controlBalance;
    }
    public void setControlBalance(BankBalance bean)
    {
    	this.controlBalance = bean;
    }

    public BankBalance getLedgerBalance()
    {
    	return ledgerBalance;
    }
    public void setLedgerBalance(BankBalance bean)
    {
    	this.ledgerBalance = bean;
    }
    public BankBalance getReconciledBalance()
    {
    	return reconciledBalance;
    }
    public void setReconciledBalance(BankBalance bean)
    {
    	this.reconciledBalance = bean;
    }
    
    // simple private helper method that handles balance object instantiations
    private BankBalance alterBalanceObject(BankBalance balance, String balanceType)
    {
    	// A null balance is replaced by a new one with the given type and this account as parent
    	// type; an existing balance keeps its type.
    	BankBalance theBalance = balance;
    	if (theBalance == null)
    	{
    		theBalance = new BankBalance();
    		theBalance.setType(balanceType);
    		theBalance.setParentType(this.getKeyType());
    	}
    	// Done on every call, new or existing, so a key or userstamp given to the account after
    	// the balance was created is carried over before the next amount is posted.
    	theBalance.stampBean(getUserstamp());
    	theBalance.setParentKey(getKey());
    	return theBalance;
    }
    
    // deposit and withdrawal/charge maintenance methods for three different balsheets
    public Money deposit(Money amt) throws IsManTypeConversionException
    {
    	// A null amount, a null currency or an amount of exactly zero posts nothing and creates no
    	// balance: on a fresh account a deposit of zero returns null, while a deposit of 100
    	// creates the ledger balance and returns its value after the deposit.
    	if (amt != null && amt.getCurrency() != null && amt.getAmount() != 0.)
    	{
    		this.ledgerBalance = alterBalanceObject(this.ledgerBalance, BankBalance.LEDGER);
    		this.ledgerBalance.deposit(amt);
    	}
    	return (ledgerBalance == null ? null : ledgerBalance.getValue());
    }
    public Money withdraw(Money amt) throws IsManTypeConversionException
    {
    	if (amt != null && amt.getCurrency() != null && amt.getAmount() != 0.)
    	{
    		this.ledgerBalance = alterBalanceObject(this.ledgerBalance, BankBalance.LEDGER);
    		this.ledgerBalance.withdraw(amt);
    	}
    	return (ledgerBalance == null ? null : ledgerBalance.getValue());
    }
    /**
     * The control and reconciled pairs repeat the ledger pattern on their own field and type, so
     * each balance is created separately on its first non-zero amount.
     */
    public Money depositControl(Money amt) throws IsManTypeConversionException
    {
    	if (amt != null && amt.getCurrency() != null && amt.getAmount() != 0.)
    	{
    		this.controlBalance = alterBalanceObject(this.controlBalance, BankBalance.CONTROL);
    		this.controlBalance.deposit(amt);
    	}
    	return (controlBalance == null ? null : controlBalance.getValue());    	
    }
    public Money withdrawControl(Money amt) throws IsManTypeConversionException
    {
    	if (amt != null && amt.getCurrency() != null && amt.getAmount() != 0.)
    	{
    		this.controlBalance = alterBalanceObject(this.controlBalance, BankBalance.CONTROL);
    		this.controlBalance.withdraw(amt);
    	}
    	return (controlBalance == null ? null : controlBalance.getValue());    	
    }
    public Money depositReconciled(Money amt) throws IsManTypeConversionException
    {
    	if (amt != null && amt.getCurrency() != null && amt.getAmount() != 0.)
    	{
    		this.reconciledBalance = alterBalanceObject(this.reconciledBalance, BankBalance.RECONCILED);
    		this.reconciledBalance.deposit(amt);
    	}
    	return (reconciledBalance == null ? null : reconciledBalance.getValue());
    }
    public Money withdrawReconciled(Money amt) throws IsManTypeConversionException
    {
    	if (amt != null && amt.getCurrency() != null && amt.getAmount() != 0.)
    	{
    		this.reconciledBalance = alterBalanceObject(this.reconciledBalance, BankBalance.RECONCILED);
    		this.reconciledBalance.withdraw(amt);
    	}
    	return (reconciledBalance == null ? null : reconciledBalance.getValue());
    }
        
    //*********************
    //   Other Methods
    //*********************
    
    /**
     * Prepare associated objects for database storage
     *
     */
    public List relationships()
    {
    	// The check document goes after the parent's entries; a null list from the parent is
    	// replaced by a new one so the add cannot fail.
    	List result = super.relationships();  // send off to super object for default relationship structure    	
    	// now add check document
		if (result == null)
			result = new ArrayList();
		result.add(checkDoc);
    	return result;
    }
 
    /**
     * Related objects for lazy loading.<br>
     * Important Note:  Don't forget subclasses should
     * override this method to make sure their 
     * database objects load their lists, etc as well.. 
     * @param name name of the association
     * @return the associated objects, or null for a blank name
     * @throws NoSuchMethodException
     */
    public Object[] getLazyAssociation(String name) throws NoSuchMethodException
    {
    	Object[] result = null;
    	// A null or blank name returns null without asking the parent; any other unknown name goes
    	// to super, which may throw NoSuchMethodException.
    	if (name != null && name.trim().length() != 0)
    	{
    		if ("bank".equalsIgnoreCase(name))
    			result = new Object[] {bank};
    		else if ("signers".equalsIgnoreCase(name))
    			result = new Object[] {signers};
    		else if ("checkDocument".equalsIgnoreCase(name))
    			result = new Object[] {checkDoc};
    		else if ("ledgerBalance".equalsIgnoreCase(name))
    			result = new Object[] {ledgerBalance};
    		else if ("controlBalance".equalsIgnoreCase(name))
    			result = new Object[] {controlBalance};
    		else if ("reconciledBalance".equalsIgnoreCase(name))
    			result = new Object[] {reconciledBalance};
    		else if ("bankStatement".equalsIgnoreCase(name))
    			result = new Object[] {this.bankStatement};
    		else
    			result = super.getLazyAssociation(name);
    	}
    	return result;
    }

}
