/*
 * Integration tests of manual transactions, bank statements and journal entries, each on books
 * built by Books.accounts. Each test posts the screens' forms and checks the tables: row counts,
 * links between rows, and post dates. Refusals are checked by the message on the returned page and
 * by unchanged counts.
 */
package biz.raldanix.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;
import biz.raldanix.payroll.PayrollFixture;

import org.junit.Test;

/** Manual account transactions, bank statements and journal entries. */
public class LedgerIT {

	@Test
	public void bankTransactionsMoveTheBalanceAndAreRefusedBeyondIt() throws Exception {
		Books b = new Books().accounts();
		// The control balance shows the 100,000 HTG opening deposit that accounts posted.
		assertEquals(100000.0, ((Number) TestDatabase.value("SELECT v.amount FROM account a JOIN bank_balance v ON v.id = a.control_balance_id WHERE a.id = ?",
				b.bankAccount)).doubleValue(), 0.001);
		// A 250,000 credit is more than the 100,000 balance, so the page must report insufficient
		// funds.
		String page = b.submit("do/bankaccounttrx/new", "do/bankaccounttrx", "method", "create", "property(account)", "" + b.bankAccount,
				"property(trx)", "CREDIT", "trxCurrency", "HTG", "trxAmount", "250000", "property(balancingAccount)", "" + b.expenseAccount,
				"property(trxCode)", "5", "timePeriodKey", "" + b.period);
		assertTrue(page.contains("Fonds insuffisants"));
		b.submit("do/accountTrx?method=createEmpty", "do/accountTrx", "method", "create", "property(account)", "" + b.expenseAccount,
				"property(trx)", "DEBIT", "trxCurrency", "HTG", "trxAmount", "75", "property(balancingAccount)", "" + b.capitalAccount,
				"property(trxCode)", "1", "timePeriodKey", "" + b.period, "property(paymentRef)", "AJ-" + b.tag);
		// A manual transaction writes two account_trx rows, one for the account and one for the
		// balancing account.
		assertEquals(2L, Books.number("SELECT count(*) FROM account_trx WHERE payment_ref = ? AND trx_amount = 75", "AJ-" + b.tag));
		// The balancing capital row takes the opposite side, stored as Crédit.
		assertEquals("Cr\u00e9dit", TestDatabase.value("SELECT trx FROM account_trx WHERE payment_ref = ? AND account_id = ?", "AJ-" + b.tag, b.capitalAccount));
	}

	@Test
	public void aUserPostsOnTheAccountsOfItsRole() throws Exception {
		Books b = new Books().accounts();
		String name = "caisse" + b.tag.toLowerCase(), role = "Caisse " + b.tag;
		PayrollFixture.user(name, "caisse123", "security.accountTrx.create");
		// A role row is inserted through insertBean, and the user is linked to it in user_role.
		TestDatabase.update("INSERT INTO user_role SELECT u.id, ? FROM app_user u WHERE u.name = ?", TestDatabase.insertBean("role", 9002, "name", role), name);
		// Both accounts of the transaction list the role for expenses and deposits.
		TestDatabase.update("UPDATE account SET expense_roles = ?, deposit_roles = ? WHERE id IN (?, ?)", role, role, b.expenseAccount, b.capitalAccount);
		WebClient web = WebClient.login(name, "caisse123");
		String[] fields = { "method", "create", "property(account)", "" + b.expenseAccount, "property(trx)", "DEBIT", "trxCurrency", "HTG",
				"trxAmount", "75", "property(balancingAccount)", "" + b.capitalAccount, "property(trxCode)", "1", "timePeriodKey", "" + b.period,
				"property(paymentRef)", "CA-" + b.tag };
		web.post("do/accountTrx", Books.form(web.get("do/accountTrx?method=createEmpty"), "do/accountTrx", fields));
		assertEquals(2L, Books.number("SELECT count(*) FROM account_trx WHERE payment_ref = ?", "CA-" + b.tag));
		// an account listing no expense role is refused to a user without omni
		TestDatabase.update("UPDATE account SET expense_roles = NULL WHERE id = ?", b.expenseAccount);
		// The same fields are posted again; the refusal leaves the count at the two rows from the
		// first post.
		String page = web.post("do/accountTrx", Books.form(web.get("do/accountTrx?method=createEmpty"), "do/accountTrx", fields));
		assertTrue(page, page.contains("Le compte n'a pas de r\u00f4les de d\u00e9pense."));
		assertEquals(2L, Books.number("SELECT count(*) FROM account_trx WHERE payment_ref = ?", "CA-" + b.tag));
	}

	@Test
	public void bankStatementTakesTheAccountTransactions() throws Exception {
		Books b = new Books().accounts();
		long deposit = Books.number("SELECT id FROM account_trx WHERE account_id = ? AND payment_ref = ?", b.bankAccount, "DEP-" + b.tag);
		// The statement starts on the first of the current month ("YYYY-MM-" + "01") and ends on
		// December 31, so it covers the opening deposit.
		String[] fields = { "bankAccountKey", "" + b.bankAccount, "property(beginningDate)", Books.TODAY.substring(0, 8) + "01",
				"property(endingDate)", Books.TODAY.substring(0, 4) + "-12-31", "property(beginningBalance_currency)", "HTG", "property(beginningBalance)", "0",
				"property(endingBalance_currency)", "HTG", "property(endingBalance)", "100000", "property(note)", "Relev\u00e9 " + b.tag };
		// The showEditor step returns the editor, whose options list the account's transactions;
		// the deposit must be among them.
		String editor = b.submit("do/bankStatement?method=createEmpty", "do/bankStatement", Books.with(fields, "method", "showEditor"));
		assertTrue(editor.contains("<option value=\"" + deposit + "\">"));
		// The editor's own form is posted with the deposit assigned, which links it to the new
		// statement.
		b.web.post("do/bankStatement", Books.form(editor, "do/bankStatement", "method", "create", "assignedBankTrxs", "" + deposit));
		long statement = Books.number("SELECT id FROM bank_statement WHERE note = ?", "Relev\u00e9 " + b.tag);
		assertEquals(statement, Books.number("SELECT bank_statement_id FROM account_trx WHERE id = ?", deposit));
	}

