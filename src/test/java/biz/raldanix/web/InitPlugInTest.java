/*
 * Seeds a preference set, a far-future holiday and two airports. It then runs InitPlugIn.init with
 * a mock servlet and context and checks what App exposes afterwards. destroy() must shut down the
 * default Quartz scheduler that init started. clean() runs before seeding, to clear an earlier
 * run's rows, and again after the class.
 */
package biz.raldanix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import java.sql.Date;

import javax.servlet.ServletConfig;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.mock.MockServletConfig;
import org.apache.struts.mock.MockServletContext;
import org.apache.struts.util.MessageResources;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/** The plug-in starts the program on its database and loads what the screens read from App. */
public class InitPlugInTest {
	/**
	 * A far-future date, so the seeded holiday is found and deleted by its date alone.
	 */
	static final Date HOLIDAY = Date.valueOf("2031-01-02");

	@AfterClass
	public static void clean() throws Exception {
		TestDatabase.update("DELETE FROM preference_value WHERE preference_set_id IN (SELECT id FROM preference_set WHERE title = 'test.plugin')");
		TestDatabase.update("DELETE FROM preference_set WHERE title = 'test.plugin'");
		TestDatabase.update("DELETE FROM holiday WHERE holiday_date = ?", HOLIDAY);
		TestDatabase.update("DELETE FROM airport WHERE code IN ('MTXX', 'KXXX')");
	}

	@BeforeClass
	public static void seed() throws Exception {
		// Removes leftovers of an interrupted run so that the inserts of the same title, date and
		// codes don't pile up.
		clean();
		// insertBean gives the new key, which the preference value row is tied to.
		long set = TestDatabase.insertBean("preference_set", 4000, "title", "test.plugin");
		TestDatabase.update("INSERT INTO preference_value (preference_set_id, pref_key, pref_value) VALUES (?, 'colour', 'blue')", set);
		TestDatabase.insertBean("holiday", 555555, "holiday_date", HOLIDAY, "description", "Test day", "observed", true);
		TestDatabase.insertBean("airport", 1000600, "code", "MTXX", "name", "Test field");
		TestDatabase.insertBean("airport", 1000600, "code", "KXXX", "name", "Foreign field");
	}

	@Test
	public void loadsPreferencesUsersHolidaysAndAirportsThenStopsQuartz() throws Exception {
		final MockServletContext context = new MockServletContext() {
			// Paths the plug-in resolves on disk are taken under target/.
			public String getRealPath(String path) {
				return "target/" + path;
			}
		};
		// The application's message resources are placed in the context before init, as the
		// servlet would do.
		context.setAttribute(Globals.MESSAGES_KEY, MessageResources.getMessageResources("resources.ApplicationResources"));
		final ServletConfig servletConfig = new MockServletConfig(context);
		ActionServlet servlet = new ActionServlet() {
			public ServletConfig getServletConfig() {
				return servletConfig;
			}
		};
		InitPlugIn plugIn = new InitPlugIn();
		plugIn.setHibernateConfigFileUrls("/hibernate.cfg.xml");
		plugIn.setRulesConfigFileUrl("rules.xml");
		plugIn.setDaoServicesConfigFileUrl("dao-services.xml");
		plugIn.init(servlet, null);

		assertEquals("blue", App.getPrefValue("test.plugin", "colour"));
		// admin is not seeded here; it must already be in the database with omni.
		assertNotNull(App.getUser("admin"));
		assertTrue(App.getUser("admin").hasAnyPrivilege(new String[] { "omni" }));
		assertEquals("Test day", App.HOLIDAY_MAP.get(HOLIDAY).getDescription());
		boolean haitian = false, foreign = false;
		// Only the two seeded codes are checked: MTXX must be among the home airports and KXXX
		// must not.
		for (ht.airport.runway.Airport a : App.HOME_AIRPORTS) {
			haitian |= "MTXX".equals(a.getCode());
			foreign |= "KXXX".equals(a.getCode());
		}
		assertTrue(haitian);
		assertFalse(foreign);
		assertNotNull(context.getAttribute(InitPlugIn.LOCALES_KEY));
		// The test takes the default scheduler to be the one the plug-in started.
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		assertTrue(scheduler.isStarted());

		// destroy() must leave the scheduler shut down.
		plugIn.destroy();
		assertTrue(scheduler.isShutdown());
	}
}
