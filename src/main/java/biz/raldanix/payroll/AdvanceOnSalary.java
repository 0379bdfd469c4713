/*
 * Models one advance against an employee's salary and its repayment: the amount, an outstanding
 * balance, a count of payments remaining, and flags for cash-out, reimbursement, pause and
 * migration. cashOut can only run once the advance is approved, and it sets the balance to the
 * full amount and the count to the duration. nextDeduction, payOff and enterCashPayment then lower
 * the balance, and undoDeduction, undoPayOff, undoCashPayment and undoCashOut put it back. Payroll
 * deductions are kept in a map of AdvanceDeduction snapshots, cash paybacks in a transaction set,
 * and approvals in a set that isApproved reads. State changes append audit trails through the
 * inherited insert.
 */
package biz.raldanix.payroll;

import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.Approval;
import biz.raldanix.account.Payment;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Auditable;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The parent of every instance is an Employee, as each constructor sets parentType from
 * Employee.ENTITY_ID.
 */
public class AdvanceOnSalary extends AuditableBean {


    private static final long serialVersionUID = 8952581947792138671L;

    /**
     * Every constructor turns this value into keyType, so changing it changes the entity type of
     * every advance built afterwards.
     */
    public static int ENTITY_ID = 4068;

    /**
     * getLazyAssociation matches these names ignoring case, and each one selects the field of the
     * same name.
     */
    public static final String LAZY_EMPLOYEE = "employee";
    public static final String LAZY_PAYMENT = "payment";
    public static final String LAZY_DEDUCTION_PAYMENTS = "deductionPayments";
    public static final String LAZY_CASH_PAYBACK_TRANSACTIONS = "cashPaybackTransactions";
    public static final String LAZY_APPROVALS = "approvals";


    private Employee employee;
  private Money amount;
  /**
   * Stays null until cashOut sets it to the amount, and undoCashOut sets it back to null;
   * getEstimatedDeductionAmount treats null as "not cashed out yet".
   */
  private Money outstandingBalance;
  /**
   * Holds the last regular deduction from nextDeduction, or the whole balance taken by payOff;
   * undoPayOff sets the balance back from it.
   */
  private Money lastDeductionAmount;
  private Date date;
  private int duration;
  /**
   * Set to duration by cashOut and lowered by one for each regular deduction. It is forced to 0
   * when the balance reaches zero or goes negative.
   */
  private int paymentsRemaining;
  private Date paybackStartDate;
  private boolean cashedOut;
  private boolean reimbursed;
  private boolean cashOutInPayroll;
  private boolean migrated;
  /**
   * isDormant clears this flag once resumeDate is reached, so reading dormancy can change it.
   */
  private boolean paused;
  private Date resumeDate;
  private Date paymentCreationDate;
  private String paymentCreatedBy;

  private Payment payment;

  /**
   * Keyed by the payment's key, or by negative placeholder keys for deductions made without a
   * payment; created lazily as a TreeMap, so iteration follows key order.
   */
  private Map<Long, AdvanceDeduction> deductionPayments;
  /**
   * Created lazily as a TreeSet, so elements are ordered and de-duplicated by AccountTrx's own
   * comparison; undone cash payments add inverse transactions here rather than removing entries.
   */
  private Collection<AccountTrx> cashPaybackTransactions;

  private Collection<Approval> approvals;
  private String approvalStatus;

  /**
   * These four request flags are only stored here and copied by transientReplica; no shown method
   * reads them.
   */
  private boolean completeApprovalRequest;
  private boolean removingCompleteApproval;
  private boolean removingAllApprovals;
  private boolean partialApprovalRequest;

  

  /**
   * All constructors set keyType and parentType, so the entity type is known whichever constructor
   * built the object.
   */
  public AdvanceOnSalary() {
    keyType = new EntityType(ENTITY_ID);
    parentType = new EntityType(Employee.ENTITY_ID);
  }

  public AdvanceOnSalary(final Long key) {
    super(key);
    keyType = new EntityType(ENTITY_ID);
    parentType = new EntityType(Employee.ENTITY_ID);
  }

  public AdvanceOnSalary(final Long key, final boolean persistent, final boolean loaded) {
    super(key, persistent, loaded);
    keyType = new EntityType(ENTITY_ID);
    parentType = new EntityType(Employee.ENTITY_ID);
  }


  /**
   * Builds a listing row: the Employee is a stub holding only key and name parts, and its
   * Department holds only a name. Duration, cash-out and pause state keep their defaults, so money
   * operations need the full record.
   */
  public AdvanceOnSalary(final Long key, final Date date, final Money amount, final Money outstandingBalance,
                         final int paymentsRemaining, final boolean reimbursed, final Date resumeDate,
                         final boolean persistent, final boolean loaded,
                         final Long employeeKey, final String firstName, final String middleName,
                         final String lastName, final String departmentName) {
    this(key, persistent, loaded);
    this.date = date;
    this.amount = amount;
    this.outstandingBalance = outstandingBalance;
    this.paymentsRemaining = paymentsRemaining;
    this.reimbursed = reimbursed;
    this.resumeDate = resumeDate;

    employee = new Employee();
    employee.setKey(employeeKey);
    employee.setFirstName(firstName);
    employee.setMiddleName(middleName);
    employee.setLastName(lastName);

    final Department department = new Department();
    department.setName(departmentName);
    employee.setDepartment(department);
  }

