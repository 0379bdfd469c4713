/*
 * Thrown by Invoice.unseal and redeem when the invoice is not sealed; the default constructor
 * passes the message key with I18N.
 */
package biz.raldanix.ar;

import biz.raldanix.exceptions.IsManException;

public class InvoiceNotSealedException extends IsManException {

    public InvoiceNotSealedException() {
        super("error.ar.invoice.notSealed", I18N);
    }

    public InvoiceNotSealedException(String message) {
        super(message);
    }
}
