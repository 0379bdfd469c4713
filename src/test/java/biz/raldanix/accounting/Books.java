/*
 * Builds accounting fixtures for integration tests through one logged-in WebClient. submit loads a
 * form page, rebuilds its fields with form, changes some of them and posts the result. number,
 * insert and fill read and write the database directly, to find the keys the screens create and to
 * add rows for other areas. The calls depend on each other in order: accounts runs period first,
 * and write, onPayment and sealAndApprove rely on the keys and names that accounts stores. tag
 * keeps names unique for each instance, so repeated runs share the database without clashing.
 */
package biz.raldanix.accounting;

import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the books a payment needs, made through the accounting screens (periods, accounts,
 * bank, vendor, deposit) and, for other areas' records (department, signer, check sheets), in the
 * database.
 */
public class Books {

	/**
	 * This is the name of the Struts transaction-token field; pages that check it refuse a post
	 * unless it carries the value from the page just shown.
	 */
	public static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

	final WebClient web;
	/**
	 * The millis are taken modulo 10^8 and written in base 36 in upper case, at most six
	 * characters; for example, 12345678 gives "7CLZI".
	 */
	final String tag = Long.toString(System.currentTimeMillis() % 100000000L, 36).toUpperCase();
	/**
	 * These stay 0 until period and accounts have run.
	 */
	long period, department, bankAccount, auxAccount, expenseAccount, capitalAccount, vendor;
	String vendorName, expenseText;

	Books() throws Exception {
		web = WebClient.login("admin", "admin123");
	}

	static String token(String page) {
		// The test fails if the page has no token input.
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(TOKEN) + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue("no token on the page", m.find());
		return m.group(1);
	}

	/** GETs the form page, then posts its form (the one posting to postPath) as a browser would, with the given fields changed. */
	String submit(String formPath, String postPath, String... fields) throws Exception {
		return web.post(postPath, form(web.get(formPath), postPath, fields));
	}

