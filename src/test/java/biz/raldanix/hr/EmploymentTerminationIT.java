/*
 * Runs a termination end to end through HrWeb on an activated employee. A sealed, uncashed payroll
 * adjustment is inserted straight into the database. The dues are then estimated, and the
 * termination is created after a refused cause Other, approved, and has its dues applied.
 * Concluding deactivates the payee, sets today as terminated date and marks the adjustment cashed
 * out; undoing the conclusion reverses the payee and adjustment changes. A note edited after
 * approval has started is not stored.
 */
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
		// a sealed payroll adjustment still to pay, settled by the termination
		long account = TestDatabase.insertBean("account", 1003, "account_class", "GLAccount", "accno", "619-" + HrWeb.RUN,
				"description", "Ajustements", "currency", "HTG", "limit_amount", 0d, "auto_credit_strict", false);
		// The key comes from the sequence the program uses, so the insert can name its own id and
		// the row can be read back by it later.
		long adj = HrWeb.key("SELECT nextval('hibernate_sequence')");
		TestDatabase.update("INSERT INTO payroll_adjustment (id, version, key_type, parent_key, parent_type, active, processing, deleted, archived,"
				+ " created_by, created_date, effective_date, amount_amount, amount_currency, cashed_out, seal_stamped, payroll_type, bonus_payable,"
				+ " taxable, annotation, expense_account_id) VALUES (?, 0, 4177, ?, 2010, true, false, false, false, 'test', now(), current_date,"
				+ " 1500, 'HTG', false, true, 'PayrollFulltime', false, false, 'Prime', ?)", adj, emp, account);

		hr.get("/do/hr/termination?method=createEmpty&empkey=" + emp);
		// A null value leaves generatePayment out of the post, as an unchecked checkbox would be.
		hr.submit("estimateDues", "property(cause)", "Resignation", "property(generatePayment)", null);
		// The estimate page must list the payroll line.
		assertTrue(hr.page.contains("Payroll (à jour)"));
		hr.submit("createPartial", "property(cause)", "Other");
		assertTrue(hr.errors().length() > 0); // a reason is required for the cause Other
		hr.submit("createPartial", "property(cause)", "Resignation");
		long et = HrWeb.key("SELECT id FROM employment_termination WHERE parent_key = ?", emp);
		hr.submit("updatePartial", "property(approvalAcceptFlags.security.hr.employmentTermination.approval)", "true");
		hr.submit("applyDues");
		// Read as a Number and formatted with US grouping and two decimals, so that 1500 becomes
		// 1,500.00, to match the value shown in the dues field.
		Number dues = (Number) TestDatabase.value("SELECT dues_amount FROM employment_termination WHERE id = ?", et);
		assertTrue(hr.page.contains("name=\"property(dues_amount)\" size=\"12\" value=\"" + String.format(Locale.US, "%,.2f", dues.doubleValue())));
		hr.submit("conclude");
		assertEquals(true, TestDatabase.value("SELECT concluded FROM employment_termination WHERE id = ?", et));
		assertEquals(false, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp));
		assertEquals(HrWeb.today(), String.valueOf(TestDatabase.value("SELECT terminated_date FROM employee WHERE id = ?", emp)));
		// The conclusion settles the inserted adjustment by marking it cashed out.
		assertEquals(true, TestDatabase.value("SELECT cashed_out FROM payroll_adjustment WHERE id = ?", adj));

		hr.submit("undoConclude");
		assertEquals(false, TestDatabase.value("SELECT concluded FROM employment_termination WHERE id = ?", et));
		assertEquals(true, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp));
		assertEquals(false, TestDatabase.value("SELECT cashed_out FROM payroll_adjustment WHERE id = ?", adj));
		hr.submit("updatePartial", "property(note)", "Solde = 0"); // approval has started: the note is still checked
		assertEquals("", TestDatabase.value("SELECT note FROM employment_termination WHERE id = ?", et)); // left blank
	}
}
