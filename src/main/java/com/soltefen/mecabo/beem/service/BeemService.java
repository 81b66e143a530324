/*
 * On creation, reads the host, port, service name, login, password and resource from the default
 * shared preferences. It builds a Smack connection from them and wraps it in one
 * XmppConnectionAdapter and one XmppFacade. Every bind returns that same facade, and destroying
 * the service disconnects the connection. The code here never connects; connecting is left to the
 * adapter's connectSync or connectAsync.
 */
package com.soltefen.mecabo.beem.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

/** Builds the account's XMPP connection from the settings and hands out its facade. */
public class BeemService extends Service {
	public static final String LOGIN_KEY = "account_username";
	public static final String PASSWORD_KEY = "account_password";
	public static final String HOST_KEY = "account_server_host";
	public static final String PORT_KEY = "account_server_port";
	public static final String SERVICE_KEY = "account_service_name";
	public static final String RESOURCE_KEY = "account_resource";

	private XmppConnectionAdapter mConnection;
	private XmppFacade mBind;

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String service = settings.getString(SERVICE_KEY, "im.chatservice.example");
		// The host falls back to the service name, so with only a service name stored the client
		// connects to that domain on port 5222.
		ConnectionConfiguration config = new ConnectionConfiguration(settings.getString(HOST_KEY, service),
				Integer.parseInt(settings.getString(PORT_KEY, "5222")), service);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		mConnection = new XmppConnectionAdapter(new XMPPConnection(config), settings.getString(LOGIN_KEY, ""),
				settings.getString(PASSWORD_KEY, ""), settings.getString(RESOURCE_KEY, "Mecabo"));
		// The facade is built once here, so every client that binds shares this one connection.
		mBind = new XmppFacade(mConnection);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBind;
	}

	@Override
	public void onDestroy() {
		mConnection.disconnect();
		super.onDestroy();
	}
}
