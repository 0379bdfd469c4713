package biz.raldanix.account;

import biz.raldanix.exceptions.IsManException;

/**
 * Thrown when unsealing a payment that is not sealed.
 */
public class PaymentNotSealedException extends IsManException {

	private static final long serialVersionUID = 6041378820591566237L;

	public PaymentNotSealedException() {
		super("error.payment.notSealed", I18N);
	}
}
