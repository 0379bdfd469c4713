/*
 * Drives the vendor and bank screens through a Books session and checks each outcome directly in
 * the database with Books.number and TestDatabase.value. The first test takes one vendor through a
 * refused creation, a full creation, a search, deactivation and reactivation. It then applies a
 * letter and displays it, which first needs an HR signer and a registered Form report, and ends by
 * creating and finding a bank. The second test checks that updating a vendor replaces its first
 * phone and stores a second one. Names carry b.tag, so lookups by name find only this run's rows.
 */
package biz.raldanix.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.hr.HrWeb;

import org.junit.Test;

/** Vendors and banks: creation, search, deactivation and reactivation, correspondence. */
public class PayeeIT {

	@Test
	public void vendorIsCreatedFoundDeactivatedAndReactivated() throws Exception {
		Books b = new Books();
		String name = "Fournisseur " + b.tag;
		String page = b.submit("do/serviceProvider?method=createEmpty", "do/serviceProvider", "method", "create", "property(name)", name,
				"property(repName)", "", "property(repTitle)", "Directeur");
		// With the representative name left empty, the answer still carries the form field and no
		// vendor row exists, so the creation was refused.
		assertTrue(page.contains("property(repName)"));
		assertEquals(0L, Books.number("SELECT count(*) FROM service_provider WHERE name = ?", name));
		b.submit("do/serviceProvider?method=createEmpty", "do/serviceProvider", "method", "create", "property(name)", name,
				"property(repName)", "Paul", "property(repTitle)", "Directeur", "property(identification_number)", "NIF-" + b.tag,
				"property(address_city)", "Jacmel", "property(phone_number0)", "509-3000-0000", "property(email)", "f@example.org");
		// The vendor id is also the payee id: the city is reached through the payee row with the
		// same key and its address.
		long key = Books.number("SELECT id FROM service_provider WHERE name = ?", name);
		assertEquals("Jacmel", TestDatabase.value("SELECT a.city FROM payee p JOIN address a ON a.id = p.address_id WHERE p.id = ?", key));

		String list = b.submit("do/serviceProvider?method=displaySearch", "do/serviceProvider", "method", "search",
				"search.element1.field", "BEAN.name[string-uppercase]", "search.element1.operator", "LIKE", "search.element1.value", b.tag);
		assertTrue(list.contains(name));

		String edit = "do/serviceProvider?method=select&key=" + key;
		// Deactivating with an empty reason must return the required-reason message; the later
		// calls give one.
		assertTrue(b.submit(edit, "do/serviceProvider", "method", "deactivate", "rezon", "").contains("La raison est requise."));
		b.submit(edit, "do/serviceProvider", "method", "deactivate", "rezon", "Ferm\u00e9");
		assertEquals(false, TestDatabase.value("SELECT active FROM payee WHERE id = ?", key));
		b.submit(edit, "do/serviceProvider", "method", "reactivate", "rezon", "Rouvert");
		assertEquals(true, TestDatabase.value("SELECT active FROM payee WHERE id = ?", key));

		// An active employee is hired and set in the signing departments before the letter is
		// applied to the vendor.
		HrWeb hr = new HrWeb();
		long head = hr.hire("Luc", "Sig" + HrWeb.RUN, "regulier", hr.department("Sig" + HrWeb.RUN));
		hr.activate(head, HrWeb.today());
		hr.signingDepartments("Luc [" + head + "]");
		long letter = Books.insert("correspondence", 4500, "type", "Employee", "description", "Rappel " + b.tag, "content", "Bonjour");
		b.submit(edit, "do/serviceProvider", "method", "applyCorrespondence", "property(correspondence_selected)", "" + letter,
				"property(correspondence_signedDate)", Books.TODAY, "property(correspondence_memo)", "Relance");
		assertEquals("Relance", TestDatabase.value("SELECT memo FROM payee_correspondence WHERE payee_id = ? AND correspondence_id = ?", key, letter));
		PaymentReportIT.register(b, "lettre-" + b.tag, "Form", "biz.raldanix.hr.Correspondence", "letter.jrxml");
		page = b.web.get(edit);
		// Only the last form of the edit page is posted; a page with no form makes lastIndexOf
		// return -1 and substring throw.
		assertTrue(b.web.post("do/serviceProvider", Books.form(page.substring(page.lastIndexOf("<form")), "do/serviceProvider", "method", "showCorrespondence"))
				.startsWith("%PDF"));
		// The action saves the audit entry after the letter is sent, so it may land just after the response.
		String displayed = "SELECT count(*) FROM payee_trail WHERE payee_id = ? AND message = 'audittrail.hr.correspondence.displayed'";
		// At most 50 polls 100 ms apart, so the audit row has about five seconds to appear.
		for (int wait = 0; wait < 50 && Books.number(displayed, key) == 0; wait++)
			Thread.sleep(100);
		assertEquals(1L, Books.number(displayed, key));

		b.submit("do/bank?method=createEmpty", "do/bank", "method", "create", "property(name)", "Banque " + b.tag, "property(repName)", "Jean",
				"property(repTitle)", "Directeur", "property(routingNo)", "987654321", "property(amountOnMicr)", "true");
		// The bank row shares its id with its service_provider row, which carries the name.
		assertEquals("987654321", TestDatabase.value("SELECT b.routing_no FROM bank b JOIN service_provider s ON s.id = b.id WHERE s.name = ?", "Banque " + b.tag));
		assertTrue(b.submit("do/bank?method=displaySearch", "do/bank", "method", "search", "search.element1.field", "BEAN.name[string-uppercase]",
				"search.element1.operator", "LIKE", "search.element1.value", b.tag).contains("Banque " + b.tag));
	}

	@Test
	public void vendorPhoneIsReplacedAndAnotherAdded() throws Exception {
		Books b = new Books();
		String name = "Fournisseur tel " + b.tag;
		b.submit("do/serviceProvider?method=createEmpty", "do/serviceProvider", "method", "create", "property(name)", name,
				"property(repName)", "Paul", "property(repTitle)", "Directeur", "property(address_city)", "Jacmel",
				"property(phone_number0)", "509-3000-0000");
		long key = Books.number("SELECT id FROM service_provider WHERE name = ?", name);
		// Field 0 holds a new number for the stored phone and field 1 adds another; both must then
		// be found on the vendor's address.
		b.submit("do/serviceProvider?method=select&key=" + key, "do/serviceProvider", "method", "update",
				"property(phone_number0)", "509-3000-1111", "property(phone_number1)", "509-3000-2222");
		assertEquals(2L, Books.number("SELECT count(*) FROM phone f JOIN payee p ON p.address_id = f.address_id"
				+ " WHERE p.id = ? AND f.phone_number IN (?, ?)", key, "509-3000-1111", "509-3000-2222"));
	}
}
