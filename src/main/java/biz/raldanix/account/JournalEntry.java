package biz.raldanix.account;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.text.Collator;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

public class JournalEntry extends AuditableBean {
    private static final long serialVersionUID = 5125520844708930052L;
    public static int ENTITY_ID = 1051;
    public static final String LAZY_TRXS = "trxs";
    private String description;
    private Date postDate;
    private String budgetRef;
    /**
     * insert() creates a TreeSet, so order and set uniqueness follow JournalTrx.compareTo. setTrxs
     * may install any collection.
     */
    private Collection<JournalTrx> trxs;
    
    /**
     * Class constructor.
     */
    public JournalEntry() {
        keyType = new EntityType(ENTITY_ID);
    }


	/**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * @return Returns the postDate.
     */
    public Date getPostDate() {
        return postDate;
    }
    
    /**
     * @param postDate The postDate to set.
     */
    public void setPostDate(Date postDate) {
        this.postDate = postDate;
    }
    
    /**
     * @return Returns true if the entry is posted.
     */
    public boolean isPosted() {
        return this.postDate != null;
    }
    
    /**
     * @return Returns the budgetRef.
     */
    public String getBudgetRef() {
        return budgetRef;
    }
    
    /**
     * @param budgetRef The budgetRef to set.
     */
    public void setBudgetRef(String budgetRef) {
        this.budgetRef = budgetRef;
    }
    
    /**
     * @return Returns the trxs.
     */
    public Collection<JournalTrx> getTrxs() {
        return trxs;
    }
    
    /**
     * @param trxs The trxs to set.
     */
    public void setTrxs(Collection<JournalTrx> trxs) {
        this.trxs = trxs;
    }

    /**
     * Adds a Journal Transaction object to the trxs property.
     *
     * @param trx the Journal Transaction to add.
     */
    public void insert(JournalTrx trx) {
    	// Null transactions are ignored.
    	if (trx != null) {
	        if (this.trxs == null) {
	            this.trxs = new TreeSet<JournalTrx>();
	        }
	        // Duplicates are found with sameAs by a linear scan, on top of the TreeSet's own
	        // compareTo check.
	        if (!this.has(trx)) {
	        	// The parent type is set before add, so the set never holds a transaction without
	        	// it.
	        	trx.setParentType(getKeyType());
	            this.trxs.add(trx);
	        }
    	}
    }

    /**
     * Checks if a Journal Transaction object is already stored in the trxs property.
     *
     * @param trx is the Journal Transaction to find.
     * @return boolean true if found, false otherwise.
     */
    public boolean has(JournalTrx trx) {
        boolean found = false;              
    	if (trx != null) {
			if (this.trxs != null && !this.trxs.isEmpty()) {
				Iterator<JournalTrx> it = this.trxs.iterator();
				while (it.hasNext()) {
					if (trx.sameAs(it.next())) {
						found = true;
						break;
					}
				}
			}
    	}
      return found;
    }
    
