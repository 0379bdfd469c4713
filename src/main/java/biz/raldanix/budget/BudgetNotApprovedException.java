/*
 * Thrown by Amendment.activate when its approvals are not accepted; default key
 * error.budget.notApproved.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Budget not approved exception
 * 
 * 
 */
public class BudgetNotApprovedException extends IsManException {

	public BudgetNotApprovedException() {
		super("error.budget.notApproved", I18N);
	}

	public BudgetNotApprovedException(String msg) {
		super(msg);
	}
}
