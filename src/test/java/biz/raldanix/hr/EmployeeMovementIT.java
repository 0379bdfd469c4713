/*
 * Runs employee movements over the web: a start page where the type is chosen, then creation,
 * approval and conclusion. A salary movement takes effect at once. A title movement dated tomorrow
 * is only scheduled when concluded and leaves the title unchanged. A personal data movement sets a
 * middle name.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import org.junit.Test;

/** Job 6: an employee movement is started, continued, approved and concluded. */
public class EmployeeMovementIT {

	@Test
	public void salaryMovementChangesTheSalaryTitleMovementWaitsForItsDate() throws Exception {
		HrWeb hr = new HrWeb();
		long emp = hr.hire("Max", "Mvt" + HrWeb.RUN, "regulier", hr.department("Mvt" + HrWeb.RUN));
		hr.activate(emp, HrWeb.today());

		hr.get("/do/hr/movement?method=createEmpty&empkey=" + emp);
		hr.submit("continueEntry");
		assertTrue(hr.page.contains("<h1>Nouveau mouvement")); // no type: the start page again
		hr.submit("continueEntry", "property(type)", "Salaire");
		hr.submit("createPartial", "property(mvt_new_salary_amount)", "35000");
		// The new employee has only this open movement, so the lookup finds it.
		long mvt = HrWeb.key("SELECT id FROM employee_movement WHERE parent_key = ? AND NOT concluded", emp);
		// Approval is given through its flag on an update before conclude is submitted.
		hr.submit("updatePartial", "property(approvalAcceptFlags.security.hr.employeeMovement.approval)", "true");
		hr.submit("conclude");
		assertEquals(true, TestDatabase.value("SELECT concluded FROM employee_movement WHERE id = ?", mvt));
		assertEquals(35000.0, ((Number) TestDatabase.value("SELECT salary_amount FROM employee WHERE id = ?", emp)).doubleValue(), 0);

		hr.get("/do/hr/movement?method=createEmpty&empkey=" + emp);
		hr.submit("continueEntry", "property(type)", "Titre", "property(effectiveDate)", HrWeb.tomorrow());
		hr.submit("createPartial", "property(mvt_new_title)", "Directeur");
		hr.submit("updatePartial", "property(approvalAcceptFlags.security.hr.employeeMovement.approval)", "true");
		hr.submit("conclude");
		// The title movement stays not concluded but is marked scheduled, and the title keeps its
		// value of Agent.
		assertEquals(true, TestDatabase.value("SELECT conclusion_scheduled FROM employee_movement WHERE parent_key = ? AND NOT concluded", emp));
		assertEquals("Agent", TestDatabase.value("SELECT title FROM employee WHERE id = ?", emp));
		hr.get("/do/hr/movement?method=read");
		// The listing still shows the first, concluded movement.
		assertTrue(hr.page.contains("key=" + mvt + "\""));
	}

	@Test
	public void personalDataMovementGivesAMiddleNameTheEmployeeHadNot() throws Exception {
		HrWeb hr = new HrWeb();
		long emp = hr.hire("Ida", "Mvt" + HrWeb.RUN, "regulier", hr.department("Mvi" + HrWeb.RUN));
		hr.activate(emp, HrWeb.today());
		hr.get("/do/hr/movement?method=createEmpty&empkey=" + emp);
		hr.submit("continueEntry", "property(type)", "Information");
		hr.submit("createPartial", "property(mvt_new_middle)", "Rose");
		hr.submit("updatePartial", "property(approvalAcceptFlags.security.hr.employeeMovement.approval)", "true");
		hr.submit("conclude");
		// The messages are shown if the middle name was not applied.
		assertEquals(hr.messages(), "Rose", TestDatabase.value("SELECT middle_name FROM employee WHERE id = ?", emp));
		hr.submit("updatePartial", "property(note)", "Second nom = Rose"); // concluded: the note is still checked
		assertEquals("", TestDatabase.value("SELECT note FROM employee_movement WHERE parent_key = ?", emp)); // left blank
	}
}
