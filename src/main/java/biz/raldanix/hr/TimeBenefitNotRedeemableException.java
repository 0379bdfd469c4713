/*
 * Signals a time benefit that cannot be redeemed, using a fixed I18N message key unless the caller
 * supplies its own message.
 */
package biz.raldanix.hr;

import biz.raldanix.exceptions.IsManException;

public class TimeBenefitNotRedeemableException extends IsManException {
    private static final long serialVersionUID = -1733829771700671747L;

    public TimeBenefitNotRedeemableException() {
        super("error.hr.timeBenefit.notRedeemable", I18N);
    }

    public TimeBenefitNotRedeemableException(String s) {
        super(s);
    }

}
