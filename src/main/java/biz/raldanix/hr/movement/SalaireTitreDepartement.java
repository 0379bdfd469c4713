/*
 * Adds a title change to the salary and department movement. The parent's conclude applies salary
 * and then department, and Titre.fill then applies the title from entries stored under Titre's
 * keys.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;

public class SalaireTitreDepartement extends SalaireDepartement {
	private static final long serialVersionUID = 8180837647001024074L;

	public SalaireTitreDepartement() {
		super();
	}

	public SalaireTitreDepartement(Movement movement) {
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
