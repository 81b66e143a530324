/*
 * Static helpers for the screens: display metrics, a configured HTTP client, the timeout alert,
 * and whole-degree temperature conversions.
 */
package com.soltefen.mecabo.utils.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.DisplayMetrics;

import java.net.ProxySelector;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;

import com.soltefen.mecabo.R;

public class UConnectUtils {
	/**
	 * Fifteen seconds, used both to open a connection and to wait for data.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/** Connect and read timeouts; requests go through the JVM's proxy setting, if any. */
	public static HttpClient getHttpclient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MILLIS);
		// ProxySelector.getDefault follows the http.proxyHost and http.proxyPort properties, which
		// is how the tests route requests to their stub.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
				client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		return client;
	}

	public static void showTimeoutAlert(Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.timeout_message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Whole degrees as text: 20 gives "68". */
	public static String convertCelsiusToFahrenheit(float celsius) {
		// Float arithmetic, then Math.round: 3 gives 37.4, shown as "37", and -2 gives 28.4, shown
		// as "28".
		return String.valueOf(Math.round(celsius * 9 / 5 + 32));
	}

	/** Whole degrees as text: 68 gives "20". */
	public static String convertFahrenheitToCelsius(float fahrenheit) {
		// Rounds to the nearest whole degree: 37 gives 2.78, shown as "3".
		return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9));
	}
}
