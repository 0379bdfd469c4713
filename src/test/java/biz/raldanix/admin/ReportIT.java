/*
 * Registers Jasper reports through multipart posts and checks the database and the server's
 * answers. A layout source is compiled on create, offered among the runnable reports, printed as
 * PDF, recompiled in bulk, downloaded as uploaded and kept when an update brings no file. Other
 * tests compile a layout that uses the program's classes, store an uploaded compiled layout in the
 * web app's reports folder, print a bar chart, and render the create page beside a short file
 * name. The download and upload calls use the session of the WebClient last used, so the page
 * fetched just before each of them matters.
 */
package biz.raldanix.admin;

import static biz.raldanix.admin.Pages.TOKEN;
import static biz.raldanix.admin.Pages.token;
import static biz.raldanix.admin.Pages.unique;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** A Jasper report registered from its source, offered to run, compiled, run on the program's data as PDF, downloaded, edited; layouts uploaded and compiled with the program's classes. */
public class ReportIT {
	/** A layout whose expression calls the program's own biz.raldanix.util. */
	static byte[] util() throws Exception {
		// The path is relative to the working directory, and the file is read afresh on each call.
		return Files.readAllBytes(Paths.get("src/test/resources/admin/util.jrxml"));
	}

	@Test
	public void registeredReportRunsAsPdf() throws Exception {
		byte[] source = Files.readAllBytes(Paths.get("src/test/resources/admin/users.jrxml"));
		WebClient admin = WebClient.login("admin", "admin123");
		// An empty title is refused with the required-field message, and the retry uses that
		// page's token.
		String missing = new String(Pages.postFile("do/report", "layoutFileSource", "users.jrxml", source, TOKEN,
				token(admin.get("do/report?method=createEmpty")), "method", "create", "property(name)", "x", "property(description)", "x",
				"property(title)", ""), "UTF-8");
		assertTrue(missing.contains("Champ obligatoire"));

		String name = unique("users");
		Pages.postFile("do/report", "layoutFileSource", "users.jrxml", source, TOKEN, token(missing), "method", "create",
				"property(name)", name, "property(description)", "Les utilisateurs", "property(title)", "Liste des utilisateurs",
				"property(active)", "true", "property(public)", "true", "property(datasourceObjectClass)", "");
		Object key = TestDatabase.value("SELECT id FROM report WHERE name = ?", name);
		// The compiled layout is stored at create time, not on first run.
		assertNotNull(TestDatabase.value("SELECT layout_data FROM report WHERE id = ?", key));
		assertTrue(admin.get("do/report?method=read&fwd=runable").contains(name));

		byte[] pdf = Pages.getBytes("do/report/print?key=" + key);
		// A PDF starts with %PDF, and ISO-8859-1 turns each of the first four bytes into exactly
		// one character.
		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));

		// Clearing the compiled layout lets the bulk compile prove that it rebuilds the layout
		// from the stored source, named by its upload file name.
		TestDatabase.update("UPDATE report SET layout_data = NULL WHERE id = ?", key);
		assertTrue(admin.get("do/report?method=compileAll").contains("Rapport compil\u00e9 : users.jrxml"));
		byte[] layout = (byte[]) TestDatabase.value("SELECT layout_data FROM report WHERE id = ?", key);
		assertNotNull(layout);
		// Opening the edit page selects this report for the download below, which has no key and
		// must return the source as it was uploaded.
		String edit = admin.get("do/report?method=edit&key=" + key);
		assertEquals(new String(source, "UTF-8"), new String(Pages.getBytes("do/report/download"), "UTF-8"));

		// another layout uploaded with a mistake, then only the description changed: the compiled layout stays
		String wrong = new String(Pages.postFile("do/report", "layoutFileSource", "util.jrxml", util(), TOKEN, token(edit), "method", "update",
				"property(name)", name, "property(description)", "Les utilisateurs", "property(title)", ""), "UTF-8");
		assertTrue(wrong.contains("Champ obligatoire"));
		// An update with no file and a new description must keep the layout compiled earlier, not
		// the refused upload.
		Pages.postFile("do/report", "layoutFileSource", "", new byte[0], TOKEN, token(wrong), "method", "update", "property(name)", name,
				"property(description)", "Tous les utilisateurs", "property(title)", "Liste des utilisateurs", "property(active)", "true");
		assertArrayEquals(layout, (byte[]) TestDatabase.value("SELECT layout_data FROM report WHERE id = ? AND description = ?", key,
				"Tous les utilisateurs"));
		// "public" left unticked
		assertEquals(false, TestDatabase.value("SELECT is_public FROM report WHERE id = ?", key));
	}

	@Test
	public void layoutUsingTheProgramsClassesCompiles() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		String name = unique("util");
		// The layout calls into biz.raldanix.util, so a stored compiled layout shows that the
		// compiler found the program's classes.
		Pages.postFile("do/report", "layoutFileSource", "util.jrxml", util(), TOKEN, token(admin.get("do/report?method=createEmpty")), "method",
				"create", "property(name)", name, "property(description)", "Classes du programme", "property(title)", "Titre");
		// "active" left unticked
		assertNotNull(TestDatabase.value("SELECT layout_data FROM report WHERE name = ? AND NOT active", name));
	}

	@Test
	public void uploadedLayoutIsOfferedToReports() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		// The dialog is opened first, in the session that the upload then uses.
		admin.get("do/report/uploadDialog");
		String file = unique("layout") + ".jasper";
		Pages.postFile("do/report/upload", "reportLayoutFile1", file, "compiled layout".getBytes("UTF-8"));
		// The file is looked for in the project's web-app folder, so the check holds only while
		// the server writes into this same working tree.
		File stored = new File("src/main/webapp/WEB-INF/reports", file);
		assertTrue(stored.exists());
		assertTrue(admin.get("do/report?method=createEmpty").contains("value=\"" + file + "\""));
		// Deleting the file leaves no test layout in the folder for later runs.
		stored.delete();
		// a file that is no compiled layout is not stored
		String notes = unique("notes") + ".txt";
		String page = new String(Pages.postFile("do/report/upload", "reportLayoutFile1", notes, "notes".getBytes("UTF-8")), "UTF-8");
		assertTrue(page.contains("Type de fichier invalide"));
		assertTrue(!new File("src/main/webapp/WEB-INF/reports", notes).exists());
	}

	@Test
	public void barChartWithoutLegendRunsAsPdf() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		String name = unique("bars");
		Pages.postFile("do/report", "layoutFileSource", "bars.jrxml", Files.readAllBytes(Paths.get("src/test/resources/admin/bars.jrxml")),
				TOKEN, token(admin.get("do/report?method=createEmpty")), "method", "create", "property(name)", name,
				"property(description)", "Barres", "property(title)", "Barres", "property(active)", "true");
		Object key = TestDatabase.value("SELECT id FROM report WHERE name = ?", name);
		// The bar chart without a legend must also print as PDF.
		assertEquals("%PDF", new String(Pages.getBytes("do/report/print?key=" + key), 0, 4, "ISO-8859-1"));
	}

	@Test
	public void layoutsAreListedBesideAShortFileName() throws Exception {
		// A one-byte file with a two-letter base name is placed among the layouts; the create page
		// must still render its file-format field, and the finally block removes the file even if
		// the check fails.
		File stored = new File("src/main/webapp/WEB-INF/reports", "ab.png");
		Files.write(stored.toPath(), new byte[1]);
		try {
			assertTrue(WebClient.login("admin", "admin123").get("do/report?method=createEmpty").contains("property(fileFormat)"));
		} finally {
			stored.delete();
		}
	}
}
