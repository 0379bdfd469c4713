/*
 * Models an unpaid leave as an employment activity that deactivates its employee and can later
 * reactivate them. conclude checks the author, the employee's state and the leave's approval,
 * postponement and concluded flags. It then marks the employee inactive from the effective date,
 * uses the return date as the reactivation date and writes audit entries on both the employee and
 * the leave. processReturn works only on a concluded leave: it reverses the deactivation, stamps
 * the current time as dateLifted and, when the return is early, moves returnDate to now.
 */
package biz.raldanix.hr;

import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

public class UnpaidLeave extends EmploymentActivity {

    /**
     * Both constructors wrap this value in a new EntityType for keyType, so reassigning it changes
     * the type given to leaves built afterwards.
     */
    public static int ENTITY_ID = 696711;
    private static final long serialVersionUID = -3852668395160235095L;

    private Cause cause;
    private String reason;
    /**
     * Planned end of the leave: conclude passes it on as the employee's reactivation date, and an
     * early return replaces it with the actual return time.
     */
    private Date returnDate;
    /**
     * Set by processReturn to the moment of return; isReturned reports true exactly when this is
     * non-null.
     */
    private Date dateLifted;
    /**
     * Not part of equals, hashCode or toString.
     */
    private boolean processReturnAutomatically;

    public UnpaidLeave() {
        super();
        keyType = new EntityType(ENTITY_ID);
    }

    /**
     * Beyond the superclass fields, only cause and returnDate are set; reason and dateLifted start
     * null and processReturnAutomatically starts false.
     */
    public UnpaidLeave(Long keyValue, Long keyParent, Cause cause, Date effectiveDate, boolean postponed, boolean concluded, boolean conclusionScheduled, boolean active, boolean deleted, String approvalStatus, Date returnDate, Date birthDate, String firstName, String middleName, String lastName, String employeeType, String departmentName) {
        super(keyValue, keyParent, effectiveDate, postponed, concluded, conclusionScheduled, active, deleted, approvalStatus, birthDate, firstName, middleName, lastName, employeeType, departmentName);
        this.cause = cause;
        this.returnDate = returnDate;
        keyType = new EntityType(ENTITY_ID);
    }

    public Cause getCause() {
        return cause;
    }

    public void setCause(Cause cause) {
        this.cause = cause;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }

    public Date getDateLifted() {
        return dateLifted;
    }

    public void setDateLifted(Date dateLifted) {
        this.dateLifted = dateLifted;
    }

    public boolean isProcessReturnAutomatically() {
        return processReturnAutomatically;
    }

    public void setProcessReturnAutomatically(boolean processReturnAutomatically) {
        this.processReturnAutomatically = processReturnAutomatically;
    }

    public boolean isReturned() {
        return dateLifted != null;
    }

    /**
     * The checks run in this order and the first failure throws before anything changes: blank
     * author, deactivated employee, already concluded, not approved, postponed, then empty
     * approvals. cause must be set, since its toString goes into the employee's audit entry.
     */
    @Override
    public boolean conclude(String auteurInscription) throws IsManException {
        if (ConvertUtils.isBlank(auteurInscription)) {
            throw new IsManUserMissingException();
        }
        if (employee.isDeactivated()) {
            throw new IsManException("error.employee.not.active", new String[]{employee.getName()});
        }
        if (concluded) {
            throw new IsManException("error.hr.unpaid.leave.concluded");
        }
        if (!isApproved()) {
            throw new IsManException("error.hr.unpaid.leave.not.approved");
        }
        if (postponed) {
            throw new IsManException("error.hr.unpaid.leave.postponed");
        }
        Assure.notEmpty(approvals, "There were no approvals assigned to this unpaid leave");

        employee.setDeactivationDate(effectiveDate);
        employee.setReactivationDate(returnDate);
        employee.setActive(false);
        employee.insertAuditTrail(auteurInscription, "audittrail.deactivated", cause.toString());
        // Once set, a second conclude throws and processReturn becomes allowed.
        concluded = true;
        insertAuditTrail(auteurInscription, "audittrail.concluded");
        return true;
    }

