/*
 * Exception for an already approved payment. It uses the error.payment.approved key with I18N by
 * default, or a key the caller supplies.
 */
package biz.raldanix.account;

import biz.raldanix.exceptions.IsManException;

public class PaymentApprovedException extends IsManException {

    public PaymentApprovedException() {
        super("error.payment.approved", I18N);
    }

    public PaymentApprovedException(String key) {
        super(key);
    }

}
