/*
 * Insufficient funds exception offering the default key, a caller key with replacer values, or a
 * raw message.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Insufficient funds exception.
 * 
 * 
 */
public class InsufficientFundsException extends IsManException {

	private static String I18N_KEY = "error.budget.insufficientFunds";

	public InsufficientFundsException() {
		super(I18N_KEY, I18N);
	}

	public InsufficientFundsException(String msg) {
		super(msg);
	}

	/**
	 * Pairs the default key error.budget.insufficientFunds with caller-supplied replacer values.
	 */
	public InsufficientFundsException(String[] replacerValues) {
		super(I18N_KEY, replacerValues, I18N);
	}

	public InsufficientFundsException(String messageKey, String[] replacerValues) {
		super(messageKey, replacerValues, I18N);
	}
}
