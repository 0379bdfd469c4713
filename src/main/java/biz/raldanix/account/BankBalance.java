package biz.raldanix.account;

import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;
import biz.raldanix.util.Money;

/**
 * Used to track bank account balances.
 * 
 * Each balance has a type:
 * 1.  LEDGER balance
 * 2.  CONTROL balance
 * 3.  RECONCILED balance
 *
 */
public class BankBalance extends AccountBalance
{
	public static int ENTITY_ID = 1014;
	public static String CONTROL = "Contrôle";
	public static String LEDGER = "Au livre";
	public static String RECONCILED = "Réconcilié";

    private String type;
    
    public BankBalance()
    {
    	super();
    	// Only this constructor sets the key type here.
    	setKeyType(new EntityType(ENTITY_ID));
    }
    public BankBalance(Money amt)
    {
    	super(amt);
    }
   
    public BankBalance(Money amt, String type)
    {
    	super(amt);
    	this.type = type; 
    }
    
    public String getType()
    {
    	return type;
    }
    public void setType(String value)
    {
    	this.type = value;
    }
    
    // simple methods to tell types of balance determined...
    public boolean isLedger()
    {
    	// Comparison is case-insensitive, and a null type yields false.
    	return LEDGER.equalsIgnoreCase(type);
    }
    public boolean isControl()
    {
    	return CONTROL.equalsIgnoreCase(type);
    }
    public boolean isReconciled()
    {
    	return RECONCILED.equalsIgnoreCase(type);
    }
    
    // required implemented interface methods
    public boolean sameAs(Databean bean) 
    {
    	boolean result = false;
    	if (bean == null) return result;
    	try
    	{
    		BankBalance other = (BankBalance)bean;
    		// Two balances match on currency code and type, ignoring amount. Any failure, such as
    		// a wrong class or a null value or type, yields false.
    		if (this.getValue().getCurrencyCode().equalsIgnoreCase(other.getValue().getCurrencyCode()) &&
    				this.type.equalsIgnoreCase(other.getType()))
    			result = true;
    	}
    	catch (Exception e)
    	{
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Compares two bank balances for sorting based on value first then type.
     */
    public int compareTo(Object obj) 
    {
    	int result = 0;
    	try
    	{
    		BankBalance b = (BankBalance)obj;
    		// Ordering is textual on the value text followed by the type, not numeric. A failure
    		// returns 0, and in a TreeSet a tie means the later element is not added.
    		String key = this.getValue().toString().concat(this.type);
    		String bKey = b.getValue().toString().concat(b.getType());
    		result = key.compareTo(bKey);
    	}
    	catch (Exception e)
    	{
    		result = 0;
    	}
		return result;
    }
}
