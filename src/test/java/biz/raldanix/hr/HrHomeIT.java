/*
 * Checks the HR dashboard. The home page links to it, and an unapproved activation appears in its
 * queue. After activation, it shows a link to the regular employees of the run's city and a pie
 * chart. The chart's image URL is fetched directly and must return a PNG. The city link's list
 * must then contain the employee.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Job 1: the HR dashboard, reached from the home page: queues, charts and employees by city. */
public class HrHomeIT {

	@Test
	public void dashboardShowsQueuesChartsAndCities() throws Exception {
		HrWeb hr = new HrWeb();
		long dept = hr.department("Hom" + HrWeb.RUN);
		long emp = hr.hire("Ida", "Hom" + HrWeb.RUN, "regulier", dept);
		hr.get("/do/home");
		assertTrue(hr.page.contains("href=\"/do/hr/home\""));
		hr.get("/do/hr/home");
		long activation = HrWeb.key("SELECT id FROM employment_activation WHERE parent_key = ?", emp);
		assertTrue(hr.page.contains("/do/hr/activation?method=edit&amp;key=" + activation)); // approval queue

		hr.activate(emp, HrWeb.today());
		hr.get("/do/hr/home");
		assertTrue(hr.page.contains("/do/employee?method=read&amp;ville=" + HrWeb.CITY + "&amp;type=regulier"));
		// Captures the chart path without its leading slash so it can be appended to app.url.
		Matcher chart = Pattern.compile("<img src=\"/(chart\\?cht=p3[^\"]*)\" alt=\"age\"").matcher(hr.page);
		assertTrue(chart.find());
		// Visits a page with the web client before opening the raw connection, the same step
		// HrWeb.upload uses to make the session cookies the default handler's.
		hr.web.get("do/home");
		// The pipe and square brackets of the chart query are percent-encoded before the
		// connection is opened.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("app.url") + chart.group(1).replace("|", "%7C")
				.replace("[", "%5B").replace("]", "%5D")).openConnection();
		assertEquals("image/png", c.getContentType());
		hr.get("/do/employee?method=read&ville=" + HrWeb.CITY + "&type=regulier");
		assertTrue(hr.page.contains("key=" + emp + "\""));
	}
}
