/*
 * Holds the message keys for audit-trail entries, in dotted form under an audittrail prefix,
 * grouped by approvals, payment lifecycle, cash advances, sanctions and loans. Callers receive
 * only the string, so the key text, not the field name, is what identifies a message.
 */
package biz.raldanix.util;

/**
 * The fields are public, static and not final, so any code can assign a new key and every later
 * reader sees it.
 */
public class AuditTrailMessages {

  // Generic
  public static String PROPERTY_CHANGE = "audittrail.property.change";
  public static String RESET_PRINT = "audittrail.reset.print";

  public static String APPROVAL_REMOVED = "audittrail.approval.removed";
  public static String APPROVAL_PARTIALLY_REMOVED = "audittrail.approval.partiallyRemoved";

  public static String APPROVAL_COMPLETED = "audittrail.approval.completed";
  public static String APPROVAL = "audittrail.approval";
  /**
   * Approval outcomes come in pairs of an action and its reversal, such as rejected and
   * rejected.undone.
   */
  public static String APPROVAL_REJECTED = "audittrail.approval.rejected";
  public static String APPROVAL_REJECTED_UNDONE = "audittrail.approval.rejected.undone";  
  public static String APPROVAL_ACCEPTED = "audittrail.approval.accepted";
  public static String APPROVAL_ACCEPTED_UNDONE = "audittrail.approval.accepted.undone";  

  // Check lifecycle
  public static String PAYMENT_CHECKNO_ASSIGNED = "audittrail.payment.checkno.assigned";
  /**
   * Field name and key differ here: the key ends in sheeting.outOfInventory.
   */
  public static String PAYMENT_SHEETING_CHECKED_OUT = "audittrail.payment.sheeting.outOfInventory";
  public static String PAYMENT_CREATED = "audittrail.payment.created";
  public static String PAYMENT_AMOUNT_MODIFIED = "audittrail.payment.amount.modified";
  public static String PAYMENT_PAYEE_CHANGED = "audittrail.payment.payee.changed";
  
  public static String PAYMENT_VOIDED = "audittrail.payment.voided";
  public static String PAYMENT_JAMMED = "audittrail.payment.jammed";
  public static String PAYMENT_PRINTED = "audittrail.payment.printed";
  public static String PAYMENT_DELETED = "audittrail.payment.deleted";
  public static String PAYMENT_DELIVERED = "audittrail.payment.delivered";
  public static String PAYMENT_RECONCILED = "audittrail.payment.reconciled";
  
  public static String PAYMENT_REPLACE = "audittrail.payment.replace";
  public static String PAYMENT_ABANDONED = "audittrail.payment.abandoned";

  public static String PAYMENT_RECONCILIATION_REMOVED = "audittrail.payment.reconciliation.removed";
  
  // Advance On Salary
  public static String PAYMENT_CASHADVANCE_DORMANT = "audittrail.payment.advanceOnSalary.dormant";
  /**
   * All but one cash-advance key sit under payment.advanceOnSalary, whatever the field name says.
   */
  public static String PAYMENT_CASHADVANCE_DEDUCTION = "audittrail.payment.advanceOnSalary.deduction";
  public static String PAYMENT_CASHADVANCE_REIMBURSED = "audittrail.payment.advanceOnSalary.reimbursed";
  public static String PAYMENT_CASHADVANCE_DEDUCTION_UNDO = "audittrail.payment.advanceOnSalary.deduction.undo";
  /**
   * Unlike its neighbours, this key uses cashAdvance.cashOut rather than advanceOnSalary.
   */
  public static String PAYMENT_CASHADVANCE_CASHOUT = "audittrail.payment.cashAdvance.cashOut";
  public static String PAYMENT_CASHADVANCE_UNDOCASHOUT = "audittrail.payment.advanceOnSalary.undoCashOut";
  public static String PAYMENT_CASHADVANCE_CASH_PAYBACK = "audittrail.payment.advanceOnSalary.cashPayback";
  public static String PAYMENT_CASHADVANCE_CASH_PAYBACK_REVERSED = "audittrail.payment.advanceOnSalary.cashPayback.reversed";  
  /**
   * OVER_PAID maps to overRefunded and its return to overRefund.return.
   */
  public static String PAYMENT_CASHADVANCE_OVER_PAID = "audittrail.payment.advanceOnSalary.overRefunded";
  public static String PAYMENT_CASHADVANCE_OVER_PAID_RETURN = "audittrail.payment.advanceOnSalary.overRefund.return";
  // claims
  public static String PAYMENT_SANCTION_DEDUCTED = "audittrail.payment.sanction.deducted";
  
  // debt
  public static String PAYMENT_EXTERNAL_LOAN_DEDUCTION = "audittrail.payment.loan.deducted";
  public static String PAYMENT_EXTERNAL_LOAN_DEDUCTION_UNDO = "audittrail.payment.loan.deducted.undo";
  /**
   * The reimbursement key uses payment.externalLoan, while both deduction keys use payment.loan.
   */
  public static String PAYMENT_EXTERNAL_LOAN_REIMBURSED = "audittrail.payment.externalLoan.reimbursed";
  
}
