/*
 * Adds a marital status pair to the name movement; conclude applies the name changes first, then
 * the status, each with its own audit entry.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;

import java.util.Map;

public class EtatCivil extends CompleteName {

	private static String OLD_STATUS = "Ancien état";
	private static String NEW_STATUS = "Nouveau état";

	public EtatCivil() {
		super();
	}

	public EtatCivil(Movement movement) {
		super(movement);
	}

	public String getOldStatus() {
		return map.get(OLD_STATUS);
	}

	public void setOldStatus(String oldStatus) {
		map.put(OLD_STATUS, oldStatus);
	}

	public String getNewStatus() {
		return map.get(NEW_STATUS);
	}

	public void setNewStatus(String newStatus) {
		map.put(NEW_STATUS, newStatus);
	}

	@Override
	public void conclude(Employee employee, String auteurInscription) {
		super.conclude(employee, auteurInscription);
		fill(map, employee, auteurInscription);
	}

	/**
	 * Hides CompleteName.fill rather than overriding it. The status text must match an
	 * Employee.MaritalStatus constant name exactly, and null clears the status.
	 */
	public static void fill(Map<String, String> map, Employee employee, String auteurInscription) {
		StringBuilder sb = new StringBuilder(128);
		String maritalStatus = prepare(map, OLD_STATUS, NEW_STATUS, "État", sb);
		if (!"".equals(maritalStatus)) {
			employee.setMaritalStatus(maritalStatus == null ? null : Employee.MaritalStatus.valueOf(maritalStatus));
		}
		if (sb.length() > 1) {
			employee.insertAuditTrail(auteurInscription, "audittrail.modified", sb.toString());
		}
	}
}
