/*
 * Combines a salary change with a title change. conclude applies the salary first, then Titre.fill
 * reads the title entries, which these accessors store under Titre's keys.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;

public class SalaireTitre extends Salaire {

	public SalaireTitre() {
		super();
	}

	public SalaireTitre(Movement movement) {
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
