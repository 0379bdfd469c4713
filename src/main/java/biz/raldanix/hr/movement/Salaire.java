/*
 * Records a salary change as old and new map entries and applies the new salary to an employee on
 * conclude. A wage is stored as its value text, a space and its frequency value, and is read back
 * through Wage.getInstance. Subclasses run this conclude first and then apply title or department
 * entries from the same map.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.account.Wage;
import biz.raldanix.base.Employee;
import biz.raldanix.exceptions.IsManFatalException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;

import java.util.Map;

public class Salaire extends MovementImpl {
	private static final long serialVersionUID = 8180837647001024074L;
	public static String OLD_SALARY = "Ancienne salaire";
	public static String NEW_SALARY = "Nouvelle salaire";

	public Salaire() {
		super();
	}

	public Salaire(Movement movement) {
		super(movement);
	}

	public Wage getOldSalary() {
		return get(OLD_SALARY);
	}

	public void setOldSalary(Wage oldSalary) {
		put(OLD_SALARY, oldSalary);
	}

	public Wage getNewSalary() {
		return get(NEW_SALARY);
	}

	public void setNewSalary(Wage newSalary) {
		put(NEW_SALARY, newSalary);
	}

	@Override
	public void conclude(Employee e, String userId) {
		fill(map, e, userId);
	}

	/**
	 * Writes the audit entry and sets the salary on every call, without comparing the two entries.
	 * A missing entry appears as "null" in the note, and a missing new entry sets the salary to
	 * null.
	 */
	public static void fill(Map<String, String> map, Employee e, String userId) {
		e.insertAuditTrail(userId, "audittrail.modified",
				"Salaire: " + map.get(OLD_SALARY) + "->" + map.get(NEW_SALARY));
		e.setSalary(get(map, NEW_SALARY));
	}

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
