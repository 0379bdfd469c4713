/*
 * Records a change to an employee's name parts, gender, prefix and suffix as old and new text
 * pairs in the movement's string map, with a getter and setter for each entry. fill passes each
 * pair, with a display label and one shared builder, to the inherited prepare. It applies whatever
 * prepare returns unless that is the empty string, then writes a single audit entry from the
 * builder.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;

import java.util.Map;

public class CompleteName extends MovementImpl {

	private static final long serialVersionUID = 8180837647001024074L;
	/**
	 * Private, so EtatCivil declares its own keys; these texts are the map keys themselves.
	 */
	private static String OLD_LAST = "Ancien nom";
	private static String NEW_LAST = "Nouveau nom";
	private static String OLD_FIRST = "Ancien prénom";
	private static String NEW_FIRST = "Nouveau prénom";
	private static String OLD_MIDDLE = "Ancien second prénom";
	private static String NEW_MIDDLE = "Nouveau second prénom";
	private static String OLD_GENDER = "Ancien sexe";
	private static String NEW_GENDER = "Nouveau sexe";
	private static String OLD_PREFIX = "Ancien préfixe";
	private static String NEW_PREFIX = "Nouveau préfixe";
	private static String OLD_SUFFIX = "Ancien suffixe";
	private static String NEW_SUFFIX = "Nouveau suffixe";

	public CompleteName() {
		super();
	}

	public CompleteName(Movement movement) {
		super(movement);
	}

	public String getOldLastname() {
		return map.get(OLD_LAST);
	}

	public void setOldLastname(String oldLastname) {
		map.put(OLD_LAST, oldLastname);
	}

	public String getNewLastname() {
		return map.get(NEW_LAST);
	}

	public void setNewLastname(String newLastname) {
		map.put(NEW_LAST, newLastname);
	}

	public String getOldFirstname() {
		return map.get(OLD_FIRST);
	}

	public void setOldFirstname(String oldFirstname) {
		map.put(OLD_FIRST, oldFirstname);
	}

	public String getNewFirstname() {
		return map.get(NEW_FIRST);
	}

	public void setNewFirstname(String newFirstname) {
		map.put(NEW_FIRST, newFirstname);
	}

	public String getOldMiddlename() {
		return map.get(OLD_MIDDLE);
	}

	public void setOldMiddlename(String oldMiddlename) {
		map.put(OLD_MIDDLE, oldMiddlename);
	}

	public String getNewMiddlename() {
		return map.get(NEW_MIDDLE);
	}

	public void setNewMiddlename(String newMiddlename) {
		map.put(NEW_MIDDLE, newMiddlename);
	}

	public String getOldGender() {
		return map.get(OLD_GENDER);
	}

	public void setOldGender(String oldGender) {
		map.put(OLD_GENDER, oldGender);
	}

	public String getNewGender() {
		return map.get(NEW_GENDER);
	}

	public void setNewGender(String newGender) {
		map.put(NEW_GENDER, newGender);
	}

	public String getOldPrefix() {
		return map.get(OLD_PREFIX);
	}

	public void setOldPrefix(String oldPrefix) {
		map.put(OLD_PREFIX, oldPrefix);
	}

	public String getNewPrefix() {
		return map.get(NEW_PREFIX);
	}

	public void setNewPrefix(String newPrefix) {
		map.put(NEW_PREFIX, newPrefix);
	}

	public String getOldSuffix() {
		return map.get(OLD_SUFFIX);
	}

	public void setOldSuffix(String oldSuffix) {
		map.put(OLD_SUFFIX, oldSuffix);
	}

	public String getNewSuffix() {
		return map.get(NEW_SUFFIX);
	}

	public void setNewSuffix(String newSuffix) {
		map.put(NEW_SUFFIX, newSuffix);
	}

	/**
	 * Because fill is static, this call always runs CompleteName.fill, even on an EtatCivil, which
	 * then runs its own fill afterwards.
	 */
	@Override
	public void conclude(Employee employee, String auteurInscription) {
		fill(map, employee, auteurInscription);
	}

	/**
	 * An empty string from prepare means the field is left alone; any other result, null included,
	 * is applied to the employee, so null clears the field.
	 */
	public static void fill(Map<String, String> map, Employee employee, String auteurInscription) {
		StringBuilder sb = new StringBuilder(128);
		String lastName = prepare(map, OLD_LAST, NEW_LAST, "Nom", sb);
		if (!"".equals(lastName)) {
			employee.setLastName(lastName);
		}
		String firstName = prepare(map, OLD_FIRST, NEW_FIRST, "Prénom", sb);
		if (!"".equals(firstName)) {
			employee.setFirstName(firstName);
		}
		String middleName = prepare(map, OLD_MIDDLE, NEW_MIDDLE, "Second prénom", sb);
		if (!"".equals(middleName)) {
			employee.setMiddleName(middleName);
		}
		String gender = prepare(map, OLD_GENDER, NEW_GENDER, "Sexe", sb);
		if (!"".equals(gender)) {
			// The gender text must match an Employee.Gender constant name exactly, or valueOf
			// throws IllegalArgumentException; null clears the gender.
			employee.setGender(gender == null ? null : Employee.Gender.valueOf(gender));
		}
		String prefix = prepare(map, OLD_PREFIX, NEW_PREFIX, "Préfixe", sb);
		if (!"".equals(prefix)) {
			employee.setPrefix(prefix);
		}
		String suffix = prepare(map, OLD_SUFFIX, NEW_SUFFIX, "Suffixe", sb);
		if (!"".equals(suffix)) {
			employee.setSuffix(suffix);
		}
		// One audit entry covers every changed field; a builder holding zero or one character
		// writes none.
		if (sb.length() > 1) {
			employee.insertAuditTrail(auteurInscription, "audittrail.modified", sb.toString());
		}
	}
}
