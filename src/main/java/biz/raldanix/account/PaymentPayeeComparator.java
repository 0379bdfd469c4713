package biz.raldanix.account;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders payments by payee name and key.
 */
public class PaymentPayeeComparator
        implements    Comparator<Payment>, Serializable {
    private static final long serialVersionUID = 3360192885743176054L;

    public int compare(Payment pay1, Payment pay2) {
    	// Key form is "payee key", so two payments to the same payee are both kept in a sorted
    	// set.
    	String name1 = pay1.getPayeeName().concat(" ").concat(pay1.getKey().toString());
    	String name2 = pay2.getPayeeName().concat(" ").concat(pay2.getKey().toString());

        Collator collator = Collator.getInstance(Locale.FRENCH);
        return collator.compare(name1, name2);
    }

}
