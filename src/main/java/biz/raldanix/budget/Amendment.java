/*
 * Tracks one budget amendment through approval, sealing and activation, and holds its behavior
 * settings, entry and starting balances. Approvals gather in a TreeSet created on first insert,
 * and every status query hands that collection to static Approval helpers. The accept, unaccept,
 * reject and unreject calls need a non-blank user and an approval already in the collection. Each
 * changes that approval in place and then writes an audit trail entry. Activation needs approval
 * and a seal first, while unseal, deactivate and undoActivation each check their own preconditions
 * before changing the seal or activation stamp.
 */
package biz.raldanix.budget;

import biz.raldanix.base.Approval;
import biz.raldanix.base.ApprovalException;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.DatedStamp;
import biz.raldanix.util.Money;

import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

/**
 * Budget amendment
 * 
 */
public class Amendment extends AuditableBean {

	/**
	 * Read once when the class loads to compute serialVersionUID, so 41 * 10087 = 413567; the
	 * constructor also builds the key type from it.
	 */
	public static int ENTITY_ID = 10087;

	public static final long serialVersionUID = 41 * ENTITY_ID;

	private String title;

	private Budget budget;

	private Map<String, Double> startingBalances;

	/**
	 * Matched case-insensitively against strict, relax and tracking by the isBehavior predicates;
	 * null or any other text makes all three false.
	 */
	private String behavior;

	private float behaviorRelaxFactor;

	/**
	 * Counts as sealed only when present and stamped; seal() replaces it with a fresh stamp and
	 * unseal() unsigns the existing one.
	 */
	private DatedStamp seal;

	/**
	 * Read three ways: stamped means activated; present, unstamped and with a by user means
	 * deactivated; null, or unstamped with no by user, means neither.
	 */
	private DatedStamp activatedStamp;

	/**
	 * Changed only through its setter here; isFirstActivation reads zero as no prior activation.
	 */
	private int activationCounter;

	/**
	 * Plain amount with no currency; getActivationTotal pairs it with the budget's currency code.
	 */
	private double activationTotalAmount;

	private AmendmentEntry entry;

	private Collection<Approval> approvals;

	public Amendment() {
		keyType = new EntityType(ENTITY_ID);
	}

	public Budget getBudget() {
		return budget;
	}

