/*
 * Drives the inventory screens end to end through a logged-in WebClient and checks each outcome
 * both in the returned HTML and by querying the database through TestDatabase. referenceData runs
 * once before the tests and creates the shared rows: group, manufacturer, location, unit, account,
 * two types of good, a supplier and an employee. Every name carries the per-run tag, so lookups by
 * name find only this run's rows. Each test then builds its own part and lots on top of these
 * rows. Every form goes through open or submitAt, which store the page's Struts transaction token
 * in lastToken, and then through post, which sends that token back and keeps the next one, so a
 * post must come right after the page it answers.
 */
package biz.raldanix.inventory;

import static biz.raldanix.TestDatabase.insertBean;
import static biz.raldanix.TestDatabase.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import printer.FtpPrinter;

/**
 * The inventory jobs from the home page: parts and their reference data, check-in, barcode labels,
 * check-out (one part, first in first out, and a requisition of several), its undo, restock, the
 * lists and the activity report, assets and the suggest lists.
 */
public class InventoryIT {
	/**
	 * Hidden field that carries the Struts transaction token; token() looks for this name in pages
	 * and post() and postLayout() send the value back under it.
	 */
	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";
	/**
	 * The session that every helper uses. aStorekeeperReceivesWithItsPrivilegesOnly swaps it for
	 * another login and puts the admin session back when it ends.
	 */
	static WebClient web;
	/**
	 * Run suffix of at most eight digits. It keeps part numbers, names and account numbers apart
	 * from rows left by earlier runs, so duplicate checks and lookups by name only meet this run's
	 * rows.
	 */
	static String tag;
	/**
	 * Keys of the reference rows that referenceData creates and every test reuses.
	 */
	static long location, account, consumables, computers, supplier, employee;

	@BeforeClass
	public static void referenceData() throws Exception {
		web = WebClient.login("admin", "admin123");
		tag = String.valueOf(System.currentTimeMillis() % 100000000L);
		// The admin home page must offer the check-in link; this shows the login worked before
		// anything is created.
		assertTrue(web.get("do/home").contains("do/inventory/lot?method=displayCheckin"));
		// The group, manufacturer, location and unit are created through their screens. value()
		// later finds the first three again by their names plus tag, because the screens return no
		// key.
		submit("group", "property(name)", "Groupe " + tag, "property(code)", "G" + tag, "property(note)", "");
		submit("manufacturer", "property(name)", "Fabricant " + tag, "property(phone)", "509", "property(address_city)", "Jacmel");
		submit("location", "property(description)", "Magasin " + tag, "property(city)", "Jacmel", "property(shelfIdentifier)", "A1");
		submit("unit", "property(acronym)", "pc", "property(unit)", "pi\u00e8ce " + tag, "property(quantityPerUnit)", "1", "property(i18nUnit)", "");
		// The location key is looked up by description. checkinPage sends it as
		// storageLocationKey, and two searches match on "MAGASIN".
		location = key("SELECT id FROM location WHERE description = ?", "Magasin " + tag);
		// The account is inserted directly. Its accno "6" + tag is what the type of good screen
		// later refers to through the display text "6<tag>: Fournitures".
		account = insertBean("account", 1003, "account_class", "GLAccount", "accno", "6" + tag, "description", "Fournitures", "currency", "HTG",
				"limit_amount", 0d, "auto_credit_strict", false);
		// The consumables type is not amortizable and the computers type is; only parts of the
		// computers type become assets on checkout.
		consumables = typeOfGood("Consommables", "CONS", false);
		computers = typeOfGood("Ordinateurs", "ORDI", true);
		// The supplier is a payee row plus a service_provider row under the same key. checkinPage
		// sends it as "name [key]".
		supplier = insertBean("payee", 2001, "batch_enabled", false, "managed", false, "strict_payee", false);
		update("INSERT INTO service_provider (id, name) VALUES (?, ?)", supplier, "Fournisseur " + tag);
		long department = insertBean("department", 3107, "name", "Magasinage " + tag, "city", "Jacmel", "hours_per_week", 40d);
		employee = insertBean("payee", 2010, "batch_enabled", false, "managed", false, "strict_payee", false);
		// The employee row reuses the payee key, and its name, Luc plus "Magasinier" + tag, is the
		// text that checkoutPage and the requisition send with "[key]".
		update("INSERT INTO employee (id, first_name, last_name, birth_date, gender, type, hired_date, department_id, salary_amount,"
				+ " salary_currency, salary_frequency, signer, other_allowances_activated, subsidized, insurance_family_included,"
				+ " sanction_hours) VALUES (?, 'Luc', ?, ?, 'M', 'regulier', ?, ?, 0, 'HTG', 'monthly', false, false, false, false, 0)",
				employee, "Magasinier" + tag, Date.valueOf("1980-05-05"), Date.valueOf("2020-01-01"), department);
	}

