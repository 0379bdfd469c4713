/*
 * Holds the payment state that concrete subclasses share and adds three behaviours on top of plain
 * accessors. getAdjustedGrossAmount derives the amount to pay from the gross amount and the
 * deduction's other amount without assigning to either field. Approvals live in a collection that
 * insertApproval creates on demand and stamps entries for. updateApprovalStatus and the isApproved
 * family read that collection through static Approval helpers, so updateApprovalStatus must be
 * called after it changes for approvalStatus to follow. getLazyAssociation maps a path name to one
 * field, and replica pushes the shared state onto another bean, replicating only the amount and
 * the deduction.
 */
package biz.raldanix.account;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.util.Money;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

/**
 * State shared by a payment and a payroll batch: type, period, accounts,
 * gross amount, deduction and the approvals needed before paying.
 */
public abstract class PaymentInfo extends AuditableBean {

	private static final long serialVersionUID = 2917364581027345513L;

	/**
	 * Path names accepted by getLazyAssociation, matched ignoring case; each selects exactly one
	 * field, which is returned in a one-element array.
	 */
	public static final String LAZY_APPROVALS = "approvals";
	public static final String LAZY_DEDUCTION = "deduction";
	public static final String LAZY_DEBIT_ACCOUNT = "debitAccount";
	public static final String LAZY_CREDIT_ACCOUNT = "creditAccount";
	public static final String LAZY_ADJUSTMENT_ACCOUNT = "adjustmentAccount";
	public static final String LAZY_TIME_PERIOD = "timePeriod";
	public static final String LAZY_DEPARTMENT = "department";
	public static final String LAZY_CATEGORY = "category";

	/**
	 * Protected so subclasses read type and the debit and credit accounts directly rather than
	 * through the getters.
	 */
	protected Type type;
	private Money grossAmount;
	private Deduction deduction;
	protected Account debitAccount;
	protected GLAccount creditAccount;
	private Account adjustmentAccount;
	private String adjustmentLabel;
	private TimePeriod timePeriod;
	private Department department;
	private TrxCategory category;
	private String classification;
	private String description;
	private String journalPage;
	// key of the bean the payment comes from (termination, time benefit, withholding ...)
	private Long originRef;
	/**
	 * Voiding is two independent fields: setVoided does not stamp voidDate, so a caller setting
	 * one must set the other.
	 */
	protected boolean voided;
	private Date voidDate;
	private boolean payroll;

	/**
	 * Null until loaded or until the first insertApproval; the status methods pass it as it is to
	 * Approval, so how a null or empty collection is judged is decided there.
	 */
	private Collection<Approval> approvals;
	/**
	 * Stored status text; it changes only through setApprovalStatus, the listing constructor or
	 * updateApprovalStatus, never through insertApproval alone.
	 */
	protected String approvalStatus;

	/** Not persisted fields **/
	private Money oldAdjustedGrossAmount;
	/**
	 * These flags are only carried: their setters write them and nothing in this class reads them
	 * besides the getters.
	 */
	private boolean completeApprovalRequest;
	private boolean partialApprovalRequest;
	private boolean removingCompleteApproval;
	private boolean removingAllApprovals;

	protected PaymentInfo() {
		super();
	}

	protected PaymentInfo(Long key) {
		super(key);
	}

