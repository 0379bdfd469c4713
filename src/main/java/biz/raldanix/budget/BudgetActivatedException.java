/*
 * Thrown by Amendment.activate and unseal on an activated amendment, with key
 * error.budget.activated by default.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Budget already activated exception
 *
 */
public class BudgetActivatedException extends IsManException {

	public BudgetActivatedException() {
		super("error.budget.activated", I18N);
	}

	public BudgetActivatedException(String msg) {
		super(msg);
	}
}
