/*
 * Drives the fiscal year and period screens and reads the time_period rows through col after each
 * step. The first test creates an annual fiscal year and activates it, has a monthly period with
 * reversed dates refused, creates it properly under the year, then runs it through activation,
 * partial deactivation, closing, reopening and deactivation. The second test corrects a refused
 * fiscal year on its returned page. The third edits a period from a session other than the one
 * that made it.
 */
package biz.raldanix.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import org.junit.Test;

/** Fiscal years and their periods: creation, activation, partial deactivation, closing, reopening. */
public class PeriodIT {

	static Object col(String column, long key) throws Exception {
		return TestDatabase.value("SELECT " + column + " FROM time_period WHERE id = ?", key);
	}

	@Test
	public void periodIsActivatedClosedAndReopened() throws Exception {
		Books b = new Books();
		// The year falls in 2004 to 2023 from the clock; a remainder of 7 gives 2011.
		int year = 2004 + (int) (System.currentTimeMillis() % 20);
		b.submit("do/timePeriod?method=createEmptyFiscalPeriod", "do/timePeriod", "method", "create", "property(label)", "FY " + b.tag,
				"property(beginDate)", year + "-01-01", "property(endDate)", year + "-12-31", "property(frequency)", "annually", "property(fiscalYear)", "" + year);
		long fiscal = Books.number("SELECT id FROM time_period WHERE label = ?", "FY " + b.tag);
		assertTrue(b.web.get("do/timePeriod?method=readFiscalPeriods").contains("FY " + b.tag));
		b.submit("do/timePeriod?method=editFiscalPeriod&key=" + fiscal, "do/timePeriod", "method", "activate");
		String page = b.submit("do/timePeriod?method=createEmpty", "do/timePeriod", "method", "create", "property(label)", "M " + b.tag,
				"property(beginDate)", year + "-03-01", "property(endDate)", year + "-02-01", "property(frequency)", "monthly", "fiscalPeriodKey", "" + fiscal);
		// An end date before the begin date is refused with the incorrect-period message.
		assertTrue(page.contains("P\u00e9riode incorrecte"));
		b.submit("do/timePeriod?method=createEmpty", "do/timePeriod", "method", "create", "property(label)", "M " + b.tag,
				"property(beginDate)", year + "-03-01", "property(endDate)", year + "-03-31", "property(frequency)", "monthly", "fiscalPeriodKey", "" + fiscal);
		long month = Books.number("SELECT id FROM time_period WHERE label = ?", "M " + b.tag);
		// The period is attached to the fiscal year passed as fiscalPeriodKey.
		assertEquals(fiscal, ((Number) col("fiscal_period_id", month)).longValue());

		String edit = "do/timePeriod?method=edit&key=" + month;
		// Closing a period that was never activated is refused.
		assertTrue(b.submit(edit, "do/timePeriod", "method", "close").contains("La p\u00e9riode n'est pas activ\u00e9e."));
		b.submit(edit, "do/timePeriod", "method", "activate");
		assertEquals(true, col("activated", month));
		b.submit(edit, "do/timePeriod", "method", "togglePartialDeactivation");
		assertEquals(true, col("partially_deactivated", month));
		// The second toggle undoes the partial deactivation before the period is closed.
		b.submit(edit, "do/timePeriod", "method", "togglePartialDeactivation");
		b.submit(edit, "do/timePeriod", "method", "close");
		assertEquals(true, col("closed", month));
		b.submit(edit, "do/timePeriod", "method", "reopen");
		assertEquals(false, col("closed", month));
		b.submit(edit, "do/timePeriod", "method", "deactivate");
		assertEquals(false, col("activated", month));
		// The deactivated period is still listed under its fiscal year.
		assertTrue(b.web.get("do/timePeriod?method=readSelected&key=" + fiscal).contains("M " + b.tag));
	}

	@Test
	public void refusedFiscalYearIsSavedOnceCorrected() throws Exception {
		Books b = new Books();
		int year = 2004 + (int) (System.currentTimeMillis() % 20);
		String page = b.submit("do/timePeriod?method=createEmptyFiscalPeriod", "do/timePeriod", "method", "create", "property(label)", "FYR " + b.tag,
				"property(beginDate)", year + "-12-31", "property(endDate)", year + "-01-01", "property(fiscalYear)", "" + year);
		assertTrue(page.contains("P\u00e9riode incorrecte"));
		// The refused page is posted again with only the dates corrected; frequency was never
		// sent, yet the stored row must read annually.
		b.web.post("do/timePeriod", Books.form(page, "do/timePeriod", "method", "create", "property(beginDate)", year + "-01-01", "property(endDate)", year + "-12-31"));
		assertEquals("annually", TestDatabase.value("SELECT frequency FROM time_period WHERE label = ?", "FYR " + b.tag));
	}

	@Test
	public void activatedPeriodIsSavedInANewSession() throws Exception {
		// One session creates the period and a fresh session edits it.
		long period = new Books().period().period;
		Books b = new Books();
		b.submit("do/timePeriod?method=edit&key=" + period, "do/timePeriod", "method", "update", "property(note)", "Note " + b.tag);
		assertEquals("Note " + b.tag, col("note", period));
	}
}
