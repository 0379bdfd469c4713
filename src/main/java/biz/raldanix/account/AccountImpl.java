/*
 * Holds one ledger account: its number, description, currency, limit, type, role texts, group,
 * parent and TreeSet-backed collections of documents, transactions and sub-accounts. The insert
 * methods create each collection on first use and stamp the child with this account's key type as
 * its parent type before adding it. The currency and limit are kept in step by setCurrency,
 * setLimit and setLimitAmount. Equality and hashing switch to the key once an account is
 * persistent, while ordering and display use the number and description text.
 */
package biz.raldanix.account;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;
import biz.raldanix.util.Money;

import java.util.Collection;
import java.util.Currency;
import java.util.TreeSet;

/**
 * Champ description;
 * Champ accno;
 * Champ currency;
 * Champ limit;  // plafond
 * Champ transactions;
 * Champ expenseRoles;
 * Champ depositRoles;
 */
public class AccountImpl extends AuditableBean implements Account {
	public static int ENTITY_ID = 1000;
	  
	private static final long serialVersionUID = -6451771287816113041L;
	protected String description;
	protected String accno;
    protected Currency currency;
    protected Money limit;
    protected String expenseRoles;
    protected String depositRoles;
    private Collection<AccountDocument> accountDocuments;
    protected AccountGroup group;
    protected String accountType;
    protected Account parentAccount;
    protected Collection<AccountTrx> transactions;
    protected Collection<Account> subAccounts;
	
	public AccountImpl() {
		keyType = new EntityType(ENTITY_ID);
	}
	
