/*
 * Inserts invoices and an employee straight into the database, then posts text to the quick search
 * and checks the links and rows it returns, plus the help page that the ? shortcut points at.
 */
package biz.raldanix.admin;

import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import java.sql.Date;

import org.junit.Test;

/** The home page's quick search: the fc and fv numbers find the ar package's invoices, names and numbers the employees; "?" shows the shortcuts. */
public class QuickSearchIT {

	@Test
	public void invoiceNumbersFindTheirInvoices() throws Exception {
		// The number stays below 10,000,000, so it fits the seven digits of FC%07d; for 4567 the
		// commercial invoice shows as FC0004567.
		long number = System.currentTimeMillis() % 10000000L;
		long customer = TestDatabase.insertBean("customer", 1000510, "name", "Air Essai");
		// The Commercial invoice gets the number and the Piste invoice gets the number plus one,
		// so each prefix can be shown to find only its own source.
		for (String source : new String[] { "Commercial", "Piste" })
			TestDatabase.insertBean("invoice", 1000500, "invoice_number", source.equals("Piste") ? number + 1 : number, "customer_id", customer,
					"originated_from", source, "ending_date", new Date(System.currentTimeMillis()), "items_total_amount", 1250.0, "items_total_currency", "HTG", "posted", false, "reset", false, "seal_stamped", false);

		WebClient admin = WebClient.login("admin", "admin123");
		String commercial = admin.post("do/quickSearch", "text", "fc " + number);
		assertTrue(commercial, commercial.contains(String.format("FC%07d", number)));
		assertTrue(commercial.contains("Air Essai"));
		// FC with the Piste invoice's number finds nothing, since the fc prefix matches only the
		// commercial invoices.
		assertTrue(admin.post("do/quickSearch", "text", "FC" + (number + 1)).contains("Nothing found to display"));
		// Twenty digits exceed the range of a long, yet the search still answers with nothing
		// found.
		assertTrue(admin.post("do/quickSearch", "text", "fc 99999999999999999999").contains("Nothing found to display"));
		String flight = admin.post("do/quickSearch", "text", "fv" + (number + 1));
		// The fv prefix finds the Piste invoice, which is shown by its bare number.
		assertTrue(flight.contains("<td>" + (number + 1) + "</td>"));
		assertTrue(admin.post("do/quickSearch", "text", "?").contains("quickSearch"));
	}

	@Test
	public void employeesFoundByNameAndNumberAndShortcutsShown() throws Exception {
		String last = Pages.unique("Rapide");
		// substring(6) drops the six letters of the prefix and keeps the clock digits, so
		// Rapide12345678 gives 123-456-12345678.
		String number = "123-456-" + last.substring(6);
		long key = TestDatabase.insertBean("payee", 2010, "identification_id", TestDatabase.insertBean("identification", 2005, "id_number", number),
				"batch_enabled", false, "managed", false, "strict_payee", false);
		// The employee row reuses the payee's key as its id.
		TestDatabase.update("INSERT INTO employee (id, first_name, last_name, type, signer, other_allowances_activated, subsidized,"
				+ " insurance_family_included, sanction_hours) VALUES (?, 'Jean', ?, 'regulier', false, false, false, false, 0)", key, last);

		WebClient admin = WebClient.login("admin", "admin123");
		// The last name in lower case, first name plus last name, last name with a partial first
		// name after a comma, and the ID number must each link the employee.
		for (String text : new String[] { last.toLowerCase(), "Jean " + last, last + ", je", number })
			assertTrue(text, admin.post("do/quickSearch", "text", text).contains("key=" + key + "\""));
		assertTrue(admin.post("do/quickSearch", "text", "?").contains("src=\"/help/quick_search_shortcuts.html\""));
		assertTrue(admin.get("help/quick_search_shortcuts.html").contains("<td>organigramme</td>"));
	}
}
