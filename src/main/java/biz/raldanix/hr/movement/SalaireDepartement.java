/*
 * Combines a salary change with a department change in one map. conclude applies the salary first,
 * then Departement.fill applies the department entries.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.util.ConvertUtils;

public class SalaireDepartement extends Salaire {
	private static final long serialVersionUID = 8180837647001024074L;

	public SalaireDepartement() {
		super();
	}

	public SalaireDepartement(Movement movement) {
		super(movement);
	}

	public Department getOldDepartment() {
		return get(Departement.OLD_DEPARTMENT);
	}

	public void setOldDepartment(Department oldDepartment) {
		put(Departement.OLD_DEPARTMENT, oldDepartment);
	}

	public Department getNewDepartment() {
		return get(Departement.NEW_DEPARTMENT);
	}

	public void setNewDepartment(Department newDepartment) {
		put(Departement.NEW_DEPARTMENT, newDepartment);
	}

	@Override
	public void conclude(Employee e, String userId) {
		super.conclude(e, userId);
		Departement.fill(map, e, userId);
	}

	/**
	 * A department is stored as its text form, then " :: ", then its key, for example "Ventes ::
	 * 12". get splits on the same separator, parses the second part with Long.valueOf and builds a
	 * Department from that key, the first part and null.
	 */
	private void put(String key, Department cc) {
		if (cc != null)
			map.put(key, cc.toString() + " :: " + cc.getKey());
	}

	private Department get(String key) {
		if (map.containsKey(key) && !ConvertUtils.isBlank(map.get(key))) {
			String[] tmp = map.get(key).split(" :: ");
			return new Department(Long.valueOf(tmp[1]), tmp[0], null);
		} else
			return null;
	}
}
