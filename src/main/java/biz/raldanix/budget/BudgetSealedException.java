/*
 * Exception for a sealed budget, with default key error.budget.sealed or a raw message.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Budget sealed exception
 *
 */
public class BudgetSealedException extends IsManException {

	public BudgetSealedException() {
		super("error.budget.sealed", I18N);
	}

	public BudgetSealedException(String msg) {
		super(msg);
	}
}
