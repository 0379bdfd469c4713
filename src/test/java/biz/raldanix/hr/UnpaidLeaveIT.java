/*
 * Runs unpaid leaves through HrWeb. The first test creates a leave for an activated employee and
 * sees conclusion refused before approval. Concluding it after approval deactivates the payee and
 * lists the leave on the HR home page, and processing the return reactivates the payee and sets
 * date_lifted. A second leave starting tomorrow is only flagged as scheduled and leaves its
 * employee active. The second test repeats eight times a leave that returns today automatically
 * and waits for it to be lifted.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import org.junit.Test;

/** Job 8: an unpaid leave concluded now and the return from it, and one held for its date. */
public class UnpaidLeaveIT {

	@Test
	public void leaveIsConcludedAndReturnProcessed() throws Exception {
		HrWeb hr = new HrWeb();
		long dept = hr.department("Dis" + HrWeb.RUN);
		long emp = hr.hire("Lea", "Dis" + HrWeb.RUN, "regulier", dept);
		hr.activate(emp, HrWeb.today());

		hr.get("/do/hr/unpaidLeave?method=createEmpty&empkey=" + emp);
		// A null processReturnAutomatically leaves that field out of the post, and this leave's
		// return is processed by hand below.
		hr.submit("createPartial", "property(cause)", "Parental", "property(returnDate)", "2031-01-15", "property(processReturnAutomatically)", null);
		long leave = HrWeb.key("SELECT id FROM unpaid_leave WHERE parent_key = ?", emp);
		hr.submit("conclude");
		assertTrue(hr.errors().length() > 0); // not approved
		hr.submit("updatePartial", "property(approvalAcceptFlags.security.hr.unpaidLeave.approval)", "true");
		hr.submit("conclude");
		assertEquals(true, TestDatabase.value("SELECT concluded FROM unpaid_leave WHERE id = ?", leave));
		assertEquals(false, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp));
		hr.get("/do/hr/home");
		assertTrue(hr.page.contains("/do/hr/unpaidLeave?method=edit&amp;key=" + leave));
		hr.get("/do/hr/unpaidLeave?method=edit&key=" + leave);
		// processReturn is submitted from the leave's edit form, the page the home link points to.
		hr.submit("processReturn");
		assertEquals(true, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp));
		assertTrue(TestDatabase.value("SELECT date_lifted FROM unpaid_leave WHERE id = ?", leave) != null);

		long other = hr.hire("Noe", "Dis" + HrWeb.RUN, "regulier", dept);
		hr.activate(other, HrWeb.today());
		hr.get("/do/hr/unpaidLeave?method=createEmpty&empkey=" + other);
		// The cause is not changed here; the form's current cause is posted as it stands.
		hr.submit("createPartial", "property(effectiveDate)", HrWeb.tomorrow(), "property(returnDate)", "2031-01-15");
		hr.submit("updatePartial", "property(approvalAcceptFlags.security.hr.unpaidLeave.approval)", "true");
		hr.submit("conclude");
		assertEquals(true, TestDatabase.value("SELECT conclusion_scheduled FROM unpaid_leave WHERE parent_key = ?", other));
		// With the start set to tomorrow, conclusion is only scheduled and the payee stays active.
		assertEquals(true, TestDatabase.value("SELECT active FROM payee WHERE id = ?", other));
	}

	/** The return job starts at once; it ran before the conclusion was stored in about half the tries, so it is tried eight times. */
	@Test
	public void automaticReturnOfTodayLiftsTheLeave() throws Exception {
		HrWeb hr = new HrWeb();
		long dept = hr.department("Ret" + HrWeb.RUN);
		for (int n = 0; n < 8; n++) {
			// Each round hires a fresh employee; the round number in the last name keeps the
			// lookup by name to a single row.
			long emp = hr.hire("Ray", "Ret" + n + HrWeb.RUN, "regulier", dept);
			hr.activate(emp, HrWeb.today());
			hr.get("/do/hr/unpaidLeave?method=createEmpty&empkey=" + emp);
			hr.submit("createPartial", "property(cause)", "Parental", "property(returnDate)", HrWeb.today(), "property(processReturnAutomatically)", "true");
			hr.submit("updatePartial", "property(approvalAcceptFlags.security.hr.unpaidLeave.approval)", "true");
			hr.submit("conclude");
			String lifted = "SELECT date_lifted FROM unpaid_leave WHERE parent_key = ?";
			// Polls at most 50 times, 100 ms apart (about five seconds), for the return job to set
			// date_lifted.
			for (int wait = 0; wait < 50 && TestDatabase.value(lifted, emp) == null; wait++)
				Thread.sleep(100);
			// On failure the page's messages become the assertion text.
			assertTrue(hr.messages(), TestDatabase.value(lifted, emp) != null);
			assertEquals(true, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp));
		}
	}
}
