/*
 * Fixed int codes for the seven Smack presence types, so a type can travel as a plain int;
 * getPresenceTypeFrom turns a code back by index.
 */
package com.soltefen.mecabo.beem.utils;

import org.jivesoftware.smack.packet.Presence;

/** The int codes that carry a Smack presence type across AIDL. */
public final class PresenceType {
	public static final int AVAILABLE = 0;
	public static final int UNAVAILABLE = 1;
	public static final int SUBSCRIBE = 2;
	public static final int SUBSCRIBED = 3;
	public static final int UNSUBSCRIBE = 4;
	public static final int UNSUBSCRIBED = 5;
	public static final int ERROR = 6;

	private PresenceType() {
	}

	/** The codes follow the order of Presence.Type. */
	public static Presence.Type getPresenceTypeFrom(int type) {
		// Indexing values() means code 3 gives the fourth type, and a code outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException.
		return Presence.Type.values()[type];
	}
}
