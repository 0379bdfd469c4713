/*
 * Models a sanction against an employee, with amount, hours and paycheck fields, and decides
 * whether it applies on a given date and whether it is on hold. Deductions taken from payments are
 * kept in a map keyed by payment key. insertSanctionPayment creates the map on first use and skips
 * payments that has already reports. getSanctionPaymentsTotal sums the map. conclude does nothing
 * and reports false.
 */
package biz.raldanix.hr;

import biz.raldanix.account.Payment;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class EmployeeSanction extends EmploymentActivity {
    /**
     * Type id for this record; the constructor wraps it in keyType.
     */
    public static int ENTITY_ID = 589605;
    private static final long serialVersionUID = 1350302906489905886L;

    private Float                                           hours;
    private Money                                           amount;
    private int                                             numberOfPaychecks;
    private Money                                           outstandingBalance;
    private Float                                           outstandingHours;
    private int                                             outstandingPaychecks;
    private Date                                            effectiveDate;
    private Float                                           maxAmountPerPayroll;
    private boolean                                         started;
    private boolean                                         paid;
    private boolean                                         pardonned;
    private boolean                                         postpone;
    private Date                                            resumeDate;
    /**
     * Keyed by Payment.getKey(), so a TreeMap iterates deductions in key order; null until the
     * first insert or a call to setSanctionPayments.
     */
    private Map<Long, AdvanceOnSalary.AdvanceDeduction> sanctionPayments;

    public EmployeeSanction() {
        keyType = new EntityType(ENTITY_ID);
    }

    public boolean isInEffect() {
        return isInEffect(Calendar.getInstance().getTime());
    }

    /**
     * Judged at the period's end date, so a sanction that starts anywhere up to the last day
     * counts for the whole period.
     */
    public boolean isInEffect(TimePeriod period) {
        return isInEffect(period.getEndDate());
    }

    /**
     * A pardon overrides everything; otherwise a missing effective date means always in effect. If
     * compareDates returns zero because the effective date equals the given date, the sanction
     * already counts.
     */
    public boolean isInEffect(Date date) {
        return !pardonned && (effectiveDate == null || ConvertUtils.compareDates(effectiveDate, date) <= 0);
    }

    /**
     * Tells whether the sanction is on hold; the hold is lifted once the resume date
     * is reached (now, or within / before the end of the given period).
     */
    public boolean isDormant(TimePeriod period) throws IsManException {
        // isDormant writes back to postpone, so once the resume date is reached the hold is
        // cleared for good and later calls return false without looking at dates.
        if (postpone) {
            if (resumeDate == null) { throw new IsManException("The sanction is on hold with no date to resume"); }
            if (period == null) {
                // With no period, the hold stays only while the resume date is after the current
                // time.
                postpone = ConvertUtils.compareDates(resumeDate, Calendar.getInstance().getTime()) > 0 ? true : false;
            } else {
                // With a period, the hold stays only if the period does not contain the resume
                // date and that date falls after the period's end; a resume date inside the period
                // lifts it.
                postpone = !period.hasDate(resumeDate) && ConvertUtils.compareDates(resumeDate, period.getEndDate()) > 0 ? true : false;
            }
        }
        return postpone;
    }

    public Map<Long, AdvanceOnSalary.AdvanceDeduction> getDeductionPayments() {
        return sanctionPayments;
    }

    /**
     * The deduction records the current outstandingBalance as given; this method leaves the
     * balance field unchanged. A payment whose key is already present is ignored, so repeating the
     * call adds nothing.
     */
    public void insertSanctionPayment(Payment payment, Money amount) {
        if (sanctionPayments == null) {
            sanctionPayments = new TreeMap<Long, AdvanceOnSalary.AdvanceDeduction>();
        }
        if (!has(payment)) {
            sanctionPayments.put(payment.getKey(), AdvanceOnSalary.AdvanceDeduction.getInstance(payment, amount, outstandingBalance));
        }
    }

    public void setSanctionPayments(Map<Long, AdvanceOnSalary.AdvanceDeduction> sanctionPayments) {
        this.sanctionPayments = sanctionPayments;
    }

    public Money getSanctionPaymentsTotal() throws IsManTypeConversionException {
        return AdvanceOnSalary.AdvanceDeduction.sum(sanctionPayments);
    }

    public boolean has(Payment payment) {
        // Null-safe membership test: false for a null map, a null payment or an empty map.
        return sanctionPayments != null && payment != null && !sanctionPayments.isEmpty() && sanctionPayments.containsKey(payment.getKey());
    }

    @Override
    public boolean conclude(String user) throws IsManException {
        return false;
    }
}
