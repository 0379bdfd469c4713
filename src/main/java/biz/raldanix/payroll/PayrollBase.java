/*
 * Holds a payroll's label, closing and payment-creation audit fields, template flag and grouping
 * fields (employee type, currency, region) on top of the payment data inherited from PaymentInfo.
 * The label is its display text, its string form, the basis of sameAs and its natural order.
 * replica lets the superclass copy its own state first and then copies these fields onto the same
 * target. updateApprovalStatus does nothing until the payroll is closed.
 */
package biz.raldanix.payroll;

import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;

import java.util.Date;
import java.util.List;

public class PayrollBase extends PaymentInfo implements Comparable {

	private static final long serialVersionUID = 6437516561261341477L;
	/**
	 * The no-argument constructor reads this value each time it runs, so its keyType follows
	 * whatever ENTITY_ID holds at that moment.
	 */
	public static int ENTITY_ID = 4061;

	private String label;
	private boolean closed;

	private Date closedDate;
	private String closedBy;

	private Date paymentCreationDate;
	private String paymentCreatedBy;

	private boolean template;
	private String templateDescription;

	private String employeeType;
	private String currency;
	private String region;

	private boolean usingPreferredPayAccount;
	private boolean reOpenApprovedRequest;

	public PayrollBase() {
		keyType = new EntityType(ENTITY_ID);
	}

	/**
	 * The approval status, the active and deleted flags and the time period's label and dates go
	 * only to the superclass constructor.
	 */
	public PayrollBase(Long id, String label, Type type, //
			boolean closed, Date paymentCreationDate, String approvalStatus, //
			String currency, boolean active, boolean deleted, String periodLabel,
			Date periodBeginDate, Date periodEndDate) {

		super(id, active, deleted, periodLabel, periodBeginDate, periodEndDate,
				approvalStatus);

		this.label = label;
		// type is inherited, and this class has no setter for it, so this constructor is where it
		// gets set.
		this.type = type;
		this.closed = closed;
		this.paymentCreationDate = paymentCreationDate;

		this.currency = currency;

	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public Date getClosedDate() {
		return closedDate;
	}

	public void setClosedDate(Date closedDate) {
		this.closedDate = closedDate;
	}

	public String getClosedBy() {
		return closedBy;
	}

	public void setClosedBy(String closedBy) {
		this.closedBy = closedBy;
	}

	public Date getPaymentCreationDate() {
		return paymentCreationDate;
	}

	public void setPaymentCreationDate(Date paymentCreationDate) {
		this.paymentCreationDate = paymentCreationDate;
	}

	public String getPaymentCreatedBy() {
		return paymentCreatedBy;
	}

	public void setPaymentCreatedBy(String paymentCreatedBy) {
		this.paymentCreatedBy = paymentCreatedBy;
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public String getTemplateDescription() {
		return templateDescription;
	}

	public void setTemplateDescription(String templateDescription) {
		this.templateDescription = templateDescription;
	}

	public String getEmployeeType() {
		return employeeType;
	}

	public void setEmployeeType(String employeeType) {
		this.employeeType = employeeType;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public boolean isReOpenApprovedRequest() {
		return reOpenApprovedRequest;
	}

	public void setReOpenApprovedRequest(boolean reOpenApprovedRequest) {
		this.reOpenApprovedRequest = reOpenApprovedRequest;
	}

	public boolean isUsingPreferredPayAccount() {
		return usingPreferredPayAccount;
	}

	public void setUsingPreferredPayAccount(boolean usingPreferredPayAccount) {
		this.usingPreferredPayAccount = usingPreferredPayAccount;
	}

	@Override
	public void updateApprovalStatus() {
		// Open payrolls keep their current approval status and only closed ones let the superclass
		// recompute it.
		if (this.closed)
			super.updateApprovalStatus();
	}

	@Override
	public List relationships() {
		return super.relationships();
	}

	@Override
	public boolean sameAs(Databean databean) {
		boolean result = false;
		try {
			// Comparing toString values compares labels for two payroll objects; a null label on
			// the argument makes equals run on null, and that exception, like a null databean, is
			// swallowed so the result stays false.
			result = (databean.toString().equals(this.toString())) ? true : false;
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public Databean replica(Databean databean) {
		Databean dbf = null;

		// A Payment target gets only the superclass copy, so none of the payroll fields below are
		// set on it.
		if (databean != null && databean instanceof Payment) {
			dbf = super.replica(databean);
		}

		else {

			// Any other non-null target is cast to PayrollBase, so a different Databean type fails
			// here; with null, a fresh instance is filled, e.g. replica(null) returns a new
			// PayrollBase carrying this label and flags.
			if (databean != null)
				dbf = (PayrollBase) databean;
			else
				dbf = new PayrollBase();

			// The superclass copies its fields first, and the returned object then receives this
			// class's fields.
			PayrollBase dbr = (PayrollBase) super.replica(dbf);

			dbr.setLabel(this.label);
			dbr.setClosed(this.closed);
			dbr.setClosedDate(this.closedDate);
			dbr.setClosedBy(this.closedBy);

			dbr.setPaymentCreationDate(this.paymentCreationDate);
			dbr.setPaymentCreatedBy(this.paymentCreatedBy);

			dbr.setTemplate(this.template);
			dbr.setTemplateDescription(this.templateDescription);

			dbr.setRegion(this.region);
			dbr.setCurrency(this.currency);
			dbr.setEmployeeType(this.employeeType);
			dbr.setUsingPreferredPayAccount(this.usingPreferredPayAccount);
			dbr.setReOpenApprovedRequest(this.reOpenApprovedRequest);

			dbf = dbr;
		}

		return dbf;
	}

	public String getText() {
		return this.label;
	}

	public String getToString() {
		return this.toString();
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public int compareTo(Object another) {
		// The argument must be a PayrollBase, and this label must be non-null or the call throws.
		return this.label.compareTo(((PayrollBase) another).getLabel());
	}

}
