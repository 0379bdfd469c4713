/*
 * Invoice adjustment that also carries the account it affects. It is built through static
 * getInstance factories over private constructors, and getByRef finds one by its reference within
 * a collection.
 */
package biz.raldanix.ar;

import biz.raldanix.account.Account;
import biz.raldanix.util.Money;

import java.io.Serial;
import java.util.Collection;
import java.util.Date;

public class InvoiceAdjustment extends InvoiceActivity {

    @Serial
    private static final long serialVersionUID = 7441685227401535315L;

    private Account account;

    public InvoiceAdjustment() {
    }

    private InvoiceAdjustment(Money amount, Date date, String note, Account account) {
        super(amount, date, note);
        this.account = account;
    }

    private InvoiceAdjustment(Money amount, Date date, String note, Long ref, Account account) {
        super(amount, date, note, ref);
        this.account = account;
    }

    public static InvoiceAdjustment getInstance(Money amount, Date date, String description, Account account){
        return new InvoiceAdjustment(amount, date, description, account);
    }

    public static InvoiceAdjustment getInstance(Money amount, Date date, String description, Long ref, Account account){
        return new InvoiceAdjustment(amount, date, description, ref, account);
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Returns the first adjustment whose non-null ref equals the given one, or null when none
     * match. A null ref never matches, and the collection itself must be non-null.
     */
    public static InvoiceAdjustment getByRef(Collection<InvoiceAdjustment> adjustments, Long ref) {
        InvoiceAdjustment found = null;
        for (InvoiceAdjustment a : adjustments) {
            if (a.getRef() != null && a.getRef().equals(ref)) {
                found = a;
                break;
            }
        }
        return found;
    }
}
