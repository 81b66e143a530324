/*
 * Fetches the server's message archive over IQ and turns the replies into plain value objects. The
 * static block registers one parser for both reply roots: list for a conversation list, and chat
 * for a retrieve reply. Because of that, every reply that reaches query is already an ArchiveIQ.
 * The query method sends the get, waits on a collector keyed to the request's packet id, and turns
 * a timeout or an error into XMPPException. The parser keeps only raw strings, so
 * getArchiveMessagesHistory does all the date and number parsing when it builds HistoryMessage
 * objects.
 */
package com.soltefen.mecabo.beem.provider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the server's chat archive (XEP-0136, urn:xmpp:archive): the conversations with a contact,
 * and the messages of one of them.
 */
public class ArchiveMessageManager {
	private static final String NAMESPACE = "urn:xmpp:archive";

	static {
		// The registration is process-wide and runs when the class is first loaded, so it is in
		// place before any query can send.
		ProviderManager.getInstance().addIQProvider("list", NAMESPACE, new Provider());
		ProviderManager.getInstance().addIQProvider("chat", NAMESPACE, new Provider());
	}

	private final Connection mConnection;

	public ArchiveMessageManager(Connection connection) {
		mConnection = connection;
	}

	/** The archived conversations with that contact, oldest first. */
	public List<ChatArchive> getArchiveMessages(String with) throws XMPPException {
		// The contact is escaped because it goes inside a single-quoted attribute; the ChatArchive
		// list comes back in the order the parser met the chat elements.
		return query("<list xmlns='" + NAMESPACE + "' with='" + StringUtils.escapeForXML(with) + "'/>").chats;
	}

	/** The messages of the conversation with that contact that began at start. */
	public ArrayList<HistoryMessage> getArchiveMessagesHistory(String with, String start) throws XMPPException {
		ArchiveIQ reply = query("<retrieve xmlns='" + NAMESPACE + "' with='" + StringUtils.escapeForXML(with)
				+ "' start='" + StringUtils.escapeForXML(start) + "'/>");
		// Sent messages are credited to the account's bare JID, which is the user without its
		// /resource part, so they match the bare form used for the contact.
		String owner = StringUtils.parseBareAddress(mConnection.getUser());
		ArrayList<HistoryMessage> messages = new ArrayList<HistoryMessage>();
		try {
			// The parsing stays inside the try, so a missing start, a bad date or a non-numeric
			// secs all become one XMPPException; for example, a start of 10:00:00Z with secs "90"
			// gives 10:01:30.
			long begin = StringUtils.parseXEP0082Date(reply.start).getTime();
			for (String[] entry : reply.entries) {
				// "to" is a message the owner sent, "from" one received; secs count from the start.
				String from = "to".equals(entry[0]) ? owner : StringUtils.parseBareAddress(reply.with);
				// The product is computed in long arithmetic, so large second offsets do not
				// overflow int before they are added to the start.
				messages.add(new HistoryMessage(from, entry[2], new Date(begin + 1000 * Long.parseLong(entry[1]))));
			}
		} catch (Exception e) {
			throw new XMPPException("Unreadable archive reply: " + e);
		}
		return messages;
	}

	/** Sends an IQ get with that child and waits for the reply with the same packet id. */
	private ArchiveIQ query(final String childXml) throws XMPPException {
		IQ request = new IQ() {
			@Override
			public String getChildElementXML() {
				return childXml;
			}
		};
		// The collector is made before sending so that a fast reply cannot arrive unseen.
		PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		mConnection.sendPacket(request);
		// nextResult returns null once the reply timeout passes, and the null check below turns
		// that into an exception.
		IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelling unregisters the collector on every path, including a timeout, so collectors
		// do not pile up on the connection.
		collector.cancel();
		if (reply == null) {
			throw new XMPPException("No response from the server.");
		}
		if (reply.getType() == IQ.Type.ERROR) {
			throw new XMPPException(reply.getError());
		}
		// Any non-error reply is cast on the strength of the static registration.
		return (ArchiveIQ) reply;
	}

	/** A list or retrieve reply: the conversations, or one conversation's entries {to|from, secs, body}. */
	private static class ArchiveIQ extends IQ {
		/**
		 * A list reply fills only chats and a retrieve reply fills only entries; with and start
		 * are the root's attributes and stay null where the root lacks them.
		 */
		final List<ChatArchive> chats = new ArrayList<ChatArchive>();
		final List<String[]> entries = new ArrayList<String[]>();
		String with;
		String start;

		@Override
		public String getChildElementXML() {
			// The parser is the only code that builds this IQ, and it is never sent.
			return null;
		}
	}

	private static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			ArchiveIQ iq = new ArchiveIQ();
			iq.with = parser.getAttributeValue("", "with");
			iq.start = parser.getAttributeValue("", "start");
			// This is the root element's depth; the loop stops at the root's own end tag, so
			// nested elements with any names are walked past.
			int depth = parser.getDepth();
			String[] entry = null;
			int event = parser.next();
			while (event != XmlPullParser.END_TAG || parser.getDepth() != depth) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("chat".equals(name)) {
						iq.chats.add(new ChatArchive(parser.getAttributeValue("", "with"), parser.getAttributeValue("", "start")));
					} else if ("to".equals(name) || "from".equals(name)) {
						// A to or from element opens an entry whose body is filled in later, so an
						// entry without a body is never added.
						entry = new String[] {name, parser.getAttributeValue("", "secs"), null};
					} else if ("body".equals(name) && entry != null) {
						// nextText leaves the parser on the body's end tag, so the next() call
						// below carries on after the body.
						entry[2] = parser.nextText();
						iq.entries.add(entry);
					}
				}
				event = parser.next();
			}
			return iq;
		}
	}
}
