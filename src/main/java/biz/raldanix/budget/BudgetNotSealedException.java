/*
 * Thrown by Amendment.activate and unseal when no stamped seal exists.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Budget not sealed exception
 * 
 * 
 */
public class BudgetNotSealedException extends IsManException {

	public BudgetNotSealedException() {
		super("error.budget.notSealed", I18N);
	}

	public BudgetNotSealedException(String msg) {
		super(msg);
	}
}