	@Test
	public void partsAreKeptWithTheirStockAndNoDuplicate() throws Exception {
		// A new part starts with a stock row whose total is zero.
		long part = part("VIS-" + tag, "Vis " + tag, consumables);
		assertEquals(0.0, ((Number) TestDatabase.value("SELECT s.total FROM part p JOIN stock s ON s.id = p.stock_id WHERE p.id = ?",
				part)).doubleValue(), 0.0);
		// A second create with the same part number is refused with the duplicate message, and the
		// count of parts with that number stays at 1.
		String twice = partPage("VIS-" + tag, "Autre vis", consumables);
		assertTrue(twice.contains("Cet enregistrement existe d\u00e9j\u00e0"));
		assertEquals(1L, key("SELECT count(*) FROM part WHERE part_number = ?", "VIS-" + tag));
		// Blank part number and description are rejected as required fields.
		String missing = submit("part", "property(partNumber)", "", "property(description)", "", "property(numbered)", "false");
		assertTrue(missing.contains("Champ obligatoire"));
		assertTrue(submit("typeOfGood", "property(description)", "Outils " + tag, "property(prefix)", "OU").contains("3 \u00e0 5 lettres"));
		String outils = submit("typeOfGood", "property(description)", "Outils " + tag, "property(prefix)", "OUTIL", "property(account)",
				"6" + tag + ": Fournitures", "property(amortizable)", "true", "property(amortizationDuration)", "5",
				"property(amortizationYearlyRate)", "20%", "property(amortizationRule)", "");
		assertTrue(outils, outils.contains("Op\u00e9ration r\u00e9ussie"));
		assertEquals(account, key("SELECT account_id FROM type_of_good WHERE description = ?", "Outils " + tag));

		assertTrue(web.get("do/inventory/part?method=read").contains("items found"));
		// The search value is sent in lower case while the part was stored as "VIS-" + tag; the
		// test expects the upper-case field spec to still match it.
		String found = submitTo("part", "displaySearch", "method", "search", "search.element1.field", "BEAN.partNumber[string-uppercase]",
				"search.element1.operator", "=", "search.element1.value", "vis-" + tag);
		assertTrue(found.contains("Vis " + tag));
		open("do/inventory/part?method=edit&key=" + part);
		post("do/inventory/part", "method", "update", "property(partNumber)", "VIS-" + tag, "property(description)", "Vis 10mm " + tag,
				"property(manufacturer)", value("manufacturer"), "property(unit)", value("unit"), "property(typeOfGood)", "" + consumables,
				"property(group)", value("group"), "property(numbered)", "false", "property(shelfLife)", "0", "property(stockRequirement)", "5");
		assertEquals("Vis 10mm " + tag, TestDatabase.value("SELECT description FROM part WHERE id = ?", part));
		// The part's stock row points back to the part through parent_key.
		assertEquals(part, key("SELECT s.parent_key FROM part p JOIN stock s ON s.id = p.stock_id WHERE p.id = ?", part));

		// A location deleted through its edit screen keeps its row and only has deleted set to
		// true.
		submit("location", "property(description)", "Rayon " + tag);
		open("do/inventory/location?method=edit&key=" + key("SELECT id FROM location WHERE description = ?", "Rayon " + tag));
		post("do/inventory/location", "method", "delete");
		assertEquals(Boolean.TRUE, TestDatabase.value("SELECT deleted FROM location WHERE description = ?", "Rayon " + tag));
	}

