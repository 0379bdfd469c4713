/*
 * Exception for unsealed budget worksheets, with default key error.budget.worksheets.notSealed or
 * a raw message.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Budget worksheet not sealed exception
 * 
 * 
 */
public class BudgetWorksheetsNotSealedException extends IsManException {

	public BudgetWorksheetsNotSealedException() {
		super("error.budget.worksheets.notSealed", I18N);
	}

	public BudgetWorksheetsNotSealedException(String msg) {
		super(msg);
	}
}
