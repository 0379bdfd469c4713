/*
 * Holds one chat message and renders it as an HTML fragment. Constructors cap text at 256
 * characters and names at 30, and replace '<' with '[' and '&' with '_' so user input cannot add
 * markup when getDecoratedText inserts it. The creation time in milliseconds is both the id and
 * the sort key used by Chat's sorted sets.
 */
package biz.raldanix.web.im;

import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class Message implements Comparable, Serializable {
	
	private static final long serialVersionUID = 295235052541267671L;
	
	public final static String NO_RECIPIENT_SPECIFIED = "No recipient specified";
	public final static String INVALID_RECIPIENT = "Invalid recipient";
	public final static String RECIPIENT_NOT_AVAILABLE ="Recipient is not available";
	public final static String PUBLIC = "public";
	
	/**
	 * Set at construction; getDateStamp and getDecoratedText format it as the message time.
	 */
	long id = System.currentTimeMillis();
	String text;
	private String recipient;
	private String sender;
	private boolean error;
	private String originalRecipient;
	
	/**
	 * Leaves recipient and sender null; the echo branch of getDecoratedText is then skipped
	 * because it checks both for null.
	 */
	public Message(String text) {
		super();
		this.text = text;
		
		if (this.text.length() > 256) {
			this.text = text.substring(0, 256);
		}

		this.text = this.text.replace('<', '[').replace('&', '_');
	}

	/**
	 * recipient and sender must be non-null, since their length is read unconditionally.
	 */
	public Message(String text, String recipient, String sender, boolean error) {
		super();
		this.text = text;
		this.recipient = recipient;
		this.sender = sender;
		this.error = error;
		
		if (this.text.length() > 256) {
			this.text = this.text.substring(0, 256);
		}

		if (this.recipient.length() > 30) {
			this.recipient = this.recipient.substring(0, 30);
		}

		if (this.sender.length() > 30) {
			this.sender = this.sender.substring(0, 30);
		}

		this.text = this.text.replace('<', '[').replace('&', '_');;
		this.recipient= this.recipient.replace('<', '[').replace('&', '_');;
		this.sender = this.sender.replace('<', '[').replace('&', '_');;
	}

	/**
	 * Used for the sender's echo copy: recipient equals sender and originalRecipient names who
	 * actually received it.
	 */
	public Message(String text, String recipient, String sender, boolean error, String originalRecipient) {
		this(text, recipient, sender, error);
		this.originalRecipient = originalRecipient;
	}

	public boolean isError() {
		return error;
	}

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}
	
	public String getRecipient() {
		return recipient;
	}

	public String getSender() {
		return sender;
	}
	
	public String getDateStamp() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(id);

		return ConvertUtils.dateToString(cal.getTime(), "MMM dd HH:mm", Locale.FRENCH);
	}
	
	public String getDecoratedText() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(id);

		StringBuilder decoratedText = new StringBuilder("<span class='chatDate'>");

		decoratedText.append(ConvertUtils.dateToString(cal.getTime(), "MMM dd HH:mm", Locale.FRENCH));
		decoratedText.append("</span>&nbsp;");
		
		if (!ConvertUtils.isBlank(sender)) {
			decoratedText.append("<span class='chatSender'>[");
			decoratedText.append(sender);
			decoratedText.append("]</span>&nbsp;");
		}

		// Sender equal to recipient marks the author's own copy; its tooltip shows '-->' followed
		// by the real recipient.
		if (sender != null && recipient != null && sender.equals(recipient)) {
			decoratedText.append("<span class='chatTextEcho' ");
			if (!ConvertUtils.isBlank(originalRecipient)) {
				decoratedText.append("title='")
					.append("--&gt;")
					.append(originalRecipient)
					.append("'");
				
			}
			decoratedText.append(">");
			
			decoratedText.append(text);
			decoratedText.append("</span>");
		} else if (Message.PUBLIC.equals(recipient)) {
			decoratedText.append("<span class='chatTextPublic'>");
			decoratedText.append(text); 
			decoratedText.append("</span>");
		} else {
			decoratedText.append("<span class='chatText'>");
			decoratedText.append(text); 
			decoratedText.append("</span>");
		}

		return decoratedText.toString();
	}
	
	/**
	 * Orders by id first; messages created in the same millisecond are told apart by identity hash
	 * so a TreeSet keeps both instead of treating them as duplicates.
	 */
	public int compareTo(Object obj) {
		Message m = (Message)obj;
		if (id != m.getId()) {
			return id < m.getId() ? -1 : 1;
		}
		if (this == m) {
			return 0;
		}
		int a = System.identityHashCode(this);
		int b = System.identityHashCode(m);
		return a < b ? -1 : (a > b ? 1 : 0);
	}

}
