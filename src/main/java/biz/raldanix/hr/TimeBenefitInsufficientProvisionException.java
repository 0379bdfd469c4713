/*
 * Signals a time benefit without enough provision. It uses a fixed message key flagged with I18N
 * unless the caller passes a plain message, and the array form passes values along with that key.
 */
package biz.raldanix.hr;

import biz.raldanix.exceptions.IsManException;

public class TimeBenefitInsufficientProvisionException extends IsManException {
    private static final long serialVersionUID = -1093193782689133073L;

    private static String ERROR_MSG = "error.hr.timeBenefit.insufficient.provision";

    public TimeBenefitInsufficientProvisionException() {
        super(ERROR_MSG, I18N);
    }

    public TimeBenefitInsufficientProvisionException(String s) {
        super(s);
    }

    public TimeBenefitInsufficientProvisionException(String[] values) {
        super(ERROR_MSG, values, I18N);
    }
}
