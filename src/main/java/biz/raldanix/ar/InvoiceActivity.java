/*
 * Base for dated invoice events that hold a money amount, a note and an optional reference;
 * payments and adjustments extend it. Equality uses amount, date and note with the exact class, so
 * a payment never equals an adjustment, and Invoice relies on this to skip duplicates. compareTo
 * orders by date, newest first.
 */
package biz.raldanix.ar;

import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.io.Serial;
import java.io.Serializable;
import java.util.Date;

/**
 * A default invoice activity event.
 *
 */
public class InvoiceActivity implements Serializable, Comparable {

    protected Money amount;

    protected Date date;

    protected String note;

    /**
     * Not part of equals or hashCode; InvoiceAdjustment.getByRef finds activities by it.
     */
    protected Long ref;

    @Serial
    private static final long serialVersionUID = 1081551109437987615L;

    public InvoiceActivity() {
    }

    protected InvoiceActivity(Money amount, Date date, String note) {
        this.amount = amount;
        this.date = date;
        this.note = note;
    }

    protected InvoiceActivity(Money amount, Date date, String note, Long ref) {
        this.amount = amount;
        this.date = date;
        this.note = note;
        this.ref = ref;
    }

    public Money getAmount() {
        return amount;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public Date getDate() {
        return date;
    }

    public String getFormattedDate() {
        return ConvertUtils.toEscape(date);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Long getRef() {
        return ref;
    }

    public void setRef(Long ref) {
        this.ref = ref;
    }

    /**
     * A null or zero amount counts as blank.
     */
    public boolean isBlank() {
        return this.amount == null || this.amount.isZero();
    }

    /**
     * Uses the note as the label and falls back to the escaped date, so a note "fee" gives "fee: "
     * followed by the amount text.
     */
    public String getText() {

        if (this.note != null) {
            return this.note.concat(": ").concat(amount.toString());
        }
        return ConvertUtils.toEscape(this.date).concat(": ").concat(this.amount.toString());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so subclasses compare only with their own kind.
        if (o == null || getClass() != o.getClass()) return false;

        InvoiceActivity c = (InvoiceActivity) o;

        if (!this.getAmount().equals(c.getAmount())) return false;
        if (!this.getDate().equals(c.getDate())) return false;
        if (!this.getNote().equals(c.getNote())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, so equal
        // activities get equal hash codes.
        return 31 * (31 * (this.getAmount().hashCode()) + this.getDate().hashCode()) + this.getNote().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("InvoiceAdjustment").append("{");
        sb.append("amount=").append(amount);
        sb.append(", date=").append(date);
        sb.append(", description='").append(note).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Sort in descending order
     *
     * @param o the object to be compared.
     * @return the comparison.
     */
    @Override
    public int compareTo(Object o) {
        // The arguments are reversed, so a later date sorts first; equal dates compare as 0.
        InvoiceActivity activity = (InvoiceActivity) o;
        return activity.getDate().compareTo(this.getDate());
    }

}
