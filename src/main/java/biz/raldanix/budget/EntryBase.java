/*
 * Abstract budget entry that targets either a GL account or an account group and holds amount,
 * behavior, overdraft, carry-over and frequency. setBudgetable keeps exactly one target, and
 * getBudgetable prefers the account. Subclasses decide how behavior and relax factor resolve, and
 * the isBehavior predicates read only those resolved values. Identity and order both come from the
 * target's toString: sameAs compares the texts, and compareTo uses a French collator.
 */
package biz.raldanix.budget;

import biz.raldanix.account.AccountGroup;
import biz.raldanix.account.GLAccount;
import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;

import java.text.Collator;
import java.util.Locale;

/**
 * Budget Entry Base. 
 *
 */
public abstract class EntryBase extends DatabeanImpl implements Comparable {

	protected static final String DEPOSIT = "DEPOSIT";

	protected static final String WITHDRAWAL = "WITHDRAWAL";

	private AccountGroup accountGroup;

	private GLAccount account;

	private String behavior;

	private float behaviorRelaxFactor;

	private Money amount;

	private boolean overdraftAllowed;

	private boolean carryOver;

	private Frequency frequency;

	public EntryBase() {
		// Subclass constructors run after this one and replace the key type with their own, as
		// AmendmentEntry does.
		setKeyType(new EntityType(ENTITY_ID));
	}

	public Budgetable getBudgetable() {
		// The account wins when both fields are set; with neither set the result is null.
		return account == null ? (Budgetable) accountGroup : (Budgetable) account;
	}

	/**
	 * Any other Budgetable, such as a BudgetableGroup, leaves both fields unchanged.
	 */
	public void setBudgetable(Budgetable budgetable) {
		if (budgetable == null) {
			account = null;
			accountGroup = null;
		} else if (budgetable instanceof GLAccount) {
			this.account = ((GLAccount) budgetable);
			this.accountGroup = null;
		} else if (budgetable instanceof AccountGroup) {
			this.accountGroup = ((AccountGroup) budgetable);
			this.account = null;
		}
	}

	public AccountGroup getAccountGroup() {
		return accountGroup;
	}

	/**
	 * Unlike setBudgetable, this leaves account as it is, and a set account still takes precedence
	 * in getBudgetable.
	 */
	public void setAccountGroup(AccountGroup accountGroup) {
		this.accountGroup = accountGroup;
	}

	public GLAccount getAccount() {
		return account;
	}

	/**
	 * Leaves accountGroup as it is, so both can be set at once.
	 */
	public void setAccount(GLAccount account) {
		this.account = account;
	}

	/*
		return the number of the AccountGroup, whether AccountGroup or Account's AccountGroup.
	*/
	public String getBudgetableGroupNo() {
		if (account != null) {
			// The account path needs the account's own group to be set; null is returned when
			// neither field is set.
			return account.getAccountGroup().getNumber();
		} else if (accountGroup != null) {
			return accountGroup.getNumber();
		}
		return null;
	}

	public String getBehavior() {
		return behavior;
	}

	public void setBehavior(String behavior) {
		this.behavior = behavior;
	}

    /**
     * Subclasses pick the effective behavior, for example falling back to a parent budget when
     * this entry's own is blank.
     */
    public abstract String getResultedBehavior();

	public float getBehaviorRelaxFactor() {
		return behaviorRelaxFactor;
	}

	public void setBehaviorRelaxFactor(float behaviorRelaxFactor) {
		this.behaviorRelaxFactor = behaviorRelaxFactor;
	}

    public abstract float getResultedBehaviorRelaxFactor();

    public boolean isBehaviorStrict() {
		// Each predicate calls getResultedBehavior, which in AmendmentEntry can reach through to
		// the budget.
		return getResultedBehavior() != null && "strict".equalsIgnoreCase(getResultedBehavior());
	}

	public boolean isBehaviorRelax() {
		return getResultedBehavior() != null && "relax".equalsIgnoreCase(getResultedBehavior());
	}

	public boolean isBehaviorTracking() {
		return getResultedBehavior() != null && "tracking".equalsIgnoreCase(getResultedBehavior());
	}

	public Money getAmount() {
		return amount;
	}

	public void setAmount(Money amount) {
		this.amount = amount;
	}

	public boolean isOverdraftAllowed() {
		return overdraftAllowed;
	}

	public void setOverdraftAllowed(boolean overdraftAllowed) {
		this.overdraftAllowed = overdraftAllowed;
	}

	public boolean isCarryOver() {
		return carryOver;
	}

	public void setCarryOver(boolean carryOver) {
		this.carryOver = carryOver;
	}

	public Frequency getFrequency() {
		return frequency;
	}

	public void setFrequency(Frequency frequency) {
		this.frequency = frequency;
	}

	/**
	 * Compares only the target texts, so two entries on the same account count as the same
	 * whatever their amounts.
	 */
	public boolean sameAs(Databean db) {
		boolean same = false;
		try {
			same = db.toString().equals(toString());
		} catch (Exception e) {
		} // any failure counts as not the same
		return same;
	}

	public String toString() {
		// Needs a target to be set, because getBudgetable returns null when neither field is set.
		return getBudgetable().toString();
	}

	public abstract void activate(String user) throws IsManException;

	public int compareTo(Object o) {
		// Orders by the target's text with a French-locale collator, consistent with sameAs.
		return Collator.getInstance(Locale.FRENCH).compare(toString(), o.toString());
	}
}
