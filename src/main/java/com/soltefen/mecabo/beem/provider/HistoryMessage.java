/*
 * Value built by getArchiveMessagesHistory. The sender is the account for sent messages and the
 * contact for received ones, and the time is the conversation start plus the entry's offset.
 */
package com.soltefen.mecabo.beem.provider;

import java.util.Date;

/** One archived message: who sent it (bare JID), its body and when. */
public class HistoryMessage {
	private final String from;
	private final String body;
	private final Date time;

	public HistoryMessage(String from, String body, Date time) {
		this.from = from;
		this.body = body;
		this.time = time;
	}

	public String getFrom() {
		return from;
	}

	public String getBody() {
		return body;
	}

	public Date getTime() {
		return time;
	}
}
