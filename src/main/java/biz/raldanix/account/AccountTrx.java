/*
 * Records one debit or credit on an account within a time period, with its amount, code, date,
 * references and optional department and bank statement. The trx text, DEBIT or CREDIT, picks
 * which of getCreditAmount and getDebitAmount returns the amount, and together with the account's
 * isDebitor it sets the sign of getTrxAmountValue; the deposit flag is set separately. Creating
 * with an account, or calling setAccount while transient, copies the account's key type into
 * parentType. changeTrxAmountTo records each amount change in the note, and returnNewInverseTrx
 * builds the opposite entry.
 */
package biz.raldanix.account;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.Department;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;

import java.util.Calendar;
import java.util.Date;

/**
 * Transaction (débit ou crédit) passée sur un compte.
 * AccountTrx(1054).
 */
public class AccountTrx extends DatabeanImpl 
{
	public static int ENTITY_ID = 1054;
	private static final long serialVersionUID = 3851194756407146243L;
	/**
	 * These names are matched ignoring case in getLazyAssociation.
	 */
	public static final String LAZY_TIME_PERIOD = "timePeriod";
	public static final String LAZY_ACCOUNT = "account";
	public static final String LAZY_DEPARTMENT = "department";
	public static final String LAZY_BANK_STATEMENT = "bankStatement";
	
	public static boolean DEPOSIT = true;
	public static boolean WITHDRAWAL  = false;
	/**
	 * Stored in trxCode as plain ints; nothing here checks that a code is one of these.
	 */
	public static int TRX_CODE_AUTOMATED = 0x0;
	public static int TRX_CODE_MANUAL = 0x1;
	public static int TRX_CODE_INTEREST = 0x4;
	public static int TRX_CODE_FRAIS_BANQUAIRE = 0x5;
	public static int TRX_CODE_ADJUSTMENT = 0x6;
	public static int TRX_CODE_PHYSICAL_DEPOSIT = 0x7;
	public static int TRX_CODE_TRANSFER = 0x9;
	/**
	 * isDebit and isCredit compare these ignoring case, while equals and returnNewInverseTrx
	 * compare exactly, so other text is neither debit nor credit.
	 */
	public static String DEBIT = "Débit";
	public static String CREDIT = "Crédit";
	private TimePeriod timePeriod;
	private Account account;
	private Money trxAmount;
	private int  trxCode = TRX_CODE_AUTOMATED;
	private Date  trxDate;
	/**
	 * A new transaction starts as a deposit while its side is DEBIT; the two are independent.
	 */
	private boolean deposit = DEPOSIT;
	private String trx = DEBIT;
	private String paymentRef;
	private String journalPage;
	private Department department;
	private Long ownerRef;
	private BankStatement bankStatement;
    
    
    public AccountTrx() { 
    	super();
    	keyType = new EntityType( ENTITY_ID );
    }
    /**
     * Dates the transaction now. A null account leaves parentType untouched.
     */
    public AccountTrx( Account account, Money trxAmount, String trx, TimePeriod  timePeriod) {
    	this();
    	this.account = account;
    	if( this.account != null ) parentType = this.account.getKeyType();
    	this.trx = trx;
    	this.trxAmount = trxAmount;
    	this.trxDate = Calendar.getInstance().getTime();
    	this.timePeriod = timePeriod;
    }

    /**
     * Sets no account or date, yet compareTo and the date comparator both need a date.
     */
    public AccountTrx(Long id) {
    	super(id);
    	keyType = new EntityType( ENTITY_ID );
    }   
   
    public TimePeriod  getTimePeriod() {
		return timePeriod;
	}
	public void setTimePeriod(TimePeriod  timePeriod) {
		this.timePeriod = timePeriod;
	}
	public Account  getAccount() {
		return account;
	}
	public void setAccount(Account  account) {
		this.account = account;
		// The account must not be null while the transaction is not persistent. It takes the
		// account's key type, as the constructor does.
		if(!isPersistent()) setParentType( this.account.getKeyType() );
		
	}
	
	public Money getTrxAmount() {
		return trxAmount;
	}
	
