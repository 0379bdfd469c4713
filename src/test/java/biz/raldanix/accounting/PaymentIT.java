/*
 * Runs checks through the payment screens of an accounts-ready Books session and reads the payment
 * row after each step. One check is written, sealed and approved, sent to a local FTP printer,
 * marked jammed and reprinted, confirmed against the sheet stock, delivered, reset for reprint and
 * voided, while the bank account's control balance tracks its net amount. The other tests cover a
 * refused write and unsealing, a bonus claim with search and soft delete, raising an amount in the
 * check editor, approving only the ticked row, and incinerating an approved check. The helpers col
 * and control read one payment column and the control balance.
 */
package biz.raldanix.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import java.util.List;

import org.junit.Test;

import printer.FtpPrinter;

/** A check from the writer to the printer and back: seal, approval, printing, confirmation, delivery, reprint, void. */
public class PaymentIT {

	/**
	 * Only the key is bound; the column name is pasted into the SQL, so callers pass fixed column
	 * names.
	 */
	static Object col(String column, long key) throws Exception {
		return TestDatabase.value("SELECT " + column + " FROM payment WHERE id = ?", key);
	}

	/**
	 * The control balance is the bank_balance row the bank account points at; the tests expect it
	 * to start at 100,000 and fall by each written net amount.
	 */
	static double control(Books b) throws Exception {
		return ((Number) TestDatabase.value("SELECT v.amount FROM account a JOIN bank_balance v ON v.id = a.control_balance_id WHERE a.id = ?",
				b.bankAccount)).doubleValue();
	}