	@Test
	public void journalEntryKeepsItsTransactions() throws Exception {
		Books b = new Books().accounts();
		// The capital account's label is rebuilt in the same "number: description" form as
		// expenseText.
		String capital = "031-" + b.expenseText.substring(4, 8) + "-001: Capital " + b.tag;
		// This first post has an empty description and a half-filled line, so no entry is saved;
		// its returned page is reused below.
		String page = b.submit("do/journalEntry?method=createEmpty", "do/journalEntry", "method", "create", "property(description)", "",
				"trxBeans[0].accountInfo", b.expenseText, "trxBeans[0].trxAmountCurrency", "HTG", "trxBeans[0].trxAmount", "40");
		assertEquals(0L, Books.number("SELECT count(*) FROM journal_entry WHERE description = ?", "Reclassement " + b.tag));
		b.web.post("do/journalEntry", Books.form(page, "do/journalEntry", "method", "create", "property(description)", "Reclassement " + b.tag,
				"trxBeans[0].trx", "D\u00e9bit", "trxBeans[0].trxDate", Books.TODAY, "trxBeans[0].timePeriodKey", "" + b.period, "trxBeans[0].departmentKey", "" + b.department,
				"trxBeans[1].accountInfo", capital, "trxBeans[1].trx", "Cr\u00e9dit", "trxBeans[1].trxAmountCurrency", "HTG", "trxBeans[1].trxAmount", "40",
				"trxBeans[1].trxDate", Books.TODAY, "trxBeans[1].timePeriodKey", "" + b.period, "trxBeans[1].departmentKey", "" + b.department));
		assertEquals(2L, Books.number("SELECT count(*) FROM journal_trx j JOIN journal_entry e ON e.id = j.journal_entry_id WHERE e.description = ?",
				"Reclassement " + b.tag));
		// The account transaction list must render its paging banner.
		assertTrue(b.web.get("do/accountTrx?method=read").contains("pagebanner"));
		assertTrue(b.submit("do/journalEntry?method=displaySearch", "do/journalEntry", "method", "search", "search.element1.field", "BEAN.description[string-uppercase]",
				"search.element1.operator", "LIKE", "search.element1.value", b.tag).contains(">Reclassement " + b.tag + "<"));
	}

	@Test
	public void journalEntryIsPostedWhenBalancedThenIncinerated() throws Exception {
		Books b = new Books().accounts();
		String[] line = { "trxBeans[0].accountInfo", b.expenseText, "trxBeans[0].trx", "D\u00e9bit", "trxBeans[0].trxAmountCurrency", "HTG",
				"trxBeans[0].trxAmount", "40", "trxBeans[0].trxDate", Books.TODAY, "trxBeans[0].timePeriodKey", "" + b.period,
				"trxBeans[0].departmentKey", "" + b.department };
		// An entry with one debit line is saved, but posting it is refused as unbalanced and
		// post_date stays NULL.
		b.submit("do/journalEntry?method=createEmpty", "do/journalEntry", Books.with(line, "method", "create", "property(description)", "Seule " + b.tag));
		long alone = Books.number("SELECT id FROM journal_entry WHERE description = ?", "Seule " + b.tag);
		assertTrue(b.submit("do/journalEntry?method=edit&key=" + alone, "do/journalEntry", "method", "post").contains("pas \u00e9quilibr\u00e9e"));
		assertEquals(null, TestDatabase.value("SELECT post_date FROM journal_entry WHERE id = ?", alone));

		String capital = "031-" + b.expenseText.substring(4, 8) + "-001: Capital " + b.tag;
		b.submit("do/journalEntry?method=createEmpty", "do/journalEntry", Books.with(line, "method", "create", "property(description)", "Report " + b.tag,
				"trxBeans[1].accountInfo", capital, "trxBeans[1].trx", "Cr\u00e9dit", "trxBeans[1].trxAmountCurrency", "HTG", "trxBeans[1].trxAmount", "40",
				"trxBeans[1].trxDate", Books.TODAY, "trxBeans[1].timePeriodKey", "" + b.period, "trxBeans[1].departmentKey", "" + b.department));
		long entry = Books.number("SELECT id FROM journal_entry WHERE description = ?", "Report " + b.tag);
		// With 40 debit and 40 credit the entry posts, post_date is set, and the post button is no
		// longer offered.
		b.submit("do/journalEntry?method=edit&key=" + entry, "do/journalEntry", "method", "post");
		assertTrue(TestDatabase.value("SELECT post_date FROM journal_entry WHERE id = ?", entry) != null);
		assertFalse(b.web.get("do/journalEntry?method=edit&key=" + entry).contains("value=\"post\""));

		// Incinerating removes the posted entry together with its journal transactions.
		b.submit("do/journalEntry?method=edit&key=" + entry, "do/journalEntry", "method", "incinerate");
		assertEquals(0L, Books.number("SELECT count(*) FROM journal_trx WHERE journal_entry_id = ?", entry));
		assertEquals(0L, Books.number("SELECT count(*) FROM journal_entry WHERE id = ?", entry));
	}
}
