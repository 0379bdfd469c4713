/*
 * Builds one HTG check payment with check() and tests PclCheckHandler on it: the MICR line from
 * micr, and the text that format appends to the StringBuilder passed in params under "data", with
 * the signature macros taken from the SIG1 and SIG2 entries.
 */
package biz.raldanix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.base.Bank;
import biz.raldanix.util.Money;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The check page the printer receives: MICR line, amount in figures and words, signature macros, page eject. */
public class PclCheckHandlerTest {

	/**
	 * The bank's amountOnMicr flag is the only difference between the two payments that the MICR
	 * test compares.
	 */
	static Payment check(boolean amountOnMicr) {
		Bank bank = new Bank();
		bank.setRoutingNo("123456789");
		bank.setAmountOnMicr(amountOnMicr);
		BankAccount account = new BankAccount(1L, "100-2000-300", "Courant");
		account.setBank(bank);
		Payment p = new Payment();
		p.setCheckNo(Long.valueOf(1234));
		p.setPayeeName("Papeterie Centrale");
		p.setNetAmount(new Money(1080.5, "HTG"));
		p.setBankAccount(account);
		return p;
	}

	@Test
	public void micrLineCarriesCheckRoutingAccountAndAmountWhenTheBankPrintsIt() {
		// The expected lines trace the payment's fields. The check number 1234 is padded to seven
		// digits between C marks, the routing number sits between A marks, and the account
		// 100-2000-300 appears without dashes. When the bank prints the amount, 1080.50 becomes
		// 108050 cents, padded to ten digits between B marks.
		assertEquals("C0001234C A123456789A 1002000300C", PclCheckHandler.micr(check(false)));
		assertEquals("C0001234C A123456789A 1002000300C B0000108050B", PclCheckHandler.micr(check(true)));
	}

	@Test
	public void pageHoldsAmountsAndSignaturesAndIsEjectedOnlyWhenMoreChecksFollow() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder data = new StringBuilder();
		params.put("data", data);
		params.put(DocumentHandler.SIG1_MACRO, "11");
		// An empty second macro is given on purpose, to check that no macro call is written for
		// it.
		params.put(DocumentHandler.SIG2_MACRO, "");
		PclCheckHandler handler = new PclCheckHandler();
		handler.format(check(false), params, true);
		assertTrue(data.toString().contains("**1,080.50 HTG**") && data.toString().contains("Mille quatre-vingts et 50 centimes"));
		// ESC &f11y3X is the PCL sequence that sets macro id 11 and runs it. The sequence ESC
		// &fy3X, which the empty second macro would produce, must be absent.
		assertTrue(data.toString().contains("\u001B&f11y3X") && !data.toString().contains("\u001B&fy3X"));
		// The form feed ends the page when true is passed as the last argument of format.
		assertTrue(data.toString().endsWith("\f"));
		// The same builder keeps growing, so this call's output is appended; with false as the
		// last argument, no form feed may close it.
		handler.format(check(false), params, false);
		assertTrue(!data.toString().endsWith("\f"));
	}
}
