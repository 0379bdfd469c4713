/*
 * Uploads a printer resource as multipart data with its file, then lists it, downloads it and
 * edits it without a new file, checking the stored bytes. Each post carries the Struts token read
 * from a page fetched in the same session. The second create reuses the token of the page that
 * refused the first.
 */
package biz.raldanix.admin;

import static biz.raldanix.admin.Pages.TOKEN;
import static biz.raldanix.admin.Pages.token;
import static biz.raldanix.admin.Pages.unique;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.WebClient;

import org.junit.Test;

/** A printer resource uploaded with its file, listed, downloaded as it was sent, and edited without a file. */
public class PrinterResourceIT {

	@Test
	public void uploadedFileIsDownloadedBack() throws Exception {
		WebClient admin = WebClient.login("admin", "admin123");
		byte[] data = "^XA^FO50,50^FDaan^FS^XZ".getBytes("UTF-8");
		// An empty description is refused with the required-field message.
		String missing = new String(Pages.postFile("do/printerResource", "data", "label.zpl", data,
				TOKEN, token(admin.get("do/printerResource?method=createEmpty")), "method", "create", "property(printerId)", "3",
				"property(type)", "ZPL", "property(description)", ""), "UTF-8");
		assertTrue(missing.contains("Champ obligatoire"));

		String description = unique("Etiquette ");
		Pages.postFile("do/printerResource", "data", "label.zpl", data, TOKEN, token(missing), "method", "create",
				"property(printerId)", "3", "property(type)", "ZPL", "property(description)", description, "property(public)", "true");
		Object key = TestDatabase.value("SELECT id FROM printer_resource WHERE description = ?", description);
		assertTrue(admin.get("do/printerResource?method=read").contains(description));

		admin.get("do/printerResource?method=edit&key=" + key);
		// The download path carries no key, so it serves the resource whose edit page was opened
		// just before.
		assertArrayEquals(data, Pages.getBytes("do/printerResource/download"));

		// another resource's file uploaded, then this one's description changed without a file: its file stays
		Pages.postFile("do/printerResource", "data", "other.zpl", "^XA^FDautre^FS^XZ".getBytes("UTF-8"), TOKEN,
				token(admin.get("do/printerResource?method=createEmpty")), "method", "create", "property(printerId)", "3",
				"property(type)", "ZPL", "property(description)", unique("Autre "));
		// An empty file name and zero bytes with a changed description must leave the first upload
		// in place, not the other resource's file.
		Pages.postFile("do/printerResource", "data", "", new byte[0], TOKEN, token(admin.get("do/printerResource?method=edit&key=" + key)),
				"method", "update", "property(printerId)", "3", "property(type)", "ZPL", "property(description)", description + " bis");
		assertArrayEquals(data, (byte[]) TestDatabase.value("SELECT data FROM printer_resource WHERE description = ?", description + " bis"));
	}
}