	@Test
	public void receivedLotsGoOutFirstInFirstOut() throws Exception {
		long part = part("CLOU-" + tag, "Clou " + tag, consumables);
		// The first lot holds 10 at 5.00. The next check-in of the same part, 4 at 6.00, first
		// comes back with the recent-entry warning and is only stored on the second submit.
		long first = checkin(part, "10", "5.00");
		String again = checkinPage(part, "4", "6.00");
		assertTrue(again.contains("d\u00e9j\u00e0 \u00e9t\u00e9 entr\u00e9 ces 4 derniers jours"));
		long second = checkin(part, "4", "6.00");
		// Posting check-in again right after a lot was stored is refused as already entered.
		assertTrue(post("do/inventory/lot", "method", "checkin").contains("Ce lot est d\u00e9j\u00e0 entr\u00e9 en inventaire."));
		// The stock total is 10 + 4 = 14.
		assertEquals(14.0, stock(part), 0.0);

		// 15 is more than the 14 in stock, so the page refuses and shows the quantity on hand. 12
		// reaches the confirmation page, and the next post performs the checkout.
		String tooMany = checkoutPage(part, "15", "");
		assertTrue(tooMany.contains("Quantit\u00e9 insuffisante en stock (14.0)"));
		String confirm = checkoutPage(part, "12", "");
		assertTrue(confirm.contains("Confirmer la sortie"));
		assertTrue(post("do/inventory/lot", "method", "checkout").contains("Op\u00e9ration r\u00e9ussie"));
		// First in, first out: the 12 taken drain the first lot's 10 and then 2 of the second
		// lot's 4, leaving 0, 2 and a stock of 2.
		assertEquals(0.0, remaining(first), 0.0);
		assertEquals(2.0, remaining(second), 0.0);
		assertEquals(2.0, stock(part), 0.0);
		// The checkout row is valued at 10 × 5.00 + 2 × 6.00 = 62.
		assertEquals(62.0, ((Number) TestDatabase.value("SELECT value_amount FROM inventory_trx WHERE part_id = ? AND NOT checked_in",
				part)).doubleValue(), 0.001);

		open("do/inventory/lot?method=edit&key=" + second); // a stored lot's edit leaves its remaining quantity
		// The same fields are posted twice. The first post meets the recent-entry warning and the
		// second confirms the update.
		String[] edit = { "method", "update", "property(part)", "x [" + part + "]", "property(qty)", "4", "property(packages)", "1",
				"property(unitCost)", "6.00", "property(unitCostCurrencyCode)", "HTG", "storageLocationKey", "" + location };
		assertTrue(post("do/inventory/lot", edit).contains("derniers jours"));
		String edited = post("do/inventory/lot", edit);
		assertTrue(edited, edited.contains("Op\u00e9ration r\u00e9ussie"));
		// Posting a quantity of 4 on the edit leaves the lot's remaining quantity at 2 and the
		// stock at 2.
		assertEquals(2.0, remaining(second), 0.0);
		assertEquals(2.0, stock(part), 0.0);
	}

	@Test
	public void barcodeLabelsGoToThePrinter() throws Exception {
		long part = part("LBL-" + tag, "Etiquette " + tag, consumables);
		String dialog = checkinPage(part, "3", "2.00");
		// The expected barcode is the type prefix and part key, a space, "L" with the lot key,
		// then the fixed suffix, as the check-in page shows it before printing.
		String barcode = "CONS" + part + " L" + key("SELECT id FROM inventory WHERE part_id = ?", part) + "AAN";
		assertTrue(dialog.contains(barcode));
		FtpPrinter printer = null;
		// A local FtpPrinter is started on port 21 to receive the labels. If the port is already
		// bound, printer stays null and only the page result is checked.
		try {
			printer = FtpPrinter.start(21, null);
		} catch (BindException alreadyThere) {
			// another stand-in printer already listens on this machine's port 21
		}
		try {
			// A blank printer address is refused as a required field.
			assertTrue(post("do/inventory/lot", "method", "printBarcode", "barcodePrinterIP", "", "numberOfBarcodeLabelsStr", "2")
					.contains("Champ obligatoire"));
			// Two labels are sent to the local address with package annotation turned on.
			String printed = post("do/inventory/lot", "method", "printBarcode", "barcodePrinterIP", "127.0.0.1",
					"numberOfBarcodeLabelsStr", "2", "annotatePackages", "on");
			assertTrue(printed, printed.contains("Op\u00e9ration r\u00e9ussie"));
			if (printer != null) {
				// The first payload received is read as ISO-8859-1. It must carry the barcode
				// command with this lot's barcode and the package note "[2 de 2]".
				String label = new String(printer.getReceived().get(0), "ISO-8859-1");
				assertTrue(label.contains("B50,75,0,1,2,3,75,B,\"" + barcode + "\"") && label.contains("[2 de 2]"));
			}
		} finally {
			// The printer is stopped in finally so that port 21 is freed even when an assertion
			// fails.
			if (printer != null)
				printer.stop();
		}
	}

