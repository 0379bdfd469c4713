/*
 * Drives the time-sheet screens through a logged-in WebClient and checks each outcome directly in
 * the database. The class setup makes the payroll user, the accounts and the current month's
 * period once. Each test then makes its own employee, whose last name carries System.nanoTime(),
 * so lookups by employee id, note or last name find only that test's sheet. Forms are posted with
 * PayrollBatchIT.submit against the page just fetched. The batch test also writes the shared
 * static PayrollBatchIT.period before calling the batch helpers, which use it.
 */
package biz.raldanix.payroll;

import static biz.raldanix.TestDatabase.value;
import static biz.raldanix.payroll.PayrollBatchIT.key;
import static biz.raldanix.payroll.PayrollBatchIT.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.WebClient;

import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Time sheets from the home page: a sheet of two days (overtime and bonus hours) is entered, listed
 * as open, closed at the employee's hourly rate, paid and unpaid; a day out of the period is refused.
 */
public class TimeSheetIT {

	static final String SHEET = "do/payroll/timesheet";
	/**
	 * Set once in data() and sent by every test as the timePeriodKey form value.
	 */
	static long period;

	@BeforeClass
	public static void data() throws Exception {
		// With no extra privileges, the user gets only the payroll group and payment approval; the
		// fixture reuses the user on later runs.
		PayrollFixture.user("paie", "paie123");
		PayrollFixture.accounts();
		period = PayrollFixture.period();
	}

