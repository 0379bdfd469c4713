package biz.raldanix.budget;

import biz.raldanix.account.CurrencyExchange;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Approval;
import biz.raldanix.base.ApprovalException;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Department;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.DatedStamp;
import biz.raldanix.util.Money;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * <p>
 * The Budget is defined over one fiscal TimePeriod and is made of Worksheets
 * whose entries are totalled by nature (revenue, expense, investment,
 * amortization) and by city.
 * </p>
 * <p>
 * A budget can only be sealed once all its worksheets are sealed, and can
 * only be activated once approved and sealed.
 * </p>
 * <p>
 * The Budget behavior (strict, relax, tracking) is marked in code by the
 * {@code @behavior} tag.
 * </p>
 */
public class Budget extends AuditableBean {
	private static final long serialVersionUID = 7685520844708939426L;

	/** Unique EntityType Identifier for this entity. */
	public static int ENTITY_ID = 10080;

	/** Budget behavior values. */
	public static final String BEHAVIOR_STRICT = "strict";
	public static final String BEHAVIOR_RELAX = "relax";
	public static final String BEHAVIOR_TRACKING = "tracking";
	public static final String GROUPED_ENTRY_CITY = "city";
	public static final String GROUPED_ENTRY_NATURE = "nature";
	public static final String GROUPED_ENTRY_DESCRIPTION = "description";
	public static final String GROUPED_ENTRY_NUMBER = "number";
	public static final String GROUPED_ENTRY_AMOUNTS = "amounts";
	public static final String GROUPED_ENTRY_TOTAL = "total";
	public static final String GROUPED_ENTRY_TOTAL_BALANCE = "balance";
	public static final String GROUPED_ENTRY_DEPARTMENT = "department";

	/** Lazy property worksheets */
	public static final String LAZY_WORKSHEETS = "worksheets";

	/** Lazy property worksheets.entries */
	public static final String LAZY_WORKSHEETS_ENTRIES = "worksheets.entries";

	/** Lazy property worksheets.entries.periodicValues */
	public static final String LAZY_WORKSHEETS_ENTRIES_PERIODICVALUES = "worksheets.entries.periodicValues";

	/** Lazy property approvals */
	public static final String LAZY_APPROVALS = "approvals";

	/** Lazy property fiscalPeriod */
	public static final String LAZY_FISCALPERIOD = "fiscalPeriod";

	// @behavior
	private String behavior;
	private float behaviorRelaxFactor;

	private String currencyCode;
	private String title;
	private TimePeriod fiscalPeriod;
	private float refExchangeRate;
	private byte[] introLetter;
	private DatedStamp seal;
	private DatedStamp activatedStamp;
	private int activationCounter;
	private double activationTotalAmount;
	private Map<String,Double> startingBalances;
	private Collection<Approval> approvals;
	private Collection<Worksheet> worksheets;

	/**
	 * Sets the budget entity type.
	 */
	public Budget() {
		super();
		// The entity type is set here, so that insert(Worksheet) can give each added worksheet
		// this budget's type as its parent type.
		keyType = new EntityType(ENTITY_ID);
	}

	/**
	 * @return this budget.
	 */
	public Budget getBudget() {
		return this;
	}

	public String getBehavior() {
		return behavior;
	}

	public void setBehavior(String behavior) {
		this.behavior = behavior;
	}

	public boolean isBehaviorStrict() {
		return Budget.BEHAVIOR_STRICT.equalsIgnoreCase(behavior);
	}

	public boolean isBehaviorRelax() {
		return Budget.BEHAVIOR_RELAX.equalsIgnoreCase(behavior);
	}

	public boolean isBehaviorTracking() {
		return Budget.BEHAVIOR_TRACKING.equalsIgnoreCase(behavior);
	}

	public float getBehaviorRelaxFactor() {
		return behaviorRelaxFactor;
	}

