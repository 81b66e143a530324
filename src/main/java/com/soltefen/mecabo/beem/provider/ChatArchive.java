/*
 * Holds the with and start attributes of one chat element from a list reply;
 * getArchiveMessagesHistory takes these same two strings back to fetch that conversation.
 */
package com.soltefen.mecabo.beem.provider;

/** One archived conversation with a contact (XEP-0136), known by its start time. */
public class ChatArchive {
	private final String with;
	private final String start;

	public ChatArchive(String with, String start) {
		this.with = with;
		this.start = start;
	}

	public String getWith() {
		return with;
	}

	/** The XEP-0082 UTC time of the conversation's first message. */
	public String getStart() {
		return start;
	}
}
