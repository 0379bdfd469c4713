/*
 * Drives the employee suggest endpoints through an HrWeb session. It makes a department, one
 * employee activated today and one left inactive, then asks each employee suggest path for a
 * run-specific word and checks which bracketed keys come back. It then selects the active employee
 * and opens its contact, family and reference screens. On each it pulls the relation suggest path
 * out of the page and checks that the word f yields the relation Fils.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Job 12: the suggestions the employee fields ask for as a name (or a relation) is typed. */
public class EmployeeSuggestIT {

	@Test
	public void suggestionsNameTheEmployeesWithTheirKeys() throws Exception {
		HrWeb hr = new HrWeb();
		long dept = hr.department("Sug" + HrWeb.RUN);
		long active = hr.hire("Sam", "Sug" + HrWeb.RUN, "regulier", dept);
		hr.activate(active, HrWeb.today());
		long inactive = hr.hire("Sue", "Sug" + HrWeb.RUN, "temporaire", dept);
		// Both last names start with Sug plus the uppercase RUN, yet the assertions below expect
		// this lowercase word to match them.
		String word = "sug" + HrWeb.RUN.toLowerCase();
		String all = hr.get("/do/suggest/employeeName?word=" + word);
		assertTrue(all, all.contains("[" + active + "]</suggestion>") && all.contains("[" + inactive + "]</suggestion>"));
		String current = hr.get("/do/suggest/employee?word=" + word);
		assertTrue(current.contains("[" + active + "]") && !current.contains("[" + inactive + "]"));
		String fulltime = hr.get("/do/suggest/fulltimeEmployee?word=" + word);
		assertTrue(fulltime.contains("[" + active + "]"));
		String toActivate = hr.get("/do/suggest/inactiveEmployee?word=" + word);
		assertTrue(toActivate.contains("[" + inactive + "]") && !toActivate.contains("[" + active + "]"));
		// An empty word must produce no suggestion element at all.
		assertFalse(hr.get("/do/suggest/employee?word=").contains("<suggestion>"));
		// The relation screens below display the selected employee, so the selection has to come
		// first.
		hr.get("/do/employee?method=select&key=" + active);
		for (String screen : new String[] { "contact", "family", "reference" }) { // the relation field asks the path its page names
			hr.get("/do/employee/" + screen + "?method=display");
			String page = hr.get("/do/employee/" + screen + "?method=displaySelected");
			// The path is the third quoted argument of the page's suggest call; a page without
			// that call fails the find below.
			Matcher path = Pattern.compile("suggest\\('relation', 'relations', '([^']*)'\\)").matcher(page);
			assertTrue(path.find());
			String relations = hr.get("/do" + path.group(1) + "?word=f"); // suggest.jspf puts /do before the path
			assertTrue(relations, relations.contains("<suggestion>Fils</suggestion>"));
		}
	}
}
