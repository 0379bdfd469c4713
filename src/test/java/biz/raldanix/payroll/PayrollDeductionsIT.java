/*
 * Pays one employee through a full payroll batch and checks that the net takes in an external
 * loan, a sealed adjustment and an advance cashed out in the payroll. The loan is written straight
 * to the database, while the adjustment and advance go through their web forms. The batch is then
 * built, sealed, approved and paid with PayrollBatchIT's helpers. The stored net, the loan's
 * deduction and balance, and the cashed-out flags are read back.
 */
package biz.raldanix.payroll;

import static biz.raldanix.TestDatabase.update;
import static biz.raldanix.TestDatabase.value;
import static biz.raldanix.payroll.PayrollBatchIT.BATCH;
import static biz.raldanix.payroll.PayrollBatchIT.key;
import static biz.raldanix.payroll.PayrollBatchIT.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.WebClient;

import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a pay takes besides the taxes: an external loan (half its monthly due), a sealed payroll
 * adjustment and an advance paid out in the payroll. The employee earns 30,000 gourdes a month: net
 * 24,600 after the calculator's deductions, less 1,000 of loan, plus 1,500 of adjustment and 4,000 of
 * advance.
 */
public class PayrollDeductionsIT {

	/**
	 * newBatch and seal read the static PayrollBatchIT.period, so it must be set before they run.
	 */
	@BeforeClass
	public static void data() throws Exception {
		PayrollFixture.user("paie", "paie123");
		PayrollFixture.accounts();
		PayrollBatchIT.period = PayrollFixture.period();
	}

