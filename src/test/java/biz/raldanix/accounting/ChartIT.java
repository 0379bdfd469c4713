/*
 * Integration tests of the chart screens, run through Books. Each test posts forms and then reads
 * the tables to check the result. A refusal is proved by counting the rows that must not exist.
 * Every test except the categories test first builds its accounts with Books.accounts.
 */
package biz.raldanix.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/** The chart of accounts and its reference data: groups, GL and bank accounts, categories, exchange rates. */
public class ChartIT {

	@Test
	public void accountsAreCreatedAndCheckedAgainstTheirGroup() throws Exception {
		Books b = new Books().accounts();
		assertTrue(b.web.get("do/glAccount?method=edit&key=" + b.expenseAccount).contains("Fournitures " + b.tag));
		// Bank accounts are stored in the account table; account_class tells them apart.
		assertEquals("BankAccount", TestDatabase.value("SELECT account_class FROM account WHERE id = ?", b.bankAccount));
		// accounts created the aux account with the bank account's key as its auto-credit account.
		assertEquals(b.bankAccount, Books.number("SELECT auto_credit_account_id FROM account WHERE id = ?", b.auxAccount));
		long group = Books.number("SELECT min(id) FROM account_group WHERE group_number = '061'");
		// This number does not have the group's three-part form, and the next one puts a 031
		// number under group 061. The count below matches both "Mauvais" descriptions and must be
		// 0.
		b.submit("do/glAccount?method=createEmpty", "do/glAccount", "method", "create", "property(number)", "61-1",
				"property(description)", "Mauvais " + b.tag, "accountGroupKey", "" + group);
		// The first three tag characters make this number different on each run.
		b.submit("do/glAccount?method=createEmpty", "do/glAccount", "method", "create", "property(number)", "031-9" + b.tag.substring(0, 3) + "-001",
				"property(description)", "Mauvais groupe " + b.tag, "accountGroupKey", "" + group);
		assertEquals(0L, Books.number("SELECT count(*) FROM account WHERE description LIKE ?", "Mauvais%" + b.tag));

		// substring(4, 8) of expenseText is the four-digit number chosen in accounts:
		// "061-4321-001: ..." gives "4321".
		b.submit("do/glBankAccount?method=createEmpty", "do/glBankAccount", "method", "create", "property(number)", "012-HTG-" + b.expenseText.substring(4, 8),
				"property(description)", "GL banque " + b.tag, "property(currencyCode)", "HTG", "bankAccountKey", "" + b.bankAccount,
				"accountGroupKey", "" + Books.number("SELECT min(id) FROM account_group WHERE group_number = '012'"));
		// The GL bank account must be linked to the bank account through gl_bank_account_id.
		assertEquals(b.bankAccount, Books.number("SELECT gl_bank_account_id FROM account WHERE description = ?", "GL banque " + b.tag));
	}

	@Test
	public void bankAccountKeepsItsSigners() throws Exception {
		Books b = new Books().accounts();
		// This is the signer that accounts posted as signerKeys[0].
		long signer = Books.number("SELECT employee_id FROM bank_account_signer WHERE bank_account_id = ?", b.bankAccount);
		// The edit page must show the stored signer as selected.
		assertTrue(b.web.get("do/bankAccount?method=edit&key=" + b.bankAccount).contains("<option value=\"" + signer + "\" selected"));
	}

	@Test
	public void accountRolesAreClearedWhenNoneIsSelected() throws Exception {
		Books b = new Books().accounts();
		String role = "Caisse " + b.tag, edit = "do/glAccount?method=edit&key=" + b.expenseAccount;
		b.web.post("do/role", Books.TOKEN, Books.token(b.web.get("do/role?method=createEmpty")), "method", "create",
				"property(name)", role, "property(description)", "Caisse");
		// The role is stored in expense_roles under its name.
		b.submit(edit, "do/glAccount", "method", "update", "expenseRoles", role);
		assertEquals(role, TestDatabase.value("SELECT expense_roles FROM account WHERE id = ?", b.expenseAccount));
		// the page as shown, with the role unselected: a browser posts no expenseRoles
		String[] shown = Books.form(b.web.get(edit), "do/glAccount", "method", "update");
		java.util.List<String> form = new java.util.ArrayList<String>(java.util.Arrays.asList(shown));
		// The name's position and the value after it are removed together; this assumes one
		// expenseRoles entry, the single selected role.
		form.subList(form.indexOf("expenseRoles"), form.indexOf("expenseRoles") + 2).clear();
		b.web.post("do/glAccount", form.toArray(new String[form.size()]));
		// Posting without the field must clear the column to NULL, not keep the old role.
		assertEquals(null, TestDatabase.value("SELECT expense_roles FROM account WHERE id = ?", b.expenseAccount));
	}

