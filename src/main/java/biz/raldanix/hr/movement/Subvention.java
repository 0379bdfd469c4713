/*
 * Records changes to a fixed subsidy amount and to whether the subsidy is active, and applies them
 * to an employee on conclude. Amounts are stored as Money text and read back with Money.toMoney,
 * while the flag is stored as "true" or "false". The two pairs are checked separately, so either
 * one can change without the other.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;
import biz.raldanix.exceptions.IsManFatalException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.text.MessageFormat;
import java.util.Map;

public class Subvention extends MovementImpl {
	private static final long serialVersionUID = -7890357248568249827L;
	public static String OLD_FIX_SUBSIDY_AMOUNT = "Ancien subvention fix";
	public static String NEW_FIX_SUBSIDY_AMOUNT = "Nouveau subvention fix";
	public static String OLD_SUBSIDY_ACTIVATED = "Ancien subvention active";
	public static String NEW_SUBSIDY_ACTIVATED = "Nouveau subvention active";

	public Subvention() {
		super();
	}

	public Subvention(Movement movement) {
		super(movement);
	}

	public Money getOldFixSubsidy() {
		return get(OLD_FIX_SUBSIDY_AMOUNT);
	}

	public void setOldFixSubsidy(Money oldAllowances) {
		put(OLD_FIX_SUBSIDY_AMOUNT, oldAllowances);
	}

	public Money getNewFixSubsidy() {
		return get(NEW_FIX_SUBSIDY_AMOUNT);
	}

	public void setNewFixSubsidy(Money newAllowances) {
		put(NEW_FIX_SUBSIDY_AMOUNT, newAllowances);
	}

	/**
	 * A missing entry, or any text other than "true" in any letter case, reads as false.
	 */
	public boolean isOldSubsidyActivated() {
		return "true".equalsIgnoreCase(map.get(OLD_SUBSIDY_ACTIVATED));
	}

	public void setOldSubsidyActivated(boolean oldActive) {
		map.put(OLD_SUBSIDY_ACTIVATED, oldActive ? "true" : "false");
	}

	public boolean isNewSubsidyActivated() {
		return "true".equalsIgnoreCase(map.get(NEW_SUBSIDY_ACTIVATED));
	}

	public void setNewSubsidyActivated(boolean newActive) {
		map.put(NEW_SUBSIDY_ACTIVATED, newActive ? "true" : "false");
	}

	@Override
	public void conclude(Employee e, String userId) {
		fill(map, e, userId);
	}

	/**
	 * Each pair is compared as raw strings with ConvertUtils.isSame. An audit entry and an
	 * employee update happen only for a pair that differs, and a missing new amount sets the fixed
	 * amount to null.
	 */
	public static void fill(Map<String, String> map, Employee e, String userId) {
		String oldFixSubsidy = map.get(OLD_FIX_SUBSIDY_AMOUNT);
		String newFixSubsidy = map.get(NEW_FIX_SUBSIDY_AMOUNT);
		if (!ConvertUtils.isSame(oldFixSubsidy, newFixSubsidy)) {
			e.insertAuditTrail(userId, "audittrail.modified",
					MessageFormat.format("Subvention fixe:{0}->{1}", oldFixSubsidy, newFixSubsidy));
			e.setFixedSubsidyAmount(get(map, NEW_FIX_SUBSIDY_AMOUNT));
		}
		String oldSubsidyActivated = map.get(OLD_SUBSIDY_ACTIVATED);
		String newSubsidyActivated = map.get(NEW_SUBSIDY_ACTIVATED);
		if (!ConvertUtils.isSame(oldSubsidyActivated, newSubsidyActivated)) {
			// The flag texts are parsed only for the update and the note. For example, old "false"
			// and new "true" give "Subventionné:non->oui" and setSubsidized(true).
			boolean isActive = "true".equalsIgnoreCase(newSubsidyActivated);
			boolean wasActive = "true".equalsIgnoreCase(oldSubsidyActivated);
			e.insertAuditTrail(userId, "audittrail.modified", MessageFormat.format("Subventionné:{0}->{1}",
					wasActive ? "oui" : "non", isActive ? "oui" : "non"));
			e.setSubsidized(isActive);
		}
	}

	private void put(String key, Money money) {
		if (money != null)
			map.put(key, money.toString());
	}

	private Money get(String key) {
		return get(map, key);
	}

	/**
	 * Returns null for a missing or blank entry. A Money.toMoney conversion failure is rethrown as
	 * IsManFatalException with the same message.
	 */
	public static Money get(Map<String, String> map, String key) {
		if (map.containsKey(key) && !ConvertUtils.isBlank(map.get(key)))
			try {
				return Money.toMoney(map.get(key));
			} catch (IsManTypeConversionException e) {
				throw new IsManFatalException(e.getMessage());
			}
		else
			return null;
	}
}