	@Test
	public void checkoutIsUndoneAndArticleRestocked() throws Exception {
		long part = part("BRO-" + tag, "Brosse " + tag, consumables);
		checkin(part, "5", "3.00");
		// 2 of the 5 are checked out.
		checkoutPage(part, "2", "");
		post("do/inventory/lot", "method", "checkout");
		// The checkout row is the only transaction of this part that is not checked in.
		long out = key("SELECT id FROM inventory_trx WHERE part_id = ? AND NOT checked_in", part);
		open("do/inventory/trx?method=edit&key=" + out);
		// The undo is refused without a reason and goes through with one.
		assertTrue(post("do/inventory/trx", "method", "undoCheckout", "rezon", "").contains("A valid reason"));
		assertTrue(post("do/inventory/trx", "method", "undoCheckout", "rezon", "Erreur").contains("Op\u00e9ration r\u00e9ussie"));
		// The undone checkout keeps its row, its trx_code changes to 8, and the stock returns to
		// 5.
		assertEquals(8L, key("SELECT trx_code FROM inventory_trx WHERE id = ?", out));
		assertEquals(5.0, stock(part), 0.0);

		// One more unit is checked out, taking the stock to 4, and is then restocked as a used
		// item.
		checkoutPage(part, "1", "");
		post("do/inventory/lot", "method", "checkout");
		// The restock screen opened for this part comes prefilled with the lot's unit cost of
		// 3.00.
		String start = submitTo("restock", "startRestock", "method", "displayRestock", "property(part)", "x [" + part + "]",
				"property(barcode)", "", "property(requisitionNo)", "", "property(alternateRef)", "");
		assertTrue(start.contains("value=\"3.00\""));
		// The same restock fields are posted twice. The first post meets the recent-entry warning,
		// and the second reaches the barcode printing page, which marks success.
		String[] restock = { "method", "restock", "property(qty)", "1", "property(packages)", "1", "property(unitCost)", "3.00",
				"property(unitCostCurrencyCode)", "HTG", "storageLocationKey", "" + location, "property(trx_code)", "1",
				"property(usedItem)", "true" };
		assertTrue(post("do/inventory/restock", restock).contains("derniers jours"));
		assertTrue(post("do/inventory/restock", restock).contains("Impression des codes barres"));
		// The restocked unit becomes a new lot flagged as used_item and restocked, and the stock
		// is back to 4 + 1 = 5.
		assertEquals(Boolean.TRUE, TestDatabase.value("SELECT restocked FROM inventory WHERE part_id = ? AND used_item", part));
		assertEquals(5.0, stock(part), 0.0);
	}

