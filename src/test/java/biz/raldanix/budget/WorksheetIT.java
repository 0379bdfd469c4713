/*
 * Works a department worksheet through its web screens. A missing title is refused, then a
 * worksheet is created with a monthly paper entry and a fuel entry that has no frequency. It is
 * then edited, sealed, unsealed, flagged deleted and incinerated. After each change the test reads
 * the entries and their periodic values straight from the database through entries. edit reloads
 * the edit page before every post, so the token and the row names it sends come from the current
 * page.
 */
package biz.raldanix.budget;

import static biz.raldanix.budget.BudgetFixture.OK;
import static biz.raldanix.budget.BudgetFixture.TOKEN;
import static biz.raldanix.budget.BudgetFixture.amountOf;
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

/** A department's worksheet: its entries spread over the year, edited, sealed, unsealed, deleted, incinerated. */
public class WorksheetIT {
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
	 * Sums up a worksheet as text. Each entry gives accno:amount:number of periodic values:their
	 * total, and the entries are ordered by account number and joined by spaces. A paper entry of
	 * 12000 spread monthly reads paperNo:12000:12:12000.
	 */
	static String entries(long sheet) throws Exception {
		return String.valueOf(TestDatabase.value("SELECT string_agg(a.accno || ':' || e.amount_amount || ':' || (SELECT count(*) || ':' || sum(p.amount_amount)"
				+ " FROM budget_entry_periodic_value p WHERE p.entry_id = e.id), ' ' ORDER BY a.accno) FROM budget_entry e JOIN account a ON a.id = e.account_id"
				+ " WHERE e.worksheet_id = ?", sheet));
	}

	/** Posts the method from the worksheet's edit page; "paper." and "fuel." name the rows of the two accounts. */
	static String edit(WebClient web, long sheet, String method, String... fields) throws Exception {
		String page = web.get("do/budget/worksheet?method=edit&key=" + sheet);
		// The first four slots hold the token pair and the method pair; the given name and value
		// pairs follow them.
		String[] all = new String[fields.length + 4];
		all[0] = TOKEN;
		all[1] = token(page);
		all[2] = "method";
		all[3] = method;
		for (int i = 0; i < fields.length; i++) {
			String f = fields[i];
			// Only even positions are names. A name starting with "paper." gets the paper row's
			// prefix from the page in place of "paper", so "paper.amount" becomes that prefix
			// followed by ".amount". substring(5) keeps the dot, as substring(4) does for "fuel.".
			if (i % 2 == 0 && f.startsWith("paper."))
				f = amountOf(page, data.paperNo) + f.substring(5);
			if (i % 2 == 0 && f.startsWith("fuel."))
				f = amountOf(page, data.fuelNo) + f.substring(4);
			all[4 + i] = f;
		}
		return web.post("do/budget/worksheet", all);
	}

	@Test
	public void worksheetEntriesAreSpreadEditedSealedAndRemoved() throws Exception {
		WebClient web = WebClient.login("admin", "admin123");
		long budget = data.createBudget(web, "Budget " + data.tag);
		web.get("do/budget/worksheet?method=createEmpty");
		String page = web.post("do/budget/worksheet", "method", "showDepartment", "property(budget)", String.valueOf(budget),
				"property(nature)", "D\u00e9penses", "property(title)", "", "property(type)", "Expense account");
		// Showing the department with an empty title is refused with the required-field message.
		assertTrue(page.contains("Champ obligatoire"));

		page = BudgetFixture.startWorksheet(web, budget, data.finances, "Finances");
		String paper = amountOf(page, data.paperNo), fuel = amountOf(page, data.fuelNo);
		// 12,000 with a monthly frequency becomes twelve periodic values. 5000 with no frequency
		// becomes a single value.
		assertTrue(web.post("do/budget/worksheet", TOKEN, token(page), "method", "create", "property(title)", "Finances",
				paper + ".amount", "12,000", paper + ".frequency", "monthly", fuel + ".amount", "5000", fuel + ".frequency", "").contains(OK));
		long sheet = key("SELECT id FROM worksheet WHERE budget_id = ? AND department_id = ?", budget, data.finances);
		assertEquals(data.paperNo + ":12000:12:12000 " + data.fuelNo + ":5000:1:5000", entries(sheet));

		// A fuel amount written in words is refused as an invalid number. The next edit sends the
		// same paper values, a valid fuel amount and the fuel row marked deleted.
		assertTrue(edit(web, sheet, "updatePartial", "property(title)", "Finances", "paper.amount", "24,000", "paper.frequency", "monthly",
				"fuel.amount", "5 mille").contains("Nombre invalide"));
		edit(web, sheet, "updatePartial", "property(title)", "Finances", "paper.amount", "24,000", "paper.frequency", "monthly",
				"fuel.amount", "5000", "fuel.deleted", "on");
		// Only paper remains, now 24000 over twelve values that sum to 24000.
		assertEquals(data.paperNo + ":24000:12:24000", entries(sheet));
		// Both lists must show the worksheet's key as element text, between > and <.
		assertTrue(web.get("do/budget/worksheet?method=readUnapproved").contains(">" + sheet + "<"));
		assertTrue(web.get("do/budget/worksheet?method=readLatest").contains(">" + sheet + "<"));

		edit(web, sheet, "seal");
		assertEquals(true, TestDatabase.value("SELECT seal_stamped FROM worksheet WHERE id = ?", sheet));
		edit(web, sheet, "unseal");
		assertEquals(false, TestDatabase.value("SELECT seal_stamped FROM worksheet WHERE id = ?", sheet));
		// delete only sets the deleted flag and the row stays. incinerate then removes it together
		// with its budget entries.
		assertTrue(edit(web, sheet, "delete").contains(OK));
		assertEquals(true, TestDatabase.value("SELECT deleted FROM worksheet WHERE id = ?", sheet));
		assertTrue(edit(web, sheet, "incinerate").contains(OK));
		assertNull(TestDatabase.value("SELECT id FROM worksheet WHERE id = ?", sheet));
		assertEquals(0L, TestDatabase.value("SELECT count(*) FROM budget_entry WHERE worksheet_id = ?", sheet));
	}
}