	/**
	 * Null unless the side is CREDIT; getDebitAmount mirrors it, so other trx text yields null
	 * from both.
	 */
	public Money getCreditAmount() {
		Money ret = null;
		if(isCredit()) {
			ret = trxAmount;
		}
		return ret;
	}
	
	public Money getDebitAmount() {
		Money ret = null;
		if(isDebit()) {
			ret = trxAmount;
		}
		return ret;
	}
	
	/**
	 * A missing amount gives 0.0. The account is read only when the side is CREDIT or DEBIT.
	 * Example: a credit of 50 on a "Dépenses" account gives -50.0, a debit of 50 gives 50.0, and
	 * on a creditor account the signs swap.
	 */
	public Double getTrxAmountValue() {
		double ret = 0.0;
		if(trxAmount != null) {
			ret = trxAmount.getAmount();
		}
		// the sign is inverted when the trx side is opposite to the account's nature
		if( isCredit() && account.isDebitor()
		||	isDebit() && account.isCreditor() ) ret = 0.0 - ret;
		return ret;
	}
	
	public void setTrxAmount(Money trxAmount) {
		this.trxAmount = trxAmount;
	}
	/**
	 * Without an amount, the code comes from the account, which must then be set.
	 */
	public String  getTrxCurrencyCode() {
		if(trxAmount != null ) 
			return trxAmount.getCurrencyCode();
		else
			return account.getCurrencyCode();
	}

	public Date getTrxDate() {
		return trxDate;
	}
	public void setTrxDate(Date trxDate) {
		this.trxDate = trxDate;
	}
	public  int getTrxCode() {
		return trxCode;
	}
	public Integer getTrxCodeAsInteger() {
		// java converts from int to Integer automatically when needed
		// and viceversa.
		return trxCode;
	}
	public void setTrxCode(int trxCode) {
		this.trxCode = trxCode;
	}
	public boolean isDeposit() {
		return deposit;
	}
	/**
	 * Follows the CREDIT side, not the deposit flag, so a credit reads "DÉPÔT" even when isDeposit
	 * is false.
	 */
	public String getDepositAsString() {
		return isCredit() ? "DÉPÔT": "TIRAGE";
	}
	public void setDeposit(boolean deposit) {
		this.deposit = deposit;
	}
	
	public void setTrx(String trx) {
		this.trx = trx;
	}
	public String getTrx() {
		return trx;
	}
	public boolean isDebit() {
		return DEBIT.equalsIgnoreCase( trx );
	}
	public boolean isCredit() {
		return CREDIT.equalsIgnoreCase( trx );
	}
	/**
	 * Any side other than DEBIT, including null or unknown text, inverts to DEBIT.
	 */
	public String getTrxInverse() {
		String ret = DEBIT;
		if(isDebit()) ret = CREDIT;
		return ret;
	}	
	public String getPaymentRef() {
		return paymentRef;
	}
	public void setPaymentRef(String paymentRef) {
		this.paymentRef = paymentRef;
	}
	
	/**
	 * Example: reference R1 and payment P9 give "R1 Paiement:P9", without a reference
	 * "Paiement:P9"; a null payment ref shows as "Paiement:null".
	 */
	public String getAllRefs() {
		String ret = "Paiement:"+ getPaymentRef();
		if( getReferenceNo() != null) ret = getReferenceNo().concat(" ").concat( ret );
		return ret;
	}

	public String getJournalPage() {
		return journalPage;
	}
	public void setJournalPage(String journalPage) {
		this.journalPage = journalPage;
	}
	
	public Department getDepartment() {
		return department;
	}
	public void setDepartment(Department department) {
		this.department = department;
	}
	
	public Long getOwnerRef() {
		return ownerRef;
	}
	public void setOwnerRef(Long ownerRef) {
		this.ownerRef = ownerRef;
	}
	
