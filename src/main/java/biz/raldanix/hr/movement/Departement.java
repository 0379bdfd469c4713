/*
 * Records a change of department as old and new entries in the movement's string map, each holding
 * the department's text and key joined by " :: ". fill logs both raw texts to the employee's audit
 * trail and sets the department decoded from the new entry. conclude then requires that department
 * to be present.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;

import java.util.Map;

public class Departement extends MovementImpl {

	private static final long serialVersionUID = 8180837647001024074L;
	public static String OLD_DEPARTMENT = "Ancien département";
	public static String NEW_DEPARTMENT = "Nouveau département";

	public Departement() {
		super();
	}

	public Departement(Movement movement) {
		super(movement);
	}

	public Department getOldDepartment() {
		return get(OLD_DEPARTMENT);
	}

	public void setOldDepartment(Department dpt) {
		put(OLD_DEPARTMENT, dpt);
	}

	public Department getNewDepartment() {
		return get(NEW_DEPARTMENT);
	}

	public void setNewDepartment(Department dpt) {
		put(NEW_DEPARTMENT, dpt);
	}

	@Override
	public void conclude(Employee employee, String auteurInscription) {
		fill(map, employee, auteurInscription);
		Assure.notNull(employee.getDepartment(), "[inSys]The department cannot be empty after concluding the movement");
	}

	/**
	 * Logs even when old and new are equal, and a missing new entry sets the department to null,
	 * which conclude's Assure then rejects.
	 */
	public static void fill(Map<String, String> map, Employee employee, String auteurInscription) {
		employee.insertAuditTrail(auteurInscription, "audittrail.modified", "Service: " + map.get(OLD_DEPARTMENT) + " -> " + map.get(NEW_DEPARTMENT));
		employee.setDepartment(get(map, NEW_DEPARTMENT));
	}

	private void put(String key, Department dpt) {
		if (dpt != null) {
			map.put(key, dpt.toString() + " :: " + dpt.getKey());
		}
	}

	private Department get(String key) {
		return get(map, key);
	}

	/**
	 * Splits on " :: " and parses the second part as the key, so the department text must not
	 * contain that separator and the key must parse as a long.
	 */
	public static Department get(Map<String, String> map, String key) {
		if (map.containsKey(key) && !ConvertUtils.isBlank(map.get(key))) {
			String t[] = map.get(key).split(" :: ");
			return new Department(Long.valueOf(t[1]), t[0], null);
		} else {
			return null;
		}
	}

	public String getOldDepartmentKeyValue() {
		if (map.containsKey(OLD_DEPARTMENT) && !ConvertUtils.isBlank(map.get(OLD_DEPARTMENT))) {
			return map.get(OLD_DEPARTMENT).split(" :: ")[1];
		} else {
			return null;
		}
	}
}
