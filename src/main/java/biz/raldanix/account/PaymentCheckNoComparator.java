/*
 * Compares payments by a French-collated key made of the department name followed by the
 * transaction reference. A payment without a department contributes an empty name.
 */
package biz.raldanix.account;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders payments by department name and transaction reference.
 */
public final class PaymentCheckNoComparator
implements Comparator<Payment>, Serializable {
    private static final long serialVersionUID = 5401542310727228587L;

    public int compare(Payment pay1, Payment pay2) {
    	String deptName1 = "";
    	if (pay1.getDepartment() != null) {
    		deptName1 = pay1.getDepartment().getName();
    	}
        // The name and reference are joined with no separator, so department "Ops" with reference
        // "12" and department "Op" with reference "s12" both give "Ops12" and compare equal.
        String paymentRef1 = deptName1.concat(pay1.getRefForTrx());
    	
    	String deptName2 = "";
    	if (pay2.getDepartment() != null) {
    		deptName2 = pay2.getDepartment().getName();
    	}
        String paymentRef2 = deptName2.concat(pay2.getRefForTrx());

        // A new French collator is fetched on every comparison.
        Collator collator = Collator.getInstance(Locale.FRENCH);
        return collator.compare(paymentRef1, paymentRef2);
    }
}
