package biz.raldanix.account;

import biz.raldanix.base.EntityType;
import biz.raldanix.util.Money;

public class JournalTrx extends AccountTrx {
    private static final long serialVersionUID = 5685520811008939426L;
    public static int ENTITY_ID = 1055;
    private TrxCategory category;
    private String classification;
    private JournalEntry journalEntry;
    
    /**
     * Class constructor.
     */
    public JournalTrx() {
        keyType = new EntityType(ENTITY_ID);
    }

    /**
     * keyType is left to the superclass constructor here.
     */
    public JournalTrx(Account account, Money trxAmount, String trx,
                            TimePeriod period) {
        super(account, trxAmount, trx, period);
    }

    public void setAccount(Account account) {
        super.setAccount(account);
        // Only before the transaction is persisted, and once an entry is attached, does the
        // parent type become the entry's key type.
        if (!isPersistent() && journalEntry != null) {
        	setParentType(journalEntry.getKeyType());
        }
    }
    
    /**
     * @return Returns the sourceRef.
     */
    public String getSourceRef() {
        // The source reference shares storage with paymentRef. Setting either changes both.
        return getPaymentRef();
    }

    /**
     * @param sourceRef The sourceRef to set.
     */
    public void setSourceRef(String sourceRef) {
        setPaymentRef(sourceRef);
    }

    /**
     * @return Returns the category.
     */
    public TrxCategory getCategory() {
        return category;
    }
    
    /**
     * @param category The category to set.
     */
    public void setCategory(TrxCategory category) {
        this.category = category;
    }
    
    /**
     * @return Returns the classification.
     */
    public String getClassification() {
        return classification;
    }
    
    /**
     * @param classification The classification to set.
     */
    public void setClassification(String classification) {
        this.classification = classification;
    }
    
    /**
     * @return Returns the journalEntry.
     */
    public JournalEntry getJournalEntry() {
        return journalEntry;
    }

    /**
     * @param journalEntry The journalEntry to set.
     */
    public void setJournalEntry(JournalEntry journalEntry) {
        this.journalEntry = journalEntry;
	}

    /**
     * A null argument gives -1.
     */
    public int compareTo(Object obj) {
        if (obj == null) {
            return -1;
        }
        // a plain account transaction sorts among journal transactions by the account transaction order
        if (!(obj instanceof JournalTrx)) {
            return super.compareTo(obj);
        }
        JournalTrx castObj = (JournalTrx) obj;
        // For account "4100", category label "Fees" and classification "A" the key is "4100
        // FeesA". A missing category adds nothing, and a null classification adds "null".
        String myKey = this.getAccount().getNumber() + ' '
                + (this.category == null ? "" : this.category.getLabel())
                + this.classification;
        String otherKey = castObj.getAccount().getNumber() + ' '
                + (castObj.getCategory() == null ? "" : castObj.getCategory().getLabel())
                + castObj.getClassification();
        int result = super.compareTo(obj);
        return result != 0 ? result : myKey.compareTo(otherKey);
    }

}
