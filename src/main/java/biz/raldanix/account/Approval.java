/*
 * Records one approval step: the role it needs, who approved, whether it is approved and when. An
 * instance can be built empty, for a role through getInstance, or from stored values.
 * setApprovedBy and approve mark the step approved and stamp the current time, and unapprove
 * clears it. Static helpers read a collection of steps to produce an overall status or an HTML
 * summary, and equality, hashing and ordering all use the role, which must be non-null.
 */
package biz.raldanix.account;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.base.access.Role;
import biz.raldanix.base.access.User;
import biz.raldanix.util.ConvertUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class Approval extends DatabeanImpl implements Comparable {
    private static final long serialVersionUID = -8890756212452937909L;

    public static int ENTITY_ID = 3103;

    public static String APPROVAL_PENDING = "pending";
    public static String APPROVAL_REJECTED = "rejected";
    public static String APPROVAL_ACCEPTED = "accepted";

    private User approvedBy;
    private Role role;
    private boolean approved;
    private java.util.Date date;

    public Approval() {
        super();
        // Every constructor chains here, so each approval gets this entity type as its key type.
        keyType = new EntityType(ENTITY_ID);
    }

    /**
     * Stamps the created date, which compareTo needs as its tie-breaker.
     */
    private Approval(String roleStr) {
        this();
        Role r = new Role();
        r.setName(roleStr);
        role = r;
        setCreatedDate(Calendar.getInstance().getTime());
    }

    public static Approval getInstance(String roleStr) {
        return new Approval(roleStr);
    }

    /**
     * Construct an approval
     *
     * @param roleStr   a role string
     * @param userName  a username
     * @param date      an approval date
     * @param isApproved a boolean
     */
    public Approval(String roleStr,
        String userName,
        Date date,
        boolean isApproved) {
        this();

        Role r = new Role();
        r.setName(roleStr);
        role = r;

        // A null userName leaves approvedBy null. The given date and flag are taken as they are,
        // with no role check.
        if (userName != null) {
            approvedBy = new User();
            approvedBy.setName(userName);
        }

        this.date = date;
        this.approved = isApproved;
    }


    public User getApprovedBy() {
        return approvedBy;
    }

    /**
     * Set the approval to the approver
     *
     * @param approver  a User object
     * @throws ApprovalException if the user does not have the approval role
     */
    public void setApprovedBy(User approver)
    throws ApprovalException {
        // A null approver is ignored and nothing changes.
        if (approver != null) {
            // The user must hold this approval's role, checked through User.has.
            if (!approver.has(this.role)) {
                throw new ApprovalException(
                    "Inappropriate user role, needs a valid user prior to assigning the approval");
            }
            approvedBy = approver;

            // approve stamps the approval with the current time.
            approve();
        }
    }

    public String getApprovedByName() {
        if (approvedBy != null) {
            return approvedBy.getName();
        }
        return null;
    }

    public void setApprovedByName(String pApprover) {
        if (pApprover != null) {
            // Reuses an existing approver object and only renames it.
            if (approvedBy == null) {
                approvedBy = new User();
            }
            approvedBy.setName(pApprover);
        }
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean b) {
        this.approved = b;
    }

    /**
     * Updates the approval date and the approved boolean to true
     *
     */
    public void approve() throws ApprovalException {

        if (approvedBy == null) {
            throw new ApprovalException("User is null, needs a valid user prior to assigning the approval");
        }

        approved = true;
        date = Calendar.getInstance().getTime();
    }

    public void approve(String pUser) throws ApprovalException {

        // A null or blank name is rejected. No role check is made, unlike setApprovedBy.
        if (pUser == null || "".equals(pUser.trim())) {
            throw new ApprovalException("User is null, needs a valid user prior to assigning the approval");
        }

        approvedBy = new User();
        approvedBy.setName(pUser);

        approved = true;
        date = Calendar.getInstance().getTime();
    }

    /**
     * Clears the approver and sets the approved boolean to false
     */
    public void unapprove() {
        // Only the approver and flag are cleared; the previous approval date stays.
        if (approvedBy != null) {
            approvedBy = null;
        }

        approved = false;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role pRole) {
        role = pRole;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    /**
     * True only when the collection is non-empty and every step is approved; the scan stops at the
     * first unapproved one.
     */
    public static boolean isAccepted(Collection<Approval> aprvls) {
        boolean flag = false;
        if (aprvls != null && !aprvls.isEmpty()) {
            for (Approval approval : aprvls) {
                flag = approval.isApproved();
                if (!flag) {
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * True when at least one step is approved.
     */
    public static boolean isApprovalStarted(Collection<Approval> aprvls) {
        boolean flag = false;
        if (aprvls != null && !aprvls.isEmpty()) {
            for (Approval approval : aprvls) {
                flag = approval.isApproved();
                if (flag) {
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * True only when exactly one step is approved. The count stops at two, where the flag becomes
     * false; for example, approved, unapproved, approved gives counts 1, 1, 2 and returns false.
     */
    public static boolean isFirstApproval(Collection<Approval> aprvls) {
        boolean flag = false;
        int count = 0;
        if (aprvls != null && !aprvls.isEmpty()) {
            for (Approval approval : aprvls) {
                if (approval.isApproved()) {
                    count++;
                }
                flag = count == 1;
                if (count > 1) {
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * A null or empty collection, or one with nothing approved, gives rejected. All approved gives
     * accepted, and some approved gives pending.
     */
    public static String getStatus(Collection<Approval> aprvls) {
        String val = APPROVAL_REJECTED;
        if (isAccepted(aprvls)) {
            val = APPROVAL_ACCEPTED;
        } else
        if (isApprovalStarted(aprvls)) {
            val = APPROVAL_PENDING;
        }
        return val;
    }

    /**
     * A single step is never rejected; it reads accepted or pending.
     */
    public String getStatus() {
        return approved ? APPROVAL_ACCEPTED : APPROVAL_PENDING;
    }

    /**
     * Each step becomes role-[approver] or role-[ ### ] when there is no approver, followed by ' :
     * ' and the date as yyyy-MM-dd HH:mm when a date is set. Steps are separated by <br/>, and a
     * null or empty collection gives an empty string.
     */
    public static String asHtml(Collection<Approval> approvals) {
        StringBuffer html = new StringBuffer(200);

        if (approvals != null && !approvals.isEmpty()) {
            for (Approval approval : approvals) {
                if (html.length() > 1) {
                    html.append("<br/>");
                }

                html.append(approval.getRole().getName());
                html.append("-[");
                if (approval.getApprovedByName() != null) {
                    html.append(approval.getApprovedByName());
                    html.append(']');
                }
                else {
                    html.append(" ### ]");
                }

                if (approval.getDate() != null) {
                    html.append(" : ");
                    html.append(ConvertUtils.dateToString(
                        approval.getDate(), "yyyy-MM-dd HH:mm"));
                }
            }
        }
        return "<br/>".equals(html.toString()) ? "" : html.toString();
    }

    /**
     * The role is shared with the original, not copied. approve() marks the copy approved and sets
     * its date to the current time, replacing the copied date; without an approver name it throws,
     * and the fields set after it keep their defaults.
     */
    public Approval replica() {
        Approval copy = new Approval();
        try {
    	    copy.setDate(this.date);
    	    copy.setRole(this.role);
    	    copy.setApprovedByName(getApprovedByName());
    	    copy.approve();
        	copy.setCreatedBy(getCreatedBy());
    	    copy.setCreatedDate(getCreatedDate());
            copy.setUserstamp(getUserstamp());
            copy.setDatestamp(getDatestamp());
    	    copy.setNote(getNote());
        }
        catch (ApprovalException e) {
            e.printStackTrace();
        }

        return copy;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Approval approval = (Approval) o;

        // Persisted approvals with equal keys are equal. Otherwise approver name and role decide,
        // and hashCode uses the role only. Role must be non-null.
        if (isPersistent() && getKey().equals(approval.getKey())) {
            return true;
        }
        if (getApprovedByName() != null
        ? !getApprovedByName().equals(approval.getApprovedByName())
        : approval.getApprovedByName() != null) {
            return false;
        }
        if (!getRole().equals(approval.getRole())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 73 * result + getRole().hashCode();
        return result;
    }

    /**
     * Orders by role name, then created date. A null argument sorts after this one.
     */
    public int compareTo(Object o) {
        if (o == null) {
            return -1;
        }
        Approval a = (Approval)o;
        // Both approvals need a role with a name and, for ties, a created date.
        int c = this.getRole().getName().compareTo(a.getRole().getName());
        if (c != 0) {
            return c;
        }
        return this.getCreatedDate().compareTo(a.getCreatedDate());
    }

    @Override
    public String toString() {
        return getStatus();
    }

}
