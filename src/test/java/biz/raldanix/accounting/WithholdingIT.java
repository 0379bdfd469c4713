/*
 * Builds a closed month holding a payment that withheld IRI, names the tax office and an IRI
 * account in the deduction preferences, then runs the withholding-payment screen to write one
 * remittance check. Periods, vendor, preferences and category go through the web forms, while the
 * deduction and its link to the payment are written straight to the database. The screen is driven
 * in a fixed order: showPeriods, then showEligiblePayments, then writeCheck, with each post
 * carrying the previous page's form or token. The check's amount, stamp, category and item link
 * are read back, and the saved batch is reopened to show that it keeps that check.
 */
package biz.raldanix.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** A withholding payment: the IRI withheld by the payments of a closed period, remitted by one check. */
public class WithholdingIT {

	@Test
	public void withheldIriIsRemittedByACheck() throws Exception {
		Books b = new Books().accounts();
		// the period withheld: a closed month of a past fiscal year
		int year = 2004 + (int) (System.currentTimeMillis() % 20);
		// The year is 2004 plus the clock's milliseconds modulo 20, so it lies in 2004 to 2023; a
		// clock ending in 07 gives 2011, and its May becomes the month to close.
		b.submit("do/timePeriod?method=createEmptyFiscalPeriod", "do/timePeriod", "method", "create", "property(label)", "FYW " + b.tag,
				"property(beginDate)", year + "-01-01", "property(endDate)", year + "-12-31", "property(frequency)", "annually", "property(fiscalYear)", "" + year);
		long fiscal = Books.number("SELECT id FROM time_period WHERE label = ?", "FYW " + b.tag);
		b.submit("do/timePeriod?method=editFiscalPeriod&key=" + fiscal, "do/timePeriod", "method", "activate");
		b.submit("do/timePeriod?method=createEmpty", "do/timePeriod", "method", "create", "property(label)", "MW " + b.tag,
				"property(beginDate)", year + "-05-01", "property(endDate)", year + "-05-31", "property(frequency)", "monthly", "fiscalPeriodKey", "" + fiscal);
		long closed = Books.number("SELECT id FROM time_period WHERE label = ?", "MW " + b.tag);
		b.submit("do/timePeriod?method=edit&key=" + closed, "do/timePeriod", "method", "activate");
		// Closing comes after activation of the same month, and the closed flag is then read from
		// the table.
		b.submit("do/timePeriod?method=edit&key=" + closed, "do/timePeriod", "method", "close");
		assertEquals(true, TestDatabase.value("SELECT closed FROM time_period WHERE id = ?", closed));
		// a payment of that period that withheld 120 HTG of IRI (as a payroll would)
		b.write("3,000.00");
		long paid = b.lastPayment();
		b.sealAndApprove(paid);
		// The deduction is inserted and tied to the payment only after the payment is sealed and
		// approved, and the same update moves the payment into the closed month.
		long deduction = Books.insert("deduction", 3250, "iri", 120, "currency", "HTG");
		TestDatabase.update("UPDATE payment SET deduction_id = ?, time_period_id = ? WHERE id = ?", deduction, closed, paid);
		// the tax office is a vendor; the deduction preferences name it and the IRI account
		String office = "DGI " + b.tag;
		b.submit("do/serviceProvider?method=createEmpty", "do/serviceProvider", "method", "create", "property(name)", office,
				"property(repName)", "Percepteur", "property(repTitle)", "Chef");
		long prefs = Books.number("SELECT id FROM preference_set WHERE title = 'D\u00e9ductions'");
		String edit = "do/preferenceSet?method=edit&key=" + prefs;
		// Only when the set holds no iribeneficiary value is one added here, before the two-slot
		// updates below.
		if (Books.number("SELECT count(*) FROM preference_value WHERE preference_set_id = ? AND pref_key = 'iribeneficiary'", prefs) == 0) {
			b.submit(edit, "do/preferenceSet", "method", "update", "preferenceKey1", "iribeneficiary", "preferenceValue1", office);
		}
		// Each of the next two updates posts its key in two slots, with - in the first slot and
		// the new value in the second; the IRI account is the first 12 characters of the expense
		// account text.
		b.submit(edit, "do/preferenceSet", "method", "update", "preferenceKey1", "iribeneficiary", "preferenceValue1", "-",
				"preferenceKey2", "iribeneficiary", "preferenceValue2", office);
		b.submit(edit, "do/preferenceSet", "method", "update", "preferenceKey1", "iriaccount", "preferenceValue1", "-",
				"preferenceKey2", "iriaccount", "preferenceValue2", b.expenseText.substring(0, 12));

		b.submit("do/trxCategory?method=createEmpty", "do/trxCategory", "method", "create", "property(label)", "Retenues " + b.tag);
		long category = Books.number("SELECT id FROM trx_category WHERE label = ?", "Retenues " + b.tag);
		// Choosing type IRI lists the periods, and the closed month must be among the options.
		String page = b.submit("do/withholdingPayment?method=createEmpty", "do/withholdingPayment", "method", "showPeriods", "bean.type", "IRI");
		assertTrue(page.contains("<option value=\"" + closed + "\">"));
		String[] choice = { "closedPeriodKey", "" + closed, "timePeriodKey", "" + b.period, "auxAccountKey", "" + b.auxAccount,
				"departmentKey", "" + b.department, "journalPage", "12" };
		// a category chosen with a wrong page number, then the blank category chosen: the check has none
		page = b.web.post("do/withholdingPayment", Books.form(page, "do/withholdingPayment", Books.with(choice, "method", "showEligiblePayments",
				"categoryKey", "" + category)));
		// The first option of the category list is captured so the next post can choose it by its
		// own value.
		Matcher blank = Pattern.compile("<select name=\"categoryKey\"><option value=\"([^\"]*)\"").matcher(page);
		assertTrue(page.contains("journalPage") && blank.find());
		// With the page number sent as 12-05 and the blank category, the closed month's eligible
		// payments are listed.
		page = b.web.post("do/withholdingPayment", Books.form(page, "do/withholdingPayment", Books.with(choice, "method", "showEligiblePayments", "journalPage", "12-05",
				"categoryKey", blank.group(1))));
		// The office appears as payee and the 120 withheld appears as HTG 120.00.
		assertTrue(page.contains(office) && page.contains("HTG 120.00"));
		// The write-check button must be offered, and no link may point at key -1.
		assertTrue(page.contains("value=\"writeCheck\"") && !page.contains("key=-1"));
		b.web.post("do/withholdingPayment", Books.TOKEN, Books.token(page), "method", "writeCheck");
		// The remittance is the newest payment to the office; its net of 132.12 is the 120
		// withheld plus 12.12 of fees.
		long remittance = Books.number("SELECT max(id) FROM payment WHERE payee_name = ?", office);
		// the 120 withheld, with the receipt and stamp fees of the IRI
		assertEquals(132.12, ((Number) TestDatabase.value("SELECT net_amount FROM payment WHERE id = ?", remittance)).doubleValue(), 0.001);
		assertEquals(true, TestDatabase.value("SELECT seal_stamped FROM payment WHERE id = ?", remittance));
		// Choosing the blank category leaves the check with none.
		assertNull(TestDatabase.value("SELECT category_id FROM payment WHERE id = ?", remittance));
		// The batch's item points back at the payment that withheld the IRI.
		assertEquals(paid, Books.number("SELECT i.payment_id FROM withholding_payment_item i JOIN withholding_payment w ON w.id = i.withholding_payment_id"
				+ " WHERE w.payment_id = ?", remittance));
		// the saved batch refreshed keeps its check, not a fresh one in its place
		page = b.submit("do/withholdingPayment?method=edit&key=" + Books.number("SELECT id FROM withholding_payment WHERE payment_id = ?", remittance),
				"do/withholdingPayment", "method", "showPeriods");
		// Listing eligible payments again must link the saved check by its key rather than a new
		// one.
		page = b.web.post("do/withholdingPayment", Books.form(page, "do/withholdingPayment", "method", "showEligiblePayments", "departmentKey", "" + b.department));
		assertTrue(page, page.contains("method=edit&amp;key=" + remittance + "\""));
	}
}
