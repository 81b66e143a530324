/*
 * Wraps one Smack XMPPConnection as the IXmppConnection binder, keeping the credentials and
 * resource it was built with. connectSync does only the steps still missing, so a repeated call
 * after success does nothing. connectAsync runs the same steps on a new thread. The manager
 * getters wrap Smack's managers in thin binder stubs and make a new wrapper on every call.
 */
package com.soltefen.mecabo.beem.service;

import android.util.Log;

import com.soltefen.mecabo.beem.service.aidl.IChatManager;
import com.soltefen.mecabo.beem.service.aidl.IPrivacyListManager;
import com.soltefen.mecabo.beem.service.aidl.IRoster;
import com.soltefen.mecabo.beem.service.aidl.IXmppConnection;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/** The account's connection, as the facade hands it out. */
public class XmppConnectionAdapter extends IXmppConnection.Stub {
	private static final String TAG = "XmppConnectionAdapter";
	private final XMPPConnection mAdaptee;
	private final String mLogin;
	private final String mPassword;
	private final String mResource;

	/** SHA-1 hex hash of the avatar last saved in the account's vCard. */
	public String avatarHash;

	public XmppConnectionAdapter(XMPPConnection con, String login, String password, String resource) {
		mAdaptee = con;
		mLogin = login;
		mPassword = password;
		mResource = resource;
	}

	public XMPPConnection getAdaptee() {
		return mAdaptee;
	}

	/** Connects if not yet connected, then logs in; a failure is logged and leaves it unauthenticated. */
	public void connectSync() {
		try {
			// Connecting has to come before login, and each guard skips a step that is already
			// done.
			if (!mAdaptee.isConnected()) {
				mAdaptee.connect();
			}
			if (!mAdaptee.isAuthenticated()) {
				mAdaptee.login(mLogin, mPassword, mResource);
			}
		} catch (XMPPException e) {
			// Only the log records a failure, so callers learn the outcome from the connection's
			// isAuthenticated.
			Log.e(TAG, "connectSync: " + e);
		}
	}

	public void connectAsync() {
		// Returns at once, and each call starts its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectSync();
			}
		}).start();
	}

	public void disconnect() {
		mAdaptee.disconnect();
	}

	/** Sends an available presence; status is a Presence.Mode ordinal (chat 0 ... dnd 4). */
	public void changeStatus(int status, String msg) {
		// The priority is 0, and status indexes Presence.Mode.values(), so 2 gives away and any
		// value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		mAdaptee.sendPacket(new Presence(Presence.Type.available, msg, 0, Presence.Mode.values()[status]));
	}

	public IChatManager getChatManager() {
		// Each call makes a new binder object over the same Smack manager.
		return new ChatManagerAdapter(mAdaptee.getChatManager());
	}

	public IRoster getRoster() {
		return new RosterAdapter(mAdaptee.getRoster());
	}

	public IPrivacyListManager getPrivacyListManager() {
		// getInstanceFor gives the privacy manager tied to this connection.
		return new PrivacyListManagerAdapter(PrivacyListManager.getInstanceFor(mAdaptee));
	}

	static class ChatManagerAdapter extends IChatManager.Stub {
		final ChatManager mAdaptee;

		ChatManagerAdapter(ChatManager chatManager) {
			mAdaptee = chatManager;
		}
	}

	static class RosterAdapter extends IRoster.Stub {
		final Roster mAdaptee;

		RosterAdapter(Roster roster) {
			mAdaptee = roster;
		}
	}

	static class PrivacyListManagerAdapter extends IPrivacyListManager.Stub {
		final PrivacyListManager mAdaptee;

		PrivacyListManagerAdapter(PrivacyListManager privacyListManager) {
			mAdaptee = privacyListManager;
		}
	}
}
