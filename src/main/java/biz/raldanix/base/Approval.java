package biz.raldanix.base;

import biz.raldanix.base.access.Role;
import biz.raldanix.base.access.User;
import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Defines a class to hold approval/rejection signature by a <i>role</i>.
 * <p/>
 * An approval is initially created, and to be a valid approval it needs to have a role.  Prior to signing it, the
 * developer needs to signup with an user/role pair so that he/she has something to sign for.
 * <p/>
 * A typical allowed use :
 * <p/>
 * Approval created and signup is with a role
 * <p/>
 * Approval.getInstance( "approvalRole" ).accept( "user" ); or
 * <p/>
 * Approval.getInstance( "approvalRole" ).reject( "user" );
 */
public class Approval implements Comparable, Serializable {
    private static final long serialVersionUID = 7793803685344832624L;

    public final static String ACCEPTED = "accepted";
    public final static String REJECTED = "rejected";
    public final static String PENDING = "pending";
    private User user;
    private Role role;
    private boolean accepted;
    private boolean rejected;
    private String message;    // Optional message for the user that was signed with the report
    private Date date;

    public Approval() {
    }

    /**
     * The role is created holding only the given name.
     */
    private Approval(String rolename) {
        this();
        this.role = new Role();
        role.setName(rolename);
    }

    /**
     * Creates an approval for a certain role. You can then use approval.accept( "user" ) to sign the approval for this role.
     *
     * @param rolename the role for which the user or users will accept will/may signup
     */
    public static Approval getInstance(String rolename) {
        return new Approval(rolename);
    }

    public User getUser() {
        return user;
    }

    /**
     * Set the current user when we will accept or reject the approval
     *
     * @param user as the user who will approve prior to signing.
     * @throws ApprovalException if the user does not have the approval role
     * @see Approval#getInstance(String)
     */
    public void setUser(User user) throws ApprovalException {
        // A null user is ignored and the previous user kept. A user without the role throws and
        // leaves the current user unchanged.
        if (user != null) {
            if (user.has(role)) {
                this.user = user;
            } else {
                throw new ApprovalException("Inappropriate user role, needs a valid user prior to assigning the approval");
            }
        }
    }

    public String getUsername() {
        if (user != null) {
            return user.getName();
        }
        return null;
    }

