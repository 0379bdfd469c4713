/*
 * Models a node in a tree of account groups: a number, a description and one of Account's type
 * labels, with a parent and a sorted set of sub-groups. insertSubGroup links a child to this group
 * unless a sub-group with the same number is already present. getLazyAssociation returns the
 * parent or sub-groups by name. Display text, ordering and the sub-group TreeSet all rest on
 * toString, which prefixes the parent's number when there is a parent and is collated in French by
 * compareTo. equals and hashCode use the key for persistent groups and the number, description and
 * type otherwise.
 */
package biz.raldanix.account;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.budget.Budgetable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public class AccountGroup extends DatabeanImpl implements Budgetable, Comparable {

	public static int ENTITY_ID = 3108;
	private static final long serialVersionUID = 7232089780917650897L;

	/**
	 * These are package-private instance fields rather than constants; getLazyAssociation matches
	 * them ignoring case.
	 */
	String LAZY_PARENT = "parent";

	String LAZY_SUB_GROUPS = "subGroups";

	private String number;

	private String description;

	private String type;

	private AccountGroup parent;

	/**
	 * The set is created as a TreeSet by the first insertSubGroup, so it stays null until then
	 * unless setSubGroups fills it.
	 */
	private Collection<AccountGroup> subGroups;


	public AccountGroup() {
		super();
    this.keyType = new EntityType(ENTITY_ID);
	}

	/**
	 * This constructor assigns the type directly, without setType's check against the Account
	 * labels.
	 */
	public AccountGroup(Long key, String group_number, String group_description, String group_type) {
		super(key);
		this.number = group_number;
		this.description = group_description;
		this.type = group_type;
		this.keyType = new EntityType(ENTITY_ID);
	}

	public AccountGroup(Long group_id, String group_number, String group_description, String group_type,
											Long grp_id, String grp_number) {
    this(group_id, group_number, group_description, group_type);
    // Only ids greater than 1 create a parent stub carrying just an id and a number. A null id, or
    // one of 1 or less, leaves the parent null. Only the stub's number is read by this group's
    // getText and toString.
    if (grp_id != null && grp_id > 1L)
      this.parent = new AccountGroup(grp_id, grp_number, null, null);
    this.keyType = new EntityType(ENTITY_ID);
  }

	public AccountGroup getParentGroup() {
		return parent;
	}

	public void setParentGroup(AccountGroup group) {
		this.parent = group;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(String type) {
		// Any value that is not one of the seven Account labels, null included, stores null. A
		// match keeps the caller's casing, so "actif" is stored as "actif".
		if (!Account.TYPE_ASSET.equalsIgnoreCase(type)
		    && !Account.TYPE_COST_OF_SALES.equalsIgnoreCase(type)
		    && !Account.TYPE_EQUITY.equalsIgnoreCase(type)
		    && !Account.TYPE_EXPENSE.equalsIgnoreCase(type)
		    && !Account.TYPE_INCOME.equalsIgnoreCase(type)
		    && !Account.TYPE_BANK.equalsIgnoreCase(type)
		    && !Account.TYPE_LIABILITY.equalsIgnoreCase(type))
			this.type = null;
		else
			this.type = type;
	}

	public String getType() {
		return type;
	}

	public boolean isTypeAsset() {
		return Account.TYPE_ASSET.equalsIgnoreCase(this.type);
	}

	public boolean isTypeBank() {
		return Account.TYPE_BANK.equalsIgnoreCase(this.type);
	}

	public boolean isTypeExpense() {
		return Account.TYPE_EXPENSE.equalsIgnoreCase(this.type);
	}

	public boolean isTypeEquity() {
		return Account.TYPE_EQUITY.equalsIgnoreCase(this.type);
	}

	public boolean isTypeLiability() {
		return Account.TYPE_LIABILITY.equalsIgnoreCase(this.type);
	}

	public boolean isTypeIncome() {
		return Account.TYPE_INCOME.equalsIgnoreCase(this.type);
	}

	public boolean isTypeCostOfSales() {
		return Account.TYPE_COST_OF_SALES.equalsIgnoreCase(this.type);
	}

	/**
	 * Asset, bank and expense groups are debitors; every other type, null included, counts as a
	 * creditor through isCreditor.
	 */
	public boolean isDebitor() {
		return      Account.TYPE_ASSET.equalsIgnoreCase(this.type)
						||  Account.TYPE_BANK.equalsIgnoreCase(this.type)
						||  Account.TYPE_EXPENSE.equalsIgnoreCase(this.type);
	}

	public boolean isCreditor() {
		return !isDebitor();
	}

	public Collection<AccountGroup> getSubGroups() {
		return subGroups;
	}

	public void insertSubGroup(AccountGroup subGroup) {
		if (this.subGroups == null)
			this.subGroups = new java.util.TreeSet<AccountGroup>();
		if (!has(subGroup)) {
			// The parent links are set before the add because the TreeSet places the child by
			// compareTo. That calls toString, whose text starts with the parent's number once a
			// parent is set.
			subGroup.setParentType(super.getKeyType());
			subGroup.setParentGroup(this);
			// The TreeSet also drops a child whose text collates equal to an existing member's,
			// even when has found no number match.
			this.subGroups.add(subGroup);
		}
	}

	public void setSubGroups(Collection<AccountGroup> subGroups) {
		this.subGroups = subGroups;
	}

	public boolean has(AccountGroup subGroup) {
		// The method scans linearly and stops at the first member with the same number. A null set
		// or a null argument gives false.
		if (this.subGroups != null && subGroup != null) {
			boolean result = false;
			for (Iterator<AccountGroup> iter = subGroups.iterator(); iter.hasNext();) {
				AccountGroup element = iter.next();
				if (subGroup.sameAs(element)) {
					result = true;
					break;
				}
			}
			return result;
		}
		else
			return false;
	}

  public boolean sameAs(Databean accountGroup){
    // Only the numbers are compared. A non-AccountGroup argument throws ClassCastException, and a
    // null number on this group throws NullPointerException.
    return this.number.equals(((AccountGroup) accountGroup).getNumber());
  }


  //
  // Lazy retrieval
  //

  public Object[] getLazyAssociation(String lazyName) throws NoSuchMethodException {
    Object[] result;
    // Each known name yields a one-element array holding the field itself, possibly null. Any
    // other name goes to the superclass, which declares NoSuchMethodException.
    if (LAZY_PARENT.equalsIgnoreCase(lazyName)){
      result = new Object[1];
      result[0] = this.parent;
    }
    else if (LAZY_SUB_GROUPS.equalsIgnoreCase(lazyName)){
      result = new Object[1];
      result[0] = this.subGroups;
    }
    else
      result = super.getLazyAssociation(lazyName);
    return result;
  }


	// Object Standards overloading

	public String getText() {
		// Number "12", description "Cash" and parent number "1" give "1: 12 Cash"; without a
		// parent the text is "12 Cash". A null number or description throws NullPointerException.
		if (this.parent != null)
			return this.parent.getNumber().concat(": ").concat(this.number).concat(" ").concat(this.description);
		else
			return this.number.concat(" ").concat(this.description);
	}

	public String getToString() {
		return  toString();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		if (this.parent != null)
			return this.parent.getNumber().concat(": ").concat(this.number).concat(" ").concat(this.description);
		else
			return this.number.concat(" ").concat(this.description);
	}

	public boolean isAccount() {
    return false;
  }

	/**
	 * Two persistent AccountGroups are equal if and only if they have the same key (long); two
	 * non-persistent ones if and only if they have the same attributes values.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AccountGroup)) return false;

		final AccountGroup testObj = (AccountGroup) o;

    // If exactly one side is persistent the result is false. Two persistent groups are compared by
    // key alone.
    if (this.isPersistent() || testObj.isPersistent())
      return this.isPersistent() && testObj.isPersistent() && this.getKey().equals(testObj.getKey());

		// The number and description are dereferenced here, so two non-persistent groups must both
		// have them set.
		if (!getNumber().equals(testObj.getNumber()))
		  return false;
		if (!getDescription().equals(testObj.getDescription()))
		  return false;
		if (getType() != null ? !getType().equals(testObj.getType()) : testObj.getType() != null)
		  return false;
		return true;

		}

  @Override
	public int hashCode() {
		int result;
		// Persistent groups hash by key, matching equals. Transient ones mix number, description
		// and type with multiplier 29.
		if (this.isPersistent())
			return getKey().hashCode();
		result = getNumber().hashCode();
		result = 29 * result + getDescription().hashCode();
		result = 29 * result + (getType() != null ? getType().hashCode() : 0);
		return result;
	}

  public int compareTo(Object o) {
    // The French collator compares against the argument's toString, so any object can be compared
    // by its text. This same order places members in the sub-group TreeSet.
    return java.text.Collator.getInstance(Locale.FRENCH).compare(this.toString(), o.toString());
  }

}
