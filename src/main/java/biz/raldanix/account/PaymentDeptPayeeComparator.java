/*
 * Compares payments by a French-collated key made of the department text, payee name and payment
 * key. A payment without a department contributes an empty department part.
 */
package biz.raldanix.account;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders payments by department, payee name and key.
 */
public class PaymentDeptPayeeComparator
        implements    Comparator<Payment>, Serializable {
    private static final long serialVersionUID = -7847850336416842455L;

    public int compare(Payment pay1, Payment pay2) {
    	String deptName1 = "";
    	if (pay1.getDepartment() != null) {
    		// Uses the department's toString, not getName as PaymentCheckNoComparator does.
    		deptName1 = pay1.getDepartment().toString();
    	}
    	// The key is department, " _", payee name, a space, then the key's text. With no
    	// department it starts with " _", for example " _Smith 42".
    	String acctName1 = deptName1.concat(" _").concat(pay1.getPayeeName()).concat(" ")
    	        .concat(pay1.getKey().toString());
    	
    	String deptName2 = "";
    	if (pay2.getDepartment() != null) {
    		deptName2 = pay2.getDepartment().toString();
    	}
    	String acctName2 = deptName2.concat(" _").concat(pay2.getPayeeName()).concat(" ")
    	        .concat(pay2.getKey().toString());
        
        // A new French collator is built for each comparison, so French accent rules decide the
        // order of names.
        Collator collator = Collator.getInstance(Locale.FRENCH);
        return collator.compare(acctName1, acctName2);
    }
    
}