	public void setBehaviorRelaxFactor(float behaviorRelaxFactor) {
		this.behaviorRelaxFactor = behaviorRelaxFactor;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the fiscal period
	 */
	public TimePeriod getFiscalPeriod() {
		return fiscalPeriod;
	}

	/**
	 * @param dates
	 *            the fiscal period to set
	 */
	public void setFiscalPeriod(TimePeriod dates) {
		this.fiscalPeriod = dates;
	}

	/**
	 * @return the currencyCode
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * @param currencyCode
	 *            the currencyCode to set
	 */
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public Map<String,Double> getStartingBalances() {
		return startingBalances;
	}

	public void setStartingBalances(Map<String,Double> startingBalances) {
		this.startingBalances = startingBalances;
	}

	/**
	 * @return the refExchangeRate
	 */
	public float getRefExchangeRate() {
		return refExchangeRate;
	}

	/**
	 * @param refExchangeRate
	 *            the refExchangeRate to set
	 */
	public void setRefExchangeRate(float refExchangeRate) {
		this.refExchangeRate = refExchangeRate;
	}

	/**
	 * @return the introLetter
	 */
	public byte[] getIntroLetter() {
		return introLetter;
	}

	/**
	 * @param introLetter
	 *            the introLetter to set
	 */
	public void setIntroLetter(byte[] introLetter) {
		this.introLetter = introLetter;
	}

	/**
	 * @return the worksheets
	 */
	public Collection<Worksheet> getWorksheets() {
		return worksheets;
	}

	/**
	 * @param worksheets
	 *            the worksheets to set
	 */
	public void setWorksheets(Collection<Worksheet> worksheets) {
		this.worksheets = worksheets;
	}

	/**
	 * Answers the worksheets of this budget sorted by Worksheet.compareTo().
	 * 
	 * @return sorted collection of Worksheet
	 */
	public Collection<Worksheet> getWorksheetsSorted() {
		ArrayList<Worksheet> wss = new ArrayList<Worksheet>();
		if (worksheets != null) {
			wss.addAll(worksheets);
			try {
				// Sorts a copy. The order of the worksheets collection itself is never changed.
				Collections.sort(wss);
			} catch (Exception e) {
				// If sorting throws, an empty list is returned instead of a partial one. Callers
				// see the same result as for a budget with no worksheets.
				wss = new ArrayList<Worksheet>();
				e.printStackTrace();
			}
		}
		return wss;
	}

	/**
	 * Adds the worksheet unless it is already within this budget.
	 * 
	 * @param worksheet
	 */
	public void insert(Worksheet worksheet) {
		if (worksheet != null) {
			if (worksheets == null) {
				// The collection is created as a TreeSet, so Worksheet must be comparable.
				worksheets = new TreeSet<Worksheet>();
			}
			// Duplicates are detected with sameAs before adding. The TreeSet alone relies on
			// compareTo. The parent type is set only on worksheets that are actually added.
			if (!has(worksheet)) {
				worksheet.setParentType(getKeyType());
				worksheets.add(worksheet);
			}
		}
	}

	/**
	 * @param worksheet
	 * @return true if worksheet is already within this budget.
	 */
	public boolean has(Worksheet worksheet) {
		boolean result = false;
		if (worksheet != null && worksheets != null && !worksheets.isEmpty()) {
			for (Worksheet w : worksheets) {
				// Only the first matching worksheet matters, so the loop stops there.
				if (worksheet.sameAs(w)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * @return collection of all entries from all worksheets.
	 */
	public Collection<Entry> getAllEntries() {
		Collection<Entry> entries = new ArrayList<Entry>();
		if (worksheets == null) return entries;
		// Entries come out in worksheet order, then in each worksheet's own entry order.
		for (Worksheet ws : getWorksheetsSorted()) {
			if (ws.getEntries() != null) entries.addAll(ws.getEntriesSorted());
		}
		return entries;
	}

	/**
	 * @return collection of all entries containing revenue as natureId from all
	 *         worksheets.
	 */
	public Collection<Entry> getAllRevenueEntries() {
		Collection<Entry> entries = new ArrayList<Entry>();
		if (worksheets == null) return entries;
		for (Worksheet ws : getWorksheetsSorted()) {
			if (ws.isNatureRevenue() && ws.getEntries() != null) {
				for (Entry e : ws.getEntriesSorted())
					entries.add(e);
			}
		}
		return entries;
	}

	/**
	 * @return collection of all entries containing expense as natureId from all
	 *         worksheets.
	 */
	public Collection<Entry> getAllExpenseEntries() {
		Collection<Entry> entries = new ArrayList<Entry>();
		if (worksheets == null) return entries;
		for (Worksheet ws : getWorksheetsSorted()) {
			if (ws.isNatureExpense() && ws.getEntries() != null)
				entries.addAll(ws.getEntriesSorted());
		}
		return entries;
	}

	/**
	 * @return collection of all entries containing amortization as natureId
	 *         from all worksheets.
	 */
	public Collection<Entry> getAllAmortizationEntries() {
		Collection<Entry> entries = new ArrayList<Entry>();
		if (worksheets == null) return entries;
		for (Worksheet ws : getWorksheetsSorted()) {
			if (ws.isNatureAmortization() && ws.getEntries() != null)
				entries.addAll(ws.getEntriesSorted());
		}
		return entries;
	}

	/**
	 * @return collection of all entries containing investment as natureId
	 *         from all worksheets.
	 */
	public Collection<Entry> getAllInvestmentEntries() {
		Collection<Entry> entries = new ArrayList<Entry>();
		if (worksheets == null) return entries;
		for (Worksheet ws : getWorksheetsSorted()) {
			if (ws.isNatureInvestment() && ws.getEntries() != null)
				entries.addAll(ws.getEntriesSorted());
		}
		return entries;
	}

	/**
	 * @return total of all worksheets containing entries with revenue as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getRevenueTotal() throws IsManTypeConversionException {
		return getRevenueTotal(null);
	}

	/**
	 * @param city 
	 * @return total of all worksheets containing entries with revenue as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getRevenueTotal(String city) throws IsManTypeConversionException {
		Money total = new Money();
		if (worksheets != null) {
			for (Worksheet ws : worksheets) {
				// A null city means all cities. Otherwise the worksheet city must equal the
				// argument exactly.
				if (ws.isNatureRevenue() && ws.getEntries() != null && (city == null || city.equals(ws.getCity()))) total.add(ws.getEntriesTotal());
			}
		}
		return total;
	}

	/**
	 * @return balance of all worksheets containing entries with revenue as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getRevenueTotalBalance() throws IsManTypeConversionException {
		return getRevenueTotalBalance(null);
	}

	/**
	 * @return balance of all worksheets containing entries with revenue as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getRevenueTotalBalance(String city) throws IsManTypeConversionException {
		Money total = new Money();
		if (worksheets != null) {
			for (Worksheet ws : worksheets) {
				if (ws.isNatureRevenue() && ws.getEntries() != null && (city == null || city.equals(ws.getCity())))
					total.add(ws.getEntriesTotalBalance());
			}
		}
		return total;
	}

	/**
	 * @return total of all worksheets containing entries with investment as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getInvestmentTotal() throws IsManTypeConversionException {
		return getInvestmentTotal(null);
	}

	/**
	 * @return total of all worksheets containing entries with investment as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getInvestmentTotal(String city) throws IsManTypeConversionException {
		Money total = new Money();
		if (worksheets != null) {
			for (Worksheet ws : worksheets) {
				if (ws.isNatureInvestment() && ws.getEntries() != null && (city == null || city.equals(ws.getCity())))
					total.add(ws.getEntriesTotal());
			}
		}
		return total;
	}

	/**
	 * @return balance of all worksheets containing entries with investment as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getInvestmentTotalBalance() throws IsManTypeConversionException {
		return getInvestmentTotalBalance(null);
	}

	/**
	 * @return balance of all worksheets containing entries with investment as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getInvestmentTotalBalance(String city) throws IsManTypeConversionException {
		Money total = new Money();
		if (worksheets != null) {
			for (Worksheet ws : worksheets) {
				if (ws.isNatureInvestment() && ws.getEntries() != null && (city == null || city.equals(ws.getCity()))) {
					total.add(ws.getEntriesTotalBalance());
				}
			}
		}
		return total;
	}

	/**
	 * @return total of all worksheets containing entries with expense as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getExpenseTotal() throws IsManTypeConversionException {
		return getExpenseTotal(null);
	}

	/**
	 * @return total of all worksheets containing entries with expense as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getExpenseTotal(String city) throws IsManTypeConversionException {
		Money total = new Money();
		if (worksheets != null) {
			for (Worksheet ws : worksheets) {
				if (ws.isNatureExpense() && ws.getEntries() != null && (city == null || city.equals(ws.getCity()))) {
					total.add(ws.getEntriesTotal());
				}
			}
		}
		return total;
	}

	/**
	 * @return balance of all worksheets containing entries with expense as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getExpenseTotalBalance() throws IsManTypeConversionException {
		return getExpenseTotalBalance(null);
	}

	/**
	 * @return balance of all worksheets containing entries with expense as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getExpenseTotalBalance(String city) throws IsManTypeConversionException {
		Money total = new Money();
		if (worksheets != null) {
			for (Worksheet ws : worksheets) {
				if (ws.isNatureExpense() && ws.getEntries() != null && (city == null || city.equals(ws.getCity()))) {
					total.add(ws.getEntriesTotalBalance());
				}
			}
		}
		return total;
	}

	/**
	 * @return total of all worksheets containing entries with amortization as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getAmortizationTotal() throws IsManTypeConversionException {
		return getAmortizationTotal(null);
	}

	/**
	 * @return total of all worksheets containing entries with amortization as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getAmortizationTotal(String city) throws IsManTypeConversionException {
		Money total = new Money();
		if (worksheets != null) {
			for (Worksheet ws : worksheets) {
				if (ws.isNatureAmortization() && ws.getEntries() != null && (city == null || city.equals(ws.getCity()))) {
					total.add(ws.getEntriesTotal());
				}
			}
		}
		return total;
	}

	/**
	 * @return balance of all worksheets containing entries with amortization as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getAmortizationTotalBalance() throws IsManTypeConversionException {
		return getAmortizationTotalBalance(null);
	}

	/**
	 * @return balance of all worksheets containing entries with amortization as
	 *         natureId.
	 * @throws IsManTypeConversionException 
	 */
	public Money getAmortizationTotalBalance(String city) throws IsManTypeConversionException {
		Money total = new Money();
		if (worksheets != null) {
			for (Worksheet ws : worksheets) {
				if (ws.isNatureAmortization() && ws.getEntries() != null && (city == null || city.equals(ws.getCity()))) {
					total.add(ws.getEntriesTotalBalance());
				}
			}
		}
		return total;
	}

	/**
	 * @return true if activation stamp is stamped.
	 */
	public boolean isActivated() {
		return activatedStamp != null && activatedStamp.isStamped();
	}

	/**
	 * @return true if activation stamp is not stamped but still has a by, i.e.
	 *         the budget was deactivated.
	 */
	public boolean isDeactivated() {
		// Tells a deactivated budget apart from one never activated. Both are unstamped, but only
		// the deactivated one keeps an actor.
		return activatedStamp != null && !activatedStamp.isStamped() && activatedStamp.getBy() != null;
	}

	/**
	 * @return expense total recorded at first activation.
	 */
	public double getActivationTotalAmount() {
		return activationTotalAmount;
	}

	/**
	 * @param activationTotalAmount
	 */
	public void setActivationTotalAmount(double activationTotalAmount) {
		this.activationTotalAmount = activationTotalAmount;
	}

	/**
	 * @return Activation total in the budget currency.
	 */
	public Money getActivationTotal() {
		return new Money(activationTotalAmount, currencyCode);
	}

	/**
	 * @return 0 default (not activated), 1 just activated, 2 once deactivated
	 *         and activated again and etc..
	 */
	public int getActivationCounter() {
		return activationCounter;
	}

	public void setActivationCounter(int activationNumber) {
		this.activationCounter = activationNumber;
	}

	/**
	 * @return true when activation counter is 0;
	 */
	public boolean isFirstActivation() {
		// Checks the counter, not the stamp. After undoActivation the counter is back to 0, so the
		// next activation counts as a first one again.
		return activationCounter == 0;
	}

	/**
	 * @return the activated
	 */
	public DatedStamp getActivatedStamp() {
		return activatedStamp;
	}

	/**
	 * @param activated
	 *            the activated to set
	 */
	public void setActivatedStamp(DatedStamp activated) {
		this.activatedStamp = activated;
	}

	/**
	 * @return the sealed
	 */
	public boolean isSealed() {
		return seal != null && seal.isStamped();
	}

	/**
	 * @return the seal
	 */
	public DatedStamp getSeal() {
		return seal;
	}

	/**
	 * @param seal
	 *            the seal to set
	 */
	public void setSeal(DatedStamp seal) {
		this.seal = seal;
	}

	/**
	 * @return a collection of approvals.
	 */
	public Collection<Approval> getApprovals() {
		return approvals;
	}

	/**
	 * @param approvals
	 */
	public void setApprovals(Collection<Approval> approvals) {
		this.approvals = approvals;
	}

	/**
	 * @return an html string that represents each approval in the list.
	 */
	public String getApprovalsAsHtml() {
		return Approval.asHtml(approvals);
	}

	/**
	 * @param approval
	 */
	public void insert(Approval approval) {
		if (approval != null) {
			if (approvals == null) {
				approvals = new ArrayList<Approval>();
			}
			// No duplicate check is made, so the same approval can be inserted twice.
			approvals.add(approval);
		}
	}

	/**
	 * @return true if the collection of approvals contains at least one
	 *         rejected Approval.
	 */
	public boolean isRejected() {
		return Approval.isRejected(approvals);
	}

	/**
	 * @return true if the collection of approvals contains at least one
	 *         accepted Approval, and only accepted Approvals.
	 */
	public boolean isApproved() {
		return Approval.isAccepted(approvals);
	}

	/**
	 * @return true is at least one approval exists and has been accepted (ok or
	 *         rejected). False means we are still pending.
	 */
	public boolean isApprovalStarted() {
		return Approval.isApprovalStarted(approvals);
	}

	public String getApprovalStatus() {
		return Approval.getStatus(approvals);
	}

	/**
	 * Accepts one Approval in the collection.
	 * 
	 * @param approval
	 * @param by
	 * @throws ApprovalException
	 * @throws IsManUserMissingException
	 */
	public void accept(Approval approval, String by) throws ApprovalException, IsManUserMissingException {
		if (ConvertUtils.isBlank(by)) throw new IsManUserMissingException();
		// Membership relies on Approval.equals. The approval's state is changed first, then the
		// audit trail records the action.
		if (approvals.contains(approval)) {
			approval.accept(by);
			insertAuditTrail(by, AuditTrailMessages.APPROVAL_ACCEPTED);
		} else {
			throw new ApprovalException();
		}
	}

	/**
	 * Unaccepts the Approval object.
	 * 
	 * @param approval
	 * @param by
	 * @throws ApprovalException
	 * @throws IsManUserMissingException
	 */
	public void unaccept(Approval approval, String by) throws ApprovalException, IsManUserMissingException {
		if (ConvertUtils.isBlank(by)) throw new IsManUserMissingException();
		if (approvals.contains(approval)) {
			approval.unaccept();
			insertAuditTrail(by, AuditTrailMessages.APPROVAL_ACCEPTED_UNDONE);
		} else {
			throw new ApprovalException();
		}
	}

	/**
	 * Rejects one of the approvals in the list.
	 * 
	 * @param approval
	 * @param by
	 * @throws ApprovalException
	 * @throws IsManUserMissingException
	 */
	public void reject(Approval approval, String by) throws ApprovalException, IsManUserMissingException {
		if (ConvertUtils.isBlank(by)) throw new IsManUserMissingException();
		if (approvals.contains(approval)) {
			approval.reject(by);
			insertAuditTrail(by, AuditTrailMessages.APPROVAL_REJECTED);
		} else {
			throw new ApprovalException();
		}
	}

	/**
	 * Unrejects the Approval object.
	 * 
	 * @param approval
	 * @param by
	 * @throws ApprovalException
	 * @throws IsManUserMissingException
	 */
	public void unreject(Approval approval, String by) throws ApprovalException, IsManUserMissingException {
		if (ConvertUtils.isBlank(by)) throw new IsManUserMissingException();
		if (approvals.contains(approval)) {
			approval.unreject();
			insertAuditTrail(by, AuditTrailMessages.APPROVAL_REJECTED_UNDONE);
		} else {
			throw new ApprovalException();
		}
	}

	/**
	 * @param by
	 * @throws IsManUserMissingException
	 * @throws BudgetSealedException
	 * @throws BudgetWorksheetsNotSealedException
	 */
	public void seal(String by) throws IsManUserMissingException, BudgetSealedException,
			BudgetWorksheetsNotSealedException {
		if (ConvertUtils.isBlank(by)) throw new IsManUserMissingException();
		if (isSealed()) throw new BudgetSealedException();
		// A budget with no worksheets can be sealed. Otherwise every worksheet must already be
		// sealed.
		if (worksheets != null) {
			for (Worksheet worksheet : worksheets) {
				if (!worksheet.isSealed()) throw new BudgetWorksheetsNotSealedException();
			}
		}
		seal = DatedStamp.getStampedInstance(by);
		insertAuditTrail(by, "audittrail.budget.sealed");
	}

	public void unseal(String by) throws IsManUserMissingException, BudgetActivatedException, BudgetNotSealedException,
			BudgetDeactivatedException {
		// Refused while activated, and also once deactivated. Only a budget that was never
		// activated, or whose activation was undone, can be unsealed.
		if (isActivated()) throw new BudgetActivatedException();
		if (isDeactivated()) throw new BudgetDeactivatedException();
		if (!isSealed()) throw new BudgetNotSealedException();
		if (ConvertUtils.isBlank(by)) throw new IsManUserMissingException();
		// The seal object is kept and overwritten. After unsealing, its actor and date record who
		// unsealed the budget and when.
		seal.setStamped(false);
		seal.setBy(by);
		seal.setDate(Calendar.getInstance().getTime());
		insertAuditTrail(by, "audittrail.budget.unsealed");
	}

	/**
	 * Activates every worksheet and stamps the budget. The budget must be
	 * approved and sealed; nothing happens when it has no worksheet.
	 * 
	 * @param by
	 *            actor entity key of the action
	 * @throws IsManException
	 * @throws BudgetNotSealedException
	 * @throws IsManUserMissingException
	 * @throws BudgetActivatedException
	 */
	public void activate(String by) throws IsManException, BudgetNotSealedException, IsManUserMissingException,
			BudgetActivatedException {
		// The checks run in this order: already activated, then approved, then sealed, then the
		// actor. The first condition that fails decides the exception.
		if (isActivated()) throw new BudgetActivatedException();
		if (!isApproved()) throw new BudgetNotApprovedException();
		if (!isSealed()) throw new BudgetNotSealedException();
		if (ConvertUtils.isBlank(by)) throw new IsManUserMissingException();
		// With no worksheet, nothing changes. There is no stamp, no counter increment and no audit
		// entry.
		if (worksheets != null && !worksheets.isEmpty()) {
			for (Worksheet ws : worksheets) {
				// Worksheets are activated before the budget is stamped. If one throws, the budget
				// stamp and counter are left untouched.
				ws.activate(by);
			}
			// The counter is 0 only before the first activation, or after undoActivation. Only
			// that path creates a new stamp and records the expense total.
			if (isFirstActivation()) {
				activatedStamp = DatedStamp.getStampedInstance(by);
				activationTotalAmount = getExpenseTotal().getAmount();
				insertAuditTrail(by, "audittrail.budget.activated");
			} else {
				// On reactivation the existing stamp is signed again. activationTotalAmount keeps
				// the value recorded at the first activation.
				activatedStamp.sign(by);
				insertAuditTrail(by, "audittrail.budget.reactivated");
			}
			activationCounter++;
		}
	}

	/**
	 * Deactivates the budget : deactivates all worksheets and unsigns the
	 * activation stamp, keeping who made the action.
	 * 
	 * @param by
	 * @throws BudgetNotActivatedException
	 * @throws IsManUserMissingException
	 */
	public void deactivate(String by) throws BudgetNotActivatedException, IsManUserMissingException {
		if (!isActivated()) throw new BudgetNotActivatedException();
		if (ConvertUtils.isBlank(by)) throw new IsManUserMissingException();
		for (Worksheet worksheet : worksheets) {
			worksheet.deactivate(by);
		}
		// Unsigning keeps the actor on the stamp. isDeactivated then answers true, and unseal is
		// refused from that point on.
		activatedStamp.unsign(by);
		insertAuditTrail(by, "audittrail.budget.deactivated");
	}

	/**
	 * Undoes the activation of every worksheet, resets the activation stamp
	 * and the activation counter. Refused while the fiscal period is
	 * activated.
	 * 
	 * @param by
	 * @throws BudgetNotActivatedException
	 * @throws IsManUserMissingException
	 * @throws BudgetExpensesBegunException
	 * @throws BudgetPeriodActivatedException
	 */
	public void undoActivation(String by) throws BudgetNotActivatedException, IsManUserMissingException,
			BudgetExpensesBegunException, BudgetPeriodActivatedException {
		if (!isActivated()) throw new BudgetNotActivatedException();
		if (ConvertUtils.isBlank(by)) throw new IsManUserMissingException();
		// Refused while the fiscal period is activated, before any worksheet is touched.
		if (fiscalPeriod.isActivated()) throw new BudgetPeriodActivatedException();
		for (Worksheet worksheet : worksheets) {
			worksheet.undoActivation(by);
		}
		// The counter goes back to 0, so the next activate takes the first-activation path and
		// records the expense total again.
		activatedStamp.reset();
		activationCounter = 0;
		insertAuditTrail(by, "audittrail.budget.undoactivation");
	}

	/**
	 * @return true as long as no entry has started its expenses.
	 */
	public boolean isActivationReversable() {
		boolean reversable = true;
		if (worksheets != null) {
			for (Worksheet w : worksheets) {
				if (w.getEntries() != null) {
					// The loop stops at the first entry whose expenses have started. Once
					// reversable is false, later worksheets add no iterations. With no worksheets
					// or no entries, the result is true.
					for (Iterator<Entry> it = w.getEntries().iterator(); it.hasNext() && reversable;) {
						reversable = !it.next().expensesStarted();
					}
				}
			}
		}
		return reversable;
	}

	/**
	 * @return sum of the entries balance of every worksheet that is not a
	 *         revenue worksheet.
	 */
	public double getTotalBalanceAmount() {
		// Revenue worksheets are left out. Every other nature is summed as a raw double in no
		// particular currency check.
		double total = 0d;
		if (worksheets != null) {
			for (Worksheet ws : worksheets) {
				if (!ws.isNatureRevenue()) {
					total += ws.getEntriesTotalBalanceAmount();
				}
			}
		}
		return total;
	}

	public Money getTotalBalance() {
		return new Money(getTotalBalanceAmount(), currencyCode);
	}

	/**
	 * @return total of all worksheets taken into account.
	 * @throws IsManTypeConversionException 
	 */
	public Money getGrandTotal() throws IsManTypeConversionException {
		return getGrandTotal(null);
	}

	/**
	 * @return total of all worksheets taken into account.
	 * @throws IsManTypeConversionException 
	 */
	public Money getGrandTotal(String city) throws IsManTypeConversionException {
		// Starting balance plus revenue, minus expense, investment and amortization. A null city
		// uses the sum of all starting balances and every city's worksheets. For example, 1000 +
		// 500 - 300 - 100 - 50 = 1050.
		return new Money((city == null ? getStartingBalanceTotal().getAmount() : getStartingBalance(city).getAmount()) + getRevenueTotal(city).getAmount() - getExpenseTotal(city).getAmount() - getInvestmentTotal(city).getAmount() - getAmortizationTotal(city).getAmount(), currencyCode);
	}

	/**
	 * @return balance of all worksheets taken into account.
	 * @throws IsManTypeConversionException 
	 */
	public Money getGrandTotalBalance() throws IsManTypeConversionException {
		return getGrandTotalBalance(null);
	}

	/**
	 * @return starting balance plus revenue balance, minus expense, investment
	 *         and amortization balances.
	 * @throws IsManTypeConversionException 
	 */
	public Money getGrandTotalBalance(String city) throws IsManTypeConversionException {
		// Same formula as getGrandTotal, but built from entry balances instead of entry totals.
		return new Money((city == null ? getStartingBalanceTotal().getAmount() : getStartingBalance(city).getAmount()) + getRevenueTotalBalance(city).getAmount() - getExpenseTotalBalance(city).getAmount() - getInvestmentTotalBalance(city).getAmount() - getAmortizationTotalBalance(city).getAmount(), currencyCode);
	}

	/**
	 * @return sum of all starting balances.
	 */
	public Money getStartingBalanceTotal() {
		// Each map value is added as is, taken to be in the budget currency.
		Double total = Double.valueOf(0d);
		if (startingBalances != null) {
			for (Map.Entry<String, Double> e : startingBalances.entrySet()) {
				total += e.getValue();
			}
		}
		return Money.getInstance(total.doubleValue(), currencyCode);
	}

	/**
	 * @param city
	 * @return starting balance of the city, zero when there is none.
	 */
	public Money getStartingBalance(String city) {
		Money balance = new Money();
		// A null city, a missing city or a null value gives a freshly created Money.
		if (startingBalances != null && city != null && startingBalances.containsKey(city)) {
			Double cityBalance = startingBalances.get(city);
			if (cityBalance != null) {
				balance = Money.getInstance(cityBalance.doubleValue(), currencyCode);
			}
		}
		return balance;
	}

	/**
	 * Groups the entries that are not in tracking behavior by budgetable
	 * number. Each group holds the city, nature, description, number and the
	 * monthly amounts of its entries.
	 * 
	 * This method does not call Budget.convert().
	 * 
	 * @return collection of groups
	 */
	public Collection<Map<String, Object>> getGroupedEntries()
			throws IsManTypeConversionException {
		ArrayList<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		for (Entry e : getAllEntries()) {
			// Tracking-behavior entries are never grouped. Amounts are summed without currency
			// conversion.
			if (!e.isBehaviorTracking()) groupIt(e, groups);
		}
		return groups;
	}

	/**
	 * Same as getGroupedEntries but only headers that represent revenues and
	 * expenses are returned.
	 * 
	 * @throws IsManTypeConversionException 
	 */
	public Collection<Map<String, Object>> getGroupedEntriesRevenuesAndExpensesOnly()
			throws IsManTypeConversionException {
		ArrayList<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		for (Entry e : getAllEntries()) {
			// Only entries from expense or revenue worksheets are kept. Investment and
			// amortization entries are dropped.
			if (e.getWorksheet().isNatureExpense() || e.getWorksheet().isNatureRevenue()) {
				if (!e.isBehaviorTracking()) groupIt(e, groups);
			}
		}
		return groups;
	}

	/**
	 * Same but sorted by city, nature display order and then number.
	 * 
	 * @throws IsManTypeConversionException 
	 */
	public Collection<Map<String, Object>> getGroupedEntriesSortedRevenuesAndExpensesOnly()
			throws IsManTypeConversionException {
		Collection<Map<String, Object>> groups = getGroupedEntriesRevenuesAndExpensesOnly();
		sort(groups);
		return groups;
	}

	/**
	 * @return grouped entries without investment
	 * @throws IsManTypeConversionException 
	 */
	public Collection<Map<String, Object>> getGroupedEntriesWithoutInvestments()
			throws IsManTypeConversionException {
		ArrayList<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		for (Entry e : getAllEntries()) {
			// Investment entries and tracking-behavior entries are skipped.
			if (!e.getWorksheet().isNatureInvestment() && !e.isBehaviorTracking()) groupIt(e, groups);
		}
		return groups;
	}

	/**
	 * Same as getGroupedEntriesWithoutInvestment but sorted on city, nature
	 * display order and then number.
	 * 
	 * @throws IsManTypeConversionException 
	 */
	public Collection<Map<String, Object>> getGroupedEntriesSortedWithoutInvestments()
			throws IsManTypeConversionException {
		Collection<Map<String, Object>> groups = getGroupedEntriesWithoutInvestments();
		sort(groups);
		return groups;
	}

	/**
	 * Sorts the collection passed in as a collection of maps by city, nature
	 * display order and then number.
	 * 
	 * @param groups
	 */
	private static void sort(Collection<Map<String, Object>> groups) {
		sort(groups, null);
	}

	/**
	 * Sorts the groups with the given comparator, or by city, nature display
	 * order and number when it is null.
	 */
	private static void sort(Collection<Map<String, Object>> groups, Comparator<Map<String, Object>> c) {
		Comparator<Map<String, Object>> c2 = c;
		// A null comparator falls back to the city, display order and number key.
		if (c2 == null) {
			// using anonymous comparator implementation
			c2 = new Comparator<Map<String, Object>>() {
				// do a sort by city, nature and then number.
				@Override
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					// Builds a key by joining city, nature display order and number with no
					// separator, then compares the keys as plain strings. City "Lyon", display
					// order 2 and number "601" give "Lyon2601".
					String num1 = ((String) o1.get(GROUPED_ENTRY_CITY)).concat(
							String.valueOf(Worksheet.getNatureDisplayOrder((String) o1.get(GROUPED_ENTRY_NATURE)))).concat(
							(String) o1.get(GROUPED_ENTRY_NUMBER));
					String num2 = ((String) o2.get(GROUPED_ENTRY_CITY)).concat(
							String.valueOf(Worksheet.getNatureDisplayOrder((String) o2.get(GROUPED_ENTRY_NATURE)))).concat(
							(String) o2.get(GROUPED_ENTRY_NUMBER));
					return num1.compareTo(num2);
				}
			};
		}
		// The cast requires groups to be a List. Every caller here passes an ArrayList.
		java.util.Collections.sort((List<Map<String, Object>>) groups, c2);
	}

	public Collection<Map<String, Object>> getGroupedEntriesSorted() throws IsManTypeConversionException {
		Collection<Map<String, Object>> groups = getGroupedEntries();
		sort(groups);
		return groups;
	}

	/**
	 * @param collection
	 * @param entry
	 * @return the map ready to take amounts for this entry
	 */
	private static Map<String, Object> getGroupEntry(Collection<Map<String, Object>> collection, Entry entry) {
		Map<String, Object> group = null;
		if (!collection.isEmpty()) {
			for (Iterator<Map<String, Object>> groups = collection.iterator(); groups.hasNext();) {
				Map<String, Object> g = groups.next();
				// Groups are matched on the budgetable number alone. City, nature and description
				// come from the first entry seen with that number. If entries numbered "601" exist
				// in two cities, they share one group that carries the first entry's city.
				if (entry.getBudgetable().getNumber().equals(g.get(GROUPED_ENTRY_NUMBER))) {
					group = g;
					break;
				}
			}
		}
		// A new group has no amounts key yet. groupIt adds the array on the first pass.
		if (group == null) {
			group = new HashMap<String, Object>();
			group.put(GROUPED_ENTRY_CITY, entry.getWorksheet().getCity());
			group.put(GROUPED_ENTRY_NATURE, entry.getWorksheet().getNature());
			group.put(GROUPED_ENTRY_DESCRIPTION, entry.getBudgetable().getDescription());
			group.put(GROUPED_ENTRY_NUMBER, entry.getBudgetable().getNumber());
			collection.add(group);
		}
		return group;
	}

	/**
	 * Adds the normalized monthly amounts (at most 12) of the entry to its
	 * group.
	 * 
	 * @param entry
	 * @param collection
	 * @throws IsManTypeConversionException 
	 */
	private static void groupIt(Entry entry, Collection<Map<String, Object>> collection)
			throws IsManTypeConversionException {
		Map<String, Object> group = getGroupEntry(collection, entry);
		Money[] amounts = (Money[]) group.get(GROUPED_ENTRY_AMOUNTS);
		if (amounts == null) {
			// Twelve slots, one per month. The entry's normalized monthly amounts must not have
			// more than 12 elements, or indexing past the array throws.
			amounts = new Money[12];
		}

		Money[] monthAmounts = entry.getNormalizedMonthlyAmounts();
		for (int i = 0; i < monthAmounts.length; i++) {
			if (amounts[i] == null) {
				amounts[i] = Money.getInstance();
			}
			// Adds into the Money held in the group's array. Later entries of the same number
			// therefore accumulate in the same objects.
			amounts[i].add(monthAmounts[i]);
		}

		// The array is put only when the group is new. After that, the stored array is the one
		// being updated.
		if (!group.containsKey(GROUPED_ENTRY_AMOUNTS)) group.put(GROUPED_ENTRY_AMOUNTS, amounts);
	}

	/**
	 * @param city
	 *            to show (sum up to)
	 * @return running monthly totals for one city, starting balance included,
	 *         computed from getGroupedEntries().
	 * @throws IsManTypeConversionException 
	 */
	public Money[] getRunningMonthlyTotals(String city) throws IsManTypeConversionException {
		return runningMonthlyTotals(city, getGroupedEntries());
	}

	/**
	 * Sums and negatives a given amount array. It depends on the nature of
	 * each collection item.
	 * 
	 * @param city
	 *            to show (sum up to)
	 * @return monthly amounts array for one city (sum of all entries in a
	 *         month), computed from getGroupedEntries().
	 * @throws IsManTypeConversionException 
	 */
	public Money[] getMonthlyTotals(String city) throws IsManTypeConversionException {
		return monthlyTotals(city, getGroupedEntries());
	}

	/**
	 * @param city
	 *            to show (sum up to)
	 * @return running monthly totals for one city, starting balance included,
	 *         computed from getGroupedEntriesRevenuesAndExpensesOnly().
	 * @throws IsManTypeConversionException 
	 */
	public Money[] getRunningMonthlyTotalsRevenuesAndExpensesOnly(String city)
			throws IsManTypeConversionException {
		return runningMonthlyTotals(city, getGroupedEntriesRevenuesAndExpensesOnly());
	}

	/**
	 * @param city
	 *            to show (sum up to)
	 * @return running monthly totals for one city, starting balance included,
	 *         computed from getGroupedEntriesWithoutInvestments().
	 * @throws IsManTypeConversionException 
	 */
	public Money[] getRunningMonthlyTotalsInvestmentExcluded(String city) throws IsManTypeConversionException {
		return runningMonthlyTotals(city, getGroupedEntriesWithoutInvestments());
	}

	/**
	 * monthlyTotals(..), adds the starting balance to the first month and
	 * sums values month after month (+= revenue and -= expense).
	 * 
	 * @param city
	 * @param groups
	 *            collection
	 * @throws IsManTypeConversionException 
	 */
	public Money[] runningMonthlyTotals(String city, Collection<Map<String, Object>> groups)
			throws IsManTypeConversionException {
		Money[] totals = monthlyTotals(city, groups);
		for (int i = 0; i < totals.length; i++) {
			if (totals[i] == null) totals[i] = new Money();
		}
		// The starting balance goes into the first month only. Each later month then carries the
		// previous running total. Monthly totals of [60, -10, 20] with a starting balance of 1000
		// become [1060, 1050, 1070].
		totals[0].add(getStartingBalance(city));
		for (int i = 1; i < totals.length; i++) {
			// Changes the Money objects returned by monthlyTotals in place. No copy is made.
			totals[i].add(totals[i - 1]);
		}
		return totals;
	}

	/**
	 * @param city
	 * @param groups
	 * @return the amount of entries for one city, month by month. Revenues are
	 *         added, other natures subtracted.
	 * @throws IsManTypeConversionException 
	 */
	public static Money[] monthlyTotals(String city, Collection<Map<String, Object>> groups)
			throws IsManTypeConversionException {
		// A slot is created only while a group of the requested city is summed. If no group
		// matches the city, every slot stays null.
		Money[] totals = new Money[12];
		// monthly totals of the entries (added or subtracted depending on
		// whether this entry is about a revenue or not)
		for (Map<String, Object> group : groups) {
			// The city is compared with equals on the group's value, so the match is exact and
			// case-sensitive.
			if (group.get(Budget.GROUPED_ENTRY_CITY).equals(city)) {
				/*
				 * Possible ClassCastException
				 */
				Money[] amounts = (Money[]) group.get(GROUPED_ENTRY_AMOUNTS);
				for (int i = 0; i < amounts.length; i++) {
					if (totals[i] == null) {
						totals[i] = new Money();
					}
					// Only groups whose nature equals the literal "Revenus" are added. Every other
					// nature is subtracted. With a revenue of 100 and an expense of 40 in January,
					// slot 0 holds 60.
					if ("Revenus".equals(group.get(Budget.GROUPED_ENTRY_NATURE))) {
						totals[i].add(amounts[i]);
					} else {
						totals[i].subtract(amounts[i]);
					}
				}
			}
		}
		return totals;
	}

	/**
	 * @return totals per worksheet nature (revenues, investments, expenses and
	 *         amortizations), rounded to the nearest unit.
	 * @throws IsManTypeConversionException 
	 */
	public Map<String, Double> getTotals() throws IsManTypeConversionException {
		Map<String, Double> totals = new LinkedHashMap<String, Double>();
		// The LinkedHashMap keeps this insertion order: revenues, investments, expenses,
		// amortizations. Each total is rounded to the nearest unit.
		totals.put("Revenus", Double.valueOf(Money.roundToNearest(getRevenueTotal().getAmount(), 1)));
		totals.put("Investissements", Double.valueOf(Money.roundToNearest(getInvestmentTotal().getAmount(), 1)));
		totals.put("D\u00e9penses", Double.valueOf(Money.roundToNearest(getExpenseTotal().getAmount(), 1)));
		totals.put("Amortissements", Double.valueOf(Money.roundToNearest(getAmortizationTotal().getAmount(), 1)));
		return totals;
	}

	/**
	 * getTotals as a collection of maps.
	 * 
	 * @return collection containing maps of two elements (label, total)
	 * @throws IsManTypeConversionException 
	 */
	public Collection<Map<String, Object>> getTotalsCollectionOfMaps() throws IsManTypeConversionException {
		Map<String, Double> totals = getTotals();
		Collection<Map<String, Object>> collection = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Double> entry : totals.entrySet()) {
			// Each map holds exactly two keys, "label" and "total".
			Map<String, Object> labelTotalMap = new HashMap<String, Object>(1);
			labelTotalMap.put("label", entry.getKey());
			labelTotalMap.put("total", entry.getValue());
			collection.add(labelTotalMap);
		}
		return collection;
	}

	/**
	 * @return getGroupedDepartmentExpenses() sorted by department.
	 * @throws IsManTypeConversionException 
	 */
	public Collection<Map<String, Object>> getGroupedDepartmentExpensesSorted()
			throws IsManTypeConversionException {
		Collection<Map<String, Object>> groups = getGroupedDepartmentExpenses();
		// An empty or null result is returned as it is, without sorting.
		if (groups != null && !groups.isEmpty()) {
			sort(groups, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					return ((Department) o1.get(Budget.GROUPED_ENTRY_DEPARTMENT)).compareTo(o2.get(Budget.GROUPED_ENTRY_DEPARTMENT));
				}
			});
		}
		return groups;
	}

	/**
	 * Groups the expense entries by worksheet department, summing their
	 * amounts (total) and balances (balance).
	 * 
	 * @throws IsManTypeConversionException 
	 */
	public Collection<Map<String, Object>> getGroupedDepartmentExpenses()
			throws IsManTypeConversionException {
		ArrayList<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		for (Entry e : getAllExpenseEntries()) {
			// ignore tracking behavior entries and entries without department
			if (!e.isBehaviorTracking() && e.getWorksheet().getDepartment() != null) {
				Map<String, Object> group = getGroupedDepartmentEntry(groups, e);
				Money total = (Money) group.get(GROUPED_ENTRY_TOTAL);
				if (total == null) {
					total = new Money();
				}
				// total accumulates entry amounts and balance accumulates entry balances. Each
				// Money is stored in the group only on the first pass.
				total.add(e.getAmount());
				if (!group.containsKey(GROUPED_ENTRY_TOTAL)) group.put(GROUPED_ENTRY_TOTAL, total);
				total = (Money) group.get(GROUPED_ENTRY_TOTAL_BALANCE);
				if (total == null) {
					total = new Money();
				}
				total.add(e.getBalance());
				if (!group.containsKey(GROUPED_ENTRY_TOTAL_BALANCE)) group.put(GROUPED_ENTRY_TOTAL_BALANCE, total);
			}
		}
		return groups;
	}

	/**
	 * @param collection
	 * @param entry
	 * @return the group of the entry's department, created when missing.
	 */
	private static Map<String, Object> getGroupedDepartmentEntry(Collection<Map<String, Object>> collection,
			Entry entry) {
		Map<String, Object> group = null;
		if (!collection.isEmpty()) {
			for (Iterator<Map<String, Object>> groups = collection.iterator(); groups.hasNext();) {
				Map<String, Object> g = groups.next();
				// Departments are matched with equals. One group is created per distinct
				// department.
				if (entry.getWorksheet().getDepartment() != null && entry.getWorksheet().getDepartment().equals(
						g.get(GROUPED_ENTRY_DEPARTMENT))) {
					group = g;
					break;
				}
			}
		}
		if (group == null) {
			group = new HashMap<String, Object>();
			group.put(GROUPED_ENTRY_DEPARTMENT, entry.getWorksheet().getDepartment());
			collection.add(group);
		}
		return group;
	}

	@Override
	public Object[] getLazyAssociation(String association) throws NoSuchMethodException {
		Object[] lazies = null;
		if (LAZY_WORKSHEETS.equalsIgnoreCase(association)) {
			// The worksheets, approvals and fiscalPeriod cases return the association itself. The
			// entry and periodic-value cases only touch the data and return null.
			lazies = new Object[] { worksheets };
		} else if (LAZY_WORKSHEETS_ENTRIES.equalsIgnoreCase(association)) {
			if (worksheets != null) {
				for (Worksheet worksheet : worksheets) {
					// force lazy fetching...
					worksheet.getEntries().size();
				}
			}
		} else if (LAZY_WORKSHEETS_ENTRIES_PERIODICVALUES.equalsIgnoreCase(association)) {
			if (worksheets != null) {
				for (Worksheet worksheet : worksheets) {
					if (worksheet.getEntries() != null) {
						for (Entry entry : worksheet.getEntries()) {
							// forces lazy fetching...
							entry.getBalance();
						}
					}
				}
			}
		} else if (LAZY_APPROVALS.equalsIgnoreCase(association)) {
			lazies = new Object[] { approvals };
		} else if (LAZY_FISCALPERIOD.equalsIgnoreCase(association)) {
			lazies = new Object[] { fiscalPeriod };
		} else {
			// Any other association name is handled by the parent bean.
			lazies = super.getLazyAssociation(association);
		}
		return lazies;
	}

	/**
	 * This helper does nothing more than check if money argument is in this
	 * budget currency. If not the case, answers an equivalent money representation
	 * through a CurrencyExchange object.
	 * @param money
	 * @return the money itself when in this budget currency, else its exchanged equivalent.
	 * @throws IsManException 
	 */
	public Money convert(Money money) throws IsManException {
		// A null money, or one already in the budget currency, is returned as the same instance.
		// Any other currency is exchanged at refExchangeRate.
		if (money != null && !money.getCurrencyCode().equals(currencyCode)) {
			money = CurrencyExchange.getInstance(refExchangeRate, currencyCode, money.getCurrencyCode()).exchange(
					money);
		}
		return money;
	}

	/**
	 * @return the title
	 */
	@Override
	public String toString() {
		return title;
	}

	/**
	 * This equals(..) implementation is not sub class friendly. It returns id
	 * equality for persistent bean. For transient ones, equality is based on
	 * budget properties and nothing more.
	 * 
	 * @param obj
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || getClass() != obj.getClass()) {
			return false;
		} else {
			Budget b = (Budget) obj;
			// Two persistent budgets are equal only when their keys are equal. Transient budgets
			// fall through to comparing behavior, currency, fiscal period and title.
			if (isPersistent()) {
				return getKey().equals(b.getKey());
			}
			if (!getBehavior().equals(b.getBehavior())) {
				return false;
			}
			if (!getCurrencyCode().equals(b.getCurrencyCode())) {
				return false;
			}
			if (!getFiscalPeriod().equals(b.getFiscalPeriod())) {
				return false;
			}
			if (!getTitle().equals(b.getTitle())) {
				return false;
			}
			return true;
		}
	}

	public int hashCode() {
		// Built from the same four properties that equals compares on, with a multiplier of 77 at
		// each step.
		int i = getBehavior().hashCode();
		i = 77 * i + getCurrencyCode().hashCode();
		i = 77 * i + getTitle().hashCode();
		return 77 * i + getFiscalPeriod().hashCode();
	}

	public int compareTo(Object o) {
		return Collator.getInstance(Locale.FRENCH).compare(((Budget)o).getTitle(), this.title);
	}
}