	@Test
	public void requisitionOfSeveralPartsAndItsUndo() throws Exception {
		long a = part("REQA-" + tag, "Papier " + tag, consumables);
		long b = part("REQB-" + tag, "Encre " + tag, consumables);
		checkin(a, "10", "1.00");
		checkin(b, "10", "4.00");
		// The person taking the goods goes as "name [key]". The first attempt sends only the bare
		// first name.
		String taker = "Luc Magasinier" + tag + " [" + employee + "]";
		String[] head = { "property(courrier)", taker, "property(department)", "", "property(requisitionNo)", "REQ-" + tag,
				"property(code)", "Manual", "property(excludeUsedItems)", "true" };
		// takenBy without the bracketed key fails with an invalid format, and no activity is saved
		// under the requisition number.
		assertTrue(submitTo("activity", "startCheckout", concat(head, "method", "continueCheckout", "property(takenBy)", "Luc"))
				.contains("Format invalide"));
		assertEquals(0L, key("SELECT count(*) FROM inventory_activity WHERE requisition_no = ?", "REQ-" + tag));
		head = concat(head, "property(takenBy)", taker);
		// continueCheckout lists both parts that have stock.
		String lines = submitTo("activity", "startCheckout", concat(head, "method", "continueCheckout"));
		assertTrue(lines.contains("Papier " + tag) && lines.contains("Encre " + tag));
		// Each part's line is selected and filled through fields named after its key: part a takes
		// 3 at 1.00 and part b takes 2 at 4.00.
		String confirm = post("do/inventory/activity", concat(head, "method", "prepareToCheckout", "property(trx." + a + ")", "true",
				"property(trxQty." + a + ")", "3", "property(trxUnitCost." + a + ")", "HTG 1.00", "property(trx." + b + ")", "true",
				"property(trxQty." + b + ")", "2", "property(trxUnitCost." + b + ")", "HTG 4.00"));
		assertTrue(confirm.contains("Confirmer la r\u00e9quisition"));
		assertTrue(post("do/inventory/activity", "method", "postCheckout").contains("Op\u00e9ration r\u00e9ussie"));
		long activity = key("SELECT id FROM inventory_activity WHERE requisition_no = ? AND posted", "REQ-" + tag);
		// The stock of a is 10 − 3 = 7 and the stock of b is 10 − 2 = 8.
		assertEquals(7.0, stock(a), 0.0);
		assertEquals(8.0, stock(b), 0.0);

		open("do/inventory/activity?method=edit&key=" + activity);
		// An undo with no article tagged is refused. The activity is then reopened so that the
		// next post carries a fresh token.
		assertTrue(post("do/inventory/activity", "method", "undoCheckout", "rezon", "Retour").contains("At least one article"));
		open("do/inventory/activity?method=edit&key=" + activity);
		// Only b is tagged, so only b returns to 10 while a stays at 7.
		post("do/inventory/activity", "method", "undoCheckout", "property(trxTagged." + b + ")", "true", "rezon", "Retour");
		assertEquals(7.0, stock(a), 0.0);
		assertEquals(10.0, stock(b), 0.0);
	}

	@Test
	public void listsAndActivityReport() throws Exception {
		long part = part("RPT-" + tag, "Agrafe " + tag, consumables);
		checkin(part, "6", "2.50");
		// 4 of the 6 are checked out, so the lists below hold both a lot and a checkout.
		checkoutPage(part, "4", "");
		post("do/inventory/lot", "method", "checkout");
		assertTrue(web.get("do/inventory/lot?method=read").contains("items found"));
		assertTrue(web.get("do/inventory/lot?method=searchByArticleKey&partKey=" + part).contains("Agrafe " + tag));
		// Two conditions joined with AND: the exact part number, and a LIKE on the location's
		// description in upper case.
		String lots = submitTo("lot", "displaySearch", "method", "search", "search.element1.field", "part.partNumber[string-uppercase]",
				"search.element1.operator", "=", "search.element1.value", "RPT-" + tag, "search.element2.logic", "AND",
				"search.element2.field", "loc.description[string-uppercase]", "search.element2.operator", "LIKE",
				"search.element2.value", "MAGASIN");
		assertTrue(lots.contains("Agrafe " + tag));

		String name = "usage" + tag;
		// The report layout is read from the webapp sources by a relative path, so the test has to
		// run from the project root.
		byte[] layout = Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/reports/inventory-usage.jrxml"));
		// The report is created with the token of the createEmpty page and marked for the
		// transaction listing with reportMarker.
		postLayout(token(web.get("do/report?method=createEmpty")), layout, "method", "create", "property(name)", name,
				"property(description)", "Sorties par article", "property(title)", "Sorties par article", "property(active)", "true",
				"property(public)", "true", "property(datasourceObjectClass)", "biz.raldanix.inventory.InventoryTrx",
				"property(displayFrom)", "Listing", "property(reportMarker)", "summary.usage.tag");
		long report = key("SELECT id FROM report WHERE name = ?", name);
		// The transaction list then offers a runReport link for the new report, and running it
		// returns a PDF.
		assertTrue(web.get("do/inventory/trx?method=read").contains("do/inventory/trx?method=runReport&amp;reportKey=" + report));
		assertTrue(web.get("do/inventory/trx?method=runReport&reportKey=" + report).startsWith("%PDF"));
	}