	@Test
	public void newBankGlAccountIsOfferedTheBankAccounts() throws Exception {
		Books b = new Books().accounts();
		String page = b.web.get("do/glAccount?method=createEmpty");
		// Only the autoCreditAccount select is kept, up to its </select>, so options from other
		// selects cannot match.
		page = page.substring(page.indexOf("name=\"property(autoCreditAccount)\""));
		assertTrue(page.substring(0, page.indexOf("</select>")).contains("<option value=\"" + b.bankAccount + "\">"));
	}

	@Test
	public void topLevelGroupIsFoundByDescription() throws Exception {
		Books b = new Books().accounts();
		// The criterion compares the upper-cased description with LIKE "Banques" and expects the
		// group's "012 Banques" row.
		assertTrue(b.submit("do/accountGroup?method=displaySearch", "do/accountGroup", "method", "search", "search.element1.field",
				"BEAN.description[string-uppercase]", "search.element1.operator", "LIKE", "search.element1.value", "Banques").contains("012 Banques"));
	}

	@Test
	public void categoriesAndExchangeRatesAreKept() throws Exception {
		// This test needs the login only, no books.
		Books b = new Books();
		b.submit("do/trxCategory?method=createEmpty", "do/trxCategory", "method", "create", "property(label)", "Bureau " + b.tag);
		long parent = Books.number("SELECT id FROM trx_category WHERE label = ?", "Bureau " + b.tag);
		b.submit("do/trxCategory?method=createEmpty", "do/trxCategory", "method", "create", "property(label)", "Papier " + b.tag, "property(parent)", "" + parent);
		assertEquals(parent, Books.number("SELECT parent_id FROM trx_category WHERE label = ?", "Papier " + b.tag));

		Calendar day = Calendar.getInstance();
		// The date changes from run to run: a year from 1980 to 1999, and January 7 plus up to 299
		// days. The lenient Calendar rolls the day into later months, so day 52 becomes February
		// 21. The loop then moves it off the weekend.
		day.set(1980 + (int) (System.currentTimeMillis() % 20), 0, 7 + (int) (System.nanoTime() % 300));
		while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			day.add(Calendar.DAY_OF_YEAR, 1);
		}
		String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		// Same source and target currency must be refused with the message below, and no row may
		// be saved.
		String page = b.submit("do/currencyExchange?method=createEmpty", "do/currencyExchange", "method", "create", "property(sourceCurrencyCode)", "USD",
				"property(targetCurrencyCode)", "USD", "property(reference)", "BRH " + b.tag, "property(validFrom)", date, "property(validTo)", date);
		assertTrue(page.contains("Les devises doivent \u00eatre diff\u00e9rentes."));
		assertEquals(0L, Books.number("SELECT count(*) FROM currency_exchange WHERE reference = ?", "BRH " + b.tag));
		// The refused page's own form is posted again with HTG as target, so the other fields are
		// sent as the page shows them.
		b.web.post("do/currencyExchange", Books.form(page, "do/currencyExchange", "method", "create", "property(targetCurrencyCode)", "HTG",
				"property(multiplyRate)", "132.5", "property(exchangeRateType)", "achat"));
		assertEquals(132.5, ((Number) TestDatabase.value("SELECT multiply_rate FROM currency_exchange WHERE reference = ?", "BRH " + b.tag)).doubleValue(), 0.001);
	}
}
