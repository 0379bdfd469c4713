package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import org.junit.Test;

/** Job 9: holidays are made, moved and removed, and absences count them through the program's holiday cache. */
public class HolidayIT {
	/** A Monday of 2032 that changes from run to run. */
	static final String DAY = java.time.LocalDate.of(2032, 1, 5).plusWeeks(Math.abs(HrWeb.RUN.hashCode()) % 50).toString();
	/** The Tuesday after, where the holiday is moved. */
	static final String NEXT = java.time.LocalDate.parse(DAY).plusDays(1).toString();

	@Test
	public void holidaysAreCountedInAbsencesUntilRemoved() throws Exception {
		TestDatabase.update("DELETE FROM holiday WHERE holiday_date IN (?, ?)", java.sql.Date.valueOf(DAY), java.sql.Date.valueOf(NEXT));
		HrWeb hr = new HrWeb();
		long emp = hr.hire("Hal", "Fer" + HrWeb.RUN, "regulier", hr.department("Fer" + HrWeb.RUN));
		hr.activate(emp, HrWeb.today());
		hr.get("/do/hr/holiday?method=createEmpty");
		hr.submit("createPartial", "property(date)", DAY);
		assertTrue(hr.errors().length() > 0); // no description
		hr.submit("createPartial", "property(date)", DAY, "property(description)", "Fete " + HrWeb.RUN, "property(observed)", "true");
		long holiday = HrWeb.key("SELECT id FROM holiday WHERE holiday_date = ? AND NOT deleted", java.sql.Date.valueOf(DAY));
		hr.get("/do/hr/holiday?method=read");
		assertTrue(hr.page.contains("key=" + holiday + "\""));

		assertEquals(0.0, absence(hr, emp, "Voluntary", DAY), 0); // a one-day absence on the holiday
		hr.get("/do/hr/holiday?method=edit&key=" + holiday);
		hr.submit("updatePartial", "property(date)", NEXT);
		assertEquals(1.0, absence(hr, emp, "Voluntary", DAY), 0); // the holiday moved to the next day
		assertEquals(0.0, absence(hr, emp, "Voluntary", NEXT), 0);
		hr.get("/do/hr/holiday?method=edit&key=" + holiday);
		hr.submit("delete");
		assertEquals(true, TestDatabase.value("SELECT deleted FROM holiday WHERE id = ?", holiday));
		assertEquals(1.0, absence(hr, emp, "Probation", NEXT), 0);
		TestDatabase.update("DELETE FROM holiday_trail WHERE holiday_id = ?", holiday);
		TestDatabase.update("DELETE FROM holiday WHERE id = ?", holiday);
	}

	/** Days counted for a new one-day absence of this type on the day, removed afterwards. */
	static double absence(HrWeb hr, long emp, String type, String day) throws Exception {
		hr.get("/do/employee?method=select&key=" + emp);
		hr.get("/do/employee/absence?method=display");
		hr.get("/do/employee/absence?method=displaySelected");
		hr.submit("save", "property(absence.type)", type, "property(absence.fromDate)", day, "property(absence.toDate)", day);
		long absence = HrWeb.key("SELECT id FROM absence WHERE parent_key = ? AND type = ?", emp, type);
		double days = ((Number) TestDatabase.value("SELECT days_total FROM absence WHERE id = ?", absence)).doubleValue();
		hr.get("/do/employee/absence?method=displaySelected&key=" + absence);
		hr.submit("remove");
		return days;
	}
}
