package biz.raldanix.payroll;

import static biz.raldanix.TestDatabase.update;
import static biz.raldanix.TestDatabase.value;
import static biz.raldanix.payroll.PayrollBatchIT.key;
import static biz.raldanix.payroll.PayrollBatchIT.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.WebClient;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Advances on salary from the home page: one too large for the employee's net is refused; one of
 * 12,000 gourdes over four pays is approved, paid out (its payment, once unapproved, removed and made again) and
 * paid back in cash in two parts (counted meanwhile on the hr home page; refused with the period or the account left blank), moving from the "not started" list to the "reimbursed" one.
 */
public class AdvanceOnSalaryIT {

	static final String ADVANCE = "do/payroll/advance";

	@BeforeClass
	public static void data() throws Exception {
		PayrollFixture.user("paie", "paie123");
		PayrollFixture.accounts();
		PayrollFixture.period();
	}

	static String option(String page, String select) {
		return option(page, select, 2);
	}

	/** What a choice of the select posts: 1 its blank one, 2 the first after it. */
	static String option(String page, String select, int choice) {
		Matcher m = Pattern.compile("name=\"" + select + "\"><option value=\"(\\d*)\"[^>]*>(?:&nbsp;)?</option>\\s*<option value=\"(\\d+)\"")
				.matcher(page);
		assertTrue(page, m.find());
		return m.group(choice);
	}

	/** Pays back the amount in cash, the select named blank (if any) left on its blank choice. */
	static String payBack(WebClient web, long advance, String amount, String blank) throws Exception {
		web.get(ADVANCE + "?method=edit&key=" + advance);
		String page = web.get(ADVANCE + "?method=displayCashPaybackEntry");
		return submit(web, page, ADVANCE, "method", "saveCashPaybackEntry", "property(paybackAmount)", amount,
				"property(paybackAmountCurrency)", "HTG", "property(paybackDate)", LocalDate.now().toString(),
				"accountKey", option(page, "accountKey", "accountKey".equals(blank) ? 1 : 2), "timePeriodKey",
				"timePeriodKey".equals(blank) ? option(page, "timePeriodKey", 1) : "" + PayrollFixture.period(), "journalPage", "12-26");
	}

	@Test
	public void approvePayOutAndPayBackInCash() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		long employee = PayrollFixture.employee("Anne", "Louis" + System.nanoTime(), 60000);
		String name = (String) value("SELECT first_name || ' ' || last_name FROM employee WHERE id = ?", employee);
		assertTrue(web.get("do/home").contains("advance?method=createEmpty"));
		String page = web.get(ADVANCE + "?method=createEmpty");
		String[] advance = {"property(employee)", name + " [" + employee + "]", "property(date)", LocalDate.now().toString(),
				"property(amountCurrencyCode)", "HTG", "property(duration)", "4", "property(paymentsRemaining)", "4",
				"property(paybackStartDate)", LocalDate.now().plusMonths(1).withDayOfMonth(1).toString()};
		// 200,000 over four pays is more than 35% of a net of 45,700 a month
		page = submit(web, page, ADVANCE, PayrollBatchIT.concat(advance, "method", "create", "property(amount)", "200000"));
		assertTrue(page.contains("ne peut pas \u00eatre plus grand que 35.0% du montant net."));
		assertEquals(null, value("SELECT id FROM advance_on_salary WHERE parent_key = ?", employee));
		submit(web, page, ADVANCE, PayrollBatchIT.concat(advance, "method", "create", "property(amount)", "12000"));
		long key = key("SELECT id FROM advance_on_salary WHERE parent_key = ?", employee);
		assertTrue(web.get(ADVANCE + "?method=readAllNotStarted").contains("key=" + key + "\""));
		// approved by a holder of the advance approval role
		page = web.get(ADVANCE + "?method=edit&key=" + key);
		submit(web, page, ADVANCE, PayrollBatchIT.concat(advance, "method", "update", "property(amount)", "12000",
				"approvalFlags[0]", "true"));
		assertEquals("accepted", value("SELECT approval_status FROM advance_on_salary WHERE id = ?", key));
		// not paid out with no period: the advance's page tells what is missing
		page = web.get(ADVANCE + "?method=edit&key=" + key);
		page = submit(web, page, ADVANCE, "method", "generatePayment", "timePeriodKey", "", "journalPage", "12-26");
		assertTrue(page, page.contains("Champ obligatoire.") && page.contains("#" + key));
		// paid out, the payment removed, and paid out again
		for (int i = 0; i < 2; i++) {
			page = web.get(ADVANCE + "?method=edit&key=" + key);
			submit(web, page, ADVANCE, "method", "generatePayment", "timePeriodKey", option(page, "timePeriodKey"),
					"auxAccountKey", "" + key("SELECT id FROM account WHERE accno = ?", PayrollFixture.PAY_ACCOUNT), "journalPage", "12-26");
			assertEquals(12000d, value("SELECT p.net_amount FROM payment p JOIN advance_on_salary a ON a.payment_id = p.id"
					+ " WHERE a.id = ?", key));
			if (i == 0) {
				// the payment takes the advance's approvals: it is removed once they are withdrawn from it
				page = web.get(ADVANCE + "?method=edit&key=" + key);
				submit(web, page, ADVANCE, "method", "removePayment");
				assertTrue(value("SELECT payment_id FROM advance_on_salary WHERE id = ?", key) != null);
				update("UPDATE approval SET approved = false WHERE payment_id = (SELECT payment_id FROM advance_on_salary"
						+ " WHERE id = ?)", key);
				page = web.get(ADVANCE + "?method=edit&key=" + key);
				submit(web, page, ADVANCE, "method", "removePayment");
				assertEquals(null, value("SELECT payment_id FROM advance_on_salary WHERE id = ?", key));
			}
		}
		// paid back in cash
		payBack(web, key, "3000", null);
		assertEquals(9000d, value("SELECT outstanding_amount FROM advance_on_salary WHERE id = ?", key));
		// refused with the period, then the account, left blank: not paid back on those of the payback before
		for (String blank : new String[] {"timePeriodKey", "accountKey"}) {
			assertTrue(payBack(web, key, "5000", blank).contains("Champ obligatoire."));
			assertEquals(9000d, value("SELECT outstanding_amount FROM advance_on_salary WHERE id = ?", key));
		}
		assertTrue(WebClient.login("admin", "admin123").get("do/hr/home").contains("Avances en cours"));
		payBack(web, key, "9000", null);
		assertEquals(true, value("SELECT reimbursed FROM advance_on_salary WHERE id = ?", key));
		assertTrue(web.get(ADVANCE + "?method=readAllReimbursed").contains("key=" + key + "\""));
		assertTrue(!web.get(ADVANCE + "?method=readAllNotReimbursed").contains("key=" + key + "\""));
		// its page lists both paybacks, made within a minute of each other
		page = web.get(ADVANCE + "?method=edit&key=" + key);
		assertEquals(page, 2, page.split("<td>CASH</td>", -1).length - 1);
	}
}
