/*
 * Drives the budget screens over fresh BudgetFixture data. A budget with worksheets for two
 * departments goes through sealing, approval, activation, undoing and deactivation, with the
 * budget, worksheet and approval tables checked after each step. Two more tests cover deleting
 * versus incinerating an unapproved budget, and what a user holding only the budget create and
 * read privileges can reach. The fixture is built once for the class, and its clean removes the
 * budgets made on its fiscal year.
 */
package biz.raldanix.budget;

import static biz.raldanix.budget.BudgetFixture.OK;
import static biz.raldanix.budget.BudgetFixture.TOKEN;
import static biz.raldanix.budget.BudgetFixture.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import com.caucho.http.security.PasswordDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A budget over two departments' worksheets: created, sealed, approved, activated, reversed, deleted. */
public class BudgetIT {
	static BudgetFixture data;

	@BeforeClass
	public static void seed() throws Exception {
		data = new BudgetFixture();
	}

	@AfterClass
	public static void clean() throws Exception {
		data.clean();
	}

	/**
	 * Gives seal/activation/activation counter, for example true/true/1 after the first
	 * activation; an unset activation flag reads as false.
	 */
	static String state(long budget) throws Exception {
		return String.valueOf(TestDatabase.value("SELECT seal_stamped || '/' || coalesce(activated_stamped, false) || '/' || activation_counter"
				+ " FROM budget WHERE id = ?", budget));
	}

	static String act(WebClient web, long budget, String method, String... fields) throws Exception {
		return BudgetFixture.act(web, "budget", budget, method, fields);
	}

	@Test
	public void budgetOfTwoDepartmentsIsSealedApprovedActivatedAndReversed() throws Exception {
		WebClient web = WebClient.login("admin", "admin123");
		String page = web.post("do/budget/budget", TOKEN, token(web.get("do/budget/budget?method=createEmpty")), "method", "createPartial",
				"property(title)", "", "property(currencyCode)", "HTG", "property(refExchangeRate)", "1", "property(behavior)", "strict",
				"property(fiscalPeriod)", String.valueOf(data.year));
		// An empty title must be refused before any budget exists.
		assertTrue(page.contains("Champ obligatoire"));
		long budget = data.createBudget(web, "Budget " + data.tag);
		// Creating the budget alone makes two approval rows.
		assertEquals(2L, TestDatabase.value("SELECT count(*) FROM budget_approval WHERE budget_id = ?", budget));
		long finances = data.sealedWorksheet(web, budget, data.finances, "Finances", "120,000");
		data.sealedWorksheet(web, budget, data.works, "Travaux", "60,000");

		String period = String.valueOf(data.year);
		act(web, budget, "seal", "property(fiscalPeriod)", period);
		assertEquals("true/false/0", state(budget));
		act(web, budget, "unseal");
		assertEquals("false/false/0", state(budget));
		// Seals again with a starting balance: the posted 1,500 is stored as 1500.0.
		act(web, budget, "seal", "property(fiscalPeriod)", period, "startingBalance(Port-au-Prince)", "1,500");
		assertEquals(1500.0, TestDatabase.value("SELECT amount FROM budget_starting_balance WHERE budget_id = ?", budget));
		assertTrue(web.get("do/budget/budget?method=readUnapproved").contains("Budget " + data.tag));

		// Accepting and rejecting the same approval at once is refused.
		page = act(web, budget, "updatePartial", "approvalAcceptFlags[0]", "on", "approvalRejectFlags[0]", "on");
		assertTrue(page.contains("\u00e0 la fois"));
		assertTrue(act(web, budget, "activate").contains("Le budget n'est pas approuv\u00e9"));
		act(web, budget, "updatePartial", "approvalAcceptFlags[0]", "on", "approvalAcceptFlags[1]", "on");
		assertEquals(2L, TestDatabase.value("SELECT count(*) FROM budget_approval WHERE budget_id = ? AND accepted AND username = 'admin'", budget));
		assertTrue(act(web, budget, "activate").contains("Activ\u00e9"));
		assertEquals("true/true/1", state(budget));
		// The activation total is the sum of the two monthly worksheet entries: 120,000 + 60,000 =
		// 180,000.
		assertEquals(180000.0, TestDatabase.value("SELECT activation_total_amount FROM budget WHERE id = ?", budget));
		assertEquals(2L, TestDatabase.value("SELECT count(*) FROM worksheet WHERE budget_id = ? AND activated_stamped", budget));
		assertEquals(2L, TestDatabase.value("SELECT count(*) FROM worksheet WHERE budget_id = ? AND activation_counter = 1", budget));
		assertTrue(web.get("do/budget/budget?method=readLatest").contains("Budget " + data.tag));
		// While active, neither the budget nor one of its worksheets can be deleted.
		assertTrue(act(web, budget, "delete").contains("approbation du budget est commenc\u00e9e"));
		page = web.post("do/budget/worksheet", TOKEN, token(web.get("do/budget/worksheet?method=edit&key=" + finances)), "method", "delete");
		assertTrue(page.contains("Le budget est activ\u00e9"));

		// Undoing the activation resets the counter to 0, keeps the seal, withdraws the budget
		// from amendment and leaves no active entries.
		act(web, budget, "undoActivation");
		assertEquals("true/false/0", state(budget));
		assertTrue(!web.get("do/budget/amendment?method=createEmpty").contains(">Budget " + data.tag + "<"));
		assertEquals(0L, TestDatabase.value("SELECT count(*) FROM budget_entry e JOIN worksheet w ON e.worksheet_id = w.id WHERE w.budget_id = ? AND e.active", budget));
		// Deactivation, unlike undoing, keeps the counter at 1 for the budget and its worksheets.
		act(web, budget, "activate");
		act(web, budget, "deactivate");
		assertEquals("true/false/1", state(budget));
		assertEquals(2L, TestDatabase.value("SELECT count(*) FROM worksheet WHERE budget_id = ? AND activation_counter = 1", budget));
		assertTrue(act(web, budget, "unseal").contains("Le budget a \u00e9t\u00e9 d\u00e9sactiv\u00e9"));
	}

