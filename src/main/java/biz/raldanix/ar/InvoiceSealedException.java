/*
 * Thrown by Invoice.seal when the invoice is already sealed; the default constructor passes its
 * message key with I18N.
 */
package biz.raldanix.ar;

import biz.raldanix.exceptions.IsManException;

public class InvoiceSealedException extends IsManException {

    public InvoiceSealedException() {
        super("error.ar.invoice.sealed", I18N);
    }

    public InvoiceSealedException(String message) {
        super(message);
    }
}
