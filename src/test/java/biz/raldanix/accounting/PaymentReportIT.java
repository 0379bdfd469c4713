/*
 * Registers reports by posting the report screen's multipart form and checks what the payment
 * screens do with them. register fetches a token from the empty form, writes every field and the
 * layout file into one multipart body, posts it to the application URL and returns the new
 * report's id looked up by its name. The test registers one Search report and one Form report on
 * the same payment layout. It exports a vendor search as PDF, HTML and CSV and runs the Form
 * report from a payment's edit page.
 */
package biz.raldanix.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** A payment report registered on the report screen: the list found by a search exported through it (PDF, HTML, CSV), a payment printed through it. */
public class PaymentReportIT {

	static final String PAYMENT = "biz.raldanix.account.Payment";

	/** Posts the report screen's form with the layout source as a file. */
	static long register(Books b, String name, String displayFrom, String type, String layout) throws Exception {
		// nanoTime makes the boundary differ between calls; the boundary must not occur in any
		// field or in the layout bytes.
		String boundary = "----acc" + System.nanoTime();
		// Fields alternate name and value, so the loop below steps by two and writes one part per
		// pair.
		String[] fields = { Books.TOKEN, Books.token(b.web.get("do/report?method=createEmpty")), "method", "create", "property(name)", name,
				"property(description)", "Paiements", "property(title)", "Paiements " + name, "property(displayFrom)", displayFrom,
				"property(datasourceObjectClass)", type, "property(active)", "true", "property(public)", "true" };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		// The layout goes last as a file part; its bytes come from the test resources folder named
		// by layout.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"layoutFileSource\"; filename=\"" + layout + "\"\r\n\r\n").getBytes("UTF-8"));
		body.write(Files.readAllBytes(Paths.get("src/test/resources/accounting/" + layout)));
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		// The base URL comes from the app.url system property, with localhost port 8080 when it is
		// unset.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("app.url", "http://localhost:8080/") + "do/report").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = c.getOutputStream();
		body.writeTo(out);
		out.close();
		assertEquals(200, c.getResponseCode());
		// The id is found by name, so the name must be unique; the callers add the run's tag.
		return Books.number("SELECT id FROM report WHERE name = ?", name);
	}

	@Test
	public void foundPaymentsAreExportedAndAPaymentIsPrinted() throws Exception {
		Books b = new Books().accounts();
		b.write("310.00");
		long key = b.lastPayment();
		// The Search report serves the three exports, the Form report the single payment.
		register(b, "liste-" + b.tag, "Search", PAYMENT, "payments.jrxml");
		String name = "paiement-" + b.tag;
		long report = register(b, name, "Form", PAYMENT, "payments.jrxml");

		String[] search = { "search.element1.field", "BEAN.payeeName[string-uppercase]", "search.element1.operator", "LIKE", "search.element1.value", b.vendorName };
		String pdf = b.submit("do/payment/write?method=displaySearch", "do/payment/write", Books.with(search, "method", "searchToPDF"));
		// On failure the message shows at most the first 300 characters of the answer.
		assertTrue(pdf.length() > 300 ? pdf.substring(0, 300) : pdf, pdf.startsWith("%PDF"));
		String html = b.submit("do/payment/write?method=displaySearch", "do/payment/write", Books.with(search, "method", "searchToHTML"));
		assertTrue(html.contains("<html") && html.contains(b.vendorName + " : 310.0"));
		String csv = b.submit("do/payment/write?method=displaySearch", "do/payment/write", Books.with(search, "method", "searchToCSV"));
		// The CSV export must end with the vendor's line and its 310.0 amount.
		assertTrue(csv, csv.trim().endsWith("\n" + b.vendorName + " : 310.0"));
		String page = b.web.get("do/payment/write?method=edit&key=" + key);
		// The Form report is offered in the payment's edit page under its id and name.
		assertTrue(page.contains("<option value=\"" + report + "\">" + name));
		assertTrue(b.web.post("do/payment/write", "method", "runReport", "reportKey", "" + report).startsWith("%PDF"));
	}
}
