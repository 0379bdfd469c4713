/*
 * Seeds a strict, sealed and activated budget straight into the database, with one worksheet for
 * the finances department and one monthly entry on the paper account whose twelve periods each
 * hold 1000. It then posts expenses through the Hibernate journal path in post. The test spends
 * 400 in March and checks that period's balance and the transaction log. A second post of 700 must
 * fail with InsufficientFundsException and leave the balance as it was.
 */
package biz.raldanix.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import biz.raldanix.TestDatabase;
import biz.raldanix.account.Account;
import biz.raldanix.account.JournalEntry;
import biz.raldanix.account.JournalTrx;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Department;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.dao.tasks.hibernate.JournalEntryTask;
import biz.raldanix.util.Money;

import java.sql.Date;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Posting an expense through JournalEntryTask and AccountTrxWriter spends it on the activated budget through BudgetKeeper. */
public class BudgetKeeperTest {
	/**
	 * Fixture built once for the class; its keys for the year, March, the paper account and the
	 * finances department feed both seed and post, and clean is called on it after all tests.
	 */
	static BudgetFixture data;
	/**
	 * Key of the budget entry, kept so the assertions can read its periodic values and its log
	 * rows.
	 */
	static long entry;

	@BeforeClass
	public static void seed() throws Exception {
		data = new BudgetFixture();
		long budget = TestDatabase.insertBean("budget", 10080, "title", "Budget " + data.tag, "currency", "HTG", "behavior", "strict",
				"behavior_relax_factor", 0f, "ref_exchange_rate", 1f, "fiscal_period_id", data.year, "seal_stamped", true,
				"activated_stamped", true, "activated_by", "test", "activation_counter", 1, "activation_total_amount", 12000.0);
		long sheet = TestDatabase.insertBean("worksheet", 10082, "budget_id", budget, "department_id", data.finances, "nature", "D\u00e9penses",
				"type", "Expense account", "title", "Finances", "seal_stamped", true, "activated_stamped", true, "activation_counter", 1,
				"activation_total_amount", 12000.0, "target_amount", 0.0, "target_soft", false, "entries_calculated", false);
		entry = TestDatabase.insertBean("budget_entry", 10081, "worksheet_id", sheet, "account_id", data.paper, "amount_amount", 12000.0,
				"amount_currency", "HTG", "frequency", "monthly", "behavior_relax_factor", 0f, "overdraft_allowed", false,
				"carry_over", false, "amendment_counter", 0);
		// Twelve periods of 1000 make up the entry's 12000. Each runs from the first of its month
		// to the day before the next month's first, so February ends on its 28th, as that year has
		// no leap day.
		for (int month = 1; month <= 12; month++) {
			Date begin = Date.valueOf(String.format("2031-%02d-01", month));
			Date end = Date.valueOf(begin.toLocalDate().plusMonths(1).minusDays(1));
			TestDatabase.update("INSERT INTO budget_entry_periodic_value (entry_id, begin_date, end_date, amount_amount, amount_currency,"
					+ " balance_amount, balance_currency) VALUES (?, ?, ?, 1000, 'HTG', 1000, 'HTG')", entry, begin, end);
		}
		// getJndiName throws HibernateException until the session factories exist, so init runs
		// only when no earlier test in the same JVM has built them.
		try {
			SessionManager.getJndiName(JournalEntry.class);
		} catch (HibernateException notBuiltYet) {
			SessionManager.init("/hibernate.cfg.xml");
		}
	}

	@AfterClass
	public static void clean() throws Exception {
		data.clean();
	}

	/** Posts a journal entry of the amount on the paper account of the finances department in March; returns its budget reference. */
	static String post(double amount) throws Exception {
		SessionManager.Handle handle = SessionManager.Handle.getInstance();
		Session session = SessionManager.getSession(JournalEntry.class, handle);
		try {
			// Begin and commit bracket the post. Any failure rolls back and is rethrown, so a
			// refused post commits nothing, and closeAll runs either way.
			SessionManager.trxBegin(handle);
			JournalTrx trx = new JournalTrx((Account) session.get(Account.class.getName(), data.paper), new Money(amount, "HTG"), "test",
					(TimePeriod) session.get(TimePeriod.class, data.march));
			trx.setDepartment((Department) session.get(Department.class, data.finances));
			JournalEntry journal = new JournalEntry();
			journal.insert(trx);
			// doPost runs in this session and transaction; the budget reference it leaves on the
			// journal is read after commit and returned.
			JournalEntryTask.doPost(journal, session);
			SessionManager.trxCommit(handle);
			return journal.getBudgetRef();
		} catch (Exception e) {
			SessionManager.trxRollback(handle);
			throw e;
		} finally {
			SessionManager.closeAll();
		}
	}

	@Test
	public void expenseIsSpentOnItsMonthAndRefusedBeyondTheBalance() throws Exception {
		String ref = post(400);
		assertNotNull(ref);
		// 400 taken from March's 1000 leaves 600, and one log row is expected for the entry.
		assertEquals(600.0, TestDatabase.value("SELECT balance_amount FROM budget_entry_periodic_value WHERE entry_id = ? AND begin_date = ?",
				entry, Date.valueOf("2031-03-01")));
		assertEquals(1L, TestDatabase.value("SELECT count(*) FROM budget_entry_trx_log WHERE entry_id = ?", entry));
		// 700 is more than the 600 left, so post must throw InsufficientFundsException. The
		// rollback in post keeps the balance at 600, which the last assertion checks.
		try {
			post(700);
			fail("700 spent on a balance of 600");
		} catch (InsufficientFundsException expected) {
		}
		assertEquals(600.0, TestDatabase.value("SELECT balance_amount FROM budget_entry_periodic_value WHERE entry_id = ? AND begin_date = ?",
				entry, Date.valueOf("2031-03-01")));
	}
}
