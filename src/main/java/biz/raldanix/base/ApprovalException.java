/*
 * Checked exception raised by Approval when a signer's user or role is invalid.
 */
package biz.raldanix.base;

public class ApprovalException extends Exception {

    public ApprovalException() {
        super();
    }

    public ApprovalException(String message) {
        super(message);
    }
}
