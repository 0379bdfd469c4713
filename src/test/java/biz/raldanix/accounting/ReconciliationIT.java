/*
 * Drives the payment and bank screens over HTTP through Books and checks the results by reading
 * columns straight from the database. The first test writes, seals and approves one check, prints
 * it to a local FTP listener, then ticks it on the reconciliation screen twice: once to reconcile
 * it and once to unreconcile it. The second test creates a bank statement, saves its edit page and
 * finds it by account number. Every form post after the first carries the Struts token read from
 * the page just returned, so the posts within a test must run in the order written.
 */
package biz.raldanix.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;

import org.junit.Test;

import printer.FtpPrinter;

/** A printed check ticked on the bank reconciliation screen: reconciled, then unreconciled. */
public class ReconciliationIT {

	@Test
	public void printedCheckIsReconciledThenUnreconciled() throws Exception {
		Books b = new Books().accounts();
		b.write("300.00");
		long key = b.lastPayment();
		b.sealAndApprove(key);
		String checkNo = PaymentIT.col("check_no", key).toString();
		FtpPrinter printer = FtpPrinter.start(21, null);
		try {
			// Using the same check number as both ends of the range loads exactly the one check
			// just approved.
			String page = b.submit("do/payment/display/printPage", "do/payment/print", "method", "loadChecksToPrint", "fromCheckNo", checkNo, "toCheckNo", checkNo);
			page = b.web.post("do/payment/print", Books.TOKEN, Books.token(page), "method", "processUnprintedPayments",
					"pmntBeans[" + Books.rowOf(page, b.vendorName) + "].selected", "on");
			b.web.post("do/payment/print", Books.TOKEN, Books.token(page), "method", "sendToPrinter", "printerIpManual", "127.0.0.1");
		} finally {
			printer.stop();
		}
		// A print date on the payment row is the proof that the job reached the listener.
		assertNotNull(PaymentIT.col("print_date", key));

		String page = b.web.post("do/payment/reconcile", "method", "load", "property(bankAccount)", "" + b.bankAccount);
		assertTrue(page.contains(b.vendorName));
		// two ticks for a list of one check: the form refuses them
		page = b.web.post("do/payment/reconcile", Books.TOKEN, Books.token(page), "method", "reconcile",
				"reconciliationRequests", "on", "reconciliationRequests", "on");
		// Two unindexed ticks for a list of one row make the form fail, and the flag read next
		// shows the check untouched.
		assertTrue(page.contains("Des erreurs sont survenues."));
		assertEquals(false, PaymentIT.col("reconciled", key));

		page = b.web.post("do/payment/reconcile", Books.TOKEN, Books.token(page), "method", "reconcile", "reconciliationRequests[0]", "on");
		assertTrue(page.contains("Op\u00e9ration r\u00e9ussie"));
		assertEquals(true, PaymentIT.col("reconciled", key));
		assertEquals("admin", PaymentIT.col("reconciled_by", key));

		// listed afresh, as a user coming back to the screen: the ticked reconciled check is unreconciled
		page = b.web.post("do/payment/reconcile", "method", "load");
		// Ticking row 0 of a check that is already reconciled clears its flag rather than setting
		// it again.
		b.web.post("do/payment/reconcile", Books.TOKEN, Books.token(page), "method", "reconcile", "reconciliationRequests[0]", "on");
		assertEquals(false, PaymentIT.col("reconciled", key));
		// the vendor's year-to-date total holds the check once, as its approval put it
		assertEquals(300.0, Books.number("SELECT d.amount FROM year_to_date_summary s JOIN year_to_date_detail d ON d.summary_id = s.id"
				+ " WHERE s.payee_id = ? AND d.detail_key = 'NET'", b.vendor), 0.001);
	}

	@Test
	public void bankStatementIsSavedAsShownAndFound() throws Exception {
		Books b = new Books().accounts();
		String[] fields = { "bankAccountKey", "" + b.bankAccount, "property(beginningDate)", Books.TODAY, "property(endingDate)", Books.TODAY,
				"property(beginningBalance_currency)", "HTG", "property(beginningBalance)", "100000", "property(endingBalance_currency)", "HTG",
				"property(endingBalance)", "98500" };
		String page = b.submit("do/bankStatement?method=createEmpty", "do/bankStatement", Books.with(fields, "method", "showEditor"));
		b.web.post("do/bankStatement", Books.form(page, "do/bankStatement", "method", "create"));
		// The create post returns no key, so the new statement is taken as the largest id for this
		// bank account.
		long key = Books.number("SELECT max(id) FROM bank_statement WHERE bank_account_id = ?", b.bankAccount);
		// the edit page as shown (balances 100,000.00 and 98,500.00), saved with a note
		b.submit("do/bankStatement?method=edit&key=" + key, "do/bankStatement", "method", "update", "property(note)", "Relu " + b.tag);
		assertEquals("Relu " + b.tag, TestDatabase.value("SELECT note FROM bank_statement WHERE id = ?", key));

		page = b.web.get("do/bankStatement?method=displaySearch");
		// The search page must show no raw BEAN.label text in place of a label.
		assertFalse(page.contains("BEAN.label"));
		page = b.web.post("do/bankStatement", Books.form(page, "do/bankStatement", "method", "search",
				"search.element1.field", "BEAN.bankAccount.number[string]", "search.element1.operator", "LIKE", "search.element1.value", "BQ-" + b.tag));
		// A hit must link this statement's key, show the account number followed by a space and
		// contain no default object text of a bean.
		assertTrue(page.contains("key=" + key + "\"") && page.contains("BQ-" + b.tag + " ") && !page.contains("DatabeanImpl{"));
	}
}