  /**
   * Builds from stored repayment state; the Employee stub carries only parentKey as its key, and
   * date is not set.
   */
  public AdvanceOnSalary(final Long key, final Long parentKey, final Money amount, final Money outstandingBalance,
                         final int paymentsRemaining, final boolean reimbursed, final boolean cashedOut,
                         final Date resumeDate, final Date paybackStartDate, final boolean paused,
                         final boolean migrated, final boolean cashOutInPayroll, final int duration, final String approvalStatus) {
    this(key);
    this.parentKey = parentKey;
    this.amount = amount;
    this.outstandingBalance = outstandingBalance;
    this.paymentsRemaining = paymentsRemaining;
    this.reimbursed = reimbursed;
    this.cashedOut = cashedOut;
    this.resumeDate = resumeDate;
    this.paybackStartDate = paybackStartDate;
    this.paused = paused;
    this.migrated = migrated;
    this.cashOutInPayroll = cashOutInPayroll;
    this.duration = duration;
    this.approvalStatus = approvalStatus;

    employee = new Employee();
    employee.setKey(parentKey);
  }

  public Employee getEmployee() {
    return employee;
  }

  public void setEmployee(final Employee employee) {
    this.employee = employee;
  }

  public Money getAmount() {
    return amount;
  }

  public void setAmount(final Money amount) {
    this.amount = amount;
  }

  public Money getOutstandingBalance() {
    return outstandingBalance;
  }

  public void setOutstandingBalance(final Money outstandingBalance) {
    this.outstandingBalance = outstandingBalance;
  }

  public Money getLastDeductionAmount() {
    return lastDeductionAmount;
  }