	/**
	 * Light instance for listings: the time period holds only its label and dates.
	 */
	protected PaymentInfo(Long key, boolean active, boolean deleted, String periodLabel,
			Date periodBeginDate, Date periodEndDate, String approvalStatus) {
		// Only key, flags, period and status are filled; accounts, amounts and approvals stay
		// null, so getDebitAccountNo throws NullPointerException on such an instance.
		super(key, active, deleted);
		this.timePeriod = new TimePeriod(periodLabel, periodBeginDate, periodEndDate);
		this.approvalStatus = approvalStatus;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Money getGrossAmount() {
		return grossAmount;
	}

	public void setGrossAmount(Money grossAmount) {
		this.grossAmount = grossAmount;
	}

	/**
	 * The gross amount plus the adjustment held in the deduction's other amount,
	 * as a new Money. Net amounts and the debit side are computed from it.
	 */
	public Money getAdjustedGrossAmount() {
		// Adds into the new Money rather than into grossAmount; for example a gross of 1000.00
		// with an other amount of 50.00 returns 1050.00, and with no deduction the result equals
		// the gross.
		Money adjusted = new Money(grossAmount);
		if (deduction != null) {
			try {
				adjusted.add(deduction.getOther());
			} catch (IsManTypeConversionException e) {
				// The checked conversion failure from Money.add is rethrown unchecked with the
				// cause attached, so callers of this getter need no throws clause.
				throw new IllegalStateException("Cannot add the deduction's other amount to the gross amount", e);
			}
		}
		return adjusted;
	}

	public Money getOldAdjustedGrossAmount() {
		return oldAdjustedGrossAmount;
	}

	public void setOldAdjustedGrossAmount(Money oldAdjustedGrossAmount) {
		this.oldAdjustedGrossAmount = oldAdjustedGrossAmount;
	}

	public Deduction getDeduction() {
		return deduction;
	}

	public void setDeduction(Deduction deduction) {
		this.deduction = deduction;
	}

	public Account getDebitAccount() {
		return debitAccount;
	}

	/**
	 * Requires a non-null debit account.
	 */
	public String getDebitAccountNo() {
		return debitAccount.getNumber();
	}

	public void setDebitAccount(Account debitAccount) {
		this.debitAccount = debitAccount;
	}

	public GLAccount getCreditAccount() {
		return creditAccount;
	}

	public void setCreditAccount(GLAccount creditAccount) {
		this.creditAccount = creditAccount;
	}

	public Account getAdjustmentAccount() {
		return adjustmentAccount;
	}

	public void setAdjustmentAccount(Account adjustmentAccount) {
		this.adjustmentAccount = adjustmentAccount;
	}

	public String getAdjustmentLabel() {
		return adjustmentLabel;
	}

	public void setAdjustmentLabel(String adjustmentLabel) {
		this.adjustmentLabel = adjustmentLabel;
	}

	public TimePeriod getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public TrxCategory getCategory() {
		return category;
	}

	public void setCategory(TrxCategory category) {
		this.category = category;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJournalPage() {
		return journalPage;
	}

	public void setJournalPage(String journalPage) {
		this.journalPage = journalPage;
	}

	public Long getOriginRef() {
		return originRef;
	}

	public void setOriginRef(Long originRef) {
		this.originRef = originRef;
	}

	public boolean isVoided() {
		return voided;
	}

	public void setVoided(boolean voided) {
		this.voided = voided;
	}

	public Date getVoidDate() {
		return voidDate;
	}

	public void setVoidDate(Date voidDate) {
		this.voidDate = voidDate;
	}

	public boolean isPayroll() {
		return payroll;
	}

	public void setPayroll(boolean payroll) {
		this.payroll = payroll;
	}

	public Collection<Approval> getApprovals() {
		return approvals;
	}

	public void setApprovals(Collection<Approval> approvals) {
		this.approvals = approvals;
	}

	/**
	 * Stamps the approval with this bean's entity type and audit fields before adding it.
	 * Approvals are kept in a TreeSet ordered by Approval.
	 */
	public void insertApproval(Approval approval) {
		// Created on first insert as a TreeSet, so entries sort by Approval's own ordering and an
		// approval that compares equal to one already held is not added; a collection given
		// through setApprovals is used as it is.
		if (approvals == null) {
			approvals = new TreeSet<Approval>();
		}
		// Stamped before adding: the parent type is this bean's key type, the author fields come
		// from this bean's audit fields and the datestamp is the current time.
		approval.setParentType(getKeyType());
		approval.setCreatedBy(getCreatedBy());
		approval.setUserstamp(getUserstamp());
		approval.setDatestamp(Calendar.getInstance().getTime());
		approvals.add(approval);
	}

	public String getApprovalStatus() {
		return approvalStatus;
	}

	public void setApprovalStatus(String approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	/**
	 * Leaves the stored status unchanged when no approvals are loaded.
	 */
	public void updateApprovalStatus() {
		if (approvals != null) {
			approvalStatus = Approval.getStatus(approvals);
		}
	}

	/**
	 * True when there are approvals and every one of them is approved.
	 */
	public boolean isApproved() {
		return Approval.isAccepted(approvals);
	}

	/**
	 * True as soon as one approval is approved.
	 */
	public boolean isPartiallyApproved() {
		return Approval.isApprovalStarted(approvals);
	}

	/**
	 * True when exactly one approval is approved.
	 */
	public boolean isFirstApproval() {
		return Approval.isFirstApproval(approvals);
	}

	public boolean isCompleteApprovalRequest() {
		return completeApprovalRequest;
	}

	public void setCompleteApprovalRequest(boolean completeApprovalRequest) {
		this.completeApprovalRequest = completeApprovalRequest;
	}

	public boolean isPartialApprovalRequest() {
		return partialApprovalRequest;
	}

	public void setPartialApprovalRequest(boolean partialApprovalRequest) {
		this.partialApprovalRequest = partialApprovalRequest;
	}

	public boolean isRemovingCompleteApproval() {
		return removingCompleteApproval;
	}

	public void setRemovingCompleteApproval(boolean removingCompleteApproval) {
		this.removingCompleteApproval = removingCompleteApproval;
	}

	public boolean isRemovingAllApprovals() {
		return removingAllApprovals;
	}

	public void setRemovingAllApprovals(boolean removingAllApprovals) {
		this.removingAllApprovals = removingAllApprovals;
	}

	@Override
	public Object[] getLazyAssociation(String path) throws NoSuchMethodException {
		Object[] asso;

		// Each name is tested in turn; the first match wins and an unknown name falls through to
		// the superclass lookup, which is declared to throw NoSuchMethodException.
		if (LAZY_APPROVALS.equalsIgnoreCase(path)) {
			asso = new Object[] { approvals };
		} else if (LAZY_DEDUCTION.equalsIgnoreCase(path)) {
			asso = new Object[] { deduction };
		} else if (LAZY_DEBIT_ACCOUNT.equalsIgnoreCase(path)) {
			asso = new Object[] { debitAccount };
		} else if (LAZY_CREDIT_ACCOUNT.equalsIgnoreCase(path)) {
			asso = new Object[] { creditAccount };
		} else if (LAZY_ADJUSTMENT_ACCOUNT.equalsIgnoreCase(path)) {
			asso = new Object[] { adjustmentAccount };
		} else if (LAZY_TIME_PERIOD.equalsIgnoreCase(path)) {
			asso = new Object[] { timePeriod };
		} else if (LAZY_DEPARTMENT.equalsIgnoreCase(path)) {
			asso = new Object[] { department };
		} else if (LAZY_CATEGORY.equalsIgnoreCase(path)) {
			asso = new Object[] { category };
		} else {
			asso = super.getLazyAssociation(path);
		}

		return asso;
	}

	/**
	 * Copies the shared payment state (type, period, accounts, amounts, deduction and
	 * texts) onto the given bean. Identity and audit fields are copied only onto a bean of
	 * the same class, so a payment built from a payroll keeps its own key and type. The
	 * deduction is copied through its replica; approvals are not copied.
	 */
	@Override
	public Databean replica(Databean bean) {
		PaymentInfo copy;
		// bean must not be null, since its class is read here; a bean of exactly this class gets
		// identity and audit fields through super.replica, a bean of any other class only the
		// fields below, after a cast that fails unless it is a PaymentInfo.
		if (getClass().equals(bean.getClass())) {
			copy = (PaymentInfo) super.replica(bean);
		} else {
			copy = (PaymentInfo) bean;
		}

		// Not set here: originRef, voided, voidDate, payroll, approvalStatus and the approval
		// request flags, so the target keeps whatever it already held for them.
		copy.setType(type);
		// Amount and deduction are replicated rather than shared, while the accounts, period,
		// department and category below are assigned by reference.
		copy.setGrossAmount(grossAmount == null ? null : grossAmount.replica());
		copy.setDeduction(deduction == null ? null : deduction.replica());
		copy.setDebitAccount(debitAccount);
		copy.setCreditAccount(creditAccount);
		copy.setAdjustmentAccount(adjustmentAccount);
		copy.setAdjustmentLabel(adjustmentLabel);
		copy.setTimePeriod(timePeriod);
		copy.setDepartment(department);
		copy.setCategory(category);
		copy.setClassification(classification);
		copy.setDescription(description);
		copy.setJournalPage(journalPage);

		return copy;
	}

	/**
	 * Payment types. The name is what is stored and used as security key, the label
	 * is the French display text and the key the i18n message key.
	 */
	public static enum Type {
		PayrollConsultant("Paie consultants", "form.payment.type.payrollConsultant"),
		PayrollConsultantBonus("Bonus consultants", "form.payment.type.payrollBonus.consultants"),
		PayrollContract("Paie contractuels", "form.payment.type.payrollContract"),
		PayrollTemporary("Paie temporaires", "form.payment.type.payrollTemp"),
		PayrollIntern("Paie stagiaires", "form.payment.type.payrollIntern"),
		PayrollFulltime("Paie permanents", "form.payment.type.payrollFulltime"),
		PayrollBonus("Bonus", "form.payment.type.payrollBonus"),
		PayrollOvertime("Heures supplémentaires", "form.payment.type.overtime"),
		PayrollAllowances("Frais", "form.payment.type.allowances"),
		PayrollPrize("Prime", "form.payment.type.payrollPrize"),
		Withholding("Retenues", "form.payment.type.withholding"),
		CashAdvance("Avance", "form.payment.type.cashAdvance"),
		PayrollOtherAllowances("Autres frais", "form.payment.type.allowances.other"),
		Termination("Fin d'emploi", "form.payment.type.employmentTermination"),
		Vacation("Vacances", "form.payment.type.vacation"),
		Vendor("Fournisseurs", "form.payment.type.vendors"),
		Other("Autre", "form.payment.type.other");

		private String french;
		private String key;

		/**
		 * Renaming a constant changes the stored value and the security key it stands for, since
		 * both use the name.
		 */
		Type(String french, String key) {
			this.french = french;
			this.key = key;
		}

		public String getI18nKey() {
			return key;
		}

		public String inFrench() {
			return french;
		}

		/**
		 * Each predicate tests identity with a single constant; Vacation and Other have no
		 * predicate of their own.
		 */
		public boolean isPayrollConsultant() { return this == PayrollConsultant; }

		public boolean isPayrollBonusConsultants() { return this == PayrollConsultantBonus; }

		public boolean isPayrollContract() { return this == PayrollContract; }

		public boolean isPayrollTemporary() { return this == PayrollTemporary; }

		public boolean isPayrollIntern() { return this == PayrollIntern; }

		public boolean isPayrollFulltime() { return this == PayrollFulltime; }

		public boolean isPayrollBonus() { return this == PayrollBonus; }

		public boolean isOvertime() { return this == PayrollOvertime; }

		public boolean isAllowances() { return this == PayrollAllowances; }

		public boolean isPayrollPrize() { return this == PayrollPrize; }

		public boolean isWithholdingPayment() { return this == Withholding; }

		public boolean isAdvance() { return this == CashAdvance; }

		public boolean isOtherAllowances() { return this == PayrollOtherAllowances; }

		public boolean isTerminationPayment() { return this == Termination; }

		public boolean isVendors() { return this == Vendor; }
	}
}
