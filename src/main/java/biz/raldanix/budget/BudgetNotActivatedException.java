/*
 * Thrown by Amendment.deactivate and undoActivation when the amendment is not activated.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Budget not activated exception
 * 
 * 
 */
public class BudgetNotActivatedException extends IsManException {

	public BudgetNotActivatedException() {
		super("error.budget.notActivated", I18N);
	}

	public BudgetNotActivatedException(String msg) {
		super(msg);
	}
}