	@Test
	public void checkGoesFromWriterToPrinterAndIsVoided() throws Exception {
		Books b = new Books().accounts();
		assertTrue(b.write("1,500.00").contains("Op\u00e9ration r\u00e9ussie"));
		long key = b.lastPayment();
		assertEquals(1500.0, ((Number) col("net_amount", key)).doubleValue(), 0.001);
		// 100,000 less the 1,500 net gives 98,500.
		assertEquals(98500.0, control(b), 0.001);

		b.sealAndApprove(key);
		assertEquals("accepted", col("approval_status", key));
		String checkNo = col("check_no", key).toString();
		// Approval posts the 1,500 expense exactly once on the expense account.
		assertEquals(1L, Books.number("SELECT count(*) FROM account_trx WHERE account_id = ? AND trx_amount = 1500", b.expenseAccount));

		String page;
		// The printer on port 21 keeps each job it receives in order; it is stopped in finally so
		// a failed assertion does not leave it running.
		FtpPrinter printer = FtpPrinter.start(21, null);
		try {
			page = b.submit("do/payment/display/printPage", "do/payment/print", "method", "loadChecksToPrint", "fromCheckNo", checkNo, "toCheckNo", checkNo);
			// The selected field is indexed by the row the vendor's check takes on the loaded
			// page.
			page = b.web.post("do/payment/print", Books.TOKEN, Books.token(page), "method", "processUnprintedPayments",
					"pmntBeans[" + Books.rowOf(page, b.vendorName) + "].selected", "on");
			assertTrue(page.contains("printerIpManual"));
			b.web.post("do/payment/print", Books.TOKEN, Books.token(page), "method", "sendToPrinter", "printerIpManual", "127.0.0.1");
			List<byte[]> received = printer.getReceived();
			assertEquals(1, received.size());
			// ISO-8859-1 maps each byte to one char, so the job text keeps its bytes for the
			// checks on the PJL header, the vendor and the amount in words.
			String pcl = new String(received.get(0), "ISO-8859-1");
			assertTrue(pcl.contains("@PJL JOB NAME = \"CHECKS\"") && pcl.contains(b.vendorName) && pcl.contains("Mille cinq cents"));
			assertNotNull(col("print_date", key));

			// the sheet jammed: marked so, then reprinted to the printer and to a file
			page = b.submit("do/payment/display/printPage", "do/payment/print", "method", "loadUnconfirmedChecks", "fromCheckNo", checkNo, "toCheckNo", checkNo);
			b.web.post("do/payment/print", Books.TOKEN, Books.token(page), "method", "processUnprintedPayments",
					"unconfirmedPmntBeans[" + Books.rowOf(page, b.vendorName) + "].jammed", "on");
			assertEquals(true, col("jammed", key));
			page = b.submit("do/payment/display/printPage", "do/payment/print", "method", "loadJammedChecks", "fromCheckNo", checkNo, "toCheckNo", checkNo);
			String row = "jammedPmntBeans[" + Books.rowOf(page, b.vendorName) + "].";
			page = b.web.post("do/payment/print", Books.TOKEN, Books.token(page), "method", "processUnprintedPayments", row + "reprint", "on", row + "jammedNote", "Bourrage");
			java.io.File file = new java.io.File("target/check-" + key + ".pcl");
			b.web.post("do/payment/print", Books.TOKEN, Books.token(page), "method", "sendToPrinter", "printerIpManual", "127.0.0.1",
					"printToFile", "on", "printFilename", file.getAbsolutePath());
			assertEquals(false, col("jammed", key));
			assertEquals(1, ((Number) col("jam_count", key)).intValue());
			assertEquals(2, received.size());
			// The second job and the file written by the same send must match byte for byte.
			assertEquals(new String(received.get(1), "ISO-8859-1"), new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1"));
		} finally {
			printer.stop();
		}

		Books.checkSheets();
		double sheets = ((Number) TestDatabase.value("SELECT s.total FROM part p JOIN stock s ON s.id = p.stock_id WHERE p.part_number = 'CHK-SHEET'")).doubleValue();
		// The stock number is S followed by the key modulo 9,999,999 padded to seven digits; key
		// 42 gives S0000042.
		String stockNo = "S" + String.format("%07d", key % 9999999);
		page = b.submit("do/payment/display/printPage", "do/payment/print", "method", "loadUnconfirmedChecks", "fromCheckNo", checkNo, "toCheckNo", checkNo);
		b.web.post("do/payment/print", Books.TOKEN, Books.token(page), "method", "processUnprintedPayments",
				"unconfirmedPmntBeans[" + Books.rowOf(page, b.vendorName) + "].stockNo", stockNo,
				"unconfirmedPmntBeans[" + Books.rowOf(page, b.vendorName) + "].confirm", "on");
		assertEquals(true, col("print_verified", key));
		assertEquals(true, col("sheeting_checked_out", key));
		// Confirming the print checks out one sheet, so the stock total drops by exactly one.
		assertEquals(sheets - 1, ((Number) TestDatabase.value("SELECT s.total FROM part p JOIN stock s ON s.id = p.stock_id WHERE p.part_number = 'CHK-SHEET'")).doubleValue(), 0.001);

		page = b.submit("do/payment/display/deliveryReceipts", "do/payment/deliveryReceipt", "method", "loadUndelivered", "fromCheckNo", checkNo, "toCheckNo", checkNo);
		String r = "receiptBeans[" + Books.rowOf(page, b.vendorName) + "].";
		b.web.post("do/payment/deliveryReceipt", Books.TOKEN, Books.token(page), "method", "saveDeliveryReceipts", r + "deliveryDate", Books.TODAY,
				r + "deliveredTo", "Paul", r + "signed", "on", r + "stockNo", stockNo);
		assertEquals("Paul", TestDatabase.value("SELECT r.name FROM payment p JOIN payment_delivery_receipt r ON r.id = p.delivery_receipt_id WHERE p.id = ?", key));

		// Resetting the print without a reason returns the reprint-reason message.
		assertTrue(b.onPayment(key, "resetPrint", "rezon", "").contains("La raison de la r\u00e9impression est requise."));
		b.onPayment(key, "resetPrint", "rezon", "Ch\u00e8que d\u00e9chir\u00e9");
		assertNull(col("print_date", key));
		assertEquals(true, col("re_printing", key));
		// The reset clears the print date and the delivery receipt and flags the check for
		// reprinting.
		assertNull(col("delivery_receipt_id", key));

		b.onPayment(key, "voidPayment", "rezon", "Erreur", "notes", "Annul\u00e9 : erreur");
		assertEquals(true, col("voided", key));
		// Voiding returns the 1,500 to the control balance, back to 100,000.
		assertEquals(100000.0, control(b), 0.001);
	}

	@Test
	public void writerRefusesCheckWithoutPayeeAndSealedCheckCanBeUnsealed() throws Exception {
		Books b = new Books().accounts();
		String page = b.submit("do/payment/display/writer", "do/payment/write", "method", "showCheck", "checkEditorMode", "true",
				"property(payee)", "", "property(department)", "" + b.department, "property(timePeriod)", "" + b.period,
				"property(grossCurrencyCode)", "HTG", "property(grossAmount)", "10");
		// The answer still posts showCheck, so the writer stayed open and no payment was stored
		// for the vendor.
		assertTrue(page.contains("value=\"showCheck\""));
		assertEquals(0L, Books.number("SELECT count(*) FROM payment WHERE payee_id = ?", b.vendor));

		b.write("200.00");
		long key = b.lastPayment();
		b.onPayment(key, "seal");
		assertEquals(true, col("seal_stamped", key));
		// Sealing opens one approval row for the payment approval role.
		assertEquals(1L, Books.number("SELECT count(*) FROM approval WHERE payment_id = ? AND role_name = 'security.payment.approval'", key));
		b.onPayment(key, "unseal");
		assertEquals(false, col("seal_stamped", key));
		b.onPayment(key, "voidNet", "rezon", "Net annul\u00e9", "notes", "Annul\u00e9 : net");
		assertEquals(true, col("voided", key));
		page = b.web.get("do/payment/write?method=edit&key=" + key);
		// After voidNet the edit page offers neither void action.
		assertFalse(page.contains("value=\"voidPayment\"") || page.contains("value=\"voidNet\""));
	}

	@Test
	public void bonusIsClaimedThenPaymentFoundAndDeletedWithNoRestore() throws Exception {
		Books b = new Books().accounts();
		b.write("2,400.00");
		long key = b.lastPayment();
		b.onPayment(key, "claimBonus");
		assertEquals(true, col("bonus_payable", key));
		// The 2,400 check is expected to carry a 200 bonus on its deduction.
		assertEquals(200.0, ((Number) TestDatabase.value("SELECT d.bonus FROM payment p JOIN deduction d ON d.id = p.deduction_id WHERE p.id = ?", key)).doubleValue(), 0.001);
		// A second claim is refused with the already-taken message.
		assertTrue(b.onPayment(key, "claimBonus").contains("The bonus is already taken into consideration"));

		String list = b.submit("do/payment/write?method=displaySearch", "do/payment/write", "method", "search",
				"search.element1.field", "BEAN.payeeName[string-uppercase]", "search.element1.operator", "LIKE", "search.element1.value", b.vendorName);
		assertTrue(list.contains("key=" + key + "\"") && list.contains("HTG 2,400.00"));
		assertFalse(list.contains("Aucun r\u00e9sultat"));
		// The quick search text is the prefix ch: followed by the tag, and the answer must hold
		// the payment's link.
		assertTrue(b.web.post("do/quickSearch", "text", "ch: " + b.tag).contains("key=" + key + "\""));

		double net = ((Number) col("net_amount", key)).doubleValue(), before = control(b);
		b.onPayment(key, "delete");
		assertEquals(true, col("deleted", key));
		// Deleting gives the net amount back to the control balance while the row stays, flagged
		// deleted.
		assertEquals(before + net, control(b), 0.001);
		// the payment code posts no restore: its page offers none
		String page = b.web.get("do/payment/write?method=edit&key=" + key);
		assertTrue(page.contains("value=\"incinerate\"") && !page.contains("value=\"undoDelete\""));
	}

	@Test
	public void checkEditorRaisesTheAmount() throws Exception {
		Books b = new Books().accounts();
		b.write("1,250.00");
		long key = b.lastPayment();
		String page = b.onPayment(key, "displayCheckWriter");
		page = b.web.post("do/payment/write", Books.form(page, "do/payment/write", "method", "update", "property(grossAmount)", "1,400.00"));
		assertTrue(page.contains("Op\u00e9ration r\u00e9ussie"));
		assertEquals(1400.0, ((Number) col("net_amount", key)).doubleValue(), 0.001);
		// The control balance follows the raised amount: 100,000 less 1,400 gives 98,600.
		assertEquals(98600.0, control(b), 0.001);
	}

	@Test
	public void approvalPageChangesTheTickedRowOnly() throws Exception {
		Books b = new Books().accounts();
		b.write("110.00");
		long ticked = b.lastPayment();
		b.write("120.00");
		long other = b.lastPayment();
		b.onPayment(ticked, "seal");
		b.onPayment(other, "seal");
		// The other row's status is read before the post so it can be compared unchanged
		// afterwards.
		Object status = col("approval_status", other);
		String page = b.web.get("do/payment/display/approvals");
		b.web.post("do/payment/approve", Books.form(page, "do/payment/approve", "method", "processApproval",
				"approvalPmntBeans[" + Books.rowOf(page, "key=" + ticked + "\"") + "].approvalBeans[0].approved", "on"));
		assertEquals("accepted", col("approval_status", ticked));
		assertEquals(status, col("approval_status", other));
		// Leaving a row unticked must not log an undone acceptance for it.
		assertEquals(0L, Books.number("SELECT count(*) FROM payment_trail WHERE payment_id = ? AND message = 'audittrail.approval.accepted.undone'", other));
	}

	@Test
	public void approvedPaymentIsIncinerated() throws Exception {
		Books b = new Books().accounts();
		b.write("150.00");
		long key = b.lastPayment();
		b.sealAndApprove(key);
		assertNotNull(col("check_no", key));
		assertTrue(b.onPayment(key, "incinerate").contains("Op\u00e9ration r\u00e9ussie"));
		// Incinerating removes the row entirely and restores the control balance to 100,000.
		assertEquals(0L, Books.number("SELECT count(*) FROM payment WHERE id = ?", key));
		assertEquals(100000.0, control(b), 0.001);
		// the expense entry and its reversal
		assertEquals(2L, Books.number("SELECT count(*) FROM account_trx WHERE account_id = ? AND trx_amount = 150", b.expenseAccount));
	}
}
