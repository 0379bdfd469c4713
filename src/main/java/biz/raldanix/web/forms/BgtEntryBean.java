/*
 * Adapts a budget Entry to a Struts web form and back again. The Entry constructor copies the
 * entry's values into editable strings and flags, and wraps each periodic value in an inner bean.
 * validate checks the user's input and files errors under indexed property names. fill then writes
 * the values back into an Entry and sets the user and date stamps only when something really
 * changed. Each inner BgtPeriodicValueBean does the same for one PeriodicValue and writes its
 * amount directly into that object.
 */
package biz.raldanix.web.forms;

import biz.raldanix.budget.Budgetable;
import biz.raldanix.budget.Entry;
import biz.raldanix.budget.Entry.PeriodicValue;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

import static biz.raldanix.util.ConvertUtils.isBlank;
import static biz.raldanix.util.ConvertUtils.stripBlanks;

/**
 * This class represents an Entry of a Budget structure tree as seen by the web forms.
 */
public class BgtEntryBean implements Comparable, Serializable {

	private static final long serialVersionUID = 6380829136513040779L;
	
    /**
     * Static and shared with the inner periodic value beans, which log through it too.
     */
    protected static Log logger = LogFactory.getLog(BgtEntryBean.class);

    /**
     * The no-arg constructor keeps this fresh Entry, which is not persistent, so isNew stays true
     * until setEntry replaces it.
     */
    private Entry entry = new Entry();
    private Budgetable budgetable;
    private Long budgetableKey;
    private String amount;
    private String amountCurrency;
    /**
     * Shown when the entry has no balance; it is never written back.
     */
    private String balance = "0.0";

    private boolean overdraftAllowed;
    private boolean carryOver;
    private String frequency;
    private String behavior;
    private String behaviorRelaxFactor;
    private String note;
    private int amendmentCounter;
    private boolean active;

    private Collection<PeriodicValue> periodicValues;
    private Collection<BgtPeriodicValueBean> periodicValueBeans;

    /**
     * Builds error property names, e.g. "3" gives "entryBeans[3]"; the empty default gives
     * "entryBeans[]".
     */
    private String index = "";
    private boolean deleted;
    /**
     * Holds the checkbox value as a string; only exactly "true" counts as enabled in isEmpty.
     */
    private String enabled = "true";


    public BgtEntryBean() {
    }

    /**
     * Amount stays null here, so the bean counts as empty until the form supplies an amount.
     */
    public BgtEntryBean(Budgetable budgetable, String currencyCode) {
        entry = new Entry();
        this.budgetable = budgetable;
        amountCurrency = currencyCode;
        if (this.budgetable != null) {
            budgetableKey = this.budgetable.getKey();
        }
    }


    public BgtEntryBean(Entry entry) {
        this.entry = entry;
        budgetable = entry.getBudgetable();
        if (budgetable != null) {
            budgetableKey = budgetable.getKey();
        }

        if (entry.getAmount() != null) {
            // The grouping pattern has no fraction digits, so fractional amounts are shown without
            // decimals; fill strips the commas again.
            amount = entry.getAmount().getAmountAsString("#,##0");
            amountCurrency = entry.getAmount().getCurrencyCode();
        }
        
        if (entry.getBalance() != null)
			 balance = entry.getBalance().toString();
        
        overdraftAllowed = entry.isOverdraftAllowed();
        carryOver = entry.isCarryOver();
        
        note = entry.getNote();
        amendmentCounter = entry.getAmendmentCounter();
        
        if (entry.getFrequency() != null) {
            frequency = entry.getFrequency().getValue();
        }
        
        behavior = entry.getBehavior();
        // Non-relax entries get an empty string, and fill passes it to percentValue unchanged.
        if (entry.isBehaviorRelax()) {
            behaviorRelaxFactor = ViewUtils.percentString(entry.getResultedBehaviorRelaxFactor());
        } else {
        	behaviorRelaxFactor = "";
        }
        
        if (entry.getPeriodicValues() != null) {
			// The list is new, but its elements are the entry's own PeriodicValue objects, so the
			// inner beans write straight into the entry.
			periodicValues = new ArrayList<PeriodicValue>(entry.getPeriodicValues());
			// Beans are built only for a non-empty list; otherwise periodicValueBeans stays null.
			populatPeriodicValueBeans();
        }
        
        active = entry.isActive();
    }


    public Entry getEntry() {
        return entry;
    }


    public void setEntry(Entry entry) {
        this.entry = entry;
    }


    public Budgetable getBudgetable() {
        return this.budgetable;
    }


