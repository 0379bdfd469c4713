/*
 * Checks that undoing a cash payment on a migrated advance restores its payroll payback, so the
 * remaining balance is spread again over the payments still due.
 */
package biz.raldanix.payroll;

import static org.junit.Assert.assertEquals;

import biz.raldanix.account.AccountImpl;
import biz.raldanix.account.AccountTrx;
import biz.raldanix.util.Money;

import org.junit.Test;

/** An advance's payback: payroll deductions and cash payments. */
public class AdvanceOnSalaryTest {

	@Test
	public void undoingASettlingCashPaymentSpreadsTheBalanceAgain() throws Exception {
		AdvanceOnSalary aos = new AdvanceOnSalary();
		aos.setMigrated(true);
		aos.setAmount(new Money(1200, "HTG"));
		aos.setDuration(12);
		aos.cashOut(null, null);
		// Three deductions of 1,200 / 12 = 100 leave 900 outstanding and 9 payments to go.
		for (int i = 0; i < 3; i++) {
			aos.nextDeduction(null, null, null);
		}
		AccountImpl account = new AccountImpl();
		account.setNumber("1100");
		AccountTrx paid = new AccountTrx(account, new Money(900, "HTG"), AccountTrx.CREDIT, null);
		AccountTrx[] trxs = { paid, new AccountTrx(account, new Money(900, "HTG"), AccountTrx.DEBIT, null) };
		aos.enterCashPayment(trxs, "admin", null);
		aos.undoCashPayment(trxs, "admin", null);

		assertEquals(9, aos.getPaymentsRemaining());
		// After the undo, 900 spread over 9 payments gives 100 again, which leaves 800.
		assertEquals(100, aos.nextDeduction(null, null, null).getAmount(), 0.001);
		assertEquals(800, aos.getOutstandingBalance().getAmount(), 0.001);
	}
}
