package biz.raldanix.payroll;

import static biz.raldanix.TestDatabase.connect;
import static biz.raldanix.TestDatabase.insertBean;
import static biz.raldanix.TestDatabase.update;
import static biz.raldanix.TestDatabase.value;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;

/**
 * Test data the payroll screens work on, made in the database as the other screens would: a payroll
 * user, the chart accounts the "Paie" and "D\u00e9ductions" preferences name, a department, employees and the
 * current month's pay period. Re-runnable: what exists is reused, employees are new each time.
 */
public class PayrollFixture {

	static final String PAY_ACCOUNT = "012-3008-000";
	static final String SALARY_ACCOUNT = "610-1000-000 : Salaires";

	/** A user holding the payroll privileges and the approval of payments (not omni), and the given ones. */
	public static void user(String name, String password, String... privileges) throws Exception {
		privileges = Arrays.copyOf(privileges, privileges.length + 1);
		privileges[privileges.length - 1] = "security.payment.approval";
		String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5")
				.digest((name + ":resin:" + password).getBytes("UTF-8")));
		if (value("SELECT id FROM app_user WHERE name = ?", name) == null)
			insertBean("app_user", 9001, "name", name, "password", digest, "first_name", name, "last_name", "Test");
		update("INSERT INTO user_privilege SELECT u.id, p.id FROM app_user u, privilege p WHERE u.name = ?"
				+ " AND (p.privilege_group = 'payroll' OR p.description = ANY (?))"
				+ " AND NOT EXISTS (SELECT 1 FROM user_privilege x WHERE x.user_id = u.id AND x.privilege_id = p.id)",
				name, privileges);
	}

	/** The accounts the payroll posts to (those its preferences and the deduction preferences name), and the pay account with its bank. */
	static void accounts() throws Exception {
		Connection c = connect();
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT DISTINCT v.pref_value FROM preference_value v"
					+ " JOIN preference_set s ON s.id = v.preference_set_id WHERE s.title IN ('Paie', 'D\u00e9ductions')"
					+ " AND v.pref_value ~ '^[0-9]{3}-'");
			while (rs.next())
				account(rs.getString(1), rs.getString(1).startsWith("610-1000") ? "Salaires" : "Compte " + rs.getString(1),
						"GLAccount", null);
		} finally {
			c.close();
		}
		long bank = account("100-2000-000", "Banque paie", "BankAccount", null);
		account(PAY_ACCOUNT, "Paie Port-au-Prince", "GLAccount", bank);
		// its checks, and its funds for the payments the tests make
		if (value("SELECT check_document_id FROM account WHERE id = ?", bank) == null)
			update("UPDATE account SET check_document_id = ? WHERE id = ?", insertBean("account_document", 1020,
					"name", "Cheques paie", "next_document_number", 1000L, "account_id", bank), bank);
		for (String[] b : new String[][] {{"control_balance_id", "Contr\u00f4le"}, {"ledger_balance_id", "Au livre"}}) {
			if (value("SELECT " + b[0] + " FROM account WHERE id = ?", bank) == null)
				update("UPDATE account SET " + b[0] + " = ? WHERE id = ?",
						insertBean("bank_balance", 1014, "amount", 0d, "currency", "HTG", "type", b[1]), bank);
			update("UPDATE bank_balance SET amount = 1e9 WHERE id = (SELECT " + b[0] + " FROM account WHERE id = ?)", bank);
		}
	}

	static long account(String number, String description, String kind, Long autoCredit) throws Exception {
		Object key = value("SELECT id FROM account WHERE accno = ?", number);
		if (key != null)
			return ((Number) key).longValue();
		return insertBean("account", "BankAccount".equals(kind) ? 1001 : 1003, "account_class", kind, "accno", number,
				"description", description, "currency", "HTG", "limit_amount", 0d, "auto_credit_account_id", autoCredit,
				"auto_credit_strict", false);
	}

	static long department() throws Exception {
		Object key = value("SELECT id FROM department WHERE name = 'Paie test'");
		if (key != null)
			return ((Number) key).longValue();
		return insertBean("department", 3107, "name", "Paie test", "city", "Port-au-Prince", "region", "Port-au-Prince",
				"hours_per_week", 40d);
	}

	/** A new full-time employee paid monthly in gourdes. */
	static long employee(String firstName, String lastName, double salary) throws Exception {
		long key = insertBean("payee", 2010, "batch_enabled", true, "managed", false, "strict_payee", false);
		update("INSERT INTO employee (id, first_name, last_name, birth_date, gender, type, hired_date, department_id,"
				+ " salary_amount, salary_currency, salary_frequency, signer, other_allowances_activated, subsidized,"
				+ " insurance_family_included, sanction_hours) VALUES (?, ?, ?, ?, 'M', 'regulier', ?, ?, ?, 'HTG', 'monthly',"
				+ " false, false, false, false, 0)", key, firstName, lastName, Date.valueOf("1980-05-05"),
				Date.valueOf("2020-01-01"), department(), salary);
		return key;
	}

	/** The current month's open, activated pay period (under its activated fiscal year). */
	static long period() throws Exception {
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		Object key = value("SELECT id FROM time_period WHERE frequency = 'monthly' AND begin_date = ? AND NOT closed"
				+ " AND activated AND NOT deleted", Date.valueOf(first));
		if (key != null)
			return ((Number) key).longValue();
		LocalDate year = first.withDayOfYear(1);
		Object fiscal = value("SELECT id FROM time_period WHERE frequency = 'annually' AND begin_date = ?", Date.valueOf(year));
		if (fiscal == null)
			fiscal = insertBean("time_period", 4059, "label", "Exercice " + year.getYear(), "begin_date", Date.valueOf(year),
					"end_date", Date.valueOf(year.plusYears(1).minusDays(1)), "fiscal_year", year.getYear(), "closed", false,
					"activated", true, "partially_deactivated", false, "frequency", "annually");
		return insertBean("time_period", 4059, "label", "Paie " + first, "begin_date", Date.valueOf(first),
				"end_date", Date.valueOf(first.plusMonths(1).minusDays(1)), "fiscal_year", 0, "fiscal_period_id", fiscal,
				"closed", false, "activated", true, "partially_deactivated", false, "frequency", "monthly");
	}
}
