/*
 * Thrown by Amendment.unseal once the amendment is deactivated; default key
 * error.budget.deactivated, or a raw message.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Budget Deactivated Exception
 * 
 * 
 */
public class BudgetDeactivatedException extends IsManException {

	public BudgetDeactivatedException() {
		super("error.budget.deactivated", I18N);
	}

	public BudgetDeactivatedException(String msg) {
		super(msg);
	}
}