	public BankStatement getBankStatement() {
		return bankStatement;
	}
	public void setBankStatement(BankStatement bankStatement) {
		this.bankStatement = bankStatement;
	}
	/**
	 * Has the same contract as the account's lookup: a one-element array holding the field as is,
	 * and other names go to the superclass.
	 */
	public Object[] getLazyAssociation(String property) throws NoSuchMethodException {
		Object[] ret;
		if( LAZY_TIME_PERIOD.equalsIgnoreCase( property )) {
			ret = new Object[] { timePeriod };
		}
		else if( LAZY_ACCOUNT.equalsIgnoreCase( property)) {
			ret = new Object[] { account };
		}
		else if( LAZY_DEPARTMENT.equalsIgnoreCase( property )) {
			ret = new Object[] { department };
		}
		else if( LAZY_BANK_STATEMENT.equalsIgnoreCase( property )) {
			ret = new Object[] { bankStatement };
		}
		else
			ret = super.getLazyAssociation(property);

		return ret;
	}
	
	/**
	 * debit and credit set side and amount together, while deposit and withdraw set only the side;
	 * none of them touches the deposit flag.
	 */
	public void debit( final Money trxAmount) {
        this.trx = DEBIT;
        this.trxAmount = trxAmount;
    }    
    
    public void credit( final Money trxAmount) {
        trx = CREDIT;
        this.trxAmount = trxAmount;
    }    
    
	public void deposit() {
    	trx = CREDIT;
    }
    
    public void withdraw() {
    	trx = DEBIT;
    }
    
    public void reverseAccount( final Money adjustment ) { }
    
    /**
     * Same currency and a different amount: replaces the amount and adds old minus new to the
     * note, so 100 changed to 80 notes the Money for 20. Different currency: calls reverseAccount,
     * replaces the amount and notes "Currency changed". A null on either side, or an equal amount,
     * changes nothing.
     */
    public void changeTrxAmountTo( final Money newAmount ) {
    	if( newAmount != null
    	&&	trxAmount != null 
    	&&	newAmount.getCurrency().equals( trxAmount.getCurrency() )
    	&&  !newAmount.equals( trxAmount) ) {
    		Money adjustment = new Money(trxAmount);
    		try 
    		{
    			// The assignment follows the subtraction, so if subtract throws, the amount stays
    			// unchanged.
    			adjustment.subtract( newAmount );
    			trxAmount = newAmount;
    			// A note of one character is overwritten, not appended to after ": ".
    			if( getNote() != null && getNote().length() > 1 )setNote(getNote().concat( ": " ).concat( adjustment.toString()));
    			else  setNote( adjustment.toString() );
    		}
    		catch(IsManTypeConversionException ex ) {
    			System.out.println( ex.getMessage() ); 
    			ex.printStackTrace();
    		}
    	}
    	else if(   newAmount != null
    		&&	trxAmount != null 
    		&& !newAmount.getCurrency().equals( trxAmount.getCurrency() ) ) {
    		// Devise différent, on relance le compte, et on change le montant plus loin
    		reverseAccount( null );
    		trxAmount = newAmount;
    		if( getNote() != null && getNote().length() > 1 )setNote(getNote().concat( ": " ).concat( "Currency changed" ));
			else  setNote( "Currency changed" );
    	}
		
    }
    
    public AccountTrx returnNewInverseTrx( final String userstamp ) {
    	// Copies account, the same Money object and the period into a new transient transaction
    	// dated now, flipping the side by exact comparison. Department, journal page, payment ref
    	// and userstamp are copied; code, deposit flag, owner ref, bank statement and note are
    	// not.
    	AccountTrx ret = new AccountTrx(account,trxAmount, trx.equals(DEBIT)?CREDIT:DEBIT,timePeriod);
    	ret.setDepartment(department);
        ret.setJournalPage(journalPage);
   	    ret.setPaymentRef(paymentRef);
   	    ret.setUserstamp( userstamp );
    	return ret;	
    }	

    public String toString() {
    	// Needs an account; a null amount prints as "null".
    	return account.getNumber()+' '+trx+' '+ trxAmount; 
    }
    