	@Test
	public void externalLoanAdjustmentAndAdvanceInThePay() throws Exception {
		WebClient web = WebClient.login("paie", "paie123");
		// The nanoTime suffix keeps this employee's name distinct from earlier runs, since the
		// forms pick the employee by this name.
		long employee = PayrollFixture.employee("Eva", "Noel" + System.nanoTime(), 30000);
		// The forms' employee field takes the name as "first last [id]".
		String name = (String) value("SELECT first_name || ' ' || last_name FROM employee WHERE id = ?", employee) + " [" + employee + "]";
		String today = LocalDate.now().toString();
		// an external loan of 10,000 gourdes, 2,000 a month, as the loan's migration writes it
		long loan = key("SELECT nextval('hibernate_sequence')");
		// The loan starts with 10,000 outstanding and 10 of 10 payments left, already cashed out,
		// migrated and accepted.
		update("INSERT INTO advance_on_salary (id, version, key_type, parent_key, parent_type, active, processing, deleted,"
				+ " archived, created_by, created_date, amount_amount, amount_currency, outstanding_amount, outstanding_currency,"
				+ " advance_date, duration, payments_remaining, cashed_out, reimbursed, cash_out_in_payroll, migrated, paused,"
				+ " approval_status) VALUES (?, 0, 5068, ?, 2010, true, false, false, false, 'test', now(), 10000, 'HTG',"
				+ " 10000, 'HTG', now(), 10, 10, true, false, false, true, false, 'accepted')",
				loan, employee);
		update("INSERT INTO external_loan (id, monthly_due_amount, monthly_due_currency) VALUES (?, 2000, 'HTG')", loan);
		assertTrue(web.get("do/payroll/externalLoan?method=read").contains("key=" + loan + "\""));
		// The loan appears in the external loan list but not in the advance list.
		assertTrue(!web.get("do/payroll/advance?method=read").contains("key=" + loan + "\""));
		// a payroll adjustment of 1,500, sealed; one in dollars for a salary in gourdes is refused
		String page = web.get("do/payroll/adjustment?method=createEmpty");
		String[] adjustment = {"method", "create", "property(employee)", name, "property(payrollType)", "PayrollFulltime",
				"property(effectiveDate)", today, "property(amount)", "1500", "property(expenseAccount)",
				"610-1007-000 : Ajustements", "property(annotation)", "Prime", "property(sealStamped)", "true"};
		page = submit(web, page, "do/payroll/adjustment", PayrollBatchIT.concat(adjustment, "property(amountCurrencyCode)", "USD"));
		// The dollar adjustment stores no row.
		assertEquals(null, value("SELECT id FROM payroll_adjustment WHERE parent_key = ?", employee));
		submit(web, page, "do/payroll/adjustment", PayrollBatchIT.concat(adjustment, "property(amountCurrencyCode)", "HTG"));
		assertEquals(true, value("SELECT seal_stamped FROM payroll_adjustment WHERE parent_key = ?", employee));
		assertTrue(web.get("do/payroll/adjustment?method=read").contains(
				"key=" + key("SELECT id FROM payroll_adjustment WHERE parent_key = ?", employee) + "\""));
		// an advance of 4,000 paid out in the payroll, approved
		page = web.get("do/payroll/advance?method=createEmpty");
		String[] advance = {"property(employee)", name, "property(date)", today, "property(amount)", "4000",
				"property(amountCurrencyCode)", "HTG", "property(duration)", "4", "property(paymentsRemaining)", "4",
				"property(paybackStartDate)", LocalDate.now().plusMonths(1).withDayOfMonth(1).toString(),
				"property(cashOutInPayroll)", "true"};
		submit(web, page, "do/payroll/advance", PayrollBatchIT.concat(advance, "method", "create"));
		// The employee also owns the loan row, so the key_type filter is what picks the advance.
		long advanceKey = key("SELECT id FROM advance_on_salary WHERE parent_key = ? AND key_type = 4068", employee);
		page = web.get("do/payroll/advance?method=edit&key=" + advanceKey);
		// Saving with the first approval flag set approves the advance.
		submit(web, page, "do/payroll/advance", PayrollBatchIT.concat(advance, "method", "update", "approvalFlags[0]", "true"));
		// the batch: sealed, approved, paid
		long batch = PayrollBatchIT.newBatch(web, "Paie " + System.nanoTime(), employee);
		page = PayrollBatchIT.seal(web, batch, (String) value("SELECT label FROM payroll WHERE id = ?", batch));
		// 24,600 − 1,000 of loan + 1,500 of adjustment + 4,000 of advance = 29,100.
		assertEquals(29100d, value("SELECT total_amount FROM payroll WHERE id = ?", batch));
		page = web.get(BATCH + "?method=edit&key=" + batch);
		submit(web, page, BATCH, "method", "update", "approvalFlags[0]", "true", "approvalEnableFlags[0]", "true");
		page = web.get(BATCH + "?method=edit&key=" + batch);
		submit(web, page, BATCH, "method", "generatePayments");
		assertEquals(29100d, value("SELECT net_amount FROM payment WHERE payee_id = ?", employee));
		// The loan deduction is stored as a negative amount: half of the 2,000 monthly due,
		// −1,000.
		assertEquals(-1000d, value("SELECT d.loan_external FROM deduction d JOIN payment p ON p.deduction_id = d.id"
				+ " WHERE p.payee_id = ?", employee));
		// The loan balance drops by that deduction: 10,000 − 1,000 = 9,000.
		assertEquals(9000d, value("SELECT outstanding_amount FROM advance_on_salary WHERE id = ?", loan));
		// Generating the payments marks both the advance and the adjustment as cashed out.
		assertEquals(true, value("SELECT cashed_out FROM advance_on_salary WHERE id = ?", advanceKey));
		assertEquals(true, value("SELECT cashed_out FROM payroll_adjustment WHERE parent_key = ?", employee));
		// the loan shows the deduction taken
		WebClient admin = WebClient.login("admin", "admin123");
		admin.get("do/payroll/externalLoan?method=read");
		assertTrue(admin.get("do/payroll/externalLoan?method=edit&key=" + loan).contains("HTG 9,000.00"));
	}
}