    public String getBudgetableLabel() {
    	// Grey label for a new entry, red otherwise
    	String name = budgetable.toString();
    	if (isNew()) {
    		return "<span style='{color:grey; font-weight:bold;}'>".concat(name).concat("</span>");
    		
    	}
    	return "<span style='{color:red; font-weight:bold;}'>".concat(name).concat("</span>");
    }

    public void setBudgetable(Budgetable budgetable) {
        this.budgetable = budgetable;
    }


    /**
     * Set only by the constructors; setBudgetable leaves it unchanged.
     */
    public Long getBudgetableKey() {
        return budgetableKey;
    }


    public String getAmount() {
        return amount;
    }


    public void setAmount(String amount) {
        this.amount = amount;
    }


    public String getAmountCurrency() {
        return amountCurrency;
    }


    public void setAmountCurrency(String amountCurrency) {
        this.amountCurrency = amountCurrency;
    }
    
    
    public String getBalance() {
        return balance;
    }


    public boolean isActive() {
        return active;
    }


    public boolean isOverdraftAllowed() {
        return overdraftAllowed;
    }

    public void setOverdraftAllowed(boolean overdraftAllowed) {
        this.overdraftAllowed = overdraftAllowed;
    }
    
    public boolean isCarryOver() {
        return carryOver;
    }

