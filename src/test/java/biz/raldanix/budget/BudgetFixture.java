package biz.raldanix.budget;

import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import java.sql.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test data of the budget tests, under one unique tag: a fiscal year 2031 with an activated March,
 * two head departments, an account group with two expense accounts; and the screen steps that
 * build a budget on them.
 */
public class BudgetFixture {
	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";
	static final String OK = "Op\u00e9ration r\u00e9ussie";

	final String tag = "T" + Long.toString(System.nanoTime() % 2176782336L, 36);
	final long year, march, finances, works, group, paper, fuel;
	final String paperNo = tag + "-1", fuelNo = tag + "-2";

	BudgetFixture() throws Exception {
		year = TestDatabase.insertBean("time_period", 4059, "label", "Exercice " + tag, "begin_date", Date.valueOf("2031-01-01"),
				"end_date", Date.valueOf("2031-12-31"), "fiscal_year", 2031, "frequency", "annually", "activated", false,
				"closed", false, "partially_deactivated", false);
		march = TestDatabase.insertBean("time_period", 4059, "label", "Mars " + tag, "begin_date", Date.valueOf("2031-03-01"),
				"end_date", Date.valueOf("2031-03-31"), "fiscal_year", 2031, "frequency", "monthly", "activated", true,
				"closed", false, "partially_deactivated", false, "fiscal_period_id", year);
		finances = TestDatabase.insertBean("department", 3107, "name", "Finances " + tag, "city", "Port-au-Prince", "hours_per_week", 40.0);
		works = TestDatabase.insertBean("department", 3107, "name", "Travaux " + tag, "city", "Les Cayes", "hours_per_week", 40.0);
		group = TestDatabase.insertBean("account_group", 3108, "group_number", "071", "description", "Fournitures " + tag, "type", "D\u00e9penses");
		paper = account(paperNo, "Papeterie");
		fuel = account(fuelNo, "Carburant");
	}

	private long account(String number, String description) throws Exception {
		return TestDatabase.insertBean("account", 1003, "accno", number, "description", description, "currency", "HTG",
				"account_type", "D\u00e9penses", "account_class", "GLAccount", "account_group_id", group, "limit_amount", 0.0,
				"auto_credit_strict", false);
	}

	/** Removes what the tests made on this data, then the data. */
	void clean() throws Exception {
		String budgets = "SELECT id FROM budget WHERE fiscal_period_id = " + year;
		TestDatabase.update("DELETE FROM fund_confirmation WHERE time_period_id = ?", march);
		TestDatabase.update("DELETE FROM amendment WHERE budget_id IN (" + budgets + ")");
		TestDatabase.update("DELETE FROM worksheet WHERE budget_id IN (" + budgets + ")");
		TestDatabase.update("DELETE FROM budget WHERE fiscal_period_id = ?", year);
		TestDatabase.update("DELETE FROM account WHERE id IN (?, ?)", paper, fuel);
		TestDatabase.update("DELETE FROM account_group WHERE id = ?", group);
		TestDatabase.update("DELETE FROM department WHERE id IN (?, ?)", finances, works);
		TestDatabase.update("DELETE FROM time_period WHERE id IN (?, ?)", march, year);
	}

	static String token(String page) {
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(TOKEN) + "\" value=\"([0-9a-f]+)\"").matcher(page);
		assertTrue("no token on the page", m.find());
		return m.group(1);
	}

	/** Posts the method, with the fields, from the edit page of a bean of the screen do/budget/{screen}. */
	static String act(WebClient web, String screen, long key, String method, String... fields) throws Exception {
		String[] all = new String[fields.length + 4];
		all[0] = TOKEN;
		all[1] = token(web.get("do/budget/" + screen + "?method=edit&key=" + key));
		all[2] = "method";
		all[3] = method;
		System.arraycopy(fields, 0, all, 4, fields.length);
		return web.post("do/budget/" + screen, all);
	}

	static long key(String sql, Object... values) throws Exception {
		return ((Number) TestDatabase.value(sql, values)).longValue();
	}

	/** Creates a strict budget in HTG on the fiscal year through its screen; returns its key. */
	long createBudget(WebClient web, String title) throws Exception {
		String page = web.post("do/budget/budget", TOKEN, token(web.get("do/budget/budget?method=createEmpty")), "method", "createPartial",
				"property(title)", title, "property(currencyCode)", "HTG", "property(refExchangeRate)", "1", "property(behavior)", "strict",
				"property(behaviorRelaxFactor)", "", "property(fiscalPeriod)", String.valueOf(year));
		assertTrue(page, page.contains("value=\"seal\""));
		return key("SELECT id FROM budget WHERE title = ? AND fiscal_period_id = " + year, title);
	}

	/** The posted name of the amount of the entry row of the given account on a worksheet page. */
	static String amountOf(String page, String accountNo) {
		Matcher m = Pattern.compile("name=\"(entryBeans\\[\\d+\\])\\.amount\"").matcher(page);
		assertTrue(accountNo + " not on the page", m.find(page.indexOf(accountNo)));
		return m.group(1);
	}

	/** Goes through the three steps of a new expense worksheet of the department; returns the entries page. */
	static String startWorksheet(WebClient web, long budget, long department, String title) throws Exception {
		web.get("do/budget/worksheet?method=createEmpty");
		web.post("do/budget/worksheet", "method", "showDepartment", "property(budget)", String.valueOf(budget),
				"property(nature)", "D\u00e9penses", "property(title)", title, "property(type)", "Expense account");
		return web.post("do/budget/worksheet", "method", "showEntries", "property(department)", String.valueOf(department), "property(city)", "");
	}

	/** Creates a worksheet with one monthly entry of the amount on the paper account and seals it; returns its key. */
	long sealedWorksheet(WebClient web, long budget, long department, String title, String amount) throws Exception {
		String page = startWorksheet(web, budget, department, title);
		String row = amountOf(page, paperNo);
		assertTrue(web.post("do/budget/worksheet", TOKEN, token(page), "method", "create", "property(title)", title,
				row + ".amount", amount, row + ".frequency", "monthly").contains(OK));
		long key = key("SELECT id FROM worksheet WHERE budget_id = ? AND department_id = ?", budget, department);
		web.post("do/budget/worksheet", TOKEN, token(web.get("do/budget/worksheet?method=edit&key=" + key)), "method", "seal");
		return key;
	}

	/** Seals, approves (both roles) and activates the budget through its screen. */
	void sealApproveActivate(WebClient web, long budget) throws Exception {
		String page = web.post("do/budget/budget", TOKEN, token(web.get("do/budget/budget?method=edit&key=" + budget)), "method", "seal",
				"property(fiscalPeriod)", String.valueOf(year));
		page = web.post("do/budget/budget", TOKEN, token(page), "method", "updatePartial",
				"approvalAcceptFlags[0]", "on", "approvalAcceptFlags[1]", "on");
		web.post("do/budget/budget", TOKEN, token(page), "method", "activate");
	}
}
