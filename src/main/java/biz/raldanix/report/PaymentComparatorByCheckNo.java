package biz.raldanix.report;

import biz.raldanix.account.Payment;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Payment comparator by reference for transaction (The check number). 
 * The comparison process using this comparator is done in memory.
 */
public final class PaymentComparatorByCheckNo implements Comparator<Payment>, Serializable   {
    
    private static final long serialVersionUID = 9095533523057065791L;

    public int compare(Payment pay1, Payment pay2) {
        Collator collator = Collator.getInstance(Locale.FRENCH);
        // Check numbers are compared as French text, not as numbers, so "10" sorts before "9".
        return collator.compare(pay1.getRefForTrx(), pay2.getRefForTrx());
    }
}
