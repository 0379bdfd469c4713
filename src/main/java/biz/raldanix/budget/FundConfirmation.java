/*
 * Fund confirmation record holding payee, amount, account, period, department, category and a
 * budget reference. verify needs a non-blank user and writes a worksheet-closed audit trail entry.
 * Persistent instances compare and hash by key. Transient ones compare and hash by their field
 * values, so equals and hashCode agree.
 */
package biz.raldanix.budget;

import biz.raldanix.account.Account;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.TrxCategory;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Department;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

/**
 * Budget periods worksheet confirmation.
 * 
 * 
 */
public class FundConfirmation extends AuditableBean {

	public static int ENTITY_ID = 10096;

	private static final long serialVersionUID = 8909479447073105538L;

    private String payee;

	private Money amount;

	private Account account;

	private TimePeriod period;

	private Department department;

	private TrxCategory category;

	private String budgetRef;

	public FundConfirmation() {
		keyType = new EntityType(ENTITY_ID);
	}

	public String getPayee() {
		return payee;
	}

	public void setPayee(String payee) {
		this.payee = payee;
	}

	public Money getAmount() {
		return amount;
	}

	public void setAmount(Money amount) {
		this.amount = amount;
	}

    public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public TimePeriod getPeriod() {
		return period;
	}

	public void setPeriod(TimePeriod period) {
		this.period = period;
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

	public String getBudgetRef() {
		return budgetRef;
	}

	public void setBudgetRef(String budgetRef) {
		this.budgetRef = budgetRef;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else {
			// Exact class match is needed, so a subclass instance never equals a FundConfirmation,
			// and super.equals must also hold.
			boolean equals = o != null && this.getClass() == o.getClass();
			if (equals) {
				equals = super.equals(o);
				if (equals) {
					FundConfirmation fc = (FundConfirmation) o;
					// Only this object's persistence is checked; a transient one compared with a
					// persistent one falls through to field comparison.
					if (isPersistent()
							&& this.getKey().equals(fc.getKey())) {
						equals = true;
					} else if (isPersistent()
							&& !this.getKey().equals(fc.getKey())) {
						return false;
					} else {
						// Category is compared null-safely, while account, amount, department,
						// payee and period must be non-null on this object.
						equals = this.getAccount().equals(fc.getAccount())
								&& this.getAmount().equals(fc.getAmount())
								&& this.getDepartment().equals(fc.getDepartment())
								&& this.getPayee().equals(fc.getPayee())
								&& this.getPeriod().equals(fc.getPeriod())
								&& (getCategory() != null ? getCategory().equals(fc.getCategory())
										: fc.getCategory() == null);
					}
				}
			}
			return equals;
		}
	}

	/*
		record the closing of the worksheet in the audit trail
	*/
	public void verify(String user) throws  IsManException, IsManUserMissingException, BudgetSealedException {
		// A blank user is refused before anything is written to the audit trail.
		if (ConvertUtils.isBlank(user)) {
			throw new IsManUserMissingException();
		}

		insertAuditTrail(user, "audittrail.budget.worksheet.closed");
	}

	/**
	 * Returns the key's hash when persistent; otherwise mixes the non-key fields, each step
	 * multiplying by 29. Example: payee hash 1 and amount hash
	 * 2 give 1 * 29 + 2 = 31 so far. All but category must be non-null; a null category adds 0.
	 */
	public int hashCode() {
		if (isPersistent()) {
			// Matches equals for persistent instances, which compare by key alone.
			return getKey().hashCode();
		}
		int result = getPayee().hashCode();
		result = 29 * result + getAmount().hashCode();
		result = 29 * result + getAccount().hashCode();
		result = 29 * result + getPeriod().hashCode();
		result = 29 * result + getDepartment().hashCode();
		// A null category adds 0, mirroring the null-safe category check in equals.
		result = 29 * result + (getCategory() != null ? getCategory().hashCode() : 0);
		return result;
	}
}
