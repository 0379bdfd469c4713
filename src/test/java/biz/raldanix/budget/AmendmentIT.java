/*
 * Builds an activated budget on BudgetFixture data, makes an amendment of one of its worksheets
 * through the amendment screens, and walks it through sealing, approval, activation and their
 * reversals. Each step is checked in the amendment table. A second amendment is then soft-deleted
 * and incinerated. The fixture is made once for the class and removed after it, and every title
 * carries the fixture's tag, so lookups by title find only this run's rows.
 */
package biz.raldanix.budget;

import static biz.raldanix.budget.BudgetFixture.OK;
import static biz.raldanix.budget.BudgetFixture.TOKEN;
import static biz.raldanix.budget.BudgetFixture.key;
import static biz.raldanix.budget.BudgetFixture.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An amendment of an activated budget's worksheet: created, sealed, approved, activated, reversed, removed. */
public class AmendmentIT {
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
	 * Gives seal/activation/activator, with unset flags read as false and no activator as '-'. For
	 * example, true/true/admin after activation and true/false/- after undoing it.
	 */
	static String state(long amendment) throws Exception {
		return String.valueOf(TestDatabase.value("SELECT coalesce(seal_stamped, false) || '/' || coalesce(activated_stamped, false) || '/'"
				+ " || coalesce(activated_by, '-') FROM amendment WHERE id = ?", amendment));
	}

	static String act(WebClient web, long amendment, String method, String... fields) throws Exception {
		return BudgetFixture.act(web, "amendment", amendment, method, fields);
	}

	/** Creates an amendment of the worksheet through the three screens; returns its key. */
	static long create(WebClient web, long budget, long sheet, String title) throws Exception {
		web.get("do/budget/amendment?method=createEmpty");
		assertTrue(web.post("do/budget/amendment", "method", "showWorksheets", "property(title)", title, "property(budget)", String.valueOf(budget))
				.contains("Finances"));
		// The amendment is tied to a worksheet chosen by its key, and the token comes from this
		// page.
		String page = web.post("do/budget/amendment", "method", "startAmendment", "property(entry)", String.valueOf(sheet));
		// Uses relax behavior with factor 10 and a starting balance of 250 for Les Cayes, later
		// read back as 250.0.
		assertTrue(web.post("do/budget/amendment", TOKEN, token(page), "method", "create", "property(title)", title, "property(behavior)", "relax",
				"property(behaviorRelaxFactor)", "10", "startingBalance(Les Cayes)", "250").contains(OK));
		return key("SELECT id FROM amendment WHERE title = ?", title);
	}

	@Test
	public void amendmentGoesThroughItsStates() throws Exception {
		WebClient web = WebClient.login("admin", "admin123");
		// A budget is offered for amendment after activation, so the budget is sealed, approved
		// and activated first.
		long budget = data.createBudget(web, "Budget " + data.tag);
		long sheet = data.sealedWorksheet(web, budget, data.finances, "Finances", "120,000");
		data.sealApproveActivate(web, budget);
		assertTrue(web.get("do/budget/amendment?method=createEmpty").contains(">Budget " + data.tag + "<"));
		assertTrue(web.post("do/budget/amendment", "method", "showWorksheets", "property(title)", "", "property(budget)", String.valueOf(budget))
				.contains("Champ obligatoire"));

		long amendment = create(web, budget, sheet, "Amendement " + data.tag);
		assertEquals(sheet, TestDatabase.value("SELECT e.parent_key FROM amendment a JOIN amendment_entry e ON e.id = a.entry_id WHERE a.id = ?", amendment));
		assertEquals(2L, TestDatabase.value("SELECT count(*) FROM amendment_approval WHERE amendment_id = ?", amendment));
		assertEquals(250.0, TestDatabase.value("SELECT amount FROM amendment_starting_balance WHERE amendment_id = ?", amendment));
		assertTrue(web.get("do/budget/amendment?method=read").contains("Amendement " + data.tag));

		// An unsealed, unapproved amendment cannot be activated.
		assertTrue(act(web, amendment, "activate").contains("Le budget n'est pas approuv\u00e9"));
		act(web, amendment, "seal");
		act(web, amendment, "updatePartial", "approvalAcceptFlags[0]", "on", "approvalAcceptFlags[1]", "on");
		act(web, amendment, "activate");
		assertEquals("true/true/admin", state(amendment));
		// Unsealing is refused while the amendment is active. Deactivate keeps the activator,
		// while undoActivation clears it.
		assertTrue(act(web, amendment, "unseal").contains("Le budget est activ\u00e9"));
		act(web, amendment, "deactivate");
		assertEquals("true/false/admin", state(amendment));
		act(web, amendment, "activate");
		act(web, amendment, "undoActivation");
		assertEquals("true/false/-", state(amendment));
		act(web, amendment, "unseal");
		assertEquals("false/false/-", state(amendment));
		// Even unsealed, an amendment whose approval has begun cannot be deleted.
		assertTrue(act(web, amendment, "delete").contains("approbation du budget est commenc\u00e9e"));

		long other = create(web, budget, sheet, "Autre " + data.tag);
		// A fresh amendment can be deleted, which only sets its deleted flag; incinerate removes
		// the row.
		assertTrue(act(web, other, "delete").contains(OK));
		assertEquals(true, TestDatabase.value("SELECT deleted FROM amendment WHERE id = ?", other));
		assertTrue(act(web, other, "incinerate").contains(OK));
		assertNull(TestDatabase.value("SELECT id FROM amendment WHERE id = ?", other));
	}
}
