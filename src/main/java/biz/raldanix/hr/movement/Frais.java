/*
 * Records an allowance change as old and new entries in the shared string map and applies it to an
 * employee on conclude. A wage is stored as its value text, a space and its frequency value, and
 * is read back through Wage.getInstance. The static fill and get let other code apply the same
 * change to any map.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.account.Wage;
import biz.raldanix.base.Employee;
import biz.raldanix.exceptions.IsManFatalException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;

import java.text.MessageFormat;
import java.util.Map;

public class Frais extends MovementImpl {
	private static final long serialVersionUID = -8894210188676079989L;
	public static String OLD_ALLOWANCES = "Ancien frais";
	public static String NEW_ALLOWANCES = "Nouveau frais";

	public Frais() {
		super();
	}

	public Frais(Movement movement) {
		super(movement);
	}

	public Wage getOldAllowances() {
		return get(OLD_ALLOWANCES);
	}

	public void setOldAllowances(Wage oldAllowances) {
		put(OLD_ALLOWANCES, oldAllowances);
	}

	public Wage getNewAllowances() {
		return get(NEW_ALLOWANCES);
	}

	public void setNewAllowances(Wage newAllowances) {
		put(NEW_ALLOWANCES, newAllowances);
	}

	@Override
	public void conclude(Employee e, String userId) {
		fill(map, e, userId);
	}

	/**
	 * Compares the raw stored strings. Only when ConvertUtils.isSame reports a difference does the
	 * employee get an audit entry and the new allowances, and a missing new entry sets the
	 * allowances to null.
	 */
	public static void fill(Map<String, String> map, Employee e, String userId) {
		String oldAllowance = map.get(OLD_ALLOWANCES);
		String newAllowance = map.get(NEW_ALLOWANCES);
		if (!ConvertUtils.isSame(oldAllowance, newAllowance)) {
			e.insertAuditTrail(userId, "audittrail.modified", MessageFormat.format("Frais de représentation:{0}->{1}",
					oldAllowance, newAllowance));
			e.setAllowances(get(map, NEW_ALLOWANCES));
		}
	}

	/**
	 * A null wage writes nothing, so any earlier entry for the key stays in the map.
	 */
	private void put(String key, Wage wage) {
		if (wage != null)
			map.put(key, wage.getValue().toString() + ' ' + wage.getFrequency().getValue());
	}

	private Wage get(String key) {
		return get(map, key);
	}

	public static Wage get(Map<String, String> map, String key) {
		if (map.containsKey(key) && !ConvertUtils.isBlank(map.get(key)))
			try {
				return Wage.getInstance(map.get(key));
			} catch (IsManTypeConversionException e) {
				// A parse failure in the stored text is rethrown as IsManFatalException with the
				// same message.
				throw new IsManFatalException(e.getMessage());
			}
		else
			return null;
	}
}
