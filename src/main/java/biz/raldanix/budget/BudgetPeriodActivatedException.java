/*
 * Thrown by Amendment.undoActivation when the budget's fiscal period is activated; it offers the
 * default key, a caller key with replacer values, or a raw message.
 */
package biz.raldanix.budget;

import biz.raldanix.exceptions.IsManException;

/**
 * Budget period already activated exception
 *
 */
public class BudgetPeriodActivatedException extends IsManException {

    private static String I18N_KEY = "error.budget.period.active";

    public BudgetPeriodActivatedException() {
        super(I18N_KEY, I18N);
    }

    public BudgetPeriodActivatedException(String msg) {
        super(msg);
    }

    /**
     * Pairs the default key error.budget.period.active with caller-supplied replacer values.
     */
    public BudgetPeriodActivatedException(String[] replacerValues) {
        super(I18N_KEY, replacerValues, I18N);
    }

    public BudgetPeriodActivatedException(String messageKey, String[] replacerValues) {
        super(messageKey, replacerValues, I18N);
    }
}
