package com.soltefen.mecabo.beem.service.aidl;

import com.soltefen.mecabo.beem.service.aidl.IChatManager;
import com.soltefen.mecabo.beem.service.aidl.IPrivacyListManager;
import com.soltefen.mecabo.beem.service.aidl.IRoster;
import com.soltefen.mecabo.beem.service.aidl.IXmppConnection;
import com.soltefen.mecabo.beem.service.PresenceAdapter;

/** The app's facade to its XMPP connection, handed out by BeemService. */
interface IXmppFacade {
	void changeStatus(int status, String msg);
	void connectAsync();
	void connectSync();
	IXmppConnection createConnection();
	void disconnect();
	IChatManager getChatManager();
	IRoster getRoster();
	IPrivacyListManager getPrivacyListManager();
	void sendPresencePacket(in PresenceAdapter presence);
	void call(String tel);
	byte[] getVcardAvatar(String jabberId);
}