	@Test
	public void enterCloseAndPayOvertime() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		// The monthly salary of 60,000 is the base of the hourly rate asserted after closing.
		long employee = PayrollFixture.employee("Rose", "Michel" + System.nanoTime(), 60000);
		String name = (String) value("SELECT first_name || ' ' || last_name FROM employee WHERE id = ?", employee);
		assertTrue(web.get("do/home").contains("timesheet?method=createEmpty"));
		String page = web.get(SHEET + "?method=createEmpty");
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		// The array holds name/value pairs, so index 5 is the value of sheetEntries[0].date. The
		// two entries send times as "0800" and as "08:00".
		String[] sheet = {"property(employee)", name + " [" + employee + "]", "timePeriodKey", "" + period,
				"sheetEntries[0].date", first.plusDays(1).toString(), "sheetEntries[0].timeIn", "0800",
				"sheetEntries[0].timeOut", "1900", "sheetEntries[0].regularHours", "8", "sheetEntries[0].OTRegularHours", "2",
				"sheetEntries[1].date", first.plusDays(2).toString(), "sheetEntries[1].timeIn", "08:00",
				"sheetEntries[1].timeOut", "17:00", "sheetEntries[1].regularHours", "8", "sheetEntries[1].bonusHours", "1"};
		// a day of another month is refused
		String[] wrong = sheet.clone();
		// The last day of the previous month, which lies outside the pay period.
		wrong[5] = first.minusDays(1).toString();
		// page is kept so that the valid sheet is posted from the returned error page.
		page = submit(web, page, SHEET, PayrollBatchIT.concat(wrong, "method", "create"));
		assertTrue(page, page.contains("La date n'est pas dans la p\u00e9riode."));
		submit(web, page, SHEET, PayrollBatchIT.concat(sheet, "method", "create"));
		long ts = key("SELECT id FROM time_sheet WHERE employee_id = ?", employee);
		assertEquals(2L, value("SELECT count(*) FROM time_sheet_entry WHERE time_sheet_id = ?", ts));
		assertTrue(web.get(SHEET + "?method=readOpen").contains("key=" + ts + "\""));
		page = web.get(SHEET + "?method=displaySearch");
		// substring(5) drops "Rose ", leaving "Michel" plus the nanos, which is matched against
		// the uppercased last name.
		page = submit(web, page, SHEET, "method", "search", "search.element1.field", "emp.lastName[string-uppercase]",
				"search.element1.operator", "LIKE", "search.element1.value", name.substring(5));
		assertTrue(page, page.contains("key=" + ts + "\""));
		// closed: 2 hours at 1.5 and 1 bonus hour at 60,000 x 12 / 52 / 40 = 346.15 an hour
		page = web.get(SHEET + "?method=edit&key=" + ts);
		page = submit(web, page, SHEET, "method", "close");
		// 2 overtime hours at 1.5 make 3 hours, plus 1 bonus hour, so 4 x 346.15 = 1,384.60.
		assertTrue(page, page.contains("HTG 1,384.60"));
		assertEquals(true, value("SELECT closed FROM time_sheet WHERE id = ?", ts));
		assertTrue(web.get(SHEET + "?method=readUnpaid").contains("key=" + ts + "\""));
		// paid, then the payment removed
		page = web.get(SHEET + "?method=edit&key=" + ts);
		page = submit(web, page, SHEET, "method", "generateOvertimePayment");
		// The delta covers the unrounded rate: 4 x 346.1538 = 1,384.615 against 1,384.60.
		assertEquals(1384.6, ((Number) value("SELECT p.net_amount FROM payment p JOIN time_sheet t ON t.payment_id = p.id"
				+ " WHERE t.id = ?", ts)).doubleValue(), 0.02);
		// Once paid, the sheet leaves the unpaid list and shows among the latest.
		assertTrue(!web.get(SHEET + "?method=readUnpaid").contains("key=" + ts + "\""));
		assertTrue(web.get(SHEET + "?method=readLatest").contains("key=" + ts + "\""));
		page = web.get(SHEET + "?method=edit&key=" + ts);
		submit(web, page, SHEET, "method", "removeOvertimePayment");
		// Removing the payment clears the sheet's link to it.
		assertEquals(null, value("SELECT payment_id FROM time_sheet WHERE id = ?", ts));
		// reopened, then deleted
		page = web.get(SHEET + "?method=edit&key=" + ts);
		submit(web, page, SHEET, "method", "reopen");
		assertEquals(false, value("SELECT closed FROM time_sheet WHERE id = ?", ts));
		page = web.get(SHEET + "?method=edit&key=" + ts);
		// incinerate removes the row itself, which is why the id lookup gives null.
		submit(web, page, SHEET, "method", "incinerate");
		assertEquals(null, value("SELECT id FROM time_sheet WHERE id = ?", ts));
	}

	@Test
	public void employeeChosenForASheetSavedWithoutOne() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		long employee = PayrollFixture.employee("Rose", "Michel" + System.nanoTime(), 60000);
		String note = "Sans employ\u00e9 " + System.nanoTime();
		// the name typed without picking the suggestion: the sheet is saved with no employee
		String[] sheet = {"property(note)", note, "timePeriodKey", "" + period};
		// "Rose" lacks the " [id]" part, so the sheet is saved with no employee. concat appends
		// the method and the employee after the shared fields.
		submit(web, web.get(SHEET + "?method=createEmpty"), SHEET, PayrollBatchIT.concat(sheet, "method", "create", "property(employee)", "Rose"));
		// The sheet has no employee_id, so the unique note is what finds it.
		long ts = key("SELECT id FROM time_sheet WHERE note = ?", note);
		// The same note and period are sent again, now with the "name [id]" form that sets the
		// employee.
		submit(web, web.get(SHEET + "?method=edit&key=" + ts), SHEET, PayrollBatchIT.concat(sheet, "method", "update",
				"property(employee)", "Rose [" + employee + "]"));
		assertEquals(employee, value("SELECT employee_id FROM time_sheet WHERE id = ?", ts));
	}

	@Test
	public void overtimeBatchPaysClosedSheets() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		long employee = PayrollFixture.employee("Rose", "Michel" + System.nanoTime(), 60000);
		String page = web.get(SHEET + "?method=createEmpty");
		submit(web, page, SHEET, "method", "create", "property(employee)", "Rose [" + employee + "]", "timePeriodKey",
				"" + period, "sheetEntries[0].date", LocalDate.now().withDayOfMonth(2).toString(), "sheetEntries[0].timeIn",
				"08:00", "sheetEntries[0].timeOut", "19:00", "sheetEntries[0].regularHours", "8",
				"sheetEntries[0].OTRegularHours", "2");
		long ts = key("SELECT id FROM time_sheet WHERE employee_id = ?", employee);
		page = web.get(SHEET + "?method=edit&key=" + ts);
		submit(web, page, SHEET, "method", "close");
		// the overtime batch takes the closed sheet: 3 hours at 346.15
		PayrollBatchIT.period = period;
		String label = "HS " + System.nanoTime();
		long batch = PayrollBatchIT.newBatch(web, "overtime", label, ts);
		// newBatch attaches the closed sheet, storing the batch id as its parent_key.
		assertEquals(batch, value("SELECT parent_key FROM time_sheet WHERE id = ?", ts));
		page = PayrollBatchIT.seal(web, batch, label);
		// 2 overtime hours at 1.5 make 3 x 346.15 = 1,038.45.
		assertTrue(page, page.contains("HTG 1,038.45"));
		page = web.get(PayrollBatchIT.BATCH + "?method=edit&key=" + batch);
		// Sets the first approval flag and its enable flag on the batch before payments are
		// generated.
		submit(web, page, PayrollBatchIT.BATCH, "method", "update", "approvalFlags[0]", "true", "approvalEnableFlags[0]", "true");
		page = web.get(PayrollBatchIT.BATCH + "?method=edit&key=" + batch);
		submit(web, page, PayrollBatchIT.BATCH, "method", "generatePayments");
		// 3 x 346.1538 = 1,038.46, a cent from the 1,038.45 the page shows; the delta of 0.02
		// allows either.
		assertEquals(1038.46, ((Number) value("SELECT p.net_amount FROM payment p JOIN time_sheet t ON t.payment_id = p.id"
				+ " WHERE t.id = ?", ts)).doubleValue(), 0.02);
	}
}
