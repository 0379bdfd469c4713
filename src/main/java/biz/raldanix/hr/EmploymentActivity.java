/*
 * Abstract base for dated employee actions that must be approved before they are concluded. It
 * holds the effective date, the concluded, scheduled and postponed flags, a collection of Approval
 * objects and a cached approval-status string. Approvals are added with insert, then changed
 * through accept, unaccept, reject and unreject, each of which needs a user and an approval
 * already in the collection and writes an audit entry. Subclasses supply conclude;
 * holdForConclusion runs similar checks and only marks the conclusion as scheduled. Sorting builds
 * date-then-name strings and compares them in reverse.
 */
package biz.raldanix.hr;

import biz.raldanix.base.Approval;
import biz.raldanix.base.ApprovalException;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.Assure;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public abstract class EmploymentActivity extends EmployeeRecordImpl {
    private static final long serialVersionUID = 8090899367411821797L;
    /**
     * Id accepted by getLazyAssociation, matched ignoring case.
     */
    public static final String LAZY_APPROVALS = "approvals";

    protected Date effectiveDate;
    protected boolean concluded;
    protected boolean conclusionScheduled;
    protected boolean postponed;
    /**
     * Null until insert or setApprovals; the four approval actions call contains on it directly,
     * so it must be set first.
     */
    protected Collection<Approval> approvals;
    /**
     * Cached text that changes only through updateStatus or the setter. isApprovalStatusAccepted
     * reads this cache, while isApproved asks the approvals themselves, so the two can differ
     * until updateStatus runs.
     */
    protected String approvalStatus;

    protected EmploymentActivity() {
    }

    /**
     * Forwards identity and employee summary fields to the base record and keeps the activity
     * state; approvals stay null.
     */
    protected EmploymentActivity(Long id, Long employee, Date effectiveDate, boolean postponed, boolean concluded, boolean conclusionScheduled, boolean active, boolean deleted, String approvalStatus, Date birthDate, String firstName, String middleName, String lastName, String employeeType, String departmentName) {
        super(id, employee, active, deleted, birthDate, firstName, middleName, lastName, employeeType, departmentName);
        this.effectiveDate = effectiveDate;
        this.postponed = postponed;
        this.concluded = concluded;
        this.conclusionScheduled = conclusionScheduled;
        this.approvalStatus = approvalStatus;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    private Correspondence correspondence;
    public Correspondence getCorrespondence() {
        return correspondence;
    }
    public void setCorrespondence(Correspondence correspondence) {
            this.correspondence = correspondence;
    }


    public boolean isPostponed() {
        return postponed;
    }

    public void setPostponed(boolean postponed) {
        this.postponed = postponed;
    }

    public boolean isConcluded() {
        return concluded;
    }

    public void setConcluded(boolean concluded) {
        this.concluded = concluded;
    }

    public boolean isConclusionScheduled() {
        return conclusionScheduled;
    }

    public void setConclusionScheduled(boolean conclusionScheduled) {
        this.conclusionScheduled = conclusionScheduled;
    }

    public Collection<Approval> getApprovals() {
        return approvals;
    }

    public void setApprovals(Collection<Approval> approvals) {
        this.approvals = approvals;
    }

    public String getApprovalsAsHtml() {
        return Approval.asHtml(approvals);
    }

    /**
     * A null approval is ignored, and the list is created on first use. Nothing checks for
     * duplicates, so the same approval can be added twice.
     */
    public void insert(Approval approval) {
        if (approval != null) {
            if (approvals == null) approvals = new ArrayList<Approval>();
            approvals.add(approval);
        }
    }

    public boolean isRejected() {
        return Approval.isRejected(approvals);
    }

    public boolean isApproved() {
        return Approval.isAccepted(approvals);
    }

    public boolean isApprovalStarted() {
        return Approval.isApprovalStarted(approvals);
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public void updateStatus() {
        // Recomputes the cached status from the current approvals; call it after any accept or
        // reject so that approvalStatus keeps up.
        approvalStatus = Approval.getStatus(approvals);
    }

    public boolean isApprovalStatusAccepted() {
        // Exact, case-sensitive match against "accepted".
        return approvalStatus != null && "accepted".equals(approvalStatus);
    }

    /**
     * Membership uses the collection's contains, so an approval equal to one already in the list
     * also qualifies. Anything else throws ApprovalException before any change or audit entry.
     */
    public void accept(Approval approval, String user) throws ApprovalException, IsManUserMissingException {
        if (ConvertUtils.isBlank(user)) throw new IsManUserMissingException();

        if (approvals.contains(approval)) {
            approval.accept(user);
            insertAuditTrail(user, AuditTrailMessages.APPROVAL_ACCEPTED);
        } else
            throw new ApprovalException();
    }

    /**
     * Same guards as accept; it reverses an acceptance and logs a distinct audit message.
     */
    public void unaccept(Approval approval, String user) throws ApprovalException, IsManUserMissingException {
        if (ConvertUtils.isBlank(user)) throw new IsManUserMissingException();

        if (approvals.contains(approval)) {
            approval.unaccept();
            insertAuditTrail(user, AuditTrailMessages.APPROVAL_ACCEPTED_UNDONE);
        } else
            throw new ApprovalException();
    }

    /**
     * Same guards as accept; it records a rejection by the given user.
     */
    public void reject(Approval approval, String user) throws ApprovalException, IsManUserMissingException {
        if (ConvertUtils.isBlank(user)) throw new IsManUserMissingException();

        if (approvals.contains(approval)) {
            approval.reject(user);
            insertAuditTrail(user, AuditTrailMessages.APPROVAL_REJECTED);
        } else
            throw new ApprovalException();
    }

    /**
     * Same guards as accept; it reverses a rejection.
     */
    public void unreject(Approval approval, String user) throws ApprovalException, IsManUserMissingException {
        if (ConvertUtils.isBlank(user)) throw new IsManUserMissingException();

        if (approvals.contains(approval)) {
            approval.unreject();
            insertAuditTrail(user, AuditTrailMessages.APPROVAL_REJECTED_UNDONE);
        } else
            throw new ApprovalException();
    }

    public abstract boolean conclude(String user) throws IsManException;

    public boolean holdForConclusion(String user) throws IsManException {
        // Checks run in order: user, employee still active, not concluded, approved, not
        // postponed, approvals non-empty. The first failure throws, and nothing is changed before
        // all of them pass.
        if (ConvertUtils.isBlank(user)) throw new IsManUserMissingException();

        // The employee's name is passed as the message argument.
        if (employee.isDeactivated()) throw new IsManException("error.employee.not.active", new String[]{employee.getName()});

        if (concluded) throw new IsManException("error.hr.unpaid.leave.concluded");

        if (!isApproved()) throw new IsManException("error.hr.unpaid.leave.not.approved");

        if (postponed) throw new IsManException("error.hr.unpaid.leave.postponed");

        Assure.notEmpty(approvals, "There were no approvals assigned to this unpaid leave");

        // Only the scheduled flag is set; the actual conclusion is left to a later call of
        // conclude.
        conclusionScheduled = true;

        insertAuditTrail(user, "audittrail.conclusion.scheduled");

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // super.equals requires the same class, record key and employee key.
        if (!(o instanceof EmploymentActivity))
            return false;
        if (!super.equals(o))
            return false;

        EmploymentActivity that = (EmploymentActivity) o;

        // Equality covers concluded, postponed and the effective date on top of the base record;
        // approvals, the status string and conclusionScheduled play no part.
        if (isConcluded() != that.isConcluded())
            return false;
        if (isPostponed() != that.isPostponed())
            return false;
        // effectiveDate may be null here and in hashCode.
        if (getEffectiveDate() == null ? that.getEffectiveDate() != null : !getEffectiveDate().equals(that.getEffectiveDate()))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only this class's fields, all of which equals also compares, so equal activities
        // hash alike.
        int result = getEffectiveDate() != null ? getEffectiveDate().hashCode() : 0;
        result = 31 * result + (isConcluded() ? 1 : 0);
        result = 31 * result + (isPostponed() ? 1 : 0);
        return result;
    }

    @Override
    public Object[] getLazyAssociation(String id) throws NoSuchMethodException {
        // The approvals are returned as a single-element array; any other id is passed to the base
        // record.
        if (LAZY_APPROVALS.equalsIgnoreCase(id)) {
            return new Object[]{approvals};
        } else {
            return super.getLazyAssociation(id);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        // Class name, '@' and hash in hex, followed by the activity state; approvals print through
        // the collection's own toString.
        sb.append(getClass().getName());
        sb.append('@');
        // Calls hashCode.
        sb.append(Integer.toHexString(hashCode()));
        sb.append("[ effectiveDate=");
        sb.append(effectiveDate);
        sb.append(", concluded=");
        sb.append(concluded);
        sb.append(", postponed=");
        sb.append(postponed);
        sb.append(", approvals=");
        sb.append(approvals);
        sb.append(", approvalStatus='");
        sb.append(approvalStatus);
        sb.append('\'');
        sb.append(" ]");
        return sb.toString();
    }

    // Orders by effective date then employee name, latest first
    @Override
    public int compareTo(Object obj) {
        StringBuilder thisBuilder = new StringBuilder(128);
        // The date is formatted year first, so comparing the joined strings orders by date, and
        // only then by employee name.
        thisBuilder.append(ConvertUtils.dateToString(effectiveDate, "yyyy-MM-dd"));
        thisBuilder.append(' ');
        thisBuilder.append(getEmployee().getName());
        StringBuilder thatBuilder = new StringBuilder(128);
        EmploymentActivity other = (EmploymentActivity) obj;
        thatBuilder.append(ConvertUtils.dateToString(other.getEffectiveDate(), "yyyy-MM-dd"));
        thatBuilder.append(' ');
        thatBuilder.append(other.getEmployee().getName());
        // Comparing that with this, instead of this with that, reverses the order: an activity
        // dated in a later month sorts first. The French collator orders accented names by locale
        // rules rather than by character code.
        return Collator.getInstance(Locale.FRENCH).compare(thatBuilder.toString(), thisBuilder.toString());
    }
}
