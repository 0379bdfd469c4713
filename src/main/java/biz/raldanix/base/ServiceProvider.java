package biz.raldanix.base;

import biz.raldanix.util.Money;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

/**
 * This class refers to service provider
 * information.
 */
public class ServiceProvider extends PayeeImpl implements Serializable {
	private static final long serialVersionUID = 2398973730137525634L;
	public static int ENTITY_ID = 2001;
	
	private String name, businessType, repTitle, repName, repNationality;
	private Money recurringAmount;
	private String accountNo;

	public ServiceProvider(){
		this.keyType = new EntityType(ENTITY_ID);
	}
	
	public ServiceProvider(Long id, String name,
			String businessType, String repName, String email, boolean active, boolean managed) {
		super(id);
		this.name = name;
		this.businessType = businessType;
		this.repName = repName;
		this.email = email;
		this.active = active;
		this.managed = managed;
		this.keyType = new EntityType(ENTITY_ID);
	}

	public String getName() {
		return name;
	}
	
	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return Returns the businessType.
	 */
	public String getBusinessType() {
		return businessType;
	}

	/**
	 * @param businessType
	 *            The businessType to set.
	 */
	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	/**
	 * @return Returns the repTitle.
	 */
	public String getRepTitle() {
		return repTitle;
	}

	/**
	 * @param repTitle
	 *            The repTitle to set.
	 */
	public void setRepTitle(String repTitle) {
		this.repTitle = repTitle;
	}

	/**
	 * @return Returns the repName.
	 */
	public String getRepName() {
		return repName;
	}

	/**
	 * @param repName
	 *            The repName to set.
	 */
	public void setRepName(String repName) {
		this.repName = repName;
	}

	/**
	 * @return Returns the repNationality.
	 */
	public String getRepNationality() {
		return repNationality;
	}

	/**
	 * @param repNationality
	 *            The repNationality to set.
	 */
	public void setRepNationality(String repNationality) {
		this.repNationality = repNationality;
	}

	/**
	 * @return Returns the accountNo.
	 */
	public String getAccountNo() {
		return accountNo;
	}

	/**
	 * @param accountNo
	 *            The accountNo to set.
	 */
	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	/**
	 * @param recurringAmount
	 *            The recurringAmount to set.
	 */
	public void setRecurringAmount(Money recurringAmount) {
		this.recurringAmount = recurringAmount;
	}

	/**
	 * @return Returns the recurringAmount.
	 */
	public Money getRecurringAmount() {
		return recurringAmount;
	}
	
	/**
	*To check whether same as the object passed.
	*/
	public boolean sameAs(Databean arg1){
	    boolean isSameAs = false;
	    try{
	        ServiceProvider provider = (ServiceProvider)arg1;
	        if(this.getIdentification().sameAs(provider.getIdentification())){
	            isSameAs = true;
	        }
	        else if(null != provider.getName() && provider.getName().equalsIgnoreCase(this.getName())){
	            isSameAs = true;
	        }
	    }catch(Exception e){
	        isSameAs = false;
	    }
	    return isSameAs;
	}
	
    /**
     * Compares this object with the specified object for order by name,
     * using French collation. A null object sorts after this one.
     *
     * @param o the Object to be compared.
     * @throws java.lang.ClassCastException if the specified object is not
     *		   a ServiceProvider.
     */
    public int compareTo(Object o) {
    	if (o == null)
    		return -1;
    	return Collator.getInstance(Locale.FRENCH).compare(this.getName(),
                ((ServiceProvider)o).getName() );  
    }	

    public boolean equals(Object o) {
        if (this == o) return true;
        if ( !(o instanceof ServiceProvider) ) return false;

        ServiceProvider provider = (ServiceProvider) o;
        
        // A persistent provider equals only a persistent one with the same key, whatever its fields.
        if (this.isPersistent() || provider.isPersistent())
        	return this.isPersistent() && provider.isPersistent() && this.getKey().equals(provider.getKey());

        if (this.getAccountNo() != null ? !this.getAccountNo().equals(provider.getAccountNo()) : provider.getAccountNo() != null) return false;
        if (this.getBusinessType() != null ? !this.getBusinessType().equals(provider.getBusinessType()) : provider.getBusinessType() != null) return false;
        if (this.getName() != null ? !this.getName().equals(provider.getName()) : provider.getName() != null) return false;
        if (this.getRecurringAmount() != null ? !this.getRecurringAmount().equals(provider.getRecurringAmount()) : provider.recurringAmount != null) return false;

        return true;
    }

    public int hashCode() {
        int result;
        if (this.isPersistent()) return this.getKey().hashCode();
        result = (this.getName() != null ? this.getName().hashCode() : 0);
        result = 29 * result + (this.getBusinessType() != null ? this.getBusinessType().hashCode() : 0);
        result = 29 * result + (this.getRecurringAmount() != null ? this.getRecurringAmount().hashCode() : 0);
        result = 29 * result + (this.getAccountNo() != null ? this.getAccountNo().hashCode() : 0);
        return result;
    }
}
