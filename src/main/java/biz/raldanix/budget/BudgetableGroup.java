/*
 * A labelled group of budgetables that is itself a Budgetable and never an account. Members live
 * in a TreeSet created on first insert. insert skips null and anything has reports as already
 * present, and the TreeSet orders members by their own compareTo. The group's text, order and
 * description all come from its label, compared with a French collator.
 */
package biz.raldanix.budget;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.EntityType;

import java.text.Collator;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Budget entity representing a budgetable group
 * 
 * 
 */
public class BudgetableGroup extends AuditableBean implements Budgetable {

	public static int ENTITY_ID = 10090;

	public static final long serialVersionUID = 17 * ENTITY_ID;

	private String label;
	
	private String i18nKey;

	private String i18nBundle;
	
	private Collection<Budgetable> budgetables;

	public BudgetableGroup() {
		keyType = new EntityType(ENTITY_ID);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getI18nKey() {
		return i18nKey;
	}

	public void setI18nKey(String i18nKey) {
		this.i18nKey = i18nKey;
	}

	public String getI18nBundle() {
		return i18nBundle;
	}

	public void setI18nBundle(String i18nBundle) {
		this.i18nBundle = i18nBundle;
	}

	public Collection<Budgetable> getBudgetables() {
		return budgetables;
	}

	public void setBudgetables(Collection<Budgetable> budgetables) {
		this.budgetables = budgetables;
	}

	/**
	 * Deduplication uses sameAs before the add, and the TreeSet still drops any member whose
	 * compareTo returns 0 against an existing one.
	 */
	public void insert(Budgetable budgetable) {
		if (budgetable != null) {
			if (budgetables == null) {
				budgetables = new TreeSet<Budgetable>();
			}
			if (!has(budgetable)) {
				budgetables.add(budgetable);
			}
		}
	}

	/**
	 * Linear scan that asks the candidate, not the member, whether the two are the same; null or
	 * an empty collection gives false.
	 */
	public boolean has(Budgetable budgetable) {
		boolean found = false;
		if (budgetable != null) {
			if (budgetables != null && !budgetables.isEmpty()) {
				for (Budgetable b : budgetables) {
					if (budgetable.sameAs(b)) {
						found = true;
						break;
					}
				}
			}
		} 
		return found;
	}
	
	/**
	 * Groups carry no number, so this returns an empty string and the label serves as the
	 * description.
	 */
	public String getNumber() {
		return "";
	}
	
	public String getDescription() {
		return label;
	}
	
	public boolean isAccount() {
		return false;
	}

	public String toString() {
		return label;
	}

	public int compareTo(Object o) {
		// Orders by label with a French-locale collator, so accents and case follow collation
		// rules rather than char codes.
		return Collator.getInstance(Locale.FRENCH).compare(toString(), o.toString());
	}
}