	public void setBudget(Budget budget) {
		this.budget = budget;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBehavior() {
		return behavior;
	}

	public void setBehavior(String behavior) {
		this.behavior = behavior;
	}

	public boolean isBehaviorStrict() {
		// The literal is the receiver, so a null behavior returns false instead of throwing.
		return "strict".equalsIgnoreCase(behavior);
	}

	public boolean isBehaviorRelax() {
		return "relax".equalsIgnoreCase(behavior);
	}

	public boolean isBehaviorTracking() {
		return "tracking".equalsIgnoreCase(behavior);
	}

	public float getBehaviorRelaxFactor() {
		return behaviorRelaxFactor;
	}

	public void setBehaviorRelaxFactor(float behaviorRelaxFactor) {
		this.behaviorRelaxFactor = behaviorRelaxFactor;
	}

	public Map<String, Double> getStartingBalances() {
		return startingBalances;
	}

	public void setStartingBalances(Map<String, Double> startingBalances) {
		this.startingBalances = startingBalances;
	}

	public AmendmentEntry getEntry() {
		return entry;
	}

	public void setEntry(AmendmentEntry entry) {
		this.entry = entry;
	}

	public boolean isActivated() {
		return activatedStamp != null && activatedStamp.isStamped();
	}

	public boolean isDeactivated() {
		return activatedStamp != null && !activatedStamp.isStamped()
				&& activatedStamp.getBy() != null;
	}

	public double getActivationTotalAmount() {
		return activationTotalAmount;
	}

	public void setActivationTotalAmount(double activationTotalAmount) {
		this.activationTotalAmount = activationTotalAmount;
	}

	public Money getActivationTotal() {
		// Needs budget to be set; for example 1500.0 with a budget in EUR yields a Money of 1500.0
		// EUR.
		return new Money(activationTotalAmount, budget.getCurrencyCode());
	}

	public int getActivationCounter() {
		return activationCounter;
	}

	public void setActivationCounter(int activationCounter) {
		this.activationCounter = activationCounter;
	}

	public boolean isFirstActivation() {
		return activationCounter == 0;
	}

	public DatedStamp getActivatedStamp() {
		return activatedStamp;
	}

	public void setActivatedStamp(DatedStamp activatedStamp) {
		this.activatedStamp = activatedStamp;
	}

	public boolean isSealed() {
		return seal != null && seal.isStamped();
	}

	public DatedStamp getSeal() {
		return seal;
	}

	public void setSeal(DatedStamp seal) {
		this.seal = seal;
	}

	public Collection<Approval> getApprovals() {
		return approvals;
	}

	public void setApprovals(Collection<Approval> approvals) {
		this.approvals = approvals;
	}

	public String getApprovalsAsHtml() {
		return Approval.asHtml(this.approvals);
	}

	/**
	 * Creates the TreeSet on first use, so approvals are kept in their natural order and one that
	 * compares equal to an existing entry is not added twice.
	 */
	public void insert(Approval approval) {
		if (this.approvals == null) {
			this.approvals = new TreeSet<Approval>();
		}
		this.approvals.add(approval);
	}

	public boolean isRejected() {
		return Approval.isRejected(this.approvals);
	}

	public boolean isApproved() {
		return Approval.isAccepted(this.approvals);
	}

	public boolean isApprovalStarted() {
		return Approval.isApprovalStarted(this.approvals);
	}

	public String getApprovalStatus() {
		return Approval.getStatus(this.approvals);
	}

	/**
	 * The user check runs before the membership check, and contains on a TreeSet matches by
	 * compareTo; the audit trail entry is written only after approval.accept returns.
	 */
	public void accept(Approval approval, String user)
			throws ApprovalException, IsManUserMissingException {
		if (ConvertUtils.isBlank(user)) {
			throw new IsManUserMissingException();
		}
		if (this.approvals.contains(approval)) {
			approval.accept(user);
			insertAuditTrail(user, AuditTrailMessages.APPROVAL_ACCEPTED);
		} else {
			throw new ApprovalException();
		}
	}

	/**
	 * The user is recorded only in the audit trail, since approval.unaccept takes no user.
	 */
	public void unaccept(Approval approval, String user)
			throws ApprovalException, IsManUserMissingException {
		if (ConvertUtils.isBlank(user)) {
			throw new IsManUserMissingException();
		}
		if (this.approvals.contains(approval)) {
			approval.unaccept();
			insertAuditTrail(user, AuditTrailMessages.APPROVAL_ACCEPTED_UNDONE);
		} else {
			throw new ApprovalException();
		}
	}

	public void reject(Approval approval, String user)
			throws ApprovalException, IsManUserMissingException {
		if (ConvertUtils.isBlank(user)) {
			throw new IsManUserMissingException();
		}
		if (this.approvals.contains(approval)) {
			approval.reject(user);
			insertAuditTrail(user, AuditTrailMessages.APPROVAL_REJECTED);
		} else {
			throw new ApprovalException();
		}
	}

	public void unreject(Approval approval, String user)
			throws ApprovalException, IsManUserMissingException {
		if (ConvertUtils.isBlank(user)) {
			throw new IsManUserMissingException();
		}
		if (this.approvals.contains(approval)) {
			approval.unreject();
			insertAuditTrail(user, AuditTrailMessages.APPROVAL_REJECTED_UNDONE);
		} else {
			throw new ApprovalException();
		}
	}

	/**
	 * Overwrites any earlier seal without checking approval or the current seal state.
	 */
	public void seal(String user) throws IsManUserMissingException {
		if (ConvertUtils.isBlank(user)) {
			throw new IsManUserMissingException();
		}
		this.seal = DatedStamp.getStampedInstance(user);
	}

	/**
	 * Checks run in a fixed order: activated, approval, then seal, then user. An unapproved amendment reports
	 * "not approved" even when the user is blank.
	 */
	public void activate(String user)
			throws BudgetNotApprovedException, BudgetNotSealedException,
			IsManUserMissingException, BudgetActivatedException {

		if (isActivated()) {
			throw new BudgetActivatedException();
		}

		if (!isApproved()) {
			throw new BudgetNotApprovedException();
		}

		if (!isSealed()) {
			throw new BudgetNotSealedException();
		}

		if (ConvertUtils.isBlank(user)) {
			throw new IsManUserMissingException();
		}

		// With a null entry every guard can pass yet nothing is stamped, so isActivated stays
		// false; otherwise the entry is activated before the amendment's own stamp is set.
		if (entry != null) {
			entry.activate(user);
			this.activatedStamp = DatedStamp.getStampedInstance(user);
		}
	}

	/**
	 * Once deactivated, the seal can no longer be removed; the guards run in the order activated,
	 * deactivated, sealed, then user.
	 */
	public void unseal(String user) throws IsManUserMissingException, BudgetActivatedException,
			BudgetNotSealedException, BudgetDeactivatedException {
		if (isActivated()) {
			throw new BudgetActivatedException();
		}
		if (isDeactivated()) {
			throw new BudgetDeactivatedException();
		}
		if (!isSealed()) {
			throw new BudgetNotSealedException();
		}
		if (ConvertUtils.isBlank(user)) {
			throw new IsManUserMissingException();
		}
		this.seal.unsign(user);
	}

	/**
	 * Unsigns the existing stamp instead of clearing it, which gives the state isDeactivated looks
	 * for when the stamp keeps a by user.
	 */
	public void deactivate(String user) throws BudgetNotActivatedException, IsManUserMissingException {
		if (!isActivated()) {
			throw new BudgetNotActivatedException();
		}
		if (ConvertUtils.isBlank(user)) {
			throw new IsManUserMissingException();
		}
		this.activatedStamp.unsign(user);
	}

	public void undoActivation(String user) throws BudgetNotActivatedException, IsManUserMissingException,
			BudgetExpensesBegunException, BudgetPeriodActivatedException {
		if (!isActivated()) {
			throw new BudgetNotActivatedException();
		}
		if (ConvertUtils.isBlank(user)) {
			throw new IsManUserMissingException();
		}
		// Needs budget and its fiscal period to be set; an activated fiscal period blocks the
		// undo.
		if (this.budget.getFiscalPeriod().isActivated()) {
			throw new BudgetPeriodActivatedException();
		}
		// Uses reset where deactivate uses unsign; the user is checked above but not passed to the
		// stamp.
		this.activatedStamp.reset();
	}
}
