/*
 * Follows one employee over the web from a refused first entry through hiring, editing, search and
 * listing, to deactivation and reactivation. Payee and employee rows are checked after each step.
 * Two more tests search with the age composite field: on the hire date with 0, and on the birth
 * date with a list of two ages. Each of these searches adds a last name clause, so only the
 * employee hired in that test can answer.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import org.junit.Test;

/** Job 2: the employee file, from hiring to deactivation and reactivation. */
public class EmployeeIT {

	@Test
	public void hireEditSearchBrowseDeactivateReactivate() throws Exception {
		HrWeb hr = new HrWeb();
		long dept = hr.department("Emp" + HrWeb.RUN);
		hr.get("/do/employee?method=createEmpty");
		// No last name is given, so the form must come back with errors.
		hr.submit("createPartial", "property(firstName)", "Ana", "property(type)", "regulier", "property(title)", "Agent",
				"property(department)", String.valueOf(dept));
		assertTrue(hr.errors().length() > 0);
		long emp = hr.hire("Ana", "Fil" + HrWeb.RUN, "regulier", dept);
		// A new hire is inactive and has one activation that is not concluded.
		assertEquals(false, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp));
		assertEquals(1L, TestDatabase.value("SELECT count(*) FROM employment_activation WHERE parent_key = ? AND NOT concluded", emp));

		hr.get("/do/employee?method=select&key=" + emp);
		hr.get("/do/employee?method=edit");
		// The title is stored in employee and the e-mail in payee, so one form updates two tables.
		hr.submit("updatePartial", "property(title)", "Chef", "property(email)", "ana@example.ht");
		assertEquals("Chef", TestDatabase.value("SELECT title FROM employee WHERE id = ?", emp));
		assertEquals("ana@example.ht", TestDatabase.value("SELECT email FROM payee WHERE id = ?", emp));

		hr.activate(emp, HrWeb.today());
		hr.get("/do/employee?method=displaySearch");
		// The value is in lower case while the field is compared upper-cased, so the match shows
		// that case does not matter.
		hr.submit("search", "search.element1.field", "BEAN.lastName[string-uppercase]", "search.element1.operator", "LIKE",
				"search.element1.value", "fil" + HrWeb.RUN.toLowerCase());
		assertTrue(hr.page.contains("key=" + emp + "\""));
		hr.get("/do/employee?method=read&ville=" + HrWeb.CITY.toLowerCase());
		assertTrue(hr.page.contains("key=" + emp + "\""));

		hr.get("/do/employee?method=select&key=" + emp);
		hr.submit(0, "deactivate");
		assertTrue(hr.errors().length() > 0); // no reason
		hr.get("/do/employee?method=select&key=" + emp);
		hr.submit(0, "deactivate", "rezon", "Test");
		// Deactivation clears active and stamps a date; reactivation with a reason sets active
		// back.
		assertEquals(false, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp));
		assertTrue(TestDatabase.value("SELECT deactivation_date FROM payee WHERE id = ?", emp) != null);
		hr.get("/do/employee?method=select&key=" + emp);
		hr.submit(0, "reactivate", "rezon", "Retour");
		assertEquals(true, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp));
	}

	@Test
	public void seniorityOfZeroYearsFindsANewHire() throws Exception {
		HrWeb hr = new HrWeb();
		long emp = hr.hire("Ana", "Anc" + HrWeb.RUN, "regulier", hr.department("Anc" + HrWeb.RUN));
		hr.activate(emp, HrWeb.today());
		hr.get("/do/employee?method=displaySearch");
		// 0 years counted on the hire date must match the employee just hired.
		hr.submit("search", "search.element1.field", "#BEAN.hiredDate[biz.raldanix.web.forms.hr.EmployeeAgeCompositeField]",
				"search.element1.operator", "LIKE", "search.element1.value", "0", "search.element2.logic", "AND",
				"search.element2.field", "BEAN.lastName[string-uppercase]", "search.element2.operator", "LIKE",
				"search.element2.value", "anc" + HrWeb.RUN.toLowerCase());
		assertTrue(hr.errors(), hr.page.contains("key=" + emp + "\""));
	}

	@Test
	public void ageInAListFindsAnEmployeeOfOneOfTheAges() throws Exception {
		HrWeb hr = new HrWeb();
		long emp = hr.hire("Ana", "Age" + HrWeb.RUN, "regulier", hr.department("Age" + HrWeb.RUN));
		// Whole years since the birth date that the test expects hire to give. For an age of 40
		// the list is "50,40", so only the second value fits, and a match shows that a later value
		// in the list is used.
		int age = java.time.Period.between(java.time.LocalDate.of(1985, 3, 4), java.time.LocalDate.now()).getYears();
		hr.get("/do/employee?method=displaySearch");
		hr.submit("search", "search.element1.field", "#BEAN.birthDate[biz.raldanix.web.forms.hr.EmployeeAgeCompositeField]",
				"search.element1.operator", "IN", "search.element1.value", (age + 10) + "," + age, "search.element2.logic", "AND",
				"search.element2.field", "BEAN.lastName[string-uppercase]", "search.element2.operator", "LIKE",
				"search.element2.value", "age" + HrWeb.RUN.toLowerCase());
		assertTrue(hr.errors(), hr.page.contains("key=" + emp + "\""));
	}
}
