/*
 * Exercises the admin screens in a fixed name order: the access trail and its search, the chat,
 * the relay and memory clean-up pages, and the web-app restart, with a fresh admin login in each
 * test. The restart test runs last and ends by logging in again, showing that the application
 * still answers.
 */
package biz.raldanix.admin;

import static biz.raldanix.admin.Pages.unique;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The access log (by the classes of every area), the chat, relay and memory clean-up, and the web-app restart through the container's stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminToolsIT {

	@Test
	public void a_accessLogKeepsTheTrailAndFindsIt() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		admin.get("do/role?method=read");
		// Reading the role list must leave a browse row for admin that carries an IP and names the
		// role class in full.
		assertNotNull(TestDatabase.value("SELECT ip FROM activity_trail WHERE username = 'admin' AND activity = 'browse'"
				+ " AND ref_class = 'biz.raldanix.base.access.Role' ORDER BY id DESC LIMIT 1"));
		// Month and day are formatted without leading zeros.
		String today = new SimpleDateFormat("yyyy-M-d").format(new Date());
		// The search names the class and the activity by their shown labels, and the class label
		// is sent percent-encoded in UTF-8.
		String page = admin.get("do/trace?users=admin&dateFrom=" + today + "&dateTo=&time=&refClass=R%C3%B4le&activity=Consultation&descr=");
		assertTrue(page, page.contains("<td>admin</td><td>Admin Admin</td>"));
		assertTrue(page.contains("<td>R\u00f4le</td><td>Consultation</td>"));
		// A trailing asterisk on the user name matches by prefix.
		assertTrue(admin.get("do/trace?users=ad*&dateFrom=" + today).contains("<td>Consultation</td>"));
		// A range whose start lies after its end is refused with a message instead of a listing.
		assertTrue(admin.get("do/trace?dateFrom=2031-1-2&dateTo=2031-1-1").contains("The date range given is invalid"));
		admin.get("do/bank?method=read");
		String bank = admin.get("do/trace?users=admin&dateFrom=" + today + "&refClass=Banque");
		assertTrue(bank, bank.contains("<td>Banque</td><td>Consultation</td>"));
		// Filtering on the bank label keeps the earlier role rows out.
		assertFalse(bank.contains("<td>R\u00f4le</td>"));
	}

	@Test
	public void b_chatShowsPublicMessages() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		String text = unique("Bonjour ");
		assertTrue(admin.post("do/chat", "message", "tous: " + text).contains(text));
		// The text before the colon is the recipient, and an unknown recipient is refused.
		assertTrue(admin.post("do/chat", "message", "personne: coucou").contains("Invalid recipient"));
		assertTrue(admin.get("do/chat").contains(text));
	}

	@Test
	public void c_relayAndMemoryCleanUp() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		assertTrue(admin.get("do/relay?forward=welcome").contains("quickSearch"));
		assertTrue(admin.get("do/gc").contains("M\u00e9moire lib\u00e9r\u00e9e"));
	}

	@Test
	public void d_webAppRestartsThroughItsManagementBean() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		assertTrue(admin.get("admin/restart?webapp=/&action=start").contains("started /"));
		assertTrue(admin.get("admin/restart?webapp=/aucune&action=start").contains("Can't find web-app /aucune"));
		assertTrue(admin.get("admin/restart?webapp=/&action=update").contains("updated /"));
		assertTrue(WebClient.login("admin", "admin123").get("do/home").contains("<b>admin</b>"));
	}
}
