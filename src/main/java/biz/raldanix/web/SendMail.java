package biz.raldanix.web;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMail {

	private String strSmtp;

	public void setStrSmtp(String strSmtp) {
		this.strSmtp = strSmtp;
	}

	public String getStrSmtp() {
		return this.strSmtp;
	}

	/**
	 * getDefaultInstance returns the shared session created on the first call and ignores later
	 * properties. Changing strSmtp after the first send therefore has no effect.
	 */
	public void sendMail(String[] to, String subject, String content,
			String from) throws MessagingException {
		boolean debug = false;

		// Set the host smtp address
		Properties props = new Properties();
		props.put("mail.smtp.host", getStrSmtp());

		// create some properties and get the default Session
		Session session = Session.getDefaultInstance(props, null);
		session.setDebug(debug);

		// create a message
		Message msg = new MimeMessage(session);

		// set the from address
		InternetAddress addressFrom = new InternetAddress(from);
		msg.setFrom(addressFrom);

		// Every address is parsed before anything is sent, so one malformed address fails the
		// whole message.
		InternetAddress[] addressTo = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			addressTo[i] = new InternetAddress(to[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addressTo);

		// Setting the Subject and Content Type
		msg.setSubject(subject);
		msg.setContent(content, "text/plain");
		Transport.send(msg);
	}

}
