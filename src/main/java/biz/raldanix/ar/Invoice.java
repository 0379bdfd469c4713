/*
 * Models a receivable invoice: a customer, line items, adjustments and payments, each list with a
 * cached running total beside it, plus a seal, posting state and journal entries. The insert
 * methods grow a list and its total together. The update*Total methods rebuild a cached total from
 * its list when the two may have drifted, such as after a setter replaced the collection. getTotal
 * and getOutstandingBalance combine these sums. seal, unseal and redeem gate the workflow on the
 * seal state, and getLazyAssociation exposes the associations by name.
 */
package biz.raldanix.ar;

import biz.raldanix.account.JournalEntry;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.DatedStamp;
import biz.raldanix.util.Money;
import biz.raldanix.util.lang.WordUtils;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class Invoice extends AuditableBean {

    @Serial
    private static final long serialVersionUID = 5442368922466506817L;

    /**
     * Not final: both constructors read it to build keyType, so reassigning it affects invoices
     * created afterwards.
     */
    public static int ENTITY_ID = 1000500;

    /**
     * Not final, so reassigning it changes the prefix that every later formatInvoiceNumber call
     * produces.
     */
    public static String INVOICE_NUMBER_PREFIX = "FC";

    public static final String FLIGHT_INVOICE_NUMBER_PREFIX = "FV";

    /**
     * These names are the keys getLazyAssociation accepts, matched case-insensitively.
     */
    public static final String LAZY_CUSTOMER = "customer";

    public static final String LAZY_CUSTOMER_ADDRESS = "customer.address";

    public static final String LAZY_ITEMS = "items";

    public static final String LAZY_PAYMENTS = "payments";

    public static final String LAZY_ADJUSTMENTS = "adjustments";

    public static final String LAZY_JOURNAL_ENTRIES = "journalEntries";

    /**
     * Where the invoice originated, stored in originatedFrom; each is* helper is an identity test
     * on its constant.
     */
    public enum Source {

        Commercial,
        Piste,
        Perception;

        public boolean isCommercial() {
            return this == Commercial;
        }

        public boolean isPiste() {
            return this == Piste;
        }

        public boolean isPerception() {
            return this == Perception;
        }
    }

    private Long number;

    private Customer customer;

    private Date endingDate;

    private Date dueDate;

    /**
     * Cached sum of the items' amounts, grown by insert(LineItem) and rebuilt by updateItemsTotal;
     * it can disagree with items after setItems until rebuilt.
     */
    private Money itemsTotal;

    /**
     * Cached sum of payment amounts: null until the first payment is inserted, and set back to
     * null by updatePaymentsTotal when there are no payments. getOutstandingBalance reads this
     * cache, not the list.
     */
    private Money paymentsTotal;

    /**
     * Cached sum of adjustment amounts, null while there are none; getTotal does not read it and
     * sums the list instead.
     */
    private Money adjustmentsTotal;

    /**
     * Created on first insert as a TreeSet, so iteration follows LineItem's natural order.
     */
    protected Collection<LineItem> items;

    private Collection<InvoiceAdjustment> adjustments;

    private Collection<InvoicePayment> payments;

    /**
     * Starts as an unstamped stamp; isSealed depends on its stamped state, not merely on it being
     * non-null.
     */
    private DatedStamp seal = new DatedStamp();

    private Date submissionDate;

    private String submittedBy;

    private String submittedTo;

    private boolean posted;

    private Date postDate;

    private Collection<JournalEntry> journalEntries;

    private String homeICAO;

    private Source originatedFrom;

    private boolean reset;

    /**
     * keyType tags the bean with ENTITY_ID, and insert(JournalEntry) hands it to each entry as the
     * parent type.
     */
    public Invoice() {
        keyType = new EntityType(ENTITY_ID);
    }

    /**
     * Builds a light summary invoice: only the listed fields are set, all collections stay null,
     * and the customer is a new CustomerImpl carrying only the name.
     */
    public Invoice(Long id, Long number, Date endingDate, DatedStamp seal, boolean posted, Money itemsTotal, Money paymentsTotal, Money adjustmentsTotal, String customerName) {
        super(id);
        this.number = number;
        this.endingDate = endingDate;
        this.seal = seal;
        this.posted = posted;
        this.itemsTotal = itemsTotal;
        this.paymentsTotal = paymentsTotal;
        this.adjustmentsTotal = adjustmentsTotal;
        Customer c = new CustomerImpl();
        c.setName(customerName);
        this.customer = c;
        keyType = new EntityType(ENTITY_ID);
    }

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public String getNumberFormatted() {
        return formatInvoiceNumber(number);
    }

    /**
     * Pads to seven digits, so 42 gives FC0000042 and null gives FC0000000.
     */
    public static String formatInvoiceNumber(Long number) {
        String s = "0";

        if (number != null) {
            s = number.toString();
        }

        return INVOICE_NUMBER_PREFIX.concat(ConvertUtils.leftPad(s, 7, "0"));
    }

    /**
     * Null, zero and negative numbers all count as unnumbered.
     */
    public boolean hasNumber() {
        return number != null && number > 0;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getHomeICAO() {
        return homeICAO;
    }

    public void setHomeICAO(String homeICAO) {
        this.homeICAO = homeICAO;
    }

    public Date getEndingDate() {
        return endingDate;
    }

    public void setEndingDate(Date endingDate) {
        this.endingDate = endingDate;
    }

    /**
     * Uses the French full month name and capitalizes the first letter, because French month names
     * are written in lowercase.
     */
    public String getEndingDateText() {
        return WordUtils.capitalizeFirst(ConvertUtils.dateToString(endingDate, "MMMM d yyyy", Locale.FRENCH));
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * Short French form: day, abbreviated month, then year.
     */
    public String getDueDateText() {
        return ConvertUtils.dateToString(dueDate, "d MMM yyyy", Locale.FRENCH);
    }

    public Date getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(Date submissionDate) {
        this.submissionDate = submissionDate;
    }

    public String getSubmittedBy() {
        return submittedBy;
    }

    public void setSubmittedBy(String submittedBy) {
        this.submittedBy = submittedBy;
    }

    public String getSubmittedTo() {
        return submittedTo;
    }

    public void setSubmittedTo(String submittedTo) {
        this.submittedTo = submittedTo;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public Date getPostDate() {
        return postDate;
    }

    public void setPostDate(Date postDate) {
        this.postDate = postDate;
    }

    public Collection<JournalEntry> getJournalEntries() {
        return journalEntries;
    }

    public void setJournalEntries(Collection<JournalEntry> journalEntries) {
        this.journalEntries = journalEntries;
    }

    /**
     * Null is ignored; the set is created on first use.
     */
    public void insert(JournalEntry journalEntry) throws IsManTypeConversionException {
        if (journalEntry != null) {
            if (journalEntries == null) {
                // A TreeSet, so an entry that compares equal to one already held is not added.
                journalEntries = new TreeSet<>();
            }
            journalEntries.add(journalEntry);
            // Runs whether or not add stored the entry.
            journalEntry.setParentType(getKeyType());
        }

    }

    /**
     * Returns null, not an empty list, when there are no entries, so callers must check. Sorting
     * happens on a copy, which leaves the set untouched.
     */
    public Collection<JournalEntry> getJournalEntriesSorted() {
        List<JournalEntry> je = null;
        if (journalEntries != null && !journalEntries.isEmpty()) {
            je = new ArrayList<>();
            je.addAll(journalEntries);
            Collections.sort(je);
        }

        return je;
    }

    public Collection<InvoiceAdjustment> getAdjustments() {
        return adjustments;
    }

    public void setAdjustments(Collection<InvoiceAdjustment> adjustments) {
        this.adjustments = adjustments;
    }

    public void insert(InvoiceAdjustment adjustment) throws IsManTypeConversionException {
        if (adjustment != null) {
            if (adjustments == null) {
                adjustments = new LinkedList<>();
            }
            // Duplicates are found by equals, which compares amount, date and note, so a repeat of
            // all three is skipped silently.
            if (!has(adjustment)) {
                if (adjustments.add(adjustment)) {
                    // update the amount total
                    if (adjustmentsTotal == null) {
                        // The first adjustment seeds the total from replica() of its amount
                        // instead of the amount object itself.
                        adjustmentsTotal = adjustment.getAmount().replica();
                    } else {
                        adjustmentsTotal.add(adjustment.getAmount());
                    }
                }
            }
        }
    }

    /**
     * Removes by equals and subtracts from the cached total only when something was removed. Both
     * adjustments and adjustmentsTotal must already exist, as they do after any insert.
     */
    public boolean remove(InvoiceAdjustment adjustment) throws IsManTypeConversionException {
        if (adjustments.remove(adjustment)) {
            adjustmentsTotal.subtract(adjustment.getAmount());
            return true;
        } else {
            return false;
        }
    }

    public boolean has(InvoiceAdjustment a) {
        boolean exists = false;
        if (a != null && adjustments != null && !adjustments.isEmpty()) {
            for (InvoiceAdjustment adj : adjustments) {
                if (adj.equals(a)) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    /**
     * Recomputed from the list on each call, starting at Money.getInstance(), so with no
     * adjustments it is zero while adjustmentsTotal is null.
     */
    public Money getSumOfAdjustments() throws IsManTypeConversionException {
        Money sum = Money.getInstance();
        if (this.adjustments != null) {
            for (InvoiceAdjustment a : this.adjustments) {
                sum.add(a.getAmount());
            }
        }
        return sum;
    }

    public Money getAdjustmentsTotal() {
        return adjustmentsTotal;
    }

    public void setAdjustmentsTotal(Money adjustmentsTotal) {
        this.adjustmentsTotal = adjustmentsTotal;
    }

    /**
     * Rebuilds the cache from the list; an empty or null list makes the cache null rather than
     * zero.
     */
    public void updateAdjustmentsTotal() throws IsManTypeConversionException {
        if (adjustments != null && !adjustments.isEmpty()) {
            if (adjustmentsTotal == null) {
                adjustmentsTotal = Money.getInstance();
            }
            // Resetting first makes an existing total be rebuilt in place instead of added to.
            adjustmentsTotal.reset();
            for (InvoiceAdjustment a : adjustments) {
                adjustmentsTotal.add(a.getAmount());
            }
        } else {
            adjustmentsTotal = null;
        }
    }

    public Money getItemsTotal() {
        return itemsTotal;
    }

    public void setItemsTotal(Money itemsTotal) {
        this.itemsTotal = itemsTotal;
    }

    /**
     * Unlike the adjustment and payment versions, this leaves a zero total, never null, and it
     * needs items to be non-null.
     */
    public void updateItemsTotal() throws IsManTypeConversionException {
        if (itemsTotal == null) {
            itemsTotal = Money.getInstance();
        }
        itemsTotal.reset();
        for (LineItem i : items) {
            itemsTotal.add(i.getAmount());
        }
    }

    public Collection<LineItem> getItems() {
        return items;
    }

    /**
     * Always returns a new list, empty when items is null, sorted by LineItem's natural order.
     */
    public Collection<LineItem> getItemsSorted() {
        List<LineItem> s = new ArrayList<>();
        if (items != null) {
            s.addAll(items);
        }
        Collections.sort(s);
        return s;
    }

    public void setItems(Collection<LineItem> ii) {
        this.items = ii;
    }

    /**
     * @param i the line item to insert
     * @return true if inserted, false otherwise (in the case of a duplicate)
     * @throws IsManTypeConversionException on money input exception
     */
    public boolean insert(LineItem i) throws IsManTypeConversionException {
        // Steps: create the TreeSet on first use, run the duplicate check through Assure, force
        // two decimals on the amount, add, link the item to this invoice's key if persisted, then
        // grow itemsTotal.
        boolean inserted = false;
        if (i != null) {
            if (items == null) {
                items = new TreeSet<>();
            }
            Assure.negative(has(i), "The item \"{0}\" was already placed in the invoice", i.getDescription());
            // Precision is set before the amount seeds or joins itemsTotal, so the total is built
            // from two-decimal amounts.
            i.getAmount().setDecimalPresicion(2);
            // add can still return false when the TreeSet finds an item that compares equal even
            // though equals differed; nothing else then changes and false is returned.
            if (items.add(i)) {
                // Only a persisted invoice has a key to pass on; on an unsaved invoice the item's
                // parent key is left as it was.
                if (isPersistent()) {
                    i.setParentKey(key);
                }
                // update the amount total
                if (itemsTotal == null) {
                    itemsTotal = i.getAmount().replica();
                } else {
                    itemsTotal.add(i.getAmount());
                }
                inserted = true;
            }
        }
        return inserted;
    }

    /**
     * Linear scan by equals, so its answer can differ from the TreeSet's, which decides by
     * comparison.
     */
    public boolean has(LineItem item) {
        boolean exists = false;
        if (item != null && items != null && !items.isEmpty()) {
            for (LineItem s : items) {
                if (s.equals(item)) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    /**
     * Clears only the items and their total. Adjustments, payments and the seal are left as they
     * are.
     */
    public void removeItems() {
        // Assure.empty receives the payments with a message that items cannot be removed while
        // payments exist.
        Assure.empty(payments, "Payments exists for this invoice, the items cannot be removed");
        if (items != null) {
            items.clear();
            itemsTotal.reset();
        }
    }

    public Collection<InvoicePayment> getPayments() {
        return payments;
    }

    public void setPayments(Collection<InvoicePayment> payments) {
        this.payments = payments;
    }

    /**
     * Payments keep insertion order in a LinkedList. An equal payment (same amount, date and note)
     * is skipped, and the total grows only when add succeeds.
     */
    public void insert(InvoicePayment ip) throws IsManTypeConversionException {
        if (ip != null) {
            if (payments == null) {
                payments = new LinkedList<>();
            }
            if (!has(ip)) {
                if (payments.add(ip)) {
                    // update the amount total
                    if (paymentsTotal == null) {
                        paymentsTotal = ip.getAmount().replica();
                    } else {
                        paymentsTotal.add(ip.getAmount());
                    }
                }
            }
        }
    }

    public boolean has(InvoicePayment a) {
        boolean exists = false;
        if (a != null && payments != null && !payments.isEmpty()) {
            for (InvoicePayment ip : payments) {
                if (ip.equals(a)) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    /**
     * A fresh sum from the list, zero when there are none; getOutstandingBalance uses the cached
     * paymentsTotal instead.
     */
    public Money getSumOfPayments() throws IsManTypeConversionException {
        Money sum = Money.getInstance();
        if (this.payments != null) {
            for (InvoicePayment p : this.payments) {
                sum.add(p.getAmount());
            }
        }
        return sum;
    }

    public Money getPaymentsTotal() {
        return paymentsTotal;
    }

    public void setPaymentsTotal(Money paymentsTotal) {
        this.paymentsTotal = paymentsTotal;
    }

    /**
     * Same rebuild as updateAdjustmentsTotal: an empty list gives a null total.
     */
    public void updatePaymentsTotal() throws IsManTypeConversionException {
        if (payments != null && !payments.isEmpty()) {
            if (paymentsTotal == null) {
                paymentsTotal = Money.getInstance();
            }
            paymentsTotal.reset();
            for (InvoicePayment ip : payments) {
                paymentsTotal.add(ip.getAmount());
            }
        } else {
            paymentsTotal = null;
        }
    }

    /**
     * Mixes sources: the cached items total plus a fresh sum of the adjustments. For example,
     * items of 100.00 and adjustments of -10.00 give 90.00.
     */
    public Money getTotal() throws IsManTypeConversionException {
        Money total = Money.getInstance();
        total.add(getItemsTotal());
        total.add(getSumOfAdjustments());
        return total;
    }

    /**
     * Subtracts the cached payments total from getTotal. With items 100.00, adjustments -10.00 and
     * payments 50.00 the balance is 40.00; a null payments total leaves the full total.
     */
    public Money getOutstandingBalance() throws IsManTypeConversionException {
        Money total = getTotal();
        Money pays = getPaymentsTotal();
        if (pays != null) {
            total.subtract(pays);
        }
        return total;
    }

    public DatedStamp getSeal() {
        return seal;
    }

    public void setSeal(DatedStamp seal) {
        this.seal = seal;
    }

    /**
     * A seal object alone is not enough; it must also be stamped.
     */
    public boolean isSealed() {
        return seal != null && seal.isStamped();
    }

    /**
     * Checks run in this order: blank signature, already sealed, then missing line items. Only
     * after all three pass is the seal stamped and an audit trail entry added.
     */
    public void seal(String signature) throws InvoiceSealedException, IsManUserMissingException {
        if (ConvertUtils.isBlank(signature)) {
            throw new IsManUserMissingException();
        }
        if (isSealed()) {
            throw new InvoiceSealedException();
        }
        Assure.notEmpty(items, "Line items are missing");
        // The setter can null the seal, so in that case a stamped one is built from scratch.
        if (seal == null) {
            this.seal = DatedStamp.getStampedInstance(signature);
        } else {
            this.seal.sign(signature);
        }
        insertAuditTrail(signature, "audittrail.sealed");
    }

    public Source getOriginatedFrom() {
        return originatedFrom;
    }

    public void setOriginatedFrom(Source originatedFrom) {
        this.originatedFrom = originatedFrom;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    /**
     * Checks the seal before the user, the reverse of seal, so an unsealed invoice with a blank
     * user reports not sealed.
     */
    public void unseal(String userId) throws IsManUserMissingException, InvoiceNotSealedException {
        if (!isSealed()) {
            throw new InvoiceNotSealedException();
        }
        if (ConvertUtils.isBlank(userId)) {
            throw new IsManUserMissingException();
        }

        // seal is non-null here because isSealed passed.
        this.seal.unsign(userId);
        insertAuditTrail(userId, "audittrail.unsealed");
    }

    /**
     * Requires a sealed invoice and a signature, then each credit note redeems itself against this
     * invoice. A null or empty collection does nothing once the checks pass.
     */
    public void redeem(Collection<CreditNote> creditNotes, String signature) throws IsManException {
        if (!isSealed()) {
            throw new InvoiceNotSealedException();
        }
        if (ConvertUtils.isBlank(signature)) {
            throw new IsManUserMissingException();
        }
        if (creditNotes != null && !creditNotes.isEmpty()) {
            for (CreditNote cn : creditNotes) {
                cn.redeem(signature, this);
            }
        }
    }

    /**
     * Returns the named association wrapped in a one-element array; unknown names go to the
     * superclass.
     */
    @Override
    public Object[] getLazyAssociation(String name) throws NoSuchMethodException {
        if (LAZY_ITEMS.equalsIgnoreCase(name)) {
            return new Object[]{items};
        }
        if (LAZY_ADJUSTMENTS.equalsIgnoreCase(name)) {
            return new Object[]{adjustments};
        }
        if (LAZY_CUSTOMER.equalsIgnoreCase(name)) {
            return new Object[]{customer};
        }
        if (LAZY_CUSTOMER_ADDRESS.equalsIgnoreCase(name)) {
            // Falls back to the customer itself when it or its address is null, so the array may
            // hold null.
            if (customer != null && customer.getAddress() != null) {
                return new Object[]{customer.getAddress()};
            } else {
                return new Object[]{customer};
            }
        }

        if (LAZY_PAYMENTS.equalsIgnoreCase(name)) {
            return new Object[]{payments};
        }

        if (LAZY_JOURNAL_ENTRIES.equalsIgnoreCase(name)) {
            return new Object[]{journalEntries};
        }

        return super.getLazyAssociation(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("Invoice").append("{");
        sb.append("number=").append(number);
        sb.append(", customer=").append(customer);
        sb.append(", endingDate=").append(endingDate);
        sb.append(", dueDate=").append(dueDate);
        sb.append(", itemsTotal=").append(itemsTotal);
        sb.append(", paymentsTotal=").append(paymentsTotal);
        sb.append(", adjustmentsTotal=").append(adjustmentsTotal);
        sb.append(", items=").append(items);
        sb.append(", adjustments=").append(adjustments);
        sb.append(", payments=").append(payments);
        sb.append(", seal=").append(seal);
        sb.append(", submissionDate=").append(submissionDate);
        sb.append(", submittedBy='").append(submittedBy).append('\'');
        sb.append(", submittedTo='").append(submittedTo).append('\'');
        sb.append(", posted=").append(posted);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Sort in reverse by number/date.
     *
     * @param object the object to be compared.
     * @return the comparison.
     */
    @Override
    public int compareTo(Object object) {
        // Builds a text key from the number zero-padded to 19 digits, or "z " when the number is null or 0, followed by the
        // escaped ending date. It then compares the other key against this one, giving descending
        // order. Keys compare as text, so invoices without a number sort ahead of numbered ones.
        // The argument must be an Invoice.
        StringBuilder sb = new StringBuilder(256);

        // Padding to 19 digits, the length of the largest long, makes text order match numeric
        // order for positive numbers.
        if (number != null && number != 0) {
            sb.append(ConvertUtils.leftPad(number.toString(), 19, "0"));
        } else {
            sb.append("z ");
        }
        if (endingDate != null) {
            sb.append(ConvertUtils.toEscape(endingDate));
        }
        Invoice b = (Invoice) object;

        StringBuilder sb2 = new StringBuilder(256);

        if (b.getNumber() != null && b.getNumber() != 0) {
            sb2.append(ConvertUtils.leftPad(b.getNumber().toString(), 19, "0"));
        } else {
            sb2.append("z ");
        }
        if (b.getEndingDate() != null) {
            sb2.append(ConvertUtils.toEscape(b.getEndingDate()));
        }

        return sb2.toString().compareTo(sb.toString());
    }

}
