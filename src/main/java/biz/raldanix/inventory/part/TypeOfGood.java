package biz.raldanix.inventory.part;

import biz.raldanix.account.Account;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;
import biz.raldanix.util.ConvertUtils;

import java.text.Collator;
import java.util.Locale;

/**
 * Characterize categories of inventory as of the nature of the items,
 * including whether and how they are amortized.
 */
public class TypeOfGood extends AuditableBean {
    
    // Entity type identifier
    public static int ENTITY_ID = 33004;
    
    /** UID. */
    private static final long serialVersionUID = 3744662513295176227L;
    
    private String description;
    private String prefix;
    private boolean amortizable;
    private String amortizationRule;
    private int amortizationDuration;
    /**
     * Stored as a fraction of one, e.g. 0.25 for 25% per year; the text getter multiplies by 100.
     */
    private float amortizationYearlyRate;
    private Account account;
    
    /**
     * Creates a new <code>TypeOfGood</code>.
     */
    public TypeOfGood() {
        super();
        this.setKeyType(new EntityType(TypeOfGood.ENTITY_ID));
    }
    
    /**
     * Creates a <code>TypeOfGood</code> instance.
     * 
     * @param id bean datasource primary-key
     * @param description type description
     */
    public TypeOfGood(final Long id, final String description) {
        
        super(id);
        
        this.description = description;
    }
    
    /**
     * Gets description.
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Sets description.
     * 
     * @param description the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }
    
    /**
     * Gets type prefix.
     * 
     * @return the prefix
     */
    public String getPrefix() {
        return prefix;
    }
    
    /**
     * Sets type prefix.
     * 
     * @param prefix the value to set
     */
    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }
    
    /**
     * Gets indicator that assets belonging to this group can be
     * amortized over time.
     * 
     * @return the indicator
     */
    public boolean isAmortizable() {
        return amortizable;
    }
    
    /**
     * Sets indicator that assets belonging to this group can be
     * amortized over time.
     * 
     * @param amortizable new inidcator value
     */
    public void setAmortizable(final boolean amortizable) {
        this.amortizable = amortizable;
    }
    
    /**
     * Gets the rule use for the amortization, e.g. linear ...
     *
     * @return the rule used for amortizing values
     */
    public String getAmortizationRule() {
        return amortizationRule;
    }
    
    /**
     * Sets the rule use for the amortization, e.g. linear ...
     *
     * @param ruule the new rule value
     */
    public void setAmortizationRule(final String ruule) {
        this.amortizationRule = ruule;
    }
    
    /**
     * Gets the number of years to use for the amortization, e.g. 4 ...
     *
     * @return the duration
     */
    public int getAmortizationDuration() {
        return amortizationDuration;
    }
    
    /**
     * Sets the number of years to use for the amortization, e.g. 4 ...
     *
     * @param duration the new duration value
     */
    public void setAmortizationDuration(final int duration) {
        this.amortizationDuration = duration;
    }
    
    /**
     * Gets the yearly rate used for the amortization, e.g. 33% for 3 years ...
     *
     * @return the yearly rate
     */
    public float getAmortizationYearlyRate() {
        return amortizationYearlyRate;
    }
    
    /**
     * Gets the yearly rate used for the amortization as a percentage text.
     *
     * @return the yearly rate text
     */
    public String getAmortizationYearlyRateText() {
        // Example: a rate of 0.25 gives "25%"; the pattern shows no digit grouping and at most two
        // decimals, and Locale.US keeps a dot as decimal separator.
        return ConvertUtils.toString(Float.valueOf(amortizationYearlyRate*100f), Locale.US,
                "###0.##").concat("%");
    }
    
    /**
     * Sets the yearly rate used for the amortization, e.g. 33% for 3 years ...
     *
     * @param rate the new amortization yearly rate value
     */
    public void setAmortizationYearlyRate(final float rate) {
        this.amortizationYearlyRate = rate;
    }
    
    /**
     * Gets the account used to turn costs into amortizable assets ...
     *
     * @return the account used to amortize over time
     */
    public Account getAccount() {
        return account;
    }
    
    /**
     * Sets account used to turn costs into amortizable assets ...
     *
     * @param account ID/Group code
     */
    public void setAccount(final Account account) {
        this.account = account;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TypeOfGood)) {
            return false;
        }
        
        TypeOfGood type = (TypeOfGood) o;
        
        if (this.isPersistent() || type.isPersistent()) {
            // persisted objects are equal when they have the same key
            return this.isPersistent() && type.isPersistent() && this.getKey().equals(type.getKey());
        }
        
        // Unsaved types need description, prefix and amortization settings to match; the account
        // is not compared.
        if (this.getDescription() != null ? !this.getDescription().equals(type.getDescription()) : type
                .getDescription() != null) {
            return false;
        }
        
        if (this.getPrefix() != null ? !this.getPrefix().equals(type.getPrefix()) : type.getPrefix() != null) {
            return false;
        }
        
        if (this.isAmortizable() != type.isAmortizable() || this.getAmortizationDuration() != type.getAmortizationDuration()
                || Float.compare(this.getAmortizationYearlyRate(), type.getAmortizationYearlyRate()) != 0) {
            return false;
        }
        
        if (this.getAmortizationRule() != null ? !this.getAmortizationRule().equals(type.getAmortizationRule()) : type
                .getAmortizationRule() != null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        
        if (this.isPersistent()) {
            return this.getKey().hashCode();
        }
        int result = this.getDescription() != null ? this.getDescription().hashCode() : 0;
        result = 29 * result + (this.getPrefix() != null ? this.getPrefix().hashCode() : 0);
        result = 29 * result + (this.getAmortizationDuration());
        result = 29 * result + (Float.compare(this.getAmortizationYearlyRate(), 0f) != 0 ? Float.floatToIntBits(this
                .getAmortizationYearlyRate()) : 0);
        result = 29 * result + (this.isAmortizable() ? 1 : 0);
        result = 29 * result + (this.getAmortizationRule() != null ? this.getAmortizationRule().hashCode() : 0);
                
        return result;
    }
    
    /**
     * Matches on description alone; a null description never matches, and bean must be a
     * TypeOfGood or the cast fails.
     */
    public boolean sameAs(final Databean bean) {
        
        boolean result = false;

        if (bean != null && description != null
                && description.equals(((TypeOfGood) bean).getDescription())) {
            
            result = true;
        }

        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString() {
        
        // Null when no description was set; compareTo collates this text.
        return description;
    }
    
    /**
     * Orders by description under French collation; o may be any object, as only its toString is
     * collated against this description.
     */
    public int compareTo(final Object o) {
        final Collator c = Collator.getInstance(Locale.FRENCH);

        return c.compare(this.toString(), o.toString());
    }

}
