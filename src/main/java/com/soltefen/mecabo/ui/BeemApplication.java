/*
 * Holds one process-wide map from contact JID to avatar hash. The getter hands out the map itself
 * rather than a copy, so every caller reads and changes the same instance.
 */
package com.soltefen.mecabo.ui;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class BeemApplication extends Application {
	/** JID to the hash of the avatar first read from that contact's vCard. */
	private static final Map<String, String> avatarHashMap = new HashMap<String, String>();

	public static Map<String, String> getAvatarHashMap() {
		return avatarHashMap;
	}
}