	@Test
	public void assetsArePlacedInServiceAndEdited() throws Exception {
		long part = part("PC-" + tag, "Portable " + tag, computers);
		checkin(part, "2", "30000");
		// Checking out an amortizable part without a location of use is refused. The same checkout
		// with the location goes through and creates the asset.
		assertTrue(checkoutPage(part, "1", "").contains("Obligatoire pour les immobilizations"));
		checkoutPage(part, "1", "" + location);
		post("do/inventory/lot", "method", "checkout");
		long asset = key("SELECT id FROM asset WHERE part_id = ?", part);
		assertTrue(web.get("do/inventory/asset?method=read").contains("Portable " + tag));
		// The asset search matches on the part number and on the location of use's description in
		// upper case.
		assertTrue(submitTo("asset", "displaySearch", "method", "search", "search.element1.field", "BEAN.part.partNumber[string-uppercase]",
				"search.element1.operator", "=", "search.element1.value", "PC-" + tag, "search.element2.logic", "AND",
				"search.element2.field", "BEAN.locationOfUse.description[string-uppercase]", "search.element2.operator", "=",
				"search.element2.value", "MAGASIN " + tag).contains("Portable " + tag));
		open("do/inventory/asset?method=edit&key=" + asset);
		String[] fields = { "partKey", "" + part, "locationKey", "" + location, "property(department)", "",
				"property(description)", "Portable gris", "property(dateInService)", "2026-01-15", "property(cost)", "30,000.00",
				"property(costCurrencyCode)", "HTG", "property(currentValue)", "25,000.00", "property(currentValueCurrencyCode)", "HTG",
				"property(amortizationDuration)", "3", "property(amortizationYearsRemaining)", "3", "property(amortizationYearlyRate)",
				"33%", "property(modelYear)", "2025" };
		// The cost and current value are sent with thousands separators, and the stored
		// current_value_amount comes out as 25000.
		String updated = post("do/inventory/asset", concat(fields, "method", "update"));
		assertTrue(updated, updated.contains("Op\u00e9ration r\u00e9ussie"));
		assertEquals(25000.0, ((Number) TestDatabase.value("SELECT current_value_amount FROM asset WHERE id = ?", asset)).doubleValue(), 0);
		fields[9] = "hier";
		// Create with the unparseable date is refused as an invalid date.
		assertTrue(submitTo("asset", "createEmpty", concat(fields, "method", "create")).contains("Date invalide"));
	}

	@Test
	public void everyUnitTakenFromTwoLotsBecomesAnAsset() throws Exception {
		long part = part("ECR-" + tag, "Ecran " + tag, computers);
		// A lot of 1, then a lot of 2. The second check-in is submitted twice because the first
		// submit only meets the recent-entry warning.
		checkin(part, "1", "5000");
		checkinPage(part, "2", "6000");
		checkin(part, "2", "6000");
		// Taking 3 draws from both lots, and each unit becomes its own asset, so there are 3.
		checkoutPage(part, "3", "" + location);
		post("do/inventory/lot", "method", "checkout");
		assertEquals(3L, key("SELECT count(*) FROM asset WHERE part_id = ?", part));
	}

	@Test
	public void partsAndLotsAreSuggested() throws Exception {
		long part = part("SUG-" + tag, "Tournevis " + tag, consumables);
		// The part suggestion is searched by its lower-case description with a URL-encoded space,
		// and the answer carries the part key in brackets.
		assertTrue(web.get("do/suggest/part?word=tournevis%20" + tag).contains("[" + part + "]</suggestion>"));
		// Before any check-in the part has no lot to check out, so the checkout suggestions come
		// back empty.
		assertTrue(web.get("do/suggest/inventoryToCheckout?word=tournevis%20" + tag).contains("<suggestions></suggestions>"));
		checkin(part, "2", "1.00");
		long lot = key("SELECT id FROM inventory WHERE part_id = ?", part);
		// After the check-in, the suggestion shows the lot's quantity in parentheses.
		assertTrue(web.get("do/suggest/inventoryToCheckout?word=tournevis%20" + tag).contains("(2) [" + part + "]"));
		// The lot is also found by its barcode text.
		assertTrue(web.get("do/suggest/inventoryToCheckout?word=CONS" + part + "%20L" + lot + "AAN").contains("[" + part + "]"));
	}

