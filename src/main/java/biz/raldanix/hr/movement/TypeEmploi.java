/*
 * Records a change of employment type as old and new map entries. On conclude it sets the
 * employee's type and writes an audit note.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;

import java.util.Map;

public class TypeEmploi extends MovementImpl {
	private static final long serialVersionUID = 8180837647001024074L;
	public static String OLD_TYPE = "Ancien type";
	public static String NEW_TYPE = "Nouveau type";

	public TypeEmploi() {
		super();
	}

	public TypeEmploi(Movement movement) {
		super(movement);
	}

	public String getOldType() {
		return map.get(OLD_TYPE);
	}

	public void setOldType(String oldType) {
		map.put(OLD_TYPE, oldType);
	}

	public String getNewType() {
		return map.get(NEW_TYPE);
	}

	public void setNewType(String newType) {
		map.put(NEW_TYPE, newType);
	}

	@Override
	public void conclude(Employee e, String userId) {
		fill(map, e, userId);
	}

	/**
	 * For example, "Temps partiel" to "Temps plein" sets "Temps plein" and audits "Type: Temps
	 * partiel->Temps plein". A type equal to the old one ignoring case is neither set nor audited,
	 * and a cleared type is audited with "[Enlevé]".
	 */
	public static void fill(Map<String, String> map, Employee e, String userId) {
		StringBuilder sb = new StringBuilder(128);
		String type = prepare(map, OLD_TYPE, NEW_TYPE, "Type", sb);
		if (!EMPTY.equals(type)) {
			e.setType(type);
		}
		if (sb.length() > 1)
			e.insertAuditTrail(userId, "audittrail.modified", sb.toString());
	}
}
