package biz.raldanix.report;

import biz.raldanix.account.Payment;
import biz.raldanix.util.Utils;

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
        // Check numbers are left-padded with zeros to the same length, so "9" sorts before "10".
        String ref1 = pay1.getRefForTrx();
        String ref2 = pay2.getRefForTrx();
        int len = Math.max(ref1.length(), ref2.length());
        return collator.compare(Utils.leftPad(ref1, len, "0"), Utils.leftPad(ref2, len, "0"));
    }
}
