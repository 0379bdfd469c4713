/*
 * Builds an invoice and a credit note in memory and walks the ar rules in order: totals and
 * balance, sealing, a refused second seal, activation making the note redeemable, redemption
 * lowering the balance, its undo, and the unseal.
 */
package biz.raldanix.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.raldanix.ar.CreditNote;
import biz.raldanix.ar.CustomerImpl;
import biz.raldanix.ar.Invoice;
import biz.raldanix.ar.InvoicePayment;
import biz.raldanix.ar.InvoiceSealedException;
import biz.raldanix.ar.LineItem;
import biz.raldanix.util.Money;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The ar package's rules: invoice totals and balance, seal, credit-note activation, redemption and its undo. */
public class InvoiceRulesTest {

	@Test
	public void creditNoteRedeemsOnASealedInvoiceAndIsUndone() throws Exception {
		Date today = new Date();
		CustomerImpl customer = new CustomerImpl();
		customer.setKey(7L);
		Invoice invoice = new Invoice();
		invoice.setKey(1L);
		invoice.setNumber(42L);
		invoice.setEndingDate(today);
		invoice.setCustomer(customer);
		invoice.insert(LineItem.getInstance(1, Money.getInstance(100, Money.HTG), "Atterrissage"));
		invoice.insert(LineItem.getInstance(2, Money.getInstance(50, Money.HTG), "Stationnement"));
		invoice.insert(InvoicePayment.getInstance(Money.getInstance(40, Money.HTG), today, "Avance", InvoicePayment.Method.Cash));
		// Two items of 100 and 50 make a total of 150, and the 40 cash advance leaves 110
		// outstanding.
		assertEquals(150, invoice.getTotal().getAmount(), 0.001);
		assertEquals(110, invoice.getOutstandingBalance().getAmount(), 0.001);
		// The number 42 is shown as FC followed by seven zero-padded digits.
		assertEquals("FC0000042", invoice.getNumberFormatted());

		invoice.seal("admin");
		assertTrue(invoice.isSealed());
		try {
			invoice.seal("admin");
			fail("sealed twice");
		} catch (InvoiceSealedException expected) {
		}

		CreditNote note = new CreditNote(9L);
		note.setCustomer(customer);
		note.setType(CreditNote.Type.Single);
		note.setTrigger(CreditNote.Trigger.Invoice);
		note.setAmount(Money.getInstance(30, Money.HTG));
		// The start date is 24 hours back, so only the missing activation keeps the note from
		// being redeemable.
		note.setStartDate(new Date(today.getTime() - 86400000L));
		assertFalse(note.isRedeemable(today));
		note.activate("admin");
		assertTrue(note.isRedeemable(today));

		invoice.redeem(Arrays.asList(note), "admin");
		assertTrue(note.isRedeemed());
		// Redeeming the 30 note takes the balance from 110 to 80.
		assertEquals(80, invoice.getOutstandingBalance().getAmount(), 0.001);

		assertTrue(note.undoRedeem("admin", invoice));
		assertFalse(note.isRedeemed());
		// Undoing the redemption restores the balance of 110.
		assertEquals(110, invoice.getOutstandingBalance().getAmount(), 0.001);

		invoice.unseal("admin");
		assertFalse(invoice.isSealed());
	}
}
