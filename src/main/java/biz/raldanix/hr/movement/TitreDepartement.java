/*
 * Combines a department change, applied by the Departement parent's conclude, with a title change
 * that Titre.fill applies afterwards from entries stored under Titre's keys.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;

public class TitreDepartement extends Departement {
	private static final long serialVersionUID = 8180837647001024074L;

	public TitreDepartement() {
		super();
	}

	public TitreDepartement(Movement movement) {
		super(movement);
	}

	public String getOldTitle() {
		return map.get(Titre.OLD_TITLE);
	}

	public void setOldTitle(String oldTitle) {
		map.put(Titre.OLD_TITLE, oldTitle);
	}

	public String getNewTitle() {
		return map.get(Titre.NEW_TITLE);
	}

	public void setNewTitle(String newTitle) {
		map.put(Titre.NEW_TITLE, newTitle);
	}

	@Override
	public void conclude(Employee e, String userId) {
		super.conclude(e, userId);
		Titre.fill(map, e, userId);
	}
}
