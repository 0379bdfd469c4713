/*
 * Adds a birth date change to the name change of CompleteName, with both kept in the same shared
 * map.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;
import biz.raldanix.util.ConvertUtils;

import java.util.Map;

public class Information extends CompleteName {
	private static String OLD_DOB = "Ancienne date de naissance";
	private static String NEW_DOB = "Nouvelle date de naissance";

	public Information() {
		super();
	}

	public Information(Movement movement) {
		super(movement);
	}

	public String getOldBirthDate() {
		return map.get(OLD_DOB);
	}

	public void setOldBirthDate(String oldBirthDate) {
		map.put(OLD_DOB, oldBirthDate);
	}

	public String getNewBirthDate() {
		return map.get(NEW_DOB);
	}

	public void setNewBirthDate(String newBirthDate) {
		map.put(NEW_DOB, newBirthDate);
	}

	@Override
	public void conclude(Employee e, String userId) {
		super.conclude(e, userId);
		fill(map, e, userId);
	}

	/**
	 * prepare writes "Date naissance: old->new" into a fresh builder and returns the new date only
	 * when it differs from the old one ignoring case. That date goes through ConvertUtils.getDate,
	 * and one audit entry is written whenever something was recorded, including a removal.
	 */
	public static void fill(Map<String, String> map, Employee e, String userId) {
		StringBuilder sb = new StringBuilder(128);
		String birthDate = prepare(map, OLD_DOB, NEW_DOB, "Date naissance", sb);
		if (!EMPTY.equals(birthDate)) {
			e.setBirthDate(ConvertUtils.getDate(birthDate));
		}
		if (sb.length() > 1)
			e.insertAuditTrail(userId, "audittrail.modified", sb.toString());
	}
}
