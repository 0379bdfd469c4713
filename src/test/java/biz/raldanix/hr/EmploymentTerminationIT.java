package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import java.util.Locale;

import org.junit.Test;

/** Job 7: a termination: its dues estimated and applied, then concluded and the conclusion undone. */
public class EmploymentTerminationIT {

	@Test
	public void terminationIsEstimatedConcludedAndUndone() throws Exception {
		HrWeb hr = new HrWeb();
		long emp = hr.hire("Tom", "Fin" + HrWeb.RUN, "regulier", hr.department("Fin" + HrWeb.RUN));
		hr.activate(emp, HrWeb.today());

		hr.get("/do/hr/termination?method=createEmpty&empkey=" + emp);
		hr.submit("estimateDues", "property(cause)", "Resignation", "property(generatePayment)", null);
		assertTrue(hr.page.contains("Payroll (à jour)"));
		hr.submit("createPartial", "property(cause)", "Other");
		assertTrue(hr.errors().length() > 0); // a reason is required for the cause Other
		hr.submit("createPartial", "property(cause)", "Resignation");
		long et = HrWeb.key("SELECT id FROM employment_termination WHERE parent_key = ?", emp);
		hr.submit("updatePartial", "property(approvalAcceptFlags.security.hr.employmentTermination.approval)", "true");
		hr.submit("applyDues");
		Number dues = (Number) TestDatabase.value("SELECT dues_amount FROM employment_termination WHERE id = ?", et);
		assertTrue(hr.page.contains("name=\"property(dues_amount)\" size=\"12\" value=\"" + String.format(Locale.US, "%,.2f", dues.doubleValue())));
		hr.submit("conclude");
		assertEquals(true, TestDatabase.value("SELECT concluded FROM employment_termination WHERE id = ?", et));
		assertEquals(false, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp));
		assertEquals(HrWeb.today(), String.valueOf(TestDatabase.value("SELECT terminated_date FROM employee WHERE id = ?", emp)));

		hr.submit("undoConclude");
		assertEquals(false, TestDatabase.value("SELECT concluded FROM employment_termination WHERE id = ?", et));
		assertEquals(true, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp));
	}
}
