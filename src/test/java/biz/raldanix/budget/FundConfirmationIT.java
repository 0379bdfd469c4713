/*
 * Drives the fund confirmation screen over HTTP against a budget that is built, sealed, approved
 * and activated through the web, with 120,000 on the finances worksheet. Each post carries the
 * token read from the page returned by the request before it, so the calls must run in order along
 * that chain of pages. Verification is tried with a missing payee, with an amount over the month's
 * balance and with one within it. The confirmation is then saved and found again by a search.
 */
package biz.raldanix.budget;

import static biz.raldanix.budget.BudgetFixture.OK;
import static biz.raldanix.budget.BudgetFixture.TOKEN;
import static biz.raldanix.budget.BudgetFixture.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A fund confirmation is verified against the balance of the month on the activated budget. */
public class FundConfirmationIT {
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
	 * Posts a verify with the paper account label, March and the finances department; only the
	 * payee and the amount vary between calls.
	 */
	static String verify(WebClient web, String page, String payee, String amount) throws Exception {
		return web.post("do/budget/fundConfirmation", TOKEN, token(page), "method", "verify", "property(payee)", payee,
				"property(amount_amount)", amount, "property(amount_currencyCode)", "HTG", "property(account)", data.paperNo + ": Papeterie",
				"property(period)", String.valueOf(data.march), "property(department)", String.valueOf(data.finances), "property(category)", "");
	}

	@Test
	public void expenseIsConfirmedWithinTheMonthBalanceOnly() throws Exception {
		WebClient web = WebClient.login("admin", "admin123");
		long budget = data.createBudget(web, "Budget " + data.tag);
		data.sealedWorksheet(web, budget, data.finances, "Finances", "120,000");
		data.sealApproveActivate(web, budget);

		String page = web.get("do/budget/fundConfirmation?method=createEmpty");
		assertTrue(page.contains("Mars " + data.tag));
		// An empty payee is refused with the required-field message.
		page = verify(web, page, "", "4,000");
		assertTrue(page.contains("Champ obligatoire"));
		// 15,000 is more than March's share of 120,000 over twelve months, which is 10,000, so
		// funds are refused.
		page = verify(web, page, "Papeterie Nationale", "15,000");
		assertTrue(page.contains("Fonds insuffisants"));
		page = verify(web, page, "Papeterie Nationale", "4,000");
		assertTrue(page.contains(OK));
		// The bold reference is matched by shape only: digits, a dot, eight digits, a colon, four
		// digits and a fixed ending.
		assertTrue(page, page.matches("(?s).*<b>0*\\d+\\.\\d{8}:\\d{4}\\.0301\\.10000</b>.*"));
		// Verifying takes nothing from the budget: March's balance is still 10,000 after the 4,000
		// passed.
		assertEquals(10000.0, TestDatabase.value("SELECT p.balance_amount FROM budget_entry_periodic_value p JOIN budget_entry e ON e.id = p.entry_id"
				+ " WHERE e.account_id = ? AND p.begin_date = '2031-03-01'", data.paper));

		page = web.post("do/budget/fundConfirmation", TOKEN, token(page), "method", "createPartial");
		// createPartial saves the verified confirmation; its row is found by March and by the
		// ending of its reference.
		assertEquals("Papeterie Nationale", TestDatabase.value("SELECT payee FROM fund_confirmation WHERE time_period_id = ? AND budget_ref LIKE '%.0301.10000'",
				data.march));
		// the search of the screen lists the saved confirmation
		page = web.post("do/budget/fundConfirmation", TOKEN, token(page), "method", "search", "search.element1.field",
				"BEAN.payee[string-uppercase]", "search.element1.operator", "=", "search.element1.value", "Papeterie Nationale");
		assertTrue(page, page.contains("Papeterie Nationale"));
	}
}