	public AccountImpl(Long id, String accno, String description ) {
		super(id);
		keyType = new EntityType(ENTITY_ID);
		this.accno = accno;
		this.description = description;
	}
	/**
	 * Chains to the three-argument constructor for key type, number and description, then assigns
	 * the type directly, without the check setAccountType applies.
	 */
	public AccountImpl(Long accountId, String accno, String description,
			String accountType, Long groupId, String groupNumber, String groupDescription) {
		this(accountId,  accno,  description);
		this.accountType = accountType;
		group = new AccountGroup(groupId,  groupNumber, groupDescription, null);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getNumber() {
		return accno;
	}

	public void setNumber(String accno) {
		this.accno = accno;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
		// Moves an existing limit to the new currency so that setLimit's currency rule keeps
		// holding.
		if(limit != null )this.limit.setCurrency(currency);
	}
	
	public String getCurrencyCode() {
		if( currency != null )return currency.getCurrencyCode();
		else return null;
	}
	
	public void setCurrencyCode(String currencyCode) throws IllegalArgumentException, NullPointerException {
		// The else belongs to the inner if, so a current code matching ignoring case does nothing:
		// with EUR set, "eur" is a no-op. Otherwise a code trimming to three characters goes
		// through Currency.getInstance and setCurrency, which may throw for an unknown code; any
		// other value, null included, clears the currency and leaves the limit as it is.
		if( currency == null || !currency.getCurrencyCode().equalsIgnoreCase( currencyCode ))
			if( currencyCode != null && currencyCode.trim().length() == 3 )	
				setCurrency( Currency.getInstance( currencyCode.trim() ));
			else currency = null;
	}

	public Money getLimit() {
		return limit;
	}

	public void setLimit(Money limit) throws WrongCurrencyException {
		// A limit in a currency other than the account's raises WrongCurrencyException; with no
		// account currency, any limit is accepted.
		if( currency != null && !currency.equals( limit.getCurrency() ))
			throw new WrongCurrencyException();
		this.limit = limit;
	}

	public double getLimitAmount() {
		if(limit != null)return limit.getAmount();
		return 0.0;
	}

	public void setLimitAmount(double amount) {
		// Always replaces the limit with a new Money; without an account currency it keeps
		// whatever currency the no-argument constructor gives.
		limit = new Money();
		limit.setAmount( amount );
		if(currency != null)limit.setCurrency( currency );
	}
	
	public Collection<AccountDocument> getAccountDocuments() {
		return accountDocuments;
	}
	
	public void insertAccountDocument(AccountDocument accountDocument) {
		if( accountDocument != null ) {
			// A TreeSet adds nothing that compares equal to an element already present, so
			// documents must be mutually comparable.
			if (accountDocuments == null ) accountDocuments = new TreeSet<AccountDocument>();
			// we make sure that parentage is well set!
			accountDocument.setParentType( super.getKeyType());
			accountDocuments.add( accountDocument );
		}
	}
	
	public void setAccountDocuments(Collection<AccountDocument> accountDocuments) {
		this.accountDocuments = accountDocuments;
	}
	
	public String getExpenseRoles() {		
		return expenseRoles;
	}
	
	public void setExpenseRoles(String expenseRoles) {
		this.expenseRoles = expenseRoles;
	}
	
	public String getDepositRoles() {		
		return depositRoles;
	}
	
	public void setDepositRoles(String depositRoles) {
		this.depositRoles = depositRoles;
	}

	public Collection<AccountTrx> getTransactions() {
		return transactions;
	}
	
	public void insertTransaction(AccountTrx accountTrx) {
		if( accountTrx != null ) {
			// Transactions sort by AccountTrx.compareTo, which reads the date of each one
			// inserted. Only the parent type is set here; the transaction's account field is left
			// as it was.
			if (transactions == null ) transactions = new TreeSet<AccountTrx>();
			// we make sure that parentage is well set!
			accountTrx.setParentType( super.getKeyType());
			transactions.add( accountTrx );
		}
	}

	public void setTransactions(Collection<AccountTrx> transactions) {
		this.transactions = transactions;
	}

	public void setAccountType(String acctype) {
		// Accepts only these seven names, ignoring case, and stores the text as given. Any other
		// value, null included, clears the type, making every isType test and isDebitor false, so
		// isCreditor is true.
		if( "Actif".equalsIgnoreCase( acctype )
		||	"Coût De Ventes".equalsIgnoreCase( acctype )
		||	"Capital".equalsIgnoreCase( acctype )
		||	"Dépenses".equalsIgnoreCase( acctype )
		||  "Revenus".equalsIgnoreCase( acctype )
		||	"Banque".equalsIgnoreCase( acctype )
		||	"Passif".equalsIgnoreCase( acctype )
		) this.accountType = acctype;
		else this.accountType = null;
	}
	
	public String getAccountType() {
		return accountType;
	}
	public boolean isTypeAsset() {
		return "Actif".equalsIgnoreCase( accountType );
	}
	public boolean isTypeBank() {
		return "Banque".equalsIgnoreCase( accountType );
	}
	public boolean isTypeExpense() {
		return "Dépenses".equalsIgnoreCase( accountType );
	}
	public boolean isTypeEquity() {
		return  "Capital".equalsIgnoreCase( accountType );
	}
	public boolean isTypeLiability() {
		return "Passif".equalsIgnoreCase( accountType );
	}
	public boolean isTypeIncome() {
		return  "Revenus".equalsIgnoreCase( accountType );
	}
	public boolean isTypeCostOfSales() {
		return "Coût De Ventes".equalsIgnoreCase( accountType );
	}
	
	/**
	 * The "Actif", "Banque" and "Dépenses" types are debit-natured; every other type, or none,
	 * counts as creditor, which AccountTrx uses to pick an amount's sign.
	 */
	public boolean isDebitor() {
		return "Actif".equalsIgnoreCase( accountType ) || "Banque".equalsIgnoreCase( accountType )
				|| "Dépenses".equalsIgnoreCase( accountType );
	}

	public boolean isCreditor() {
		return !isDebitor();
	}
	
	public AccountGroup getAccountGroup() {
		return group;
	}

	public void setAccountGroup(AccountGroup group) {
		this.group = group;
	}
	
	public Account getParentAccount() {
		return parentAccount;
	}

	public void setParentAccount(Account parentAccount) {
		this.parentAccount = parentAccount;
	}

	public Collection<Account> getSubAccounts() {
		return subAccounts;
	}
	
	public void insertSubAccount(Account subAccount) {
		if( subAccounts == null ) subAccounts = new TreeSet<Account>();
		// Duplicates are found by account number through has and sameAs, not by the TreeSet
		// ordering. A new child also gets this account as its parent.
		if( !has( subAccount ) ) {
			// we make sure that parentage is well set!
			subAccount.setParentType( super.getKeyType());
			subAccount.setParentAccount( this );
			subAccounts.add( subAccount );
		}
	}

	public void setSubAccounts(Collection<Account> subAccounts) {
		this.subAccounts = subAccounts;
	}

	/**
	 * Linear scan with sameAs, so a match means an equal number ignoring case. A null argument or
	 * no collection yields false.
	 */
	public boolean has(Account subAccount) {
	  if( subAccounts != null && subAccount != null ) {	
	  	boolean ret = false;
		for( Account acc : subAccounts ) {
			if( subAccount.sameAs( acc )) {
				ret = true;
				break;
			}
		}
		return ret;
	  } else
		 return false;
	}	

	/**
	 * Names match ignoring case; the field goes into a one-element array even when null, and
	 * unknown names go to the superclass. "accountGroup" maps to the group field.
	 */
	public Object[] getLazyAssociation(String property) throws NoSuchMethodException {
		Object[] ret;
		if( "subAccounts".equalsIgnoreCase( property )) {
			ret = new Object[] { subAccounts };
		} 
		else if( "accountDocuments".equalsIgnoreCase( property )) {
			ret = new Object[] { accountDocuments };
		} 		
		else if( "transactions".equalsIgnoreCase( property )) {
			ret = new Object[] { transactions };
		} 
		else if( "parentAccount".equalsIgnoreCase( property )) {
			ret = new Object[] { parentAccount };
		} 
		else if( "accountGroup".equalsIgnoreCase( property )) {
			ret = new Object[] { group };
		} 
		else
			ret = super.getLazyAssociation( property );

		return ret;
	}

	/* (non-Javadoc)
	 * @see biz.raldanix.account.Account#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass())  return false;

		AccountImpl account = (AccountImpl) o;
		
		// A persistent account equals only a persistent one with an equal key, whatever its other
		// fields hold; otherwise all seven fields below must match.
		if (isPersistent() || account.isPersistent()) return isPersistent() && account.isPersistent() && getKey().equals(account.getKey());
		// Text is compared exactly here, unlike sameAs, so transient accounts "a1" and "A1" with
		// all else equal are same-as but not equal.
		if (getNumber() != null ? !getNumber().equals(account.getNumber()) : account.getNumber() != null) return false;
		if (getAccountType() != null ? !getAccountType().equals(account.getAccountType()) : account.getAccountType() != null) return false;
		if (getCurrency() != null ? !getCurrency().equals(account.getCurrency()) : account.getCurrency() != null) return false;
		if (getDepositRoles() != null ? !getDepositRoles().equals(account.getDepositRoles()) : account.getDepositRoles() != null) return false;
		if (getDescription() != null ? !getDescription().equals(account.getDescription()) : account.getDescription() != null) return false;
		if (getExpenseRoles() != null ?!getExpenseRoles().equals(account.getExpenseRoles()) : account	.getExpenseRoles() != null) return false;
		if (getLimit() != null ? !getLimit().equals(account.getLimit()) : account.getLimit() != null) return false;

		return true;
	}

	/* (non-Javadoc)
	 * @see biz.raldanix.account.Account#hashCode()
	 */
	public int hashCode() {
		int result;
		// Mirrors equals: a persistent account hashes by key alone, and the seven fields folded in
		// with multiplier 73 are exactly those equals compares.
		if (isPersistent()) return getKey().hashCode();
		result = (getDescription() != null ? getDescription().hashCode() : 0);
		result = 73 * result + (getNumber() != null ? getNumber().hashCode() : 0);
		result = 73 * result + (getCurrency() != null ? getCurrency().hashCode() : 0);
		result = 73 * result + (getLimit() != null ? getLimit().hashCode() : 0);
		result = 73 * result + (getExpenseRoles() != null ? getExpenseRoles().hashCode() : 0);
		result = 73 * result + (getDepositRoles() != null ? getDepositRoles().hashCode() : 0);
		result = 73 * result + (getAccountType() != null ? getAccountType().hashCode() : 0);
		return result;
	}


	/* (non-Javadoc)
	 * @see biz.raldanix.account.Account#toString()
	 */
	public String toString() {
		// Gives "number : description", e.g. "1010 : Cash". Both must be non-null: display calls
		// toString on one and concat with the other.
		return display(accno, description);
	}
	public String getToString() {
		return toString();
	}
	
	public static String display(Object number, Object description) {
		return number.toString().concat( " : " ).concat( (String) description );
	}
	
	/* (non-Javadoc)
	 * @see biz.raldanix.account.Account#sameAs(biz.raldanix.base.Databean)
	 */
	public boolean sameAs( final Databean anAnotherAccount ) {
		// Matches on number ignoring case. Any failure, such as a non-AccountImpl argument or a
		// null own number, is caught and reads as false.
		if( anAnotherAccount == null ) return false;
		boolean ret = false;
		try
		{
			AccountImpl that = (AccountImpl) anAnotherAccount;
			if( accno.equalsIgnoreCase( that.getNumber()))ret = true;
		}
		catch( Exception ex ) { ret = false; }
		
		return ret;
	}	
	
	/* (non-Javadoc)
	 * @see biz.raldanix.account.Account#compareTo(java.lang.Object)
	 */
	public int compareTo( final Object anObject ) {
		// Compares the "number : description" texts, so numbers sort as text: "10 : X" precedes "9
		// : Y". Two accounts with the same text compare as 0, and a TreeSet keeps only one.
		return toString().compareTo(anObject.toString());
	}

  }