	@Test
	public void aStorekeeperReceivesWithItsPrivilegesOnly() throws Exception {
		long part = part("MAG-" + tag, "Gant " + tag, consumables);
		String role = "Magasinier " + tag;
		// The role is created, then edited to grant only the check-in and create privileges, which
		// are found by their descriptions.
		submitAt("do/role", "createEmpty", "method", "create", "property(name)", role, "property(description)", role);
		long roleKey = key("SELECT id FROM role WHERE name = ?", role);
		submitAt("do/role", "edit&key=" + roleKey, "method", "update", "property(name)", role, "property(description)", role,
				"privilegeStatus(" + privilege("security.inventory.checkin") + ")", "true",
				"privilegeStatus(" + privilege("security.inventory.create") + ")", "true");
		String name = "mag" + tag;
		// The user is created with that role assigned.
		submitAt("do/user", "createEmpty", "method", "create", "property(name)", name, "property(firstName)", "Luc",
				"property(lastName)", "Mag", "property(password)", "secret1", "passwordAgain", "secret1", "roleManagementPrivilege",
				"security.access.user.roleManagement", "assignedRoles", "" + roleKey);
		// The admin session is kept so it can be put back in finally. Later tests use the static
		// web and would otherwise run as the storekeeper.
		WebClient admin = web;
		try {
			web = WebClient.login(name, "secret1");
			String home = web.get("do/home");
			// The storekeeper's home page offers check-in but not assets, and the asset list
			// refuses for lack of privilege.
			assertTrue(home.contains("Entr\u00e9e en inventaire") && !home.contains("Immobilisations"));
			checkin(part, "3", "1.00");
			assertEquals(3.0, stock(part), 0.0);
			assertTrue(web.get("do/inventory/asset?method=read").contains("Vous n'avez pas le privil\u00e8ge requis"));
		} finally {
			web = admin;
		}
	}

	// ---- helpers

	static long privilege(String description) throws Exception {
		return key("SELECT id FROM privilege WHERE description = ?", description);
	}

	/** Opens a screen with a dispatch method (GET), then posts the fields with the page's token. */
	static String submitAt(String path, String open, String... fields) throws Exception {
		// The GET stores the page's token in lastToken, and the post sends it back.
		open(path + "?method=" + open);
		return post(path, fields);
	}

	static long typeOfGood(String description, String prefix, boolean amortizable) throws Exception {
		// The type of good is inserted directly with a 3-year duration, a 0.33 rate and this run's
		// account.
		return insertBean("type_of_good", 33004, "description", description + " " + tag, "prefix", prefix, "amortizable", amortizable,
				"amortization_duration", 3, "amortization_yearly_rate", 0.33f, "account_id", account);
	}

	static long part(String number, String description, long typeOfGood) throws Exception {
		// If creation failed, key() fails the test with the query as its message.
		partPage(number, description, typeOfGood);
		return key("SELECT id FROM part WHERE part_number = ?", number);
	}

	static String partPage(String number, String description, long typeOfGood) throws Exception {
		// The three lists are filled with this run's reference rows. shelfLife and
		// stockRequirement are left blank.
		return submit("part", "property(partNumber)", number, "property(description)", description, "property(manufacturer)",
				value("manufacturer"), "property(unit)", value("unit"), "property(typeOfGood)", "" + typeOfGood, "property(group)",
				value("group"), "property(numbered)", "false", "property(shelfLife)", "", "property(stockRequirement)", "");
	}

	/** The first choice of a list of the part screen that belongs to this run. */
	static String value(String list) throws Exception {
		// The group and manufacturer names pick their tables, and any other name falls through to
		// the unit table. The key is returned as text because form fields are strings.
		String sql = list.equals("group") ? "SELECT id FROM part_group WHERE name = ?"
				: list.equals("manufacturer") ? "SELECT id FROM manufacturer WHERE name = ?" : "SELECT id FROM unit_of_measure WHERE unit = ?";
		return "" + key(sql, (list.equals("group") ? "Groupe " : list.equals("manufacturer") ? "Fabricant " : "pi\u00e8ce ") + tag);
	}