    /**
     * Set the current user name string when we will accept or reject the approval
     *
     * @param username as the user name who will approve prior to signing.
     * @see Approval#getInstance(String)
     */
    public void setUsername(String username) {
        // Skips the role check that setUser makes. An existing User is renamed in place rather
        // than replaced.
        if (username != null) {
            if (user == null) {
                this.user = new User();
            }
            user.setName(username);
        }
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isRejected() {
        return rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    /**
     * Get any message that was added to the approval
     *
     * @return any message set with setMessage
     */
    public String getMessage() {
        return message;
    }

    /**
     * Set any message for to this approval, when someone accepts or rejects it
     *
     * @param message string
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Accept this same approval for the user.
     *
     * @param username his username
     * @throws ApprovalException if the user was null
     */
    public void accept(String username) throws ApprovalException {
        // A null username still succeeds if a user is already set, and signs as that user. The
        // rejected flag is not cleared, so both flags can be true.
        this.setUsername(username);
        if (this.user != null) {
            accepted = true;
            date = Calendar.getInstance().getTime();
        } else {
            throw new ApprovalException("User is null, needs a valid user prior to assigning the approval");
        }
    }

    /**
     * Erase there user and reset the accepted flag
     */
    public void unaccept() {
        // The date and the rejected flag stay as they were.
        if (user != null) {
            user = null;
        }
        accepted = false;
    }

    /**
     * Reject this same approval for the user.
     *
     * @param username his username
     * @throws ApprovalException if the user was null
     */
    public void reject(String username) throws ApprovalException {
        this.setUsername(username);
        if (this.user != null) {
            rejected = true;
            date = Calendar.getInstance().getTime();
        } else {
            throw new ApprovalException("User is null, needs a valid user prior to assigning the approval");
        }
    }

    /**
     * Erase there user and reset the rejected flag
     */
    public void unreject() {
        if (user != null) {
            user = null;
        }
        rejected = false;
    }

    /**
     * Check if this approval is signed or not by any user, whatever there role.
     *
     * @return true if signed
     */
    public boolean isSigned() {
        return rejected || accepted;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public String getRolename() {
        return (role == null) ? null : role.getName();
    }

    public void setRolename(String rolename) {
        if (rolename != null) {
            role = new Role(rolename);
        }
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Returns whether all the approvals provided are accepted.
     *
     * @param approvals - collection of {@link Approval}
     * @return true if all approvals are accepted
     */
    public static boolean isAccepted(Collection<Approval> approvals) {
        // A null or empty collection gives false. The loop stops at the first approval that is not
        // accepted.
        boolean isAccepted = false;
        if ((approvals != null) && (!approvals.isEmpty())) {
            isAccepted = true;
            for (Iterator it = approvals.iterator(); (it.hasNext() && isAccepted); ) {
                Approval approval = (Approval) it.next();
                isAccepted = approval.isAccepted();
            }
        }
        return isAccepted;
    }


    /**
     * Returns whether approvals signature procedure as started or not so any locking may be started
     *
     * @param approvals - collection of {@link Approval}
     * @return true if approval signatare started
     */
    public static boolean isApprovalStarted(Collection<Approval> approvals) {
        boolean isStarted = false;
        if ((approvals != null) && (!approvals.isEmpty())) {
            // Any signature, accept or reject, counts. The loop stops at the first signed
            // approval.
            for (Iterator it = approvals.iterator(); (it.hasNext() && !isStarted); ) {
                Approval approval = (Approval) it.next();
                isStarted = approval.isSigned();
            }
        }
        return isStarted;
    }

    /**
     * Returns whether at least one of the approvals provided is rejected.
     *
     * @param approvals - collection of {@link Approval}
     * @return true if at least one approval is rejected
     */
    public static boolean isRejected(Collection<Approval> approvals) {
        boolean isRejected = false;
        if ((approvals != null) && (!approvals.isEmpty())) {
            for (Iterator it = approvals.iterator(); (it.hasNext() && !isRejected); ) {
                Approval approval = (Approval) it.next();
                isRejected = approval.isRejected();
            }
        }
        return isRejected;
    }

    /**
     * Returns approval status for provided list of approvals. It can be either : <i>#Approval.REJECTED}</i> if at least one of the approvals is
     * rejected, or <i>#Approval.ACCEPTED}</i> if all approvals are accepted or <i>#Approval.PENDING}</i>.
     *
     * @param approvals - collection of {@link Approval}
     * @return approval status
     */
    public static String getStatus(Collection<Approval> approvals) {
        String approvalStatus = PENDING;
        // Rejection is checked first, so one rejection wins even when all the others are accepted.
        // A null or empty collection gives PENDING.
        if (isRejected(approvals)) {
            approvalStatus = REJECTED;
        } else if (isAccepted(approvals)) {
            approvalStatus = ACCEPTED;
        }
        return approvalStatus;
    }

    /**
     * If no approvals are provided it returns an empty string.
     *
     * @param approvals - collection of {@link Approval}
     * @return approvals info as HTML
     */
    public static String asHtml(Collection<Approval> approvals) {
        StringBuffer sb = new StringBuffer(200);
        if (approvals != null && !approvals.isEmpty()) {
            // Every approval needs a role. An unsigned "manager" approval with no date adds
            // "manager-[ ### ]". A date is added as " : " followed by "yyyy-MM-dd HH:mm". Each
            // entry starts on a line of its own.
            for (Approval a : approvals) {
                sb.append("<br/>");
                sb.append(a.getRole().getName());
                sb.append("-[");
                if (a.getUsername() != null) {
                    sb.append(a.getUsername());
                    sb.append(']');
                } else {
                    sb.append(" ### ]");
                }
                if (a.getDate() != null) {
                    sb.append(" : ");
                    sb.append(ConvertUtils.dateToString(a.getDate(), "yyyy-MM-dd HH:mm"));
                }
            }
        }
        return "<br/>".equals(sb.toString()) ? "" : sb.toString();
    }

    /**
     * The role object is shared. The user is rebuilt from its name alone, so its roles are not
     * carried over. The message is not copied.
     */
    public Approval replica() {
        Approval approval = new Approval();
        approval.setDate(this.date);
        approval.setRole(this.role);
        approval.setUsername(this.getUsername());
        approval.setAccepted(this.accepted);
        approval.setRejected(this.rejected);
        return approval;
    }

    @Override
    public int compareTo(Object o) {
        // A null argument makes this approval sort first. Otherwise ordering is by role name, and
        // both roles must be set.
        if (o == null) {
            return -1;
        }
        Approval that = (Approval) o;
        return this.getRole().getName().compareTo(that.getRole().getName());
    }
}
