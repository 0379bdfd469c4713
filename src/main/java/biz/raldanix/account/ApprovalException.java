/*
 * Checked exception Approval throws when an approver is missing or lacks the role.
 */
package biz.raldanix.account;

public class ApprovalException extends Exception {

    public ApprovalException() {
    }

    public ApprovalException(String pMsg) {
        super(pMsg);
    }

}
