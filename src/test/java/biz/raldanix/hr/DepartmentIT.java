/*
 * Creates departments over the web and checks their columns in the database. A sub-department is
 * refused for weekly hours given as a word. It is then saved with its head and parent and found
 * under the top department in the organigramme. A second test saves a note of over five thousand
 * characters and reads it back unchanged.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import org.junit.Test;

/** Job 10: departments with their head and parent, and the organigramme. */
public class DepartmentIT {

	@Test
	public void departmentsAreMadeLinkedAndShownInTheOrganigramme() throws Exception {
		HrWeb hr = new HrWeb();
		long top = hr.department("Top" + HrWeb.RUN);
		long head = hr.hire("Hugo", "Top" + HrWeb.RUN, "regulier", top);
		hr.get("/do/department?method=createEmpty");
		// Hours per week written as a word instead of a number must be refused.
		hr.submit("createPartial", "property(name)", "Sub" + HrWeb.RUN, "property(acronym)", "SUB", "property(city)", "Jacmel",
				"property(region)", "Sud-Est", "property(hoursPerWeek)", "quarante");
		assertTrue(hr.errors().length() > 0);
		// The head is sent as its label, last name in upper case with the key in brackets; the
		// parent goes in a separate parentKey field.
		hr.submit("createPartial", "property(hoursPerWeek)", "35", "property(head)", "Hugo TOP" + HrWeb.RUN + " [" + head + "]",
				"parentKey", String.valueOf(top));
		long sub = HrWeb.key("SELECT id FROM department WHERE name = ?", "Sub" + HrWeb.RUN);
		assertEquals(top, HrWeb.key("SELECT parent_id FROM department WHERE id = ?", sub));
		assertEquals(head, HrWeb.key("SELECT head_id FROM department WHERE id = ?", sub));
		assertEquals(35.0, ((Number) TestDatabase.value("SELECT hours_per_week FROM department WHERE id = ?", sub)).doubleValue(), 0);

		hr.get("/do/department?method=displayOrganigramme");
		// The sub-department's name is looked for only after the top department's link, so a match
		// earlier on the page does not count.
		int at = hr.page.indexOf("key=" + top + "\"");
		assertTrue(at > 0);
		assertTrue(hr.page.indexOf("Sub" + HrWeb.RUN, at) > 0); // the top department lists its sub-department
		assertTrue(!hr.page.contains("key=" + sub + "\"")); // which is not a head of its own
	}

	@Test
	public void longNoteIsSaved() throws Exception {
		HrWeb hr = new HrWeb();
		StringBuilder note = new StringBuilder("Le service tient ses registres a jour.");
		while (note.length() < 5000) note.append(" Le service tient ses registres a jour.");
		hr.get("/do/department?method=createEmpty");
		hr.submit("createPartial", "property(name)", "Long" + HrWeb.RUN, "property(acronym)", "LON", "property(city)", "Jacmel",
				"property(region)", "Sud-Est", "property(hoursPerWeek)", "40", "property(note)", note.toString());
		// Exact equality shows the whole note is stored, past 5000 characters.
		assertEquals(note.toString(), TestDatabase.value("SELECT note FROM department WHERE name = ?", "Long" + HrWeb.RUN));
	}
}
