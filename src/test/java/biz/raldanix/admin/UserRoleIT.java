/*
 * Drives the user, role and privilege screens with a WebClient and checks the results both in the
 * pages and in the database through TestDatabase. Every post carries a token read from a freshly
 * fetched form page. Each test makes its own users, roles and privileges under names from unique,
 * because their keys are then looked up by name.
 */
package biz.raldanix.admin;

import static biz.raldanix.admin.Pages.TOKEN;
import static biz.raldanix.admin.Pages.token;
import static biz.raldanix.admin.Pages.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** Users, passwords, roles and privileges through the screens; the login grants what they hold; chat and access log know users as created and changed. */
public class UserRoleIT {

	/**
	 * Reads the single value of the query as a Number and widens it to long, whatever integer type
	 * the driver returns. A query with no row gives null, and longValue then throws a
	 * NullPointerException.
	 */
	static long id(String sql, String value) throws Exception {
		return ((Number) TestDatabase.value(sql, value)).longValue();
	}

	/** Creates a user through the screen, with the given roles; returns its key. */
	static long createUser(WebClient admin, String name, String password, String... roleKeys) throws Exception {
		String[] fields = { TOKEN, token(admin.get("do/user?method=createEmpty")), "method", "create", "property(name)", name,
				"property(firstName)", "Essai", "property(lastName)", "Test", "property(password)", password, "passwordAgain", password,
				"roleManagementPrivilege", "security.access.user.roleManagement" };
		// Each role key adds the pair assignedRoles and the key, so the parameter repeats once per
		// role. With the 16 fixed fields and two roles the array has 20 entries, the roles at
		// indexes 16 to 19.
		String[] all = new String[fields.length + 2 * roleKeys.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		for (int i = 0; i < roleKeys.length; i++) {
			all[fields.length + 2 * i] = "assignedRoles";
			all[fields.length + 2 * i + 1] = roleKeys[i];
		}
		assertTrue(admin.post("do/user", all).contains("Op\u00e9ration r\u00e9ussie"));
		// The key is read back by name, so the name must not already exist.
		return id("SELECT id FROM app_user WHERE name = ?", name);
	}

	@Test
	public void changedPasswordIsTheOneTheLoginAccepts() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		// A two-letter name must be refused with the length message.
		String wrong = admin.post("do/user", TOKEN, token(admin.get("do/user?method=createEmpty")), "method", "create",
				"property(name)", "ab", "property(firstName)", "A", "property(lastName)", "B", "property(password)", "secret1", "passwordAgain", "secret1");
		assertTrue(wrong.contains("Le nom d'utilisateur a de 4"));

		String name = unique("u");
		long key = createUser(admin, name, "secret1");
		long changePassword = id("SELECT id FROM privilege WHERE description = ?", "security.access.user.changePassword");
		// Empty password fields on update leave the password as it was, as the later login with
		// secret1 shows. Setting privilegeStatus(key) to true grants that one privilege directly
		// to the user.
		admin.post("do/user", TOKEN, token(admin.get("do/user?method=edit&key=" + key)), "method", "update", "property(name)", name,
				"property(firstName)", "Essai", "property(lastName)", "Test", "property(password)", "", "passwordAgain", "",
				"roleManagementPrivilege", "security.access.user.roleManagement", "privilegeStatus(" + changePassword + ")", "true");
		assertEquals(1L, TestDatabase.value("SELECT count(*) FROM user_privilege WHERE user_id = ?", key));

		WebClient user = WebClient.login(name, "secret1");
		String dialog = user.get("do/user?method=changePasswordDialog");
		// The token is read from the dialog page and then, for the second attempt, from the
		// refusal page, the form the user was last shown.
		String refused = user.post("do/user", TOKEN, token(dialog), "method", "changePassword", "oldPassword", "nope", "newPassword", "secret2", "passwordAgain", "secret2");
		assertTrue(refused.contains("Mot de passe incorrect"));
		user.post("do/user", TOKEN, token(refused), "method", "changePassword", "oldPassword", "secret1", "newPassword", "secret2", "passwordAgain", "secret2");
		assertTrue(WebClient.login(name, "secret2").get("do/home").contains("<b>" + name + "</b>"));
		WebClient old = WebClient.login(name, "secret1");
		assertTrue(old.lastUrl().contains("login.jsp?error=1"));

		// Delete keeps the row, since the later incinerate still finds it, but the user can no
		// longer log in. Incinerate then removes the row and its user_privilege rows.
		admin.get("do/user?method=delete&" + TOKEN + "=" + token(admin.get("do/user?method=edit&key=" + key)));
		assertTrue(WebClient.login(name, "secret2").lastUrl().contains("login.jsp?error=1"));
		admin.get("do/user?method=incinerate&" + TOKEN + "=" + token(admin.get("do/user?method=edit&key=" + key)));
		assertNull(TestDatabase.value("SELECT id FROM app_user WHERE id = ?", key));
		assertEquals(0L, TestDatabase.value("SELECT count(*) FROM user_privilege WHERE user_id = ?", key));
	}

