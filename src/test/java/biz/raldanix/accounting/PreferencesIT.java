/*
 * Checks preference sets, the suggest lists and the menu of a user with few privileges. Preference
 * values are read back by set and key, and the case steps expect keys stored in lower case. The
 * suggest test builds its words from the names and account text of the accounts Books set up. The
 * last test inserts a user with a digested password, grants three privileges by description, logs
 * in as that user and compares the home links with the pages that are allowed or refused.
 */
package biz.raldanix.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import org.junit.Test;

/** Preference sets, the suggest lists, and a user who holds only some accounting privileges. */
public class PreferencesIT {

	@Test
	public void preferenceSetIsCreatedAndChanged() throws Exception {
		Books b = new Books();
		String title = "Essai " + b.tag;
		b.submit("do/preferenceSet?method=createEmpty", "do/preferenceSet", "method", "create", "bean.title", title,
				"preferenceKey1", "compte.un", "preferenceValue1", "012-0001-001");
		long set = Books.number("SELECT id FROM preference_set WHERE title = ?", title);
		assertEquals("012-0001-001", TestDatabase.value("SELECT pref_value FROM preference_value WHERE preference_set_id = ? AND pref_key = 'compte.un'", set));
		// Updating with a different key adds a pair, so the set then holds two.
		b.submit("do/preferenceSet?method=edit&key=" + set, "do/preferenceSet", "method", "update", "preferenceKey1", "compte.deux", "preferenceValue1", "5");
		assertEquals(2L, Books.number("SELECT count(*) FROM preference_value WHERE preference_set_id = ?", set));
		// a key typed in another case changes, then removes, the stored pair
		b.submit("do/preferenceSet?method=edit&key=" + set, "do/preferenceSet", "method", "update", "preferenceKey1", "Compte.Un",
				"preferenceValue1", "012-0001-001", "preferenceKey2", "Compte.Un", "preferenceValue2", "2");
		assertEquals("2", TestDatabase.value("SELECT pref_value FROM preference_value WHERE preference_set_id = ? AND pref_key = 'compte.un'", set));
		b.submit("do/preferenceSet?method=edit&key=" + set, "do/preferenceSet", "method", "update", "preferenceKey1", "COMPTE.UN",
				"preferenceValue1", "2", "removeKey1", "true");
		assertEquals(1L, Books.number("SELECT count(*) FROM preference_value WHERE preference_set_id = ?", set));
		assertTrue(b.web.get("do/preferenceSet?method=edit&key=" + set).contains("compte.deux"));
		assertTrue(b.web.get("do/preferenceSet?method=displaySearch").contains("name=\"search.element1.value\""));
	}

	@Test
	public void suggestListsAnswerWithPayeesAndAccounts() throws Exception {
		Books b = new Books().accounts();
		// A payee suggestion shows the name, then V, then the payee id in brackets.
		assertTrue(b.web.get("do/suggest/payee?word=" + b.tag).contains("<suggestion>" + b.vendorName + " (V) [" + b.vendor + "]</suggestion>"));
		assertTrue(b.web.get("do/suggest/vendor?word=" + b.tag).contains(b.vendorName));
		// The first twelve characters of the expense account text serve as the search word.
		String number = b.expenseText.substring(0, 12);
		assertTrue(b.web.get("do/suggest/expenseAccount?word=" + number).contains("<suggestion>" + b.expenseText + "</suggestion>"));
		// The word keeps the account number from its fifth character on and puts 012- in front.
		assertTrue(b.web.get("do/suggest/bankExpenseAccount?word=012-" + number.substring(4)).contains("Banque " + b.tag));
	}

	@Test
	public void clerkSeesOnlyTheScreensOfHisPrivileges() throws Exception {
		// The remainder gives at most eight digits after commis and still varies between runs.
		String name = "commis" + System.nanoTime() % 100000000L;
		com.caucho.http.security.PasswordDigest digest = new com.caucho.http.security.PasswordDigest();
		digest.setAlgorithm("MD5");
		digest.setFormat("base64");
		// The password is stored as the MD5 digest of the name, admin123 and the resin realm,
		// encoded in base64.
		long user = TestDatabase.insertBean("app_user", 9001, "name", name, "password",
				digest.getPasswordDigest(name, "admin123", "resin"));
		for (String privilege : new String[] { "active", "security.payment.read", "security.serviceProvider.read" }) {
			// Each privilege is linked by its description; a description with no privilege row
			// links nothing.
			TestDatabase.update("INSERT INTO user_privilege (user_id, privilege_id) SELECT ?, id FROM privilege WHERE description = ?", user, privilege);
		}
		WebClient clerk = WebClient.login(name, "admin123");
		String home = clerk.get("do/home");
		assertTrue(home.contains("do/payment/write?method=displaySearch") && home.contains("do/serviceProvider?method=read"));
		assertTrue(!home.contains("do/payment/display/writer") && !home.contains("do/glAccount"));
		// The read privilege on service providers still shows the creation link on the list.
		assertTrue(clerk.get("do/serviceProvider?method=read").contains("serviceProvider?method=createEmpty"));
		// The writer URL typed directly is refused, not only left off the menu.
		assertTrue(clerk.get("do/payment/display/writer").contains("Acc\u00e8s refus\u00e9"));
	}
}
