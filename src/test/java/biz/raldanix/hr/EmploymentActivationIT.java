/*
 * Exercises the activation workflow through HrWeb. Concluding before approval is refused. An
 * approval dated today makes the payee active, with today as hired date and three time benefits.
 * One dated tomorrow leaves the payee inactive, with the conclusion scheduled and an edit link on
 * the HR home page. A note edited after approval has started is not stored.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import org.junit.Test;

/** Job 5: an employment activation is approved, then concluded now or held for its date. */
public class EmploymentActivationIT {

	@Test
	public void approvedActivationIsConcludedNowOrScheduled() throws Exception {
		HrWeb hr = new HrWeb();
		long dept = hr.department("Act" + HrWeb.RUN);
		long now = hr.hire("Ali", "Act" + HrWeb.RUN, "regulier", dept);
		long later = hr.hire("Eve", "Act" + HrWeb.RUN, "temporaire", dept);

		// createEmpty with empkey opens the activation made at hiring, so the conclude below runs
		// on a record not yet approved.
		hr.get("/do/hr/activation?method=createEmpty&empkey=" + now);
		hr.submit("conclude");
		assertTrue(hr.errors().length() > 0); // not approved
		hr.activate(now, HrWeb.today());
		assertEquals(true, TestDatabase.value("SELECT active FROM payee WHERE id = ?", now));
		assertEquals(HrWeb.today(), String.valueOf(TestDatabase.value("SELECT hired_date FROM employee WHERE id = ?", now)));
		assertEquals(3L, HrWeb.key("SELECT count(*) FROM time_benefit WHERE parent_key = ?", now)); // vacation, sickness, compensation

		hr.activate(later, HrWeb.tomorrow());
		// A date of tomorrow keeps the payee inactive; the conclusion is only flagged as
		// scheduled.
		assertEquals(false, TestDatabase.value("SELECT active FROM payee WHERE id = ?", later));
		assertEquals(true, TestDatabase.value("SELECT conclusion_scheduled FROM employment_activation WHERE parent_key = ?", later));
		hr.get("/do/hr/home");
		long activation = HrWeb.key("SELECT id FROM employment_activation WHERE parent_key = ?", later);
		// The pending activation appears on the home page as an edit link keyed by its id.
		assertTrue(hr.page.contains("/do/hr/activation?method=edit&amp;key=" + activation));
		// once approval has started, the note is still checked before it is saved
		hr.get("/do/hr/activation?method=edit&key=" + activation);
		hr.submit("updatePartial", "property(note)", "Salaire = 30000");
		assertEquals("", TestDatabase.value("SELECT note FROM employment_activation WHERE id = ?", activation)); // left blank
	}
}