	@Test
	public void unsignedBudgetIsDeletedOrIncinerated() throws Exception {
		WebClient web = WebClient.login("admin", "admin123");
		// Delete only sets the deleted flag; incinerate removes the row.
		long deleted = data.createBudget(web, "Efface " + data.tag);
		assertTrue(act(web, deleted, "delete").contains(OK));
		assertEquals(true, TestDatabase.value("SELECT deleted FROM budget WHERE id = ?", deleted));
		long burnt = data.createBudget(web, "Detruit " + data.tag);
		assertTrue(act(web, burnt, "incinerate").contains(OK));
		assertNull(TestDatabase.value("SELECT id FROM budget WHERE id = ?", burnt));
	}

	@Test
	public void userHoldingTheBudgetPrivilegesReachesTheScreensFromHome() throws Exception {
		String name = "bgt" + data.tag.toLowerCase();
		// The role, its two privileges and the user are written directly, and removed in the
		// finally block with link rows deleted before the rows they join.
		long role = TestDatabase.insertBean("role", 9002, "name", "Budget " + data.tag);
		TestDatabase.update("INSERT INTO role_privilege (role_id, privilege_id) SELECT ?, id FROM privilege WHERE description IN"
				+ " ('security.budget.budget.create', 'security.budget.budget.read')", role);
		// The password is stored as Resin's digest of name, password and realm, the form the login
		// accepts.
		long user = TestDatabase.insertBean("app_user", 9001, "name", name, "password", new PasswordDigest().getPasswordDigest(name, "secret1", "resin"),
				"first_name", "Essai", "last_name", "Budget");
		TestDatabase.update("INSERT INTO user_role (user_id, role_id) VALUES (?, ?)", user, role);
		try {
			WebClient web = WebClient.login(name, "secret1");
			String home = web.get("do/home");
			// Home offers budget creation but not worksheet creation. The edit screen answers with
			// the missing-privilege message even though this user created the budget.
			assertTrue(home.contains("budget/budget?method=createEmpty"));
			assertTrue(!home.contains("budget/worksheet?method=createEmpty"));
			// The budget made here lies on the fixture's fiscal year, so clean removes it.
			long budget = data.createBudget(web, "Budget de " + name);
			assertTrue(web.get("do/budget/budget?method=read").contains("Budget de " + name));
			assertTrue(web.get("do/budget/budget?method=edit&key=" + budget).contains("Vous n'avez pas le privil\u00e8ge requis"));
		} finally {
			TestDatabase.update("DELETE FROM user_role WHERE user_id = ?", user);
			TestDatabase.update("DELETE FROM app_user WHERE id = ?", user);
			TestDatabase.update("DELETE FROM role_privilege WHERE role_id = ?", role);
			TestDatabase.update("DELETE FROM role WHERE id = ?", role);
		}
	}
}