	@Test
	public void createdAndChangedUsersAreKnownToChatAndAccessLog() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		String name = unique("t");
		long key = createUser(admin, name, "secret1");
		assertFalse(admin.post("do/chat", "message", name + ": bonjour").contains("Invalid recipient"));
		// The tracer privilege is granted before the user reads the access log at do/trace.
		long tracer = id("SELECT id FROM privilege WHERE description = ?", "security.tracer");
		admin.post("do/user", TOKEN, token(admin.get("do/user?method=edit&key=" + key)), "method", "update", "property(name)", name,
				"property(firstName)", "Essai", "property(lastName)", "Test", "property(password)", "", "passwordAgain", "",
				"roleManagementPrivilege", "security.access.user.roleManagement", "privilegeStatus(" + tracer + ")", "true");

		WebClient user = WebClient.login(name, "secret1");
		user.post("do/quickSearch", "text", "?");
		// The date is formatted with unpadded month and day. The page must show the name together
		// with the first and last name given by createUser.
		String page = user.get("do/trace?users=" + name + "&dateFrom=" + new SimpleDateFormat("yyyy-M-d").format(new Date()));
		assertTrue(page, page.contains("<td>" + name + "</td><td>Essai Test</td>"));
	}

	@Test
	public void roleHoldsPrivilegesThatTheLoginGrants() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		String privilege = unique("test.privilege.");
		// A privilege is created with a unique description and then, like two existing ones,
		// looked up by that description.
		admin.post("do/privilege", TOKEN, token(admin.get("do/privilege?method=createEmpty")), "method", "create",
				"property(description)", privilege, "property(grouping)", "test");
		long privilegeKey = id("SELECT id FROM privilege WHERE description = ?", privilege);
		long printersRead = id("SELECT id FROM privilege WHERE description = ?", "security.access.printerResource.read");
		long tracer = id("SELECT id FROM privilege WHERE description = ?", "security.tracer");

		String role = unique("r");
		// An empty role description must be refused as a required field.
		assertTrue(admin.post("do/role", TOKEN, token(admin.get("do/role?method=createEmpty")), "method", "create",
				"property(name)", role, "property(description)", "").contains("Champ obligatoire"));
		admin.post("do/role", TOKEN, token(admin.get("do/role?method=createEmpty")), "method", "create",
				"property(name)", role, "property(description)", "Lecteurs des imprimantes");
		long roleKey = id("SELECT id FROM role WHERE name = ?", role);
		// Each privilegeStatus(key) set to true links one privilege to the role; three are posted,
		// so three role_privilege rows are expected.
		admin.post("do/role", TOKEN, token(admin.get("do/role?method=edit&key=" + roleKey)), "method", "update", "property(name)", role,
				"property(description)", "Lecteurs des imprimantes", "privilegeStatus(" + printersRead + ")", "true",
				"privilegeStatus(" + privilegeKey + ")", "true", "privilegeStatus(" + tracer + ")", "true");
		assertEquals(3L, TestDatabase.value("SELECT count(*) FROM role_privilege WHERE role_id = ?", roleKey));

		String name = unique("v");
		// The user gets the role and no direct privileges: printer reading works and user reading
		// is denied.
		createUser(admin, name, "secret1", String.valueOf(roleKey));
		WebClient user = WebClient.login(name, "secret1");
		assertTrue(user.get("do/home").contains("Ressources d'imprimante"));
		assertTrue(user.get("do/printerResource?method=read").contains("<table"));
		assertTrue(user.get("do/user?method=read").contains("Vous n'avez pas le privil\u00e8ge requis"));
		// the access log clears a user created at run time by its role's privilege
		String page = user.get("do/trace?users=" + name + "&dateFrom=" + new SimpleDateFormat("yyyy-M-d").format(new Date()));
		assertFalse(page, page.contains("class=\"error\""));
	}
}
