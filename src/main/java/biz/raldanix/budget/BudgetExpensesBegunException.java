/*
 * Exception for budget expenses having begun, declared by Amendment.undoActivation; it offers the
 * default key, a caller key with replacer values, or a raw message.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Budget expenses already begun exception
 *
 */
public class BudgetExpensesBegunException extends IsManException {

    private static String I18N_KEY = "error.budget.expenses.started";

    public BudgetExpensesBegunException() {
        super(I18N_KEY, I18N);
    }

    public BudgetExpensesBegunException(String msg) {
        super(msg);
    }

    /**
     * Pairs the default key error.budget.expenses.started with caller-supplied replacer values.
     */
    public BudgetExpensesBegunException(String[] replacerValues) {
        super(I18N_KEY, replacerValues, I18N);
    }

    public BudgetExpensesBegunException(String messageKey, String[] replacerValues) {
        super(messageKey, replacerValues, I18N);
    }
}
