package biz.raldanix.ar;

import biz.raldanix.account.Account;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.text.Collator;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Describes a piece of line-item to be attached to a document (bill, quote, etc.).
 */
public class LineItem extends DatabeanImpl {
    private static final long serialVersionUID = 5541447914407328714L;
    public static int ENTITY_ID = 10005001;
    /**
     * Quantity for the entry in the line
     */
    protected float qty;
    /**
     * Monetary amount for the entry in the line
     */
    protected Money amount;
    /**
     * Description of the item for the entry in the line
     */
    protected String description;
    /**
     * An optional -project, customer, student, etc.- area account to attach to this line item.
     */
    protected Account account;

    /**
     * Collection of simple <key,value> informative elements regarding the line, for simple reference by the user.
     */
    protected Map<String, String> details;

    /**
     * A source reference such as an expense report id, or invoice id, this line came from.
     */
    protected Long sourceRef;

    public LineItem() {
        super();
        this.keyType = new EntityType(ENTITY_ID);
        this.parentKey = null;
    }

    /**
     * Stores amount.replica() rather than the caller's instance, so later changes to the caller's
     * Money do not reach this line. A null amount leaves the field null.
     */
    private LineItem(float qty, Money amount, String description) {
        this();
        this.qty = qty;
        this.description = description;
        if (amount != null) {
            this.amount = amount.replica();
        }
    }

    /**
     * Creates a line item holding a copy of the given amount.
     */
    public static LineItem getInstance(float qty, Money amount, String description) {
        return new LineItem(qty, amount, description);
    }

    public float getQty() {
        return qty;
    }

    public void setQty(float qty) {
        this.qty = qty;
    }

    /**
     * Formats the qty as a #.## string.
     *
     * @return formatted qty string
     */
    public String getQtyAsString() {
        // At most two decimals are shown, with no trailing zeros: 2.5f gives "2.5" and 3.0f gives
        // "3".
        return ConvertUtils.toString(Float.valueOf(qty), Locale.US, "#.##");
    }

    public Money getAmount() {
        return amount;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account area) {
        this.account = area;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public void setDetails(Map<String, String> details) {
        this.details = details;
    }

    /**
     * Insert a new detail, and will erase any existing one with the same key.
     *
     * @param key       info attribute
     * @param attribute description
     */
    public void insert(String key, String attribute) {
        if (this.details == null) {
            // Keys are case-insensitive, so "Total" and "total" are the same detail. Entries come
            // back sorted by key.
            this.details = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        }
        details.put(key, attribute);
    }

    /**
     * @param amount  to insert. if 0.0f is ignored
     * @param account name/description attribute for the detailed amount.
     *                Important: validate the amount by comparing the cumulative details and the total amount to prevent
     *                errors.
     */
    public void insertDetail(float amount, String account) {
        // A zero amount never creates or changes an entry.
        if (Float.compare(amount, 0.0f) == 0) {
            return;
        }
        if (account == null) {
            // Amounts with no account name all add up under this one default key.
            account = "Unité";
        }
        if (this.details == null) {
            this.details = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        }
        float cumulative = 0.0f;
        // checks if the account being inserted exists in the map, to cumulate any previous amount
        if (!(details.isEmpty()) && details.containsKey(account)) {
            String prevAmount = details.get(account);
            // Stored values carry grouping commas from the "#,##0.##" format, so the commas are
            // stripped before parsing. For example, "1,234.5" plus 10 is stored as "1,244.5".
            prevAmount = prevAmount.replaceAll(",", "");
            cumulative = Float.valueOf(prevAmount).floatValue();
        }
        cumulative = amount + cumulative;
        details.put(account, ConvertUtils.toString(Float.valueOf(cumulative), Locale.US, "#,##0.##"));
    }

    /**
     * Needs details to exist already. The map stays null until insert, insertDetail or setDetails
     * creates or supplies it.
     */
    public Object getDetail(String key) {
        return details.get(key);
    }

    public Long getSourceRef() {
        return sourceRef;
    }

    public void setSourceRef(Long sourceRef) {
        this.sourceRef = sourceRef;
    }

    /**
     * An empty collection returns the fresh Money.getInstance() value unchanged.
     */
    public static Money sum(Collection<LineItem> lines) throws IsManTypeConversionException {
        Money m = Money.getInstance();
        for (LineItem l : lines) {
            m.add(l.getAmount());
        }
        return m;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LineItem lineItem = (LineItem) o;

        // Compares qty, amount, description and details only. Account and sourceRef play no part.
        // Amount and description must be non-null on this item.
        if (Float.compare(lineItem.getQty(), getQty()) != 0) {
            return false;
        }
        if (!getAmount().equals(lineItem.getAmount())) {
            return false;
        }
        if (!getDescription().equals(lineItem.getDescription())) {
            return false;
        }
        return getDetails() != null ? getDetails().equals(lineItem.getDetails()) : lineItem.getDetails() == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items get equal hashes.
        int result = 31 * (Float.compare(getQty(), 0.0f) != 0 ? Float.floatToIntBits(getQty()) : 0) + getAmount().hashCode();
        result = 31 * result + getDescription().hashCode();
        result = 31 * result + (getDetails() != null ? getDetails().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("LineItem").append('{');
        sb.append("qty=").append(qty);
        sb.append(", amount=").append(amount);
        sb.append(", description='").append(description).append('\'');
        sb.append(", details=").append(details);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The first amount is stored as a replica and later ones are added to it. Every call raises
     * qty by one, whatever the amount.
     */
    public void add(Money m) throws IsManTypeConversionException {
        if (this.amount == null) {
            this.amount = m.replica();
        } else {
            this.amount.add(m);
        }
        this.qty = qty + 1.0f;
    }

    @Override
    public int compareTo(Object o) {
        // The French collator orders accented descriptions next to their unaccented forms instead
        // of after "z". A non-LineItem argument throws ClassCastException.
        return Collator.getInstance(Locale.FRENCH).compare(this.description, ((LineItem) o).getDescription());
    }

    /**
     * The details map is emptied but the same instance is kept. sourceRef is left as it is.
     */
    public void clear() {
        this.qty = 0.0f;
        this.amount = null;
        this.description = null;
        this.account = null;
        if (this.details != null) {
            this.details.clear();
        }
    }

    /**
     * Amount must be non-null. The account is shared, not copied. Details are re-inserted, so the
     * copy gets its own case-insensitive map.
     */
    public LineItem replica() {
        LineItem l = new LineItem();
        super.replica(l);
        l.setDescription(this.description);
        l.setQty(this.qty);
        l.setAmount(this.amount.replica());
        l.setAccount(this.account);
        l.setSourceRef(this.sourceRef);
        if (this.details != null && !(this.details.isEmpty())) {
            for (Map.Entry<String, String> d : this.details.entrySet()) {
                l.insert(d.getKey(), d.getValue());
            }
        }
        return l;
    }

}
