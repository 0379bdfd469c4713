package biz.raldanix.account;

import biz.raldanix.exceptions.IsManException;

/**
 * Thrown when sealing a payment that is already sealed.
 */
public class PaymentSealedException extends IsManException {

	private static final long serialVersionUID = -2754198352096834721L;

	public PaymentSealedException() {
		super("error.payment.sealed", I18N);
	}
}
