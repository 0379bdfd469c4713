/*
 * Reports a missing worksheet entry using the default key or a caller key, each optionally with
 * replacer values, or a raw message.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Budget entry not found
 * 
 * 
 */
public class BudgetEntryNotFoundException extends IsManException {

	private static String I18N_KEY = "error.budget.worksheet.entry.notFound";

	public BudgetEntryNotFoundException() {
			super(I18N_KEY, I18N);
	}

	public BudgetEntryNotFoundException(String msg) {
		super(msg);
	}

	/**
	 * Pairs the default key with caller-supplied replacer values.
	 */
	public BudgetEntryNotFoundException(String[] replacerValues) {
		super(I18N_KEY, replacerValues, I18N);
	}

	public BudgetEntryNotFoundException(String messageKey,
										String[] replacerValues) {
		super(messageKey, replacerValues, I18N);
	}
}
