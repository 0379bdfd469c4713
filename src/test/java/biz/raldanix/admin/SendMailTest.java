/*
 * Sends a plain-text mail to two recipients through SendMail to an SmtpReceiver on port 25 and
 * checks the message it stores. The receiver is closed in a finally block, so port 25 is freed
 * even if sending throws.
 */
package biz.raldanix.admin;

import static org.junit.Assert.assertTrue;

import biz.raldanix.web.SendMail;

import container.SmtpReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;

import org.junit.Test;

/** A plain-text mail sent by SendMail to the SMTP host of the settings, where the stand-in stores it. */
public class SendMailTest {

	@Test
	public void mailReachesTheStandIn() throws Exception {
		File box = Files.createTempDirectory("mail").toFile();
		SmtpReceiver receiver = new SmtpReceiver(25, box);
		receiver.start();
		try {
			SendMail mail = new SendMail();
			// The host comes from the resources.StaticResources bundle, so the test passes only if
			// that host reaches the receiver on port 25.
			mail.setStrSmtp(ResourceBundle.getBundle("resources.StaticResources").getString("mail.smtp.host"));
			mail.sendMail(new String[] { "paie@example.ht", "rh@example.ht" }, "Paie de mars", "La paie est pr\u00eate.", "aan@example.ht");
		} finally {
			receiver.close();
		}
		String stored = new String(Files.readAllBytes(new File(box, "1.eml").toPath()), "UTF-8");
		assertTrue(stored, stored.contains("Subject: Paie de mars"));
		assertTrue(stored, stored.contains("To: paie@example.ht, rh@example.ht"));
		// Only the ASCII prefix of the body is checked, so the test holds however the accented
		// character is encoded.
		assertTrue(stored, stored.contains("La paie est pr"));
	}
}
