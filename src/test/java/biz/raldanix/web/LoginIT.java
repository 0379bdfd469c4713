/*
 * Goes through the container's form login (j_security_check) with WebClient. A wrong password must
 * land on login.jsp?error=1. The seeded admin must see the home page, and after do/logout the home
 * page must lead back to login.jsp.
 */
package biz.raldanix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.WebClient;

import org.junit.Test;

/** The container's login against the users of the database, the home page and the log-out. */
public class LoginIT {

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		WebClient web = new WebClient();
		// The protected page is requested first, so the credentials are posted from the
		// container's login form.
		web.get("do/home");
		String page = web.post("j_security_check", "j_username", "admin", "j_password", "wrong");
		assertTrue(web.lastUrl(), web.lastUrl().contains("login.jsp?error=1"));
		assertTrue(page.contains("j_security_check"));
	}

	@Test
	public void seededUserLogsInSeesHomeAndLogsOut() throws Exception {
		WebClient web = WebClient.login("admin", "admin123");
		String home = web.get("do/home");
		assertTrue(home.contains("<b>admin</b>"));
		assertTrue(home.contains("quickSearch"));
		web.get("do/logout");
		assertTrue(web.lastUrl(), web.lastUrl().contains("login.jsp"));
		// After logout, the home page again leads to the login page.
		web.get("do/home");
		assertEquals(true, web.lastUrl().contains("login.jsp"));
	}
}