    /* (non-Javadoc)
	 * @see biz.raldanix.base.Databean#sameAs(biz.raldanix.base.Databean)
	 */
	public boolean sameAs( final Databean anAccountTrx ) {
		// Only two persistent transactions with equal keys match, so a transient one is never
		// same-as, not even itself. A non-AccountTrx argument fails the cast, is printed and reads
		// as false.
		if( anAccountTrx == null ) return false;
		boolean ret = false;
		try
		{
			AccountTrx that = (AccountTrx) anAccountTrx;
			if( isPersistent() && that.isPersistent() && getKey().equals( that.getKey() )) ret = true;
		}
		catch( Exception ex ) { 
			ex.printStackTrace();
			ret = false; 
		}
		
		return ret;
	}
	
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountTrx that = (AccountTrx) o;
		// A persistent transaction is equal only to a persistent one with an equal key, whatever its fields hold.
		// Department, period and bank statement never take part.
		if (isPersistent() || that.isPersistent()) return isPersistent() && that.isPersistent() && getKey().equals(that.getKey());
        // The side text is compared exactly here, and the account through AccountImpl.equals.
        if (isDeposit() != that.isDeposit()) return false;
        if (getTrxCode() != that.getTrxCode()) return false;
        if (getAccount() != null ? !getAccount().equals(that.getAccount()) : that.getAccount() != null) return false;
        if (getJournalPage() != null ? !getJournalPage().equals(that.getJournalPage()) : that.getJournalPage() != null) return false;
        if (getPaymentRef() != null ? !getPaymentRef().equals(that.getPaymentRef()) : that.getPaymentRef() != null) return false;
        if (getOwnerRef() != null ? !getOwnerRef().equals(that.getOwnerRef()) : that.getOwnerRef() != null) return false;
        if (getTrx() != null ? !getTrx().equals(that.getTrx()) : that.getTrx() != null) return false;
        if (getTrxAmount() != null ? !getTrxAmount().equals(that.getTrxAmount()) : that.getTrxAmount() != null) return false;
        if (getTrxDate() != null ? !getTrxDate().equals(that.getTrxDate()) : that.getTrxDate() != null) return false;

        return true;
    }
	
	public int hashCode() {
        int result;
        // Folds in with multiplier 29 the same nine fields that equals compares, so equal
        // transient transactions hash alike.
        if (isPersistent()) return getKey().hashCode();
        result = (getAccount() != null ? getAccount().hashCode() : 0);
        result = 29 * result + (getTrxAmount() != null ? getTrxAmount().hashCode() : 0);
        result = 29 * result + getTrxCode();
        result = 29 * result + (getTrxDate() != null ? getTrxDate().hashCode() : 0);
        result = 29 * result + (isDeposit() ? 1 : 0);
        result = 29 * result + (getTrx() != null ? getTrx().hashCode() : 0);
        result = 29 * result + (getPaymentRef() != null ? getPaymentRef().hashCode() : 0);
        result = 29 * result + (getJournalPage() != null ? getJournalPage().hashCode() : 0);
        result = 29 * result + (getOwnerRef() != null ? getOwnerRef().hashCode() : 0);
        return result;
    }	
	
	public int compareTo(final Object anotherAccountTrx ) {
		if( anotherAccountTrx == null ) return -1;
		final AccountTrx that = ( AccountTrx ) anotherAccountTrx;
		// Example: on equal dates, accounts 1010 and 2020 compare by the joined text, so 1010
		// comes first. Identical text gives 0, and an account's transaction TreeSet then keeps
		// only one.
		int byDate = trxDate.compareTo( that.getTrxDate() );
		if( byDate != 0 ) return byDate;
		// Orders by date first, then by concatenated text. Needs trxDate and account on both
		// sides; a null argument gives -1.
		return trxDate.toString()
				.concat( account.getNumber() )
				.concat( trxAmount == null? "": trxAmount.toString())
				.concat( timePeriod == null? "": timePeriod.getDates())
				.compareTo( that.getTrxDate().toString()
				.concat( that.getAccount().getNumber())
				.concat( that.getTrxAmount() == null? "" : that.getTrxAmount().toString())
				.concat( that.getTimePeriod() == null? "": that.getTimePeriod().getDates()));
	}
    
}
