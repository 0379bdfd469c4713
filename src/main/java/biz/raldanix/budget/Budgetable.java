/*
 * Contract for what a budget can target, an account or an account group, exposing kind, number and
 * description, with one label per kind.
 */
package biz.raldanix.budget;

import biz.raldanix.base.Databean;

/**
 * (budget) Budgetable Account or Account Group
 * 
 * 
 */
public interface Budgetable extends Databean, Comparable {

	public static final String TYPE_ACCOUNT_GROUP = "Account group";

	public static final String TYPE_ACCOUNT = "Expense account";

	public boolean isAccount();

	public String getNumber();
	
	public String getDescription();
}