	static long checkin(long part, String qty, String cost) throws Exception {
		String page = checkinPage(part, qty, cost);
		// A stored check-in shows the barcode printing page. The highest lot key of the part is
		// returned as the lot just made.
		assertTrue(page, page.contains("Impression des codes barres"));
		return key("SELECT max(id) FROM inventory WHERE part_id = ?", part);
	}

	static String checkinPage(long part, String qty, String cost) throws Exception {
		// The part goes as display text "x" with its key in brackets, received on trx_code 1 from
		// this run's supplier into the run's location.
		return submitTo("lot", "displayCheckin", "method", "checkin", "property(part)", "x [" + part + "]", "property(qty)", qty,
				"property(packages)", "1", "property(unitCost)", cost, "property(unitCostCurrencyCode)", "HTG", "storageLocationKey",
				"" + location, "property(supplier)", "Fournisseur " + tag + " [" + supplier + "]", "property(trx_code)", "1");
	}

	static String checkoutPage(long part, String qty, String locationOfUse) throws Exception {
		// The same employee is sent both as courrier and as checkedOutBy.
		String taker = "Luc Magasinier" + tag + " [" + employee + "]";
		return submitTo("lot", "displayCheckout", "method", "prepareToCheckout", "property(part)", "x [" + part + "]",
				"property(qty)", qty, "property(courrier)", taker, "property(checkedOutBy)", taker, "property(locationOfUse)",
				locationOfUse, "property(trx_code)", "1");
	}

	/** Opens a new entry of an inventory screen and posts it with the create button. */
	static String submit(String screen, String... fields) throws Exception {
		// method=create is added after the given fields.
		return submitTo(screen, "createEmpty", concat(fields, "method", "create"));
	}

	static String submitTo(String screen, String open, String... fields) throws Exception {
		return submitAt("do/inventory/" + screen, open, fields);
	}

	/** The transaction token of the last page shown, which the next post sends back. */
	static String lastToken;

	/**
	 * lastToken becomes null when the page has no token field.
	 */
	static String open(String path) throws Exception {
		String page = web.get(path);
		lastToken = token(page);
		return page;
	}

	static String post(String path, String... fields) throws Exception {
		// The token goes last among the fields. An empty value is sent when no token is known.
		String page = web.post(path, concat(fields, TOKEN, lastToken == null ? "" : lastToken));
		lastToken = token(page);
		return page;
	}

	static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	static String token(String page) {
		// The name attribute must be followed directly by the value attribute. Only the first
		// token on the page is taken, and null is returned when there is none.
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(TOKEN) + "\" value=\"([^\"]+)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	static long key(String sql, Object... values) throws Exception {
		// A missing row fails the test with the SQL as its message. Counts and keys are both read
		// as long.
		Object key = TestDatabase.value(sql, values);
		assertNotNull(sql, key);
		return ((Number) key).longValue();
	}

	static double stock(long part) throws Exception {
		// The part's stock total is read through its stock row.
		return ((Number) TestDatabase.value("SELECT s.total FROM part p JOIN stock s ON s.id = p.stock_id WHERE p.id = ?", part))
				.doubleValue();
	}

	static double remaining(long lot) throws Exception {
		// What is left of a lot after checkouts.
		return ((Number) TestDatabase.value("SELECT remaining_qty FROM inventory WHERE id = ?", lot)).doubleValue();
	}

	/** Registers a report by posting its layout source (multipart) to the report screen, in the session of the last WebClient. */
	static void postLayout(String token, byte[] layout, String... fields) throws Exception {
		// nanoTime makes the boundary unlikely to appear inside the layout bytes.
		String boundary = "----inventory" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		fields = concat(fields, TOKEN, token);
		// The fields are name and value pairs, so an odd count would index past the end.
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
					+ "\r\n").getBytes("UTF-8"));
		// The file part is named layoutFileSource and is sent as octet-stream.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"layoutFileSource\"; filename=\"inventory-usage.jrxml\""
				+ "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(layout);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		// The base URL comes from the app.url system property, with a local default.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("app.url", "http://localhost:8080/") + "do/report")
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = c.getOutputStream();
		body.writeTo(out);
		out.close();
		// Only the status code is checked: any code below 400 passes, and the body is not read.
		assertTrue(c.getResponseCode() < 400);
	}
}