    /**
     * @return Returns the total debit.
     */
    public Money getTotalDebit() {
        // Only debit transactions count. An amount that fails conversion raises an
        // IllegalStateException carrying the cause.
        Money rtn = new Money();
        if (trxs != null && !trxs.isEmpty()) {
            for (JournalTrx trx : trxs) {
                if (trx.isDebit()) {
                    try {
                        rtn.add(trx.getTrxAmount());
                    } catch (IsManTypeConversionException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return rtn;
    }
    
    /**
     * @return Returns the total credit.
     */
    public Money getTotalCredit() {
        // Only credit transactions count. Failed conversions raise as in getTotalDebit.
        Money rtn = new Money();
        if (trxs != null && !trxs.isEmpty()) {
            for (JournalTrx trx : trxs) {
                if (trx.isCredit()) {
                    try {
                        rtn.add(trx.getTrxAmount());
                    } catch (IsManTypeConversionException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return rtn;
    }
    
    /**
     * @return Returns the balanced amount.
     */
    public Money getBalancedAmount()
    throws JournalEntryNotBalancedException, IsManTypeConversionException {
        // validate() throws unless trxs is non-empty and debits equal credits, so the loop below
        // is safe and its total equals the credit total.
        validate();
        Money rtn = new Money();
        for (JournalTrx trx : trxs) {
            if (trx.isDebit()) {
                rtn.add(trx.getTrxAmount());
            }
        }
        return rtn;
    }
    
    /**
     * Post the entry.
     */
    public void post(String user)
    throws IsManUserMissingException, IsManTypeConversionException,
            JournalEntryNotBalancedException {
        // The user is checked first but never stored. Only postDate records the posting.
        if (ConvertUtils.isBlank(user)) {
            throw new IsManUserMissingException();
        }
        validate();
        // Posting again replaces the earlier post date.
        this.postDate = Calendar.getInstance().getTime();
    }
    
    /**
     * Throws for a transaction that is neither debit nor credit, for null or empty trxs, and when
     * totals differ. The message carries the absolute difference, e.g. credits 150 and debits 100
     * give the text of 50.
     */
    public void validate()
    throws JournalEntryNotBalancedException, IsManTypeConversionException {
        Money totalCredit = new Money();
        Money totalDebit = new Money();
        
        if (trxs != null) {
	        for (JournalTrx trx : this.trxs) {
	            if (trx.isDebit()) {
	                totalDebit.add(trx.getTrxAmount());
	            } else if (trx.isCredit()) {
	                totalCredit.add(trx.getTrxAmount());
	            } else {
	                throw new JournalEntryNotBalancedException("[inSys]A transaction "
	                         + "found which is not DEBIT or CREDIT: (" + trx.getTrx() + ')');
	            }
	        }
        }
        if (trxs == null || trxs.isEmpty() || !totalCredit.equals(totalDebit)) {
        	String missing;
        	if (totalCredit.greaterThan(totalDebit)) {
        		missing = totalCredit.subtract(totalDebit).getText();
        	} else {
        		missing = totalDebit.subtract(totalCredit).getText();
        	}
            throw new JournalEntryNotBalancedException(new String[]{missing});
        }
    }

    public Object[] getLazyAssociation(String propertyName)
    throws NoSuchMethodException {
        Object[] rtn;
        if (JournalEntry.LAZY_TRXS.equalsIgnoreCase(propertyName)) {
            rtn = new Object[] {this.trxs};
        } else {
            rtn = super.getLazyAssociation(propertyName);
        }
        return rtn;
    }
    
    /**
     * @return Returns the currency code of the first transaction.
     */
    public String getCurrencyCode() {
        String currencyCode = "";
        if (this.trxs != null && !trxs.isEmpty()) {
            // Takes the first element in iteration order, which is TreeSet order when built
            // through insert(). Each element must be an AccountTrx.
            currencyCode = ((AccountTrx) this.trxs.toArray()[0]).getTrxCurrencyCode();
        }
        return currencyCode;
    }
    
    public String getText() {
        StringBuilder rtn = new StringBuilder(64);
        // A null description is appended as "null".
        rtn.append(description);
        if (postDate != null) {
            rtn.append(" ").append(ConvertUtils.toEscape(postDate));
        }
        return rtn.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Subclasses never equal this class. Fields inherited from the superclass are not
        // compared.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        JournalEntry castObj = (JournalEntry) obj;
        return 
            (
                (null == this.getBudgetRef() ? castObj.getBudgetRef() == null
                        : this.getBudgetRef().equals(castObj.getBudgetRef()))) &&
                (
                (null == this.getDescription() ? castObj.getDescription() == null
                        : this.getDescription().equals(castObj.getDescription()))) &&
                (
                (null == this.getPostDate() ? castObj.getPostDate() == null
                        : this.getPostDate().equals(castObj.getPostDate()))) &&
                (
                (null == this.getTrxs() ? castObj.getTrxs() == null
                        : this.getTrxs().equals(castObj.getTrxs())));
    }
    
    public int hashCode() {
        int result = 17;
        result = 31 * result + (this.getDescription() != null ? this.getDescription().hashCode() : 0);
        result = 31 * result + (this.getPostDate() != null ? this.getPostDate().hashCode() : 0);
        result = 31 * result + (this.getBudgetRef() != null ? this.getBudgetRef().hashCode() : 0);
        result = 31 * result + (this.getTrxs() != null ? this.getTrxs().hashCode() : 0);
        return result;
    }

    /**
     * Posted entries compare by postDate first. Otherwise the key is the postDate text followed
     * by the description, compared with French collation. Unposted entries sort by description
     * alone. The argument must be a JournalEntry.
     */
    public int compareTo(Object obj) {
		Date other = ((JournalEntry) obj).getPostDate();
		if (postDate != null && other != null && postDate.compareTo(other) != 0) {
			return postDate.compareTo(other);
		}
		StringBuilder rtn = new StringBuilder(128);
		if (postDate != null) {
			rtn.append(postDate);
		}
		rtn.append(description);

    	JournalEntry entry = (JournalEntry)obj;
		StringBuilder rtn2 = new StringBuilder(128);
		if (entry.getPostDate() != null) {
			rtn2.append(entry.getPostDate());
		}
		rtn2.append(entry.getDescription());
		
		Collator collator = Collator.getInstance(Locale.FRENCH);
		return collator.compare(rtn.toString(), rtn2.toString());
    }
}
