package biz.raldanix.account;

import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders payments by issued date and check number, latest first;
 * payments without an issued date use "zz-" as their date part.
 */
public final class PaymentDateComparator
implements Comparator<Payment>, Serializable {
    private static final long serialVersionUID = 3814612230032737041L;

    public int compare(Payment pay1, Payment pay2) {
    	String date1;
    	if (pay1.getIssuedDate() != null) {
    		date1 = ConvertUtils.toEscape(pay1.getIssuedDate());
    	} else {
    		// Stands in for the date text of payments with no issued date.
    		date1 = "zz-";
    	}
        String paymentRef1 = date1.concat(pay1.getCheckNoPadded());
    	
    	String date2;
    	if (pay2.getIssuedDate() != null) {
    		date2 = ConvertUtils.toEscape(pay2.getIssuedDate());
    	} else {
    		date2 = "zz-";
    	}
        String paymentRef2 = date2.concat(pay2.getCheckNoPadded());

        // Comparing pay2 to pay1 reverses the order, putting the greatest key first.
        return paymentRef2.compareTo(paymentRef1);
    }
}
