/*
 * Keeps an in-memory, per-recipient history of chat messages and parses the commands users send.
 * addMessage takes the text before the first colon as the recipient. It rejects missing, short or
 * unknown recipients with a one-message error list, and treats a clear word as a request to empty
 * the author's own history. Otherwise it files the message under the recipient and, for private
 * messages, an echo copy under the author. Each history is a synchronized set ordered by Message
 * id; getMessages merges it with the shared public set.
 */
package biz.raldanix.web.im;

import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Chat implements Serializable {

	private static final long serialVersionUID = -8710270640218808654L;

	/**
	 * Cap on each stored history; once a set grows past it, its lowest-id (oldest) messages are
	 * dropped, so with 15 the sixteenth add removes the first one.
	 */
	public static int MESSAGE_MAX_LIMIT = 15;
	
	//Map<recipient,Succession<Message>>
	private static Map<String, SortedSet<Message>> messagesMap = new ConcurrentHashMap<String, SortedSet<Message>>();
	protected static Log logger = LogFactory.getLog(Chat.class);
	
	public static Collection<Message> addMessage(String newMessage, String author) {
		boolean isError = false;
		SortedSet<Message> filteredMessages = null;

		if (newMessage != null && newMessage.trim().length() > 0) {		
			// Example: 'bob: hi' gives recipient 'bob'; text with no colon gives null.
			String recipient = (newMessage.indexOf(':') > -1 ? newMessage.substring(0, newMessage.indexOf(':')) : null);
			if (recipient != null && recipient.toLowerCase().matches("^(aan)|(pub)|(publique)|(tous)|(public)|(piblik)|(all)|(tout)$")) {
				recipient = Message.PUBLIC;
			}

			if (ConvertUtils.isBlank(recipient)) {
				isError = true;
				filteredMessages = new TreeSet<Message>();
				filteredMessages.add(new Message(Message.NO_RECIPIENT_SPECIFIED, author, author, isError));
			} else if (recipient.length() < 3 || recipient.indexOf(' ') > -1) {
				isError = true;
				filteredMessages = new TreeSet<Message>();
				filteredMessages.add(new Message(Message.INVALID_RECIPIENT, author, author, isError));		
			} else if (recipient.toLowerCase().matches("^(clear)|(efase)|(effacer)|([ée]facer)|(n[eé]toyer)$")) {
				Collection <Message> messages = messagesMap.get(author);
				if (messages != null) {
					messages.clear();
				}
			} else if (! (Message.PUBLIC.equals(recipient)) && ! App.isUserRegistered(recipient) ) {
				isError = true;
				filteredMessages = new TreeSet<Message>();
				filteredMessages.add(new Message(Message.INVALID_RECIPIENT, author, author, isError));
			} else {
				// Everything after the first colon is the body, so 'bob: a:b' passes ' a:b' to
				// stripBlanks.
				String messageText = newMessage.substring(newMessage.indexOf(':') + 1);
				messageText = ConvertUtils.stripBlanks(messageText);
				
				SortedSet<Message> messages;
				// Get-or-create runs under one lock on the map so two concurrent first messages to
				// one recipient cannot each install their own set and lose a message.
				synchronized (messagesMap) {
					messages = messagesMap.get(recipient);
					if (messages == null) {
						messages = Collections.synchronizedSortedSet(new TreeSet<Message>());
						messagesMap.put(recipient, messages);
					}
				}

				//add new message
				messages.add(new Message(messageText, recipient, author, isError));
				
				//trim messages to maximum allowed
				while (messages.size() > MESSAGE_MAX_LIMIT) {
					messages.remove(messages.first());
				}

				// Private messages also get a copy in the author's own history, addressed to the
				// author with the real recipient kept as originalRecipient; public and
				// self-addressed messages skip this since the author already sees them.
				if (!Message.PUBLIC.equals(recipient) && !recipient.equals(author)) {
					//add a message for the sender
					synchronized (messagesMap) {
						messages = messagesMap.get(author);
						if (messages == null) {
							messages = Collections.synchronizedSortedSet(new TreeSet<Message>());
							messagesMap.put(author, messages);
						}
					}
					
					//add new message
					messages.add(new Message(messageText, author, author, isError, recipient));
					
					//trim messages to maximum allowed
					while (messages.size() > MESSAGE_MAX_LIMIT) {
						messages.remove(messages.first());
					}
				}
			}
		}
		// On error the caller gets only the error notice; otherwise, including blank input and the
		// clear command, it gets the author's merged view.
		return isError ? filteredMessages : getMessages(author);
	}
	
	public static Collection<Message> getMessages(String recipient) {
		Collection<Message> messages = new TreeSet<Message>();

		Collection<Message> userMessages = messagesMap.get(recipient); //get synchronized collection
		Collection<Message> publicMessages = messagesMap.get(Message.PUBLIC); //get synchronized collection

		if (userMessages != null) {
			// Iterating a synchronizedSortedSet must hold its lock, as addAll does here; the
			// result is a fresh TreeSet, so callers never hold the stored sets.
			synchronized (userMessages) {
				messages.addAll(userMessages);
			}
		}
		if (publicMessages != null) {
			synchronized (publicMessages) {
				messages.addAll(publicMessages);
			}
		}

		return messages;
	}

	public static void clearMessages(String recipient) {
		messagesMap.remove(recipient);
	}

}