	/** The fields of the page's form posting to path (text, hidden, checked boxes, selected options, text areas), changed by the given ones. */
	static String[] form(String page, String path, String... fields) {
		// The form is found by its exact action="/path" and runs to the next </form>, so path is
		// given without a leading slash.
		int at = page.indexOf("action=\"/" + path + "\"");
		assertTrue("no form to " + path, at >= 0);
		String form = page.substring(at, page.indexOf("</form>", at));
		// The LinkedHashMap keeps the fields in page order, and a later put on the same name
		// replaces the earlier value in place.
		java.util.Map<String, String> values = new java.util.LinkedHashMap<String, String>();
		// This matches inputs that have no type attribute right after <input as well as text and
		// hidden ones; name must come before value in the markup.
		Matcher m = Pattern.compile("<input (?:type=\"(?:text|hidden)\" )?name=\"([^\"]*)\"[^>]*?value=\"([^\"]*)\"").matcher(form);
		while (m.find()) values.put(m.group(1), html(m.group(2)));
		// Only checked boxes are sent, as a browser would send them.
		m = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\" value=\"([^\"]*)\" checked").matcher(form);
		while (m.find()) values.put(m.group(1), html(m.group(2)));
		m = Pattern.compile("<textarea name=\"([^\"]*)\"[^>]*>([^<]*)</textarea>").matcher(form);
		while (m.find()) values.put(m.group(1), html(m.group(2)));
		m = Pattern.compile("<select name=\"([^\"]*)\"([^>]*)>(.*?)</select>", Pattern.DOTALL).matcher(form);
		while (m.find()) {
			Matcher o = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(m.group(3));
			// A select with no selected option sends "", except a multiple one, which sends
			// nothing.
			if (o.find()) values.put(m.group(1), html(o.group(1)));
			else if (!m.group(2).contains("multiple")) values.put(m.group(1), "");
		}
		// Changed fields replace the page's value in place, and new names are added at the end.
		for (int i = 0; i < fields.length; i += 2) values.put(fields[i], fields[i + 1]);
		List<String> all = new ArrayList<String>();
		for (java.util.Map.Entry<String, String> e : values.entrySet()) {
			all.add(e.getKey());
			all.add(e.getValue());
		}
		return all.toArray(new String[all.size()]);
	}

	static String html(String s) {
		// &amp; is replaced last, so "&amp;lt;" turns into "&lt;" and not into "<".
		return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	static long number(String sql, Object... values) throws Exception {
		Object v = TestDatabase.value(sql, values);
		// Both null cases (no row, or a NULL such as max over nothing) give 0, which callers test
		// as "not found".
		return v == null ? 0 : ((Number) v).longValue();
	}

	/** An activated, open monthly period holding today, made on the period screens if none. */
	Books period() throws Exception {
		// An existing period is reused when it is monthly, activated, open, covers today and has
		// fiscal_year 0.
		period = number("SELECT max(id) FROM time_period WHERE frequency = 'monthly' AND activated AND NOT closed AND active"
				+ " AND NOT deleted AND begin_date <= current_date AND end_date >= current_date AND fiscal_year = 0");
		if (period == 0) {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// For month 3 of year Y, month is "Y-03" and end is "Y-03-31", taken from the month's
			// actual last day.
			String month = String.format("%d-%02d", year, c.get(Calendar.MONTH) + 1);
			String end = month + "-" + c.getActualMaximum(Calendar.DAY_OF_MONTH);
			// The annual fiscal period is created and activated first, because the monthly period
			// is created under it through fiscalPeriodKey and then activated in turn.
			submit("do/timePeriod?method=createEmptyFiscalPeriod", "do/timePeriod", "method", "create", "property(label)", "Exercice " + year,
					"property(beginDate)", year + "-01-01", "property(endDate)", year + "-12-31", "property(frequency)", "annually",
					"property(fiscalYear)", "" + year);
			long fiscal = number("SELECT max(id) FROM time_period WHERE frequency = 'annually' AND fiscal_year = ?", year);
			submit("do/timePeriod?method=editFiscalPeriod&key=" + fiscal, "do/timePeriod", "method", "activate");
			submit("do/timePeriod?method=createEmpty", "do/timePeriod", "method", "create", "property(label)", month,
					"property(beginDate)", month + "-01", "property(endDate)", end, "property(frequency)", "monthly", "fiscalPeriodKey", "" + fiscal);
			period = number("SELECT max(id) FROM time_period WHERE label = ?", month);
			submit("do/timePeriod?method=edit&key=" + period, "do/timePeriod", "method", "activate");
		}
		return this;
	}

	/** Inserts a row of another area's table, its other boolean and number columns false and 0. */
	static long insert(String table, int entityId, Object... columnsAndValues) throws Exception {
		// fill runs after the insert so that the boolean and number columns the caller left unset
		// do not stay NULL.
		long key = TestDatabase.insertBean(table, entityId, columnsAndValues);
		fill(table, key);
		return key;
	}

	static void fill(String table, long key) throws Exception {
		Connection c = TestDatabase.connect();
		List<String> sets = new ArrayList<String>();
		try {
			// Only columns still NULL are updated, so the caller's values are kept. The statements
			// are collected first and run after this connection is closed, because update opens
			// its own connection.
			ResultSet rs = c.createStatement().executeQuery("SELECT column_name, data_type FROM information_schema.columns WHERE table_name = '"
					+ table + "' AND data_type IN ('boolean', 'double precision', 'integer', 'real')");
			while (rs.next()) {
				String col = rs.getString(1);
				sets.add("UPDATE " + table + " SET " + col + " = " + ("boolean".equals(rs.getString(2)) ? "false" : "0") + " WHERE id = ? AND " + col + " IS NULL");
			}
		} finally {
			c.close();
		}
		for (String sql : sets) {
			TestDatabase.update(sql, key);
		}
	}

	/** Accounts (bank, aux 012, expense, capital), a department and a vendor; the bank account holds 100,000 HTG. */
	Books accounts() throws Exception {
		// The period must exist first, because the opening deposit below is posted in it.
		period();
		department = insert("department", 3107, "name", "Compta " + tag, "city", "Port-au-Prince");
		// Groups are created only when their number is missing, so later runs reuse them.
		for (String[] g : new String[][] { { "012", "Banques", "Actif" }, { "061", "Frais", "D\u00e9penses" }, { "031", "Capital", "Capital" } }) {
			if (number("SELECT count(*) FROM account_group WHERE group_number = ? AND NOT deleted", g[0]) == 0) {
				submit("do/accountGroup?method=createEmpty", "do/accountGroup", "method", "create", "property(number)", g[0],
						"property(description)", g[1], "property(type)", g[2], "property(parent)", "");
			}
		}
		// The signer is an identification row, then a payee row pointing to it, then an employee
		// row with the same id and signer set to true; fill then covers the employee columns.
		long signer = insert("payee", 2010, "identification_id", insert("identification", 2005, "id_number", "SIG-" + tag));
		TestDatabase.update("INSERT INTO employee (id, first_name, last_name, signer, birth_date) VALUES (?, 'Marie', ?, true, ?)", signer, "Signataire " + tag,
				java.sql.Date.valueOf("1980-01-01"));
		fill("employee", signer);
		submit("do/bank?method=createEmpty", "do/bank", "method", "create", "property(name)", "Banque " + tag, "property(repName)", "Jean",
				"property(repTitle)", "Directeur", "property(routingNo)", "123456789", "property(identification_number)", "B-" + tag);
		long bank = number("SELECT max(id) FROM service_provider WHERE name = ?", "Banque " + tag);
		// The loop picks a four-digit number that no existing accno ending in "-NNNN-001" uses;
		// the same number is used in all three GL numbers and as the check numbering prefix.
		String no;
		do
			no = String.format("%04d", (int) (System.nanoTime() % 9000) + 1000);
		while (number("SELECT count(*) FROM account WHERE accno LIKE ?", "%-" + no + "-001") > 0);
		submit("do/bankAccount?method=createEmpty", "do/bankAccount", "method", "create", "property(number)", "BQ-" + tag,
				"property(description)", "Courant " + tag, "property(currencyCode)", "HTG", "property(limitAmount)", "0", "bankNameKey", "" + bank,
				"signerKeys[0]", "" + signer, "property(checkDocumentName)", "Ch\u00e8que", "property(checkDocumentNextDocumentNumber)", no + "001");
		bankAccount = number("SELECT id FROM account WHERE accno = ?", "BQ-" + tag);
		// The aux account auto-credits the bank account; ChartIT checks this link.
		auxAccount = glAccount("012-" + no + "-001", "Banque " + tag, "012", "" + bankAccount);
		expenseAccount = glAccount("061-" + no + "-001", "Fournitures " + tag, "061", "");
		capitalAccount = glAccount("031-" + no + "-001", "Capital " + tag, "031", "");
		// This is the "number: description" label that write posts as the debit account and that
		// ChartIT and LedgerIT cut digits from.
		expenseText = "061-" + no + "-001: Fournitures " + tag;
		// The bank account is debited 100,000 HTG against capital with reference DEP-tag; LedgerIT
		// looks this transaction up by that reference.
		submit("do/bankaccounttrx/new", "do/bankaccounttrx", "method", "create", "property(account)", "" + bankAccount, "property(trx)", "DEBIT",
				"trxCurrency", "HTG", "trxAmount", "100000", "property(balancingAccount)", "" + capitalAccount, "property(trxCode)", "1",
				"timePeriodKey", "" + period, "property(paymentRef)", "DEP-" + tag);
		vendorName = "Papeterie " + tag;
		submit("do/serviceProvider?method=createEmpty", "do/serviceProvider", "method", "create", "property(name)", vendorName,
				"property(repName)", "Paul", "property(repTitle)", "G\u00e9rant");
		vendor = number("SELECT max(id) FROM service_provider WHERE name = ?", vendorName);
		return this;
	}

	long glAccount(String number, String description, String group, String autoCredit) throws Exception {
		long groupKey = number("SELECT min(id) FROM account_group WHERE group_number = ? AND NOT deleted", group);
		submit("do/glAccount?method=createEmpty", "do/glAccount", "method", "create", "property(number)", number, "property(description)", description,
				"property(currencyCode)", "HTG", "accountGroupKey", "" + groupKey, "property(autoCreditAccount)", autoCredit);
		return number("SELECT id FROM account WHERE accno = ?", number);
	}

	/** The check writer, then the check editor: a vendor payment of the amount; returns the page after create. */
	String write(String amount, String... more) throws Exception {
		// The first post, showCheck, turns the writer into the check editor; the payee is given as
		// "name (V) [key]".
		String[] first = { "method", "showCheck", "checkEditorMode", "true", "property(payee)", vendorName + " (V) [" + vendor + "]",
				"property(department)", "" + department, "property(timePeriod)", "" + period, "property(grossCurrencyCode)", "HTG",
				"property(grossAmount)", amount, "property(note)", "Fournitures " + tag };
		// The token comes from a fresh writer page, and the editor page that comes back holds the
		// token for the second post.
		String editor = web.post("do/payment/write", with(first, TOKEN, token(web.get("do/payment/display/writer"))));
		String[] second = { "method", "create", "property(type)", "Vendor", "property(debitAccount)", expenseText,
				"property(creditAccount)", "" + auxAccount, "property(description)", "Papier " + tag };
		// The extra fields go last, so they follow the defaults in the posted body.
		String[] fields = with(with(first, second), more);
		// fields[1] is the value of the first "method" entry. It changes showCheck to create, so
		// it agrees with the "method" that second also carries.
		fields[1] = "create";
		return web.post("do/payment/write", with(fields, TOKEN, token(editor)));
	}

	static String[] with(String[] a, String... b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	long lastPayment() throws Exception {
		// The payment with the highest id for the vendor is taken as the latest.
		return number("SELECT max(id) FROM payment WHERE payee_id = ?", vendor);
	}

	/** Posts a method of the payment's page (edit), with its fields. */
	String onPayment(long key, String method, String... fields) throws Exception {
		return submit("do/payment/write?method=edit&key=" + key, "do/payment/write", with(new String[] { "method", method }, fields));
	}

	/** Seals, then approves the payment on the approval page. */
	void sealAndApprove(long key) throws Exception {
		onPayment(key, "seal");
		String page = web.get("do/payment/display/approvals");
		// The row index is taken from the approval list entry after the payment's key link, and
		// the post approves the first approval of that row.
		int row = rowOf(page, "key=" + key + "\"");
		web.post("do/payment/approve", TOKEN, token(page), "method", "processApproval",
				"approvalPmntBeans[" + row + "].approvalBeans[0].enabled", "true", "approvalPmntBeans[" + row + "].approvalBeans[0].approved", "on");
	}

	/** Check sheets in stock: the part check.sheeting.partNumber, its serial numbers 1 to 9999999 in one range. */
	static void checkSheets() throws Exception {
		// The CHK-SHEET part, with its stock and inventory rows, is created only once; its serial
		// range is reset on every call by deleting its sn_stock rows and inserting the single
		// range 1 to 9999999.
		long part = number("SELECT min(id) FROM part WHERE part_number = 'CHK-SHEET' AND NOT deleted");
		if (part == 0) {
			long stock = insert("stock", 3555, "total", 1000);
			part = insert("part", 3550, "part_number", "CHK-SHEET", "description", "Feuilles de ch\u00e8ques", "numbered", true, "stock_id", stock);
			insert("inventory", 3560, "part_id", part, "qty", 1000, "remaining_qty", 1000, "received_on", new java.sql.Timestamp(System.currentTimeMillis()));
		}
		TestDatabase.update("DELETE FROM sn_stock WHERE part_id = ?", part);
		insert("sn_stock", 3556, "part_id", part, "range_lo", 1, "range_hi", 9999999);
	}

	/** The index of the row of a list page holding the text, counting the rows before it. */
	static int rowOf(String page, String text) {
		int at = page.indexOf(text);
		assertTrue("not listed: " + text, at >= 0);
		// The first Beans[n] after the text gives the row: "key=7\" ... approvalPmntBeans[2]"
		// gives 2. The indexed field must therefore follow the text in the markup.
		Matcher m = Pattern.compile("Beans\\[(\\d+)\\]").matcher(page.substring(at));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}
}