  public void setLastDeductionAmount(final Money lastDeductionAmount) {
    this.lastDeductionAmount = lastDeductionAmount;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(final Date date) {
    this.date = date;
  }

  public int getDuration() {
    return duration;
  }

  public void setDuration(final int duration) {
    this.duration = duration;
  }

  public int getPaymentsRemaining() {
    return paymentsRemaining;
  }

  public void setPaymentsRemaining(final int paymentsRemaining) {
    this.paymentsRemaining = paymentsRemaining;
  }

  // when first real deduction is due
  public Date getPaybackStartDate() {
    return paybackStartDate;
  }

  public void setPaybackStartDate(final Date paybackStartDate) {
    this.paybackStartDate = paybackStartDate;
  }

  /**
   * A null start date counts as due at once. Otherwise the advance is due when compareDates
   * reports the start date as not after the current time.
   */
  public boolean isPaybackDue() {
    return paybackStartDate == null || (ConvertUtils.compareDates(paybackStartDate, Calendar.getInstance().getTime()) <= 0);
  }

  /**
   * With a period, the start date is checked against the period's end, so a start anywhere inside
   * the period counts as due. A null period falls back to the current time.
   */
  public boolean isPaybackDue(final TimePeriod timePeriod) {
    return paybackStartDate == null || (timePeriod == null ? isPaybackDue() :
            (ConvertUtils.compareDates(paybackStartDate, timePeriod.getEndDate()) <= 0));
  }

  public boolean isCashedOut() {
    return cashedOut;
  }

  public void setCashedOut(final boolean cashedOut) {
    this.cashedOut = cashedOut;
  }

  public boolean isMigrated() {
    return migrated;
  }

  public void setMigrated(final boolean migrated) {
    this.migrated = migrated;
  }


  // indicates whether the advance is set to be cashed out during payroll processing
  public boolean isCashOutInPayroll() {
    return cashOutInPayroll;
  }

  public void setCashOutInPayroll(final boolean cashOutInPayroll) {
    this.cashOutInPayroll = cashOutInPayroll;
  }

  public boolean isReimbursed() {
    return reimbursed;
  }

  public void setReimbursed(final boolean reimbursed) {
    this.reimbursed = reimbursed;
  }

  public Date getResumeDate() {
    return resumeDate;
  }

  public void setResumeDate(final Date resumeDate) {
    this.resumeDate = resumeDate;
  }

  public boolean isPaused() {
    return paused;
  }

  public void setPaused(final boolean paused) {
    this.paused = paused;
  }

  /**
   * Returns whether deductions are suspended, and also rewrites paused: once the resume date is
   * reached the flag is cleared for good. A paused advance with no resume date is an error, not
   * dormant.
   */
  public boolean isDormant(final TimePeriod timePeriod) throws IsManException {
    if(paused) {
      if(resumeDate == null) {
        throw new IsManException("The advance is on pause with no date to resume");
      }
      if(timePeriod == null) {
        paused = ConvertUtils.compareDates(resumeDate, Calendar.getInstance().getTime()) > 0;
      } else {
        // Stays paused only if the resume date lies outside the period and after its end; for a
        // period running over a month with resumeDate in its middle, hasDate is true and the pause
        // ends.
        paused = !timePeriod.hasDate(resumeDate) && ConvertUtils.compareDates(resumeDate, timePeriod.getEndDate()) > 0;
      }
    }
    return paused;
  }

   public Collection<AccountTrx> getCashPaybackTransactions() {
    return cashPaybackTransactions;
  }

  /**
   * Null transactions are ignored, and the set is created on the first insert.
   */
  public void insertCashPaybackTransaction(final AccountTrx cashPaybackTransaction) {
    if(cashPaybackTransaction != null) {
      if(cashPaybackTransactions == null) {
        cashPaybackTransactions = new TreeSet<AccountTrx>();
      }
      cashPaybackTransactions.add(cashPaybackTransaction);
    }
  }

  public void setCashPaybackTransactions(final Collection<AccountTrx> cashPaybackTransactions) {
    this.cashPaybackTransactions = cashPaybackTransactions;
  }

  public Map<Long, AdvanceDeduction> getDeductionPayments() {
    return deductionPayments;
  }

  /**
   * Checks only whether any deduction or cash payback is recorded, not their amounts.
   */
  public boolean isPaymentStarted() {
    return this.deductionPayments != null && !deductionPayments.isEmpty()
            || cashPaybackTransactions != null && !cashPaybackTransactions.isEmpty();
  }

  /**
   * Returns the deductions reordered by AdvanceDeduction.compareTo, i.e. by stamped time and check
   * number, then by key. The entries are sorted as a list, and a LinkedHashMap then keeps that
   * order. A null or empty map is returned as is.
   */
  public Map<Long, AdvanceDeduction> getSortedDeductionPayments() {
    if(this.deductionPayments == null || deductionPayments.isEmpty()) {
      return this.deductionPayments;
    }
    // Entries are copied into a list because a TreeMap cannot be reordered by value.
    final List<Map.Entry<Long, AdvanceDeduction>> _deductionPayments =
            new ArrayList<Map.Entry<Long, AdvanceDeduction>>(this.deductionPayments.entrySet());
    Collections.sort(_deductionPayments, new Comparator<Map.Entry<Long, AdvanceDeduction>>() {
      public int compare(final Map.Entry<Long, AdvanceDeduction> e1, final Map.Entry<Long, AdvanceDeduction> e2) {
        final int c = e1.getValue().compareTo(e2.getValue());
        // Ties in compareTo, which compares only the minute and the check number, fall back to the
        // map key so the order is stable.
        return c != 0 ? c : e1.getKey().compareTo(e2.getKey());
      }
    });
    // LinkedHashMap keeps insertion order, which here is the sorted order.
    final Map<Long, AdvanceDeduction> sortedDeductionPayments = new LinkedHashMap<Long, AdvanceDeduction>();
    for(Map.Entry<Long, AdvanceDeduction> entry : _deductionPayments) {
      sortedDeductionPayments.put(entry.getKey(), entry.getValue());
    }

    return sortedDeductionPayments;
  }

  /**
   * Records one deduction with a snapshot of the current outstandingBalance as its balance
   * history, so the snapshot reflects whatever the balance is when this is called. A payment
   * already recorded is ignored.
   */
  public void insertDeductionPayment(final Payment payment, final Money deductionAmount) {
    if(deductionPayments == null) {
      deductionPayments = new TreeMap<Long, AdvanceDeduction>();
    }

    if(payment == null) {
      // deductions without a payment get descending placeholder keys from -500
      Long key = -500L;
      // Steps down from -500 until a free key is found: with -500 and -501 taken, the new entry
      // gets -502.
      while(deductionPayments.containsKey(key)) {
        key = key - 1L;
      }
      deductionPayments.put(key, AdvanceDeduction.getInstance(null, deductionAmount, outstandingBalance));
    } else if(!has(payment)) {
      deductionPayments.put(payment.getKey(), AdvanceDeduction.getInstance(payment, deductionAmount, outstandingBalance));
    }
  }

  public void setDeductionPayments(final Map<Long, AdvanceDeduction> deductionPayments) {
    this.deductionPayments = deductionPayments;
  }

  /**
   * Adds every recorded deduction amount; a null map gives a Money to which nothing was added.
   */
  public Money getDeductionPaymentsTotal() throws IsManTypeConversionException {
    return AdvanceDeduction.sum(deductionPayments);
  }

  /**
   * Matches on the payment key only; a null payment or empty map gives false.
   */
  public boolean has(final Payment payment) {
    return this.deductionPayments != null && payment != null && !deductionPayments.isEmpty()
            && deductionPayments.containsKey(payment.getKey());
  }

  public Collection<Approval> getApprovals() {
      return approvals;
  }


  /**
   * A migrated advance shows just "migrated". Otherwise each approval becomes one line: role name,
   * the approver in brackets or " ### " when no approver name is set, then the date as yyyy-MM-dd
   * when present, ending in a br tag. No approvals gives an empty string.
   */
  public String getApprovalsAsHtml() {
    final StringBuilder sb = new StringBuilder(256);
    if(migrated) {
      sb.append("migrated");
    } else if(approvals != null && !approvals.isEmpty()) {
      for(Approval approval : approvals) {
        sb.append(approval.getRole().getName());
        sb.append("-[ ");
        if (approval.getApprovedByName() != null) {
          sb.append(approval.getApprovedByName());
          sb.append(" ]");
        } else {
          sb.append(" ### ]");
        }
        if (approval.getDate() != null) {
          sb.append(" : ");
          sb.append(ConvertUtils.dateToString(approval.getDate(), "yyyy-MM-dd"));
        }
        sb.append("<br>");
      }
    }
    return sb.toString();
  }

  /**
   * Stamps the approval with this advance's type, creator and user stamp, and the current time,
   * before adding it. The approval must not be null, and the set is created on the first insert.
   */
  public void insertApproval(final Approval approval) {
    if(approvals == null) {
      approvals = new TreeSet<Approval>();
    }
    approval.setParentType(super.getKeyType());
    approval.setCreatedBy(getCreatedBy());
    approval.setUserstamp(getUserstamp());
    approval.setDatestamp(Calendar.getInstance().getTime());
    approvals.add(approval);
  }

  public void setApprovals(final Collection<Approval> approvals) {
      this.approvals = approvals;
  }

  public String getApprovalStatus() {
    return approvalStatus;
  }

  public void setApprovalStatus(final String approvalStatus) {
    this.approvalStatus = approvalStatus;
  }

  /**
   * Leaves the stored status as it is when approvals were never loaded.
   */
  public void updateApprovalStatus() {
    if(approvals != null) {
      approvalStatus = Approval.getStatus(approvals);
    }
  }

  public boolean isCompleteApprovalRequest() {
    return completeApprovalRequest;
  }

  public void setCompleteApprovalRequest(final boolean completeApprovalRequest) {
    this.completeApprovalRequest = completeApprovalRequest;
  }

  public boolean isRemovingCompleteApproval() {
    return removingCompleteApproval;
  }

  public void setRemovingCompleteApproval(final boolean removingCompleteApproval) {
    this.removingCompleteApproval = removingCompleteApproval;
  }

  public boolean isRemovingAllApprovals() {
    return removingAllApprovals;
  }

  public void setRemovingAllApprovals(final boolean removingAllApprovals) {
    this.removingAllApprovals = removingAllApprovals;
  }

  public boolean isPartialApprovalRequest() {
    return partialApprovalRequest;
  }

  public void setPartialApprovalRequest(final boolean partialApprovalRequest) {
    this.partialApprovalRequest = partialApprovalRequest;
  }

  public Payment getPayment() {
    return payment;
  }

  public void setPayment(final Payment payment) {
    this.payment = payment;
  }


  public Date getPaymentCreationDate() {
    return paymentCreationDate;
  }

  public void setPaymentCreationDate(final Date paymentCreationDate) {
    this.paymentCreationDate = paymentCreationDate;
  }

  public String getPaymentCreatedBy() {
    return paymentCreatedBy;
  }

  /**
   * Before cash-out (count 0 or balance null) the estimate is amount / duration, e.g. 1200 over 12
   * gives 100. After it, the estimate is balance / remaining, e.g. 900 with 9 left also gives 100.
   */
  public Money getEstimatedDeductionAmount() {
    final Money deduction;
    if(paymentsRemaining == 0 || outstandingBalance == null) {
      deduction = new Money(amount);
      deduction.divideBy(duration);
    } else {
      deduction = new Money(outstandingBalance);
      deduction.divideBy(paymentsRemaining);
    }
    return deduction;
  }

  public void setPaymentCreatedBy(final String paymentCreatedBy) {
    this.paymentCreatedBy = paymentCreatedBy;
  }

  /**
   * True for migrated advances or an accepted status. Otherwise the loop keeps going while
   * approvals are approved and stops at the first one that is not, so the result is true only when
   * all are approved; an empty set gives false.
   */
  public boolean isApproved() {
    boolean approved = false;
    if(migrated || Approval.APPROVAL_ACCEPTED.equals(approvalStatus)) {
      approved = true;
    } else if(approvals != null && !approvals.isEmpty()) {
      for(Approval approval : approvals) {
        if(approved = approval.isApproved()) {
          continue;
        }
        break;
      }
    }
    return approved;
  }

  /**
   * True for migrated advances, or as soon as any one approval is approved; the loop stops at the
   * first approved one.
   */
  public boolean isPartiallyApproved() {
    boolean approved = false;
    if(migrated) {
      approved = true;
    } else if(approvals != null && !approvals.isEmpty()) {
      for(Approval approval : approvals) {
        if(!(approved = approval.isApproved())) {
          continue;
        }
        break;
      }
    }
    return approved;
  }


  /**
   * Requires approval and no earlier cash-out. It resets the balance to the full amount and the
   * count to duration, then returns a new Money built from the balance.
   */
  public Money cashOut(final String userName, final String actionAuditMessage) throws IsManException {
    if(!isApproved()) {
      throw new IsManException("message.advanceOnSalary.notApproved");
    }
    if(this.cashedOut) {
      throw new IsManException("message.advanceOnSalary.cashedOut");
    }
    this.outstandingBalance = new Money(amount);
    this.paymentsRemaining = duration;
    this.cashedOut = true;

    if(userName != null) {
      Auditable.Trail inSysAudit = new Auditable.Trail();
      inSysAudit.setUsername(userName);
      inSysAudit.setMessage("audittrail.payment.advanceOnSalary.cashedOut");
      inSysAudit.setUserMessage(actionAuditMessage);
      inSysAudit.setI18n(true);
      insert(inSysAudit);
    }
   return new Money(this.outstandingBalance);
  }

  /**
   * Puts the advance back to its pre-cash-out state: balance null and count 0, which
   * getEstimatedDeductionAmount reads as not cashed out.
   */
  public void undoCashOut(final String userName, final String actionAuditMessage) throws IsManException {
    if(!cashedOut) {
      throw new IsManException("message.advanceOnSalary.notCashedOut");
    }
    // The undo is refused once any deduction or cash payback has reduced the count or the balance.
    final Money repaid = new Money(amount);
    // E.g. amount 1200 with balance 1100 leaves 100 repaid, so the undo is refused.
    repaid.subtract(outstandingBalance);
    if(paymentsRemaining != duration || !repaid.isZero()) {
      throw new IsManException("message.advanceOnSalary.deduction.started");
    }
    this.outstandingBalance = null;
    this.paymentsRemaining = 0;
    this.cashedOut = false;

    if(userName != null) {
      Auditable.Trail inSysAudit = new Auditable.Trail();
      inSysAudit.setUsername(userName);
      inSysAudit.setMessage("audittrail.payment.advanceOnSalary.undoCashOut");
      inSysAudit.setUserMessage(actionAuditMessage);
      inSysAudit.setI18n(true);
      insert(inSysAudit);
    }
  }

  /**
   * Takes one deduction for the period. The balance must already be set by cashOut, since it is
   * used before any check runs. The checks run in order (due, then not yet zero), then exactly one
   * branch runs: overpaid, dormant, or regular.
   */
  public Money nextDeduction(final String userName, final String actionAuditMessage, final TimePeriod timePeriod) throws IsManException {
    Money nextDeduction = new Money(outstandingBalance);
    if(! isPaybackDue(timePeriod)) {
      throw new IsManException("message.advanceOnSalary.notDue");
    }
    if(outstandingBalance.isZero()) {
      throw new IsManException("error.insys.advanceOnSalary.reimbursed");
    }
  try{

    // The value returned is the Money built from the balance on entry, and the balance itself is
    // zeroed.
    if(outstandingBalance.isNegative()) {
      // AOS overpaid, return credit to the employee
      reimbursed = true;
      paymentsRemaining = 0;
      outstandingBalance.setAmount(0.0);
      if(userName != null) {
        Auditable.Trail inSysAudit = new Auditable.Trail();
        inSysAudit.setUsername(userName);
        inSysAudit.setMessage("audittrail.payment.advanceOnSalary.overRefund.return");
        inSysAudit.setUserMessage(actionAuditMessage);
        inSysAudit.setI18n(true);
        insert(inSysAudit);
      }
    } else if (isDormant(timePeriod)) {
      nextDeduction.setAmount(0.00);
      if(userName != null) {
        Auditable.Trail inSysAudit = new Auditable.Trail();
        inSysAudit.setUsername(userName);
        inSysAudit.setMessage("audittrail.payment.advanceOnSalary.dormant");
        inSysAudit.setUserMessage(actionAuditMessage);
        inSysAudit.setI18n(true);
        insert(inSysAudit);
      }
    } else {
      // A balance under 10 is taken whole without lowering the count, and the zero check below
      // then ends the advance, e.g. 7.50 is deducted, the balance becomes 0, reimbursed turns true
      // and the count becomes 0.
      if (outstandingBalance.getAmount() < 10) {
        nextDeduction = new Money(outstandingBalance);
        outstandingBalance.setAmount(0.0);
      } else {
        // Spreads the balance evenly over the payments left: 900 with 9 left deducts 100, leaving
        // 800 and 8.
        nextDeduction.divideBy(paymentsRemaining);
        paymentsRemaining--;
        outstandingBalance.subtract(nextDeduction);
      }

      // Recorded only for real deductions, so undoPayOff relies on no regular deduction having run
      // since payOff.
      this.lastDeductionAmount = new Money(nextDeduction);
      if(userName != null) {
        Auditable.Trail inSysAudit = new Auditable.Trail();
        inSysAudit.setUsername(userName);
        inSysAudit.setMessage("audittrail.payment.advanceOnSalary.deduction");
        inSysAudit.setUserMessage(actionAuditMessage);
        inSysAudit.setI18n(true);
        insert(inSysAudit);
      }

      if(outstandingBalance.isZero()) {
        this.reimbursed = true;
        this.paymentsRemaining = 0;

        if(userName != null) {
          Auditable.Trail inSysAudit = new Auditable.Trail();
          inSysAudit.setUsername(userName);
          inSysAudit.setMessage("audittrail.payment.advanceOnSalary.reimbursed");
          inSysAudit.setUserMessage(actionAuditMessage);
          inSysAudit.setI18n(true);
          insert(inSysAudit);
        }
      }
    }
    return nextDeduction;
  }catch(Exception e){
            System.out.println("------: Advance for Employee:" + this.getEmployee().getName());
    throw new IsManException(e);
  }
  }

  /* no need to check for dormant here or for outstanding balance being zero */
  public void undoDeduction(final Money deductionAmount, final String userName,
                            final String actionAuditMessage, final TimePeriod timePeriod) throws IsManException {
    // Only the due check runs; a null amount makes the call do nothing apart from that check.
    if(! isPaybackDue(timePeriod)) {
      throw new IsManException("message.advanceOnSalary.notDue");
    }
    if(deductionAmount != null) {
      // Raises the count and the balance by the deduction, but leaves deductionPayments and
      // lastDeductionAmount untouched.
      paymentsRemaining++;
      outstandingBalance.add(deductionAmount);

      if(userName != null) {
        Auditable.Trail inSysAudit = new Auditable.Trail();
        inSysAudit.setUsername(userName);
        inSysAudit.setMessage("audittrail.payment.advanceOnSalary.deduction.undo");
        if(actionAuditMessage == null) {
          inSysAudit.setUserMessage(deductionAmount.toString());
        } else {
          inSysAudit.setUserMessage(deductionAmount.toString() + " : " + actionAuditMessage);
        }
        inSysAudit.setI18n(true);
        insert(inSysAudit);
      }

      // Any restored amount reopens a reimbursed advance.
      if(reimbursed) {
        reimbursed = false;
      }
    }
  }

  /**
   * Settles the whole remaining balance at once. It requires a positive balance and leaves
   * paymentsRemaining as it was.
   */
  public Money payOff(final String userName) throws IsManException {
    if(!outstandingBalance.isPositiveNonZero()) {
      throw new IsManException("error.insys.advanceOnSalary.reimbursed");
    }
    final Money finalPayment = outstandingBalance.replica();
    lastDeductionAmount = finalPayment.replica(); // to enable undoing pay off
    outstandingBalance.setAmount(0.0);
    reimbursed = true;
    insertAuditTrail(userName, "audittrail.payment.advanceOnSalary.reimbursed");
    return finalPayment;
  }

  public Money undoPayOff(final String userName) throws IsManException {
    if(lastDeductionAmount == null || !lastDeductionAmount.isPositiveNonZero()) {
      throw new IsManException("[inSys]No last deduction amount is found");
    }
    final Money amount = new Money(lastDeductionAmount);
    // Sets the balance to the stored amount rather than adding to it, and does not clear
    // lastDeductionAmount, so a second call sets the same balance again.
    outstandingBalance.setAmount(lastDeductionAmount.getAmount());
    reimbursed = false;
    insertAuditTrail(userName, "audittrail.payment.advanceOnSalary.reimburse.undone");

    return amount;
  }

  /**
   * Takes a pair of transactions: the first one's amount reduces the balance, and both are kept in
   * the payback set. The array needs at least two elements, and the advance must be open with a
   * non-zero balance.
   */
  public void enterCashPayment(final AccountTrx[] trxs,
                               final String userName, final String actionAuditMessage) throws IsManException {
    final Money _outstandingBalance = new Money(outstandingBalance);
    if(trxs == null || trxs[0] == null || trxs[1] == null) {
      throw new IsManException("[inSys]Transactions can not be null");
    }

    if(reimbursed || _outstandingBalance.isZero()) {
      throw new IsManException("error.insys.advanceOnSalary.reimbursed");
    }

    // The same amount drives both the balance and the payback record, so undoCashPayment must be
    // given this same pair.
    outstandingBalance.subtract(trxs[0].getTrxAmount());
    insertCashPaybackTransaction(trxs[0]);
    insertCashPaybackTransaction(trxs[1]);

    // This trail is written even when userName is null, unlike the ones in nextDeduction.
    Auditable.Trail inSysAudit = new Auditable.Trail();
    inSysAudit.setUsername(userName);
    inSysAudit.setMessage("audittrail.payment.advanceOnSalary.cashPayback");
    inSysAudit.setUserMessage(actionAuditMessage);
    inSysAudit.setI18n(true);
    insert(inSysAudit);

    // Settled exactly: the count drops to 0 and the advance is marked reimbursed.
    if(outstandingBalance.isZero()) {
      this.paymentsRemaining = 0;
      this.reimbursed = true;

      Auditable.Trail _inSysAudit = new Auditable.Trail();
      _inSysAudit.setUsername(userName);
      _inSysAudit.setMessage("audittrail.advanceOnSalary.reimbursed");
      _inSysAudit.setUserMessage(actionAuditMessage);
      _inSysAudit.setI18n(true);
      insert(_inSysAudit);
    } else if(outstandingBalance.isNegative()) {
      this.paymentsRemaining = 0;
      this.reimbursed = false;

      Auditable.Trail _inSysAudit = new Auditable.Trail();
      _inSysAudit.setUsername(userName);
      _inSysAudit.setMessage("audittrail.advanceOnSalary.overPaid");
      _inSysAudit.setUserMessage(actionAuditMessage);
      _inSysAudit.setI18n(true);
      insert(_inSysAudit);
    }
  }

  /**
   * Reverses a cash payment by adding inverse copies of both transactions to the payback set,
   * instead of removing the originals, and then restoring the amount to the balance.
   */
  public void undoCashPayment(final AccountTrx[] trxs,
                              final String userName, final String actionAuditMessage) throws IsManException {

    if(trxs == null || trxs[0] == null || trxs[1] == null) {
      throw new IsManException("[inSys]Transactions can not be null");
    }

    insertCashPaybackTransaction(trxs[0].returnNewInverseTrx(userName));
    insertCashPaybackTransaction(trxs[1].returnNewInverseTrx(userName));

    outstandingBalance.add(trxs[0].getTrxAmount());
    // Only a balance that ends up positive reopens the advance; at zero or below, reimbursed keeps
    // its value.
    if(outstandingBalance.isPositive()) {
      reimbursed = false;
      // A payment that settled or overpaid the advance zeroed the count: the balance is spread
      // again at amount / duration, e.g. 900 back on 1200 over 12 gives 9 payments.
      if(paymentsRemaining == 0) {
        paymentsRemaining = (int) Math.ceil(outstandingBalance.getAmount() * duration / amount.getAmount());
      }
    }

    Auditable.Trail inSysAudit = new Auditable.Trail();
    inSysAudit.setUsername(userName);
    inSysAudit.setMessage("audittrail.payment.advanceOnSalary.cashPayback.reversed");
    inSysAudit.setUserMessage(actionAuditMessage);
    inSysAudit.setI18n(true);
    insert(inSysAudit);
  }


  /**
   * Wraps the selected field in a one-element array, which may hold null if the field was never
   * loaded; names not listed here go to the superclass.
   */
  public Object[] getLazyAssociation(final String associationName) throws NoSuchMethodException {
    final Object[] oo;

    if(AdvanceOnSalary.LAZY_EMPLOYEE.equalsIgnoreCase(associationName)) {
        oo = new Object[]{employee};
    } else if (AdvanceOnSalary.LAZY_APPROVALS.equalsIgnoreCase(associationName)) {
        oo = new Object[]{approvals};
    } else if (AdvanceOnSalary.LAZY_PAYMENT.equalsIgnoreCase(associationName)) {
        oo = new Object[]{payment};
    } else if (AdvanceOnSalary.LAZY_DEDUCTION_PAYMENTS.equalsIgnoreCase(associationName)) {
        oo = new Object[]{deductionPayments};
    } else if (AdvanceOnSalary.LAZY_CASH_PAYBACK_TRANSACTIONS.equalsIgnoreCase(associationName)) {
        oo = new Object[]{cashPaybackTransactions};
    } else {
        oo = super.getLazyAssociation(associationName);
    }
    return oo;
  }

  /**
   * Builds a new non-persistent copy and keeps the ExternalLoan subclass. Dates are rebuilt as new
   * Date objects, while employee and approvals are shared by reference. The key, payment,
   * approvalStatus, deductionPayments and cashPaybackTransactions are not carried over.
   */
  public AdvanceOnSalary transientReplica() {
    final AdvanceOnSalary replica = this instanceof ExternalLoan ? new ExternalLoan() : new AdvanceOnSalary();
    replica.setEmployee(employee);
    replica.setAmount(new Money(amount));
    replica.setOutstandingBalance(new Money(outstandingBalance));
    replica.setLastDeductionAmount(new Money(lastDeductionAmount));
    replica.setDate(null);
    if(this.date != null) {
      final Date _date = new Date(); _date.setTime(date.getTime());
      replica.setDate(_date);
    }
    replica.setDuration(duration);
    replica.setPaymentsRemaining(paymentsRemaining);
    replica.setPaybackStartDate(null);
    if(paybackStartDate != null) {
      final Date _paybackStartDate = new Date(); _paybackStartDate.setTime(paybackStartDate.getTime());
      replica.setPaybackStartDate(_paybackStartDate);
    }
    replica.setCashedOut(cashedOut);
    replica.setReimbursed(reimbursed);
    replica.setCashOutInPayroll(cashOutInPayroll);
    replica.setMigrated(migrated);
    replica.setPaused(paused);
    replica.setResumeDate(null);
    if(resumeDate != null) {
      final Date _resumeDate = new Date(); _resumeDate.setTime(resumeDate.getTime());
      replica.setResumeDate(_resumeDate);
    }
    replica.setPaymentCreationDate(null);
    if(paymentCreationDate != null) {
      final Date _paymentCreationDate = new Date(); _paymentCreationDate.setTime(paymentCreationDate.getTime());
      replica.setPaymentCreationDate(_paymentCreationDate);
    }
    replica.setPaymentCreatedBy(paymentCreatedBy);
    replica.setApprovals(approvals);
    replica.setCompleteApprovalRequest(completeApprovalRequest);
    replica.setRemovingCompleteApproval(removingCompleteApproval);
    replica.setRemovingAllApprovals(removingAllApprovals);
    replica.setPartialApprovalRequest(partialApprovalRequest);
    return replica;
  }

    public int compareTo(final Object o) {
        // Prefixes the name with "z " when reimbursed and "_" otherwise, which keeps reimbursed
        // and open advances apart before comparing names with a French collator. Both advances
        // need an employee.
        final String entity1 = (reimbursed? "z " : "_").concat(employee.getName());
        final AdvanceOnSalary aos = (AdvanceOnSalary) o;
        final String entity2 = (aos.isReimbursed() ? "z " : "_").concat(aos.getEmployee().getName());
        return Collator.getInstance(Locale.FRENCH).compare(entity1, entity2);
    }

    /**
     * A persistent advance matches only a persistent one with the same key. Otherwise the business
     * fields are compared one by one.
     */
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof AdvanceOnSalary)) return false;

      final AdvanceOnSalary that = (AdvanceOnSalary) o;
      if(isPersistent() || that.isPersistent()) {
        return isPersistent() && that.isPersistent() && getKey().equals(that.getKey());
      } else {
        if (isCashOutInPayroll() != that.isCashOutInPayroll()) return false;
        if (isCashedOut() != that.isCashedOut()) return false;
        if (getDuration() != that.getDuration()) return false;
        if (isPaused() != that.isPaused()) return false;
        if (isMigrated() != that.isMigrated()) return false;
        if (getPaymentsRemaining() != that.getPaymentsRemaining()) return false;
        if (isReimbursed() != that.isReimbursed()) return false;
        if (getAmount() != null ? !getAmount().equals(that.getAmount()) : that.getAmount() != null) return false;
        if (getDate() != null ? !getDate().equals(that.getDate()) : that.getDate() != null) return false;
        if (getEmployee() != null ? !getEmployee().equals(that.getEmployee()) : that.getEmployee() != null) return false;
        if (getOutstandingBalance() != null ? !getOutstandingBalance().equals(that.getOutstandingBalance()) : that.getOutstandingBalance() != null)
          return false;
        if (getPaybackStartDate() != null ? !getPaybackStartDate().equals(that.getPaybackStartDate()) : that.getPaybackStartDate() != null)
          return false;
        if (getResumeDate() != null ? !getResumeDate().equals(that.getResumeDate()) : that.getResumeDate() != null)
          return false;
        return true;
      }
    }

    /**
     * Persistent advances with a key hash on the key, which matches equals. Others combine, with
     * multiplier 29, the same fields equals compares.
     */
    public int hashCode() {
        if(isPersistent() && getKey() != null) {
          return getKey().hashCode();
        }
        int result;
        result = (getEmployee() != null ? getEmployee().hashCode() : 0);
        result = 29 * result + (getAmount() != null ? getAmount().hashCode() : 0);
        result = 29 * result + (getOutstandingBalance() != null ? getOutstandingBalance().hashCode() : 0);
        result = 29 * result + (getDate() != null ? getDate().hashCode() : 0);
        result = 29 * result + getDuration();
        result = 29 * result + getPaymentsRemaining();
        result = 29 * result + (getPaybackStartDate() != null ? getPaybackStartDate().hashCode() : 0);
        result = 29 * result + (isCashedOut() ? 1 : 0);
        result = 29 * result + (isReimbursed() ? 1 : 0);
        result = 29 * result + (isCashOutInPayroll() ? 1 : 0);
        result = 29 * result + (isMigrated() ? 1 : 0);
        result = 29 * result + (isPaused() ? 1 : 0);
        result = 29 * result + (getResumeDate() != null ? getResumeDate().hashCode() : 0);
        return result;
    }

    /**
     * Orders advances by their department's string form, then the employee's name, joined with "
     * _" and compared with a French collator. Each advance needs an employee with a department.
     */
    public static class DepartmentComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 3762818367702022305L;

        public int compare(final Object o1, final Object o2) {
            final Employee employee1 = ((AdvanceOnSalary) o1).getEmployee();
            final Employee employee2 = ((AdvanceOnSalary) o2).getEmployee();
            final String entity1 = employee1.getDepartment().toString().concat(" _").concat(employee1.getName());
            final String entity2 = employee2.getDepartment().toString().concat(" _").concat(employee2.getName());

            return Collator.getInstance(Locale.FRENCH).compare(entity1, entity2);
        }

    }

    /**
     * A snapshot of one payroll deduction: the payment's check number, or -1 when there was none,
     * the creation time, the amount, and the advance's balance at the moment of recording.
     */
    public static class AdvanceDeduction implements Serializable, Comparable {
        private static final long serialVersionUID = -6689198719431602253L;
        private Long checkno;
        private Date datestamp;
        private Money amount;
        private Money balanceHistory;

        public AdvanceDeduction() {
        }

        /**
         * The amount may be null, but balanceHistory must not be, as replica is called on it. The
         * time stamp is taken here, so it is the moment of recording.
         */
        private AdvanceDeduction(final Long checkNo, final Money deductionAmount, final Money balanceHistory) {
            this.checkno = checkNo;
            if(deductionAmount != null) {
                this.amount = deductionAmount.replica();
            } else {
                this.amount = null;
            }
            this.balanceHistory = balanceHistory.replica();

            this.datestamp = Calendar.getInstance().getTime();
        }

        public static AdvanceDeduction getInstance() {
          return new AdvanceDeduction();
        }

        public static AdvanceDeduction getInstance(final Payment payment, final Money deductionAmount,
                                                   final Money balanceHistory) {
          Long checkNo = -1L;
           if(payment != null) {
             checkNo = payment.getCheckNo();
           }
           return new AdvanceDeduction(checkNo, deductionAmount, balanceHistory);
        }

        public Money getBalanceHistory() {
            return balanceHistory;
        }

        public void setBalanceHistory(final Money bh) {
            balanceHistory = bh;
        }

        public Long getCheckNo() {
            return checkno;
        }

        public void setCheckNo(final Long no) {
            checkno = no;
        }

        /**
         * Negative check numbers, including the -1 given to deductions without a payment, show as
         * "CASH". Otherwise the number, or "0" when null, goes to leftPad with width 7 and "0".
         */
        public String getCheckNoPadded() {
            if(checkno != null && checkno < 0) {
                return "CASH";
            }
            String _checkno = "0";
            if(checkno != null) {
                _checkno = checkno.toString();
            }
            return ConvertUtils.leftPad(_checkno, 7, "0");
        }

        public Date getDatestamp() {
            return datestamp;
        }

        public void setDatestamp(final Date ds) {
            datestamp = ds;
        }

        public Money getAmount() {
            return amount;
        }

        public void setAmount(final Money a) {
            amount = a;
        }

        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final AdvanceDeduction that = (AdvanceDeduction) o;

            if (getCheckNo() != null ? !getCheckNo().equals(that.getCheckNo()) : that.getCheckNo() != null) return false;
            if (getDatestamp() != null ? !getDatestamp().equals(that.getDatestamp()) : that.getDatestamp() != null)
                return false;
            if (getAmount() != null ? !getAmount().equals(that.getAmount()) : that.getAmount() != null) return false;
            if (getBalanceHistory() != null ? !getBalanceHistory().equals(that.getBalanceHistory()) : that.getBalanceHistory() != null)
                return false;

            return true;
        }

        public int hashCode() {
            int result = 0;
            result = 29 * result + (getCheckNo() != null ? getCheckNo().hashCode() : 0);
            result = 29 * result + (getDatestamp() != null ? getDatestamp().hashCode() : 0);
            result = 29 * result + (getAmount() != null ? getAmount().hashCode() : 0);
            result = 29 * result + (getBalanceHistory() != null ? getBalanceHistory().hashCode() : 0);
            return result;
        }

        /**
         * Compares text keys made of the time stamp to the minute plus the check number, so
         * seconds are ignored. Check numbers compare as text: within one minute, check 10 sorts
         * before check 9 because "1" precedes "9".
         */
        public int compareTo(final Object o) {
            final StringBuilder sb1 = new StringBuilder(128);
            sb1.append(ConvertUtils.dateToString(datestamp, "yyyy-MM-dd HH:mm"));
            if(checkno != null) {
                sb1.append(' ').append(checkno);
            }

            final StringBuilder sb2 = new StringBuilder(128);
            final AdvanceDeduction obj = (AdvanceDeduction) o;
            sb2.append(ConvertUtils.dateToString(obj.getDatestamp(), "yyyy-MM-dd HH:mm"));
            if(obj.getCheckNo() != null) {
                sb2.append(' ').append(obj.getCheckNo());
            }

            return sb1.toString().compareTo(sb2.toString());
        }

        /**
         * Null amounts are handed to Money.add as they are, and a null map yields a Money to which
         * nothing was added.
         */
        public static Money sum(final Map<Long, AdvanceDeduction> deductions) throws IsManTypeConversionException {
          final Money sum = new Money();
          if(deductions != null) {
             for(Map.Entry<Long, AdvanceDeduction> deduction : deductions.entrySet()) {
                sum.add(deduction.getValue().getAmount());
             }
          }
          return sum;
        }
    }
}
