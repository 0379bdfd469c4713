/*
 * Checks that depositing USD on an HTG AccountBalance throws IsManTypeConversionException and
 * leaves the value at 500, and that a same-currency deposit still adds: 500 + 100 = 600.
 */
package biz.raldanix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;

import org.junit.Test;

/** A balance moved by deposits and withdrawals. */
public class AccountBalanceTest {

	@Test
	public void depositInAnotherCurrencyIsRefusedNotLost() throws Exception {
		AccountBalance balance = new AccountBalance(new Money(500, "HTG"));
		try {
			balance.deposit(new Money(100, "USD"));
			fail("a USD deposit on an HTG balance was taken as done");
		} catch (IsManTypeConversionException expected) {
		}
		// The refused deposit must not have changed the stored value.
		assertEquals(500, balance.getValue().getAmount(), 0.001);
		assertEquals(600, balance.deposit(new Money(100, "HTG")).getAmount(), 0.001);
	}
}
