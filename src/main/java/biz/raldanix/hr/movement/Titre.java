/*
 * Records a title change as old and new map entries and applies it on conclude. The static fill is
 * also run by the combined salary, department and title movements.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;

import java.util.Map;

public class Titre extends MovementImpl {
	private static final long serialVersionUID = 8180837647001024074L;
	public static String OLD_TITLE = "Ancien titre";
	public static String NEW_TITLE = "Nouveau titre";

	public Titre() {
		super();
	}

	public Titre(Movement movement) {
		super(movement);
	}

	public String getOldTitle() {
		return map.get(OLD_TITLE);
	}

	public void setOldTitle(String oldTitle) {
		map.put(OLD_TITLE, oldTitle);
	}

	public String getNewTitle() {
		return map.get(NEW_TITLE);
	}

	public void setNewTitle(String newTitle) {
		map.put(NEW_TITLE, newTitle);
	}

	@Override
	public void conclude(Employee e, String userId) {
		fill(map, e, userId);
	}

	/**
	 * For example, old "Analyste" and new "Chef" set the title to "Chef" and audit "Titre:
	 * Analyste->Chef". A new title equal to the old one ignoring case writes no audit entry and
	 * makes no change.
	 */
	public static void fill(Map<String, String> map, Employee e, String userId) {
		StringBuilder sb = new StringBuilder(128);
		String title = prepare(map, OLD_TITLE, NEW_TITLE, "Titre", sb);
		if (!EMPTY.equals(title)) {
			e.setTitle(title);
		}
		if (sb.length() > 1)
			e.insertAuditTrail(userId, "audittrail.modified", sb.toString());
	}

}