    public void setCarryOver(boolean carryOver) {
        this.carryOver = carryOver;
    }
    
    
    public String getFrequency() {
        return frequency;
    }


    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }


    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public String getBehaviorRelaxFactor() {
        return behaviorRelaxFactor;
    }

    public void setBehaviorRelaxFactor(String behaviorRelaxFactor) {
        this.behaviorRelaxFactor = behaviorRelaxFactor;
    }


    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
    
    
    public int getAmendmentCounter() {
        return amendmentCounter;
    }


    public void setAmendmentCounter(int amendmentCounter) {
        this.amendmentCounter = amendmentCounter;
    }


    public boolean isDeleted() {
        return deleted;
    }


    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }


    public String getIndex() {
        return index;
    }


    public void setIndex(String index) {
        this.index = index;
    }


    public String getEnabled() {
        return enabled;
    }


    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }


    public Collection<PeriodicValue> getPeriodicValues() {
        return periodicValues;
    }


    public void setPeriodicValues(Collection<PeriodicValue> periodicValues) {
        this.periodicValues = periodicValues;
    }


    public Collection<BgtPeriodicValueBean> getPeriodicValueBeans() {
        return periodicValueBeans;
    }


    public void setPeriodicValueBeans(Collection<BgtPeriodicValueBean> periodicValueBeans) {
        this.periodicValueBeans = periodicValueBeans;
    }


    public boolean isEmpty() {
    	// The entry is considered empty if the enabled checkbox is unchecked or the amount field is blank.
        return !"true".equals(enabled) || isBlank(amount);
    }


    public boolean isNew() {
    	// When the entry has not been persisted.
        return (entry == null || !entry.isPersistent());
    }


    public boolean sameAs(Entry entry) {
    	// True when the persisted underlying entry has the same key as the given one.
        return !isNew() && this.entry != null && this.entry.getKey().equals(entry.getKey());
    }


    /**
     * Matches the indexed form property, so Struts shows each error on the right row.
     */
    public String getErrorPropertyName() {
    	return "entryBeans[".concat(index).concat("]");
    }
    
    
    private void populatPeriodicValueBeans() {
        if (periodicValues != null && !periodicValues.isEmpty()) {
            periodicValueBeans = new ArrayList<BgtPeriodicValueBean>();
            for (PeriodicValue pv : periodicValues) {
            	periodicValueBeans.add(new BgtPeriodicValueBean(pv));
            }
        }
    }
    
    /**
     * @return true if a periodic value has been modified
     */
    private boolean fillPeriodicValueBeans() throws IsManTypeConversionException {
    	// Every bean's fill runs without short-circuiting, so all edits are applied even after the
    	// first change is found.
    	boolean filled = false;
        if (periodicValueBeans != null && !periodicValueBeans.isEmpty()) {
	        for (BgtPeriodicValueBean pvb : periodicValueBeans) {
	        	if (pvb.fill()) {
	        		filled = true;
	        	}
	        }
        }
    	return filled;
    }


    /**
     * Fill the underlying entry with values from the current Budget Bean.
     *
     * @param entry the budget entry to be filled
     * @param userstamp the username who is executing the treatment
     */
    public boolean fill(Entry entry, String userstamp) throws Exception {
    	boolean filled = false;
        // A persisted bean may only fill the entry with its own key; a new bean may fill any
        // entry.
        if (!isNew() && !this.sameAs(entry)) {
            throw new Exception("The budget entry beans are not the same");
        }
        
        // The entry is considered empty if the enabled check box is unchecked or the Amount field is blank.
        // Just skip it and return false.
        if (isEmpty()) {
        	// Empty rows leave the entry untouched and return false, so callers can skip them.
        	return filled;
        }
        	
        boolean changed = false;
        
        // Set on every fill but not counted as a change, so it alone never updates the stamps.
        entry.setBudgetable(budgetable);

	    if (!isBlank(amount)) {
	    	// Commas come from the display format, so "1,250" becomes "1250" before parsing.
	    	Money newAmount = Money.toMoney(amount.replaceAll(",", ""), stripBlanks(amountCurrency));
	        double amt = entry.getAmount() == null ? 0d : entry.getAmount().getAmount();
            // Differences under one unit are ignored: a stored 1250.40 shown as "1,250" gives a
            // difference of 0.40, so the rounded display never overwrites the fractional amount.
            if (entry.getAmount() == null || Math.abs(newAmount.getAmount() - amt) >=1) {
		        entry.setAmount(newAmount);
		        changed = true;
            }
	    }
	    
        if (overdraftAllowed != entry.isOverdraftAllowed()) {
            entry.setOverdraftAllowed(overdraftAllowed);
            changed = true;
        }
        
        if (carryOver != entry.isCarryOver()) {
            entry.setCarryOver(carryOver);
            changed = true;
        }

	    // A blank frequency clears any stored frequency.
	    String str = stripBlanks(frequency);
	    if (isBlank(str)) {
	    	if (entry.getFrequency() != null) {
		        entry.setFrequency(null);
		        changed = true;
	    	}
	    } else {
	    	// Compared ignoring case, so input that differs from the stored value only in letter
	    	// case is not a change.
	    	if (entry.getFrequency() == null || !str.equalsIgnoreCase(entry.getFrequency().getValue())) {
		        entry.setFrequency(Frequency.getInstance(stripBlanks(str)));
		        changed = true;
	    	}
	    }
	    
        // Behavior and relax factor are overwritten every time but never mark the entry changed.
        entry.setBehavior(stripBlanks(behavior));
        entry.setBehaviorRelaxFactor(ViewUtils.percentValue(behaviorRelaxFactor));

        str = stripBlanks(note);
        // Objects.toString turns null into "null", so two null notes compare equal; a note that
        // differs only in case is not stored.
        if (!Objects.toString(entry.getNote()).equalsIgnoreCase(Objects.toString(str))) {
        	entry.setNote(str);
        	changed = true;
        }

		// Because of short-circuiting, the periodic beans are filled only when the entry had
		// periodic values.
		if (periodicValues != null && !periodicValues.isEmpty() && fillPeriodicValueBeans()) {
			changed = true;
		}

    	// Stamps move only on real changes, so resubmitting an unchanged form leaves them as they
    	// were.
    	if (changed) {
            entry.setUserstamp(userstamp);
            entry.setDatestamp(Calendar.getInstance().getTime());
		}
		
        // Creation stamps go on any unpersisted entry, whether or not a value changed.
        if (!entry.isPersistent()) {
            entry.setCreatedBy(userstamp);
            entry.setCreatedDate(Calendar.getInstance().getTime());
        }

        // True means the row was processed, not that it was modified.
        filled = true;
        return filled;
    }


    public ActionErrors validate(ValidatorHelper helper, ActionErrors errors) {
        // Empty rows are skipped here just as in fill, so they never raise errors.
        if (isEmpty()) {
            return errors;
        }
        
        String prop = getErrorPropertyName();

        if (!isBlank(amount)) {
            // Accepts an optional currency symbol other than the cent sign, or three capital
            // letters, then digits with or without comma groups of three, then optional decimals.
            // For example "1,250.50" and "0.5" pass, but "01" (leading zero) and "1,25" (short
            // group) fail.
            if (!amount.matches("^(?!\\u00a2)(?:\\p{Sc}?|[A-Z]{3})(?!0,?\\d)(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d+)?$")) {
                errors.add(prop + ".amount", new ActionMessage("error.number.format"));
            } else {
                try {
                    // Parsed only to find failures and the result is discarded; fill parses the
                    // amount again.
                    Money.toMoney(amount.replaceAll(",", ""), amountCurrency);
                }
                catch (IsManTypeConversionException e) {
                    logger.error("Errors found:", e);
                    errors.add(prop + ".amount", new ActionMessage("error.amount.invalid"));
                }
            }
        }
        
        if (!isBlank(frequency)) {
            try {
                Frequency.toFrequency(frequency);
            }
            catch (IsManTypeConversionException e) {
                logger.error("Errors found:", e);
                errors.add(prop + ".frequency", new ActionMessage("error.invalid"));
            }
        }

        // The property name and value go to the helper joined by a colon, with mapped-property
        // mode switched off; afterwards the mode is set back to true.
        helper.setMappedProperty(false);
		helper.validatePercent(prop + ".behaviorRelaxFactor:" + behaviorRelaxFactor, ValidatorHelper.NOT_REQUIRED);
        helper.setMappedProperty(true);

        if (periodicValueBeans != null && !periodicValueBeans.isEmpty()) {
	        for (BgtPeriodicValueBean pvb : periodicValueBeans) {
	        	// Each periodic bean files its errors under its own nested property name.
	        	pvb.validate(errors);
	        }
        }
        
        return errors;
    }


    @Override
    public String toString() {
        return budgetable.toString();
    }


    public int compareTo(Object obj) {
        // Sorts by budgetable name with French collation rules; for another BgtEntryBean,
        // obj.toString() is its budgetable name as well.
        return Collator.getInstance(Locale.FRENCH).compare(budgetable.toString(), obj.toString());
    }
    
    
	/**
	 * Not static, so it can reach the outer bean's index when building error property names.
	 */
	public class BgtPeriodicValueBean implements Serializable, Comparable {

        private static final long serialVersionUID = -156906894077617132L;
        
        private String dates;
        private String amt;
        private String amtCurrency;
        private String bal;
        private String pvindex = "";
        
        /**
         * Set only by the PeriodicValue constructor; fill and sameAs dereference it.
         */
        PeriodicValue pv; 
        
        public BgtPeriodicValueBean() {
			super();
		}

		public BgtPeriodicValueBean(PeriodicValue pvParam) {
			if (pvParam.getAmount() != null) {
				amt = pvParam.getAmount().getAmountAsString("#,##0");
				amtCurrency = pvParam.getAmount().getCurrencyCode();
			}
            
        	if (pvParam.getBalance() != null) {
        		// Display only: there is no setter and fill never writes the balance back.
        		bal = pvParam.getBalance().getText("#,##0");
        	}
        	this.dates = pvParam.getDates();
        	this.pv = pvParam;
		}

        public String getDates() {
        	return dates;
        }

		public String getAmt() {
			return amt;
		}

		public void setAmt(String amt) {
			this.amt = amt;
		}

		public String getAmtCurrency() {
			return amtCurrency;
		}

		public void setAmtCurrency(String amtCurrency) {
			this.amtCurrency = amtCurrency;
		}

		public String getBal() {
			return bal;
		}

		public String getIndex() {
			return pvindex;
		}

		public void setIndex(String pvindex) {
			this.pvindex = pvindex;
		}

        public boolean sameAs(PeriodicValue pvParam) {
            // Periodic values are matched by begin date alone.
            return pvParam != null && pv.getBeginDate().equals(pvParam.getBeginDate());
        }

        public String getErrorPropertyName() {
        	// For example, entry index "3" and pvindex "1" give
        	// "entryBeans[3].periodicValueBeans[1]".
        	return BgtEntryBean.this.getErrorPropertyName().concat(".periodicValueBeans[").concat(pvindex).concat("]");
        }
        
        public int compareTo(Object obj) {
            // Orders by the dates strings compared as text; the cast throws ClassCastException for
            // any other type.
            return dates.compareTo(((BgtPeriodicValueBean) obj).getDates());
        }
        
        public boolean fill() throws IsManTypeConversionException {
        	boolean filled = false;
        	if (!isBlank(amt)) {
        		Money newAmt = Money.toMoney(amt.replaceAll(",", ""), amtCurrency);
        		// Money equality is used here, so unlike the outer fill, any difference at all
        		// counts; a blank amt keeps the existing amount.
        		if (!newAmt.equals(pv.getAmount())) {
        			pv.setAmount(newAmt);
        			filled = true;
        		}
        	}
        	return filled;
        }

        public ActionErrors validate(ActionErrors errors) {
        	String prop = getErrorPropertyName();
        	
        	if (!isBlank(amt)) {
	            // Same amount pattern as the entry's own validation, so both levels accept the
	            // same input.
	            if (!amt.matches("^(?!\\u00a2)(?:\\p{Sc}?|[A-Z]{3})(?!0,?\\d)(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d+)?$")) {
	                errors.add(prop + ".amt", new ActionMessage("error.number.format"));
	            } else {
	                try {
	                    Money.toMoney(amt.replaceAll(",", ""), amtCurrency);
	                }
	                catch (IsManTypeConversionException e) {
	                    logger.error("Errors found:", e);
	                    errors.add(prop + ".amt", new ActionMessage("error.amount.invalid"));
	                }
	            }
        	}
        	
        	return errors;
        }
        
	}
}
