package biz.raldanix.report;

import biz.raldanix.account.Payment;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Payment comparator using the bank account number, then the debit account number,
 * then the padded check number as sort key.
 */
public final class PaymentComparatorByAccount implements Comparator, Serializable   {
    
    private static final long serialVersionUID = 9196508250102169270L;

    public int compare(Object obj1, Object obj2) {
        Payment pay1 = (Payment) obj1;
        Payment pay2 = (Payment) obj2;
        
        // Fields are joined with no separator, so they only line up when each field has a fixed
        // length. A null field throws. The comparison is binary, not locale-aware.
        String str1 =  pay1.getBankAccountNo().concat(pay1.getDebitAccountNo()).concat(pay1.getCheckNoPadded());
        String str2 =  pay2.getBankAccountNo().concat(pay2.getDebitAccountNo()).concat(pay2.getCheckNoPadded());
        
        return str1.compareTo(str2);
    }
}
