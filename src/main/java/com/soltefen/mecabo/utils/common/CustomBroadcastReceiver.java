/*
 * Each connectivity broadcast recomputes the active network's type name and stores it in one
 * static field shared by all instances. getCurrentConnection reads that field back. getConnection
 * computes the same value on demand without touching the field.
 */
package com.soltefen.mecabo.utils.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by the screens for ConnectivityManager.CONNECTIVITY_ACTION; remembers the type name
 * of the current connection ("WIFI", "MOBILE"), or "" while offline or not yet known.
 */
public class CustomBroadcastReceiver extends BroadcastReceiver {
	private static String currentConnection = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's extras are not read; the state comes from ConnectivityManager.
		currentConnection = getConnection(context);
	}

	public static String getCurrentConnection() {
		return currentConnection;
	}

	/** The type name of the active connected network, or "" when there is none. */
	public static String getConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// An active network that is not yet connected also yields "".
		return info != null && info.isConnected() ? info.getTypeName() : "";
	}
}