    public boolean processReturn(String auteurInscription) throws IsManException {
        if (ConvertUtils.isBlank(auteurInscription)) {
            throw new IsManUserMissingException();
        }
        if (!employee.isDeactivated()) {
            throw new IsManException("error.employee.already.active", new String[]{employee.getName()});
        }
        if (!concluded) {
            throw new IsManException("error.hr.unpaid.leave.not.concluded");
        }
        employee.setDeactivationDate(null);
        employee.setActive(true);
        employee.setReactivationDate(null);
        employee.insertAuditTrail(auteurInscription, "audittrail.reactivated");
        // One timestamp feeds the audit text, the new returnDate and dateLifted, so all three
        // agree.
        Date dt = Calendar.getInstance().getTime();
        // Example: with a planned return ten days ahead, processing today logs planned->now and
        // sets returnDate to today; otherwise returnDate is kept and a plain return is logged.
        if (ConvertUtils.isDateFuture(returnDate)) {
            insertAuditTrail(auteurInscription, "audittrail.hr.unpaidleave.early.return", MessageFormat.format("{0}->{1}", ConvertUtils.toEscape(returnDate), ConvertUtils.toEscape(dt)));
            setReturnDate(dt);
        } else {
            insertAuditTrail(auteurInscription, "audittrail.hr.unpaidleave.return");
        }
        dateLifted = dt;
        return true;
    }

    /**
     * Compares the superclass fields, then cause by identity, then returnDate, reason and
     * dateLifted with null-safe equals. processReturn changes returnDate and dateLifted, so
     * equality and hash shift after a return; keep this in mind before putting leaves in hashed
     * collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnpaidLeave)) return false;
        if (!super.equals(o)) return false;

        UnpaidLeave that = (UnpaidLeave) o;
        if (getCause() != that.getCause()) {
            return false;
        }
        if (getReturnDate() != null ? !getReturnDate().equals(that.getReturnDate()) : that.getReturnDate() != null) {
            return false;
        }
        if (getReason() != null ? !getReason().equals(that.getReason()) : that.getReason() != null) {
            return false;
        }
        if (getCause() != that.getCause()) {
            return false;
        }
        if (getDateLifted() != null ? !getDateLifted().equals(that.getDateLifted()) : that.getDateLifted() != null) {
            return false;
        }

        return true;
    }

    /**
     * Folds the same four fields as equals into the superclass hash with the multiplier 31, so
     * equal leaves hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getCause() != null ? getCause().hashCode() : 0);
        result = 31 * result + (getReason() != null ? getReason().hashCode() : 0);
        result = 31 * result + (getReturnDate() != null ? getReturnDate().hashCode() : 0);
        result = 31 * result + (getDateLifted() != null ? getDateLifted().hashCode() : 0);
        return result;
    }

    /**
     * The text includes the hex hashCode, so it changes whenever a hashed field changes.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(512);
        sb.append(this.getClass().getName());
        sb.append('@');
        sb.append(Integer.toHexString(hashCode()));
        sb.append("[ cause=").append(cause);
        sb.append(", reason='").append(reason).append('\'');
        sb.append(", returnDate=").append(returnDate);
        sb.append(", dateLifted=").append(dateLifted);
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Each cause carries a message key and a voluntary flag; Suspension is the only cause marked
     * not voluntary.
     */
    public enum Cause {

        Parental("hr.unpaidLeave.cause.Parental", true),
        Suspension("hr.unpaidLeave.cause.Suspension", false),
        TemporaryLayoff("hr.unpaidLeave.cause.TemporaryLayoff", true),
        Absence("hr.unpaidLeave.cause.Absence", true),
        JuryDuty("hr.unpaidLeave.cause.JuryDuty", true),
        Other("hr.unpaidLeave.cause.Other", true);
        private String key;
        private boolean voluntary;

        Cause(String key, boolean voluntary) {
            this.key = key;
            this.voluntary = voluntary;
        }

        public String getI18nKey() {
            return key;
        }

        public boolean isVoluntary() {
            return voluntary;
        }
    }
}
