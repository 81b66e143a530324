/*
 * Implements the AIDL facade on the service side: connection lifecycle, chat, roster and privacy
 * calls go to one XmppConnectionAdapter, and raw Smack packets go out through that adapter's
 * underlying Connection. It also loads vCards and caches their data. Nicknames go into a static
 * map shared by every instance, and first-seen avatar hashes go into the application's map. It
 * uploads a new avatar along with its SHA-1 hex, runs user searches and fetches archived messages,
 * caching them per contact. The constructor stores the newest instance in a static field, which
 * getXmppFacade returns, or null before any construction.
 */
package com.soltefen.mecabo.beem.service;

import android.os.RemoteException;
import android.util.Log;

import com.soltefen.mecabo.beem.provider.ArchiveMessageManager;
import com.soltefen.mecabo.beem.provider.ChatArchive;
import com.soltefen.mecabo.beem.provider.HistoryMessage;
import com.soltefen.mecabo.beem.service.aidl.IChatManager;
import com.soltefen.mecabo.beem.service.aidl.IPrivacyListManager;
import com.soltefen.mecabo.beem.service.aidl.IRoster;
import com.soltefen.mecabo.beem.service.aidl.IXmppConnection;
import com.soltefen.mecabo.beem.service.aidl.IXmppFacade;
import com.soltefen.mecabo.beem.utils.PresenceType;
import com.soltefen.mecabo.ui.BeemApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.search.UserSearchManager;

public class XmppFacade extends IXmppFacade.Stub {

	private final String TAG = "XmppFacade";
	
	private final XmppConnectionAdapter mConnexion;

	/**
	 * Overwritten by each constructor call, so it always refers to the most recently built facade.
	 */
	private static XmppFacade theXmppFacade;
	
	/**
	 * Static, so nicknames cached through one instance are visible to all; a later vCard load for
	 * the same jid replaces the earlier value, possibly with null.
	 */
	private static HashMap<String, String> nickNameMap = new HashMap<String, String>();
		
	/**
	 * Filled by getChatArchiveMessages with one entry per contact, and exposed directly, so
	 * callers share and may modify the same map.
	 */
	private final Map<String, List<HistoryMessage>> historyMsgMap = new HashMap<String, List<HistoryMessage>>();
		
	public XmppFacade(XmppConnectionAdapter connection) {
		theXmppFacade = this;
		mConnexion = connection;
	}

	public static XmppFacade getXmppFacade() {
		if (theXmppFacade == null) {
			return null;
		} else {
			return theXmppFacade;
		}
	}
	
	public Connection xmppcreation() {
		return mConnexion.getAdaptee();
	}
	
	public Map<String, List<HistoryMessage>> getHistoryMsgMap() {
		return historyMsgMap;
	}

	@Override
	public void changeStatus(int status, String msg) {
		mConnexion.changeStatus(status, msg);

	}

	@Override
	public void connectAsync() throws RemoteException {
		mConnexion.connectAsync();
	}

	@Override
	public void connectSync() throws RemoteException {
		mConnexion.connectSync();
	}

	@Override
	public IXmppConnection createConnection() throws RemoteException {
		return mConnexion;
	}

	@Override
	public void disconnect() throws RemoteException {
		mConnexion.disconnect();
	}

	@Override
	public IChatManager getChatManager() throws RemoteException {
		return mConnexion.getChatManager();
	}

	@Override
	public IRoster getRoster() throws RemoteException {
		return mConnexion.getRoster();
	}

	@Override
	public IPrivacyListManager getPrivacyListManager() {
		return mConnexion.getPrivacyListManager();
	}

	@Override
	public void sendPresencePacket(PresenceAdapter presence)
			throws RemoteException {
		// Only the type and recipient are copied from the adapter; any other presence data the
		// adapter holds is not carried into the packet.
		Presence packet = new Presence(PresenceType
				.getPresenceTypeFrom(presence.getType()));
		packet.setTo(presence.getTo());
		try {
			// Sent without a connected check, unlike sendMsg; a send failure is logged and not
			// reported to the remote caller.
			mConnexion.getAdaptee().sendPacket(packet);
		}catch(IllegalStateException e){
			Log.e(TAG, "IllegalStateException sendPresencePacket:" + e.getMessage());
			e.printStackTrace();
		}catch(Exception e){			
			Log.e(TAG, " Exception sendPresencePacket:" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void call(String tel) throws RemoteException {
	}
	

	public VCard getVcardByJid(String jabberId) throws RemoteException {
		// A fresh VCard is returned even when loading fails or there is no adapter, so callers get
		// an empty card rather than null.
		VCard vcard = new VCard();
		if (mConnexion != null) {
			try {
				vcard.load(mConnexion.getAdaptee(), jabberId);
				setNickName(jabberId, vcard.getNickName());
			} catch (XMPPException e) {
				Log.e(TAG, " >>> getVcardByJid()" + e);
			}
		}
		return vcard;
	}
	@Override
	public byte[] getVcardAvatar(String jabberId) throws RemoteException {

		byte[] bytes = null;
		VCard vcard = new VCard();
		try {
			if (mConnexion != null) {
				
				vcard.load(mConnexion.getAdaptee(), jabberId);
				
				String avatarHash = vcard.getAvatarHash();
				setNickName(jabberId, vcard.getNickName());
				
				// Only the first hash seen per jid is stored, so a contact's later avatar change
				// does not replace the cached hash here.
				if(avatarHash != null && !BeemApplication.getAvatarHashMap().containsKey(jabberId))
				{
					BeemApplication.getAvatarHashMap().put(jabberId,avatarHash);
					
				}
				bytes = vcard.getAvatar();
			}
		} catch (Exception e) {
				// Any failure, including a missing avatar path, yields null bytes.
				Log.e(TAG, " >>> getVcardAvatar()");
		}
		return bytes;
	}
	/**
	 * Emits two lowercase hex digits per byte, high nibble first; the do-while runs exactly twice
	 * because two_halfs is 0 then 1. Example: byte 0xAF (-81) gives (-81 >>> 4) & 0x0F = 10, which
	 * is 'a', then -81 & 0x0F = 15, which is 'f', so the result is "af".
	 */
	public String convertToHex(byte[] data) {
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) {
	        int halfbyte = (data[i] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do {
	            if ((0 <= halfbyte) && (halfbyte <= 9))
	                buf.append((char) ('0' + halfbyte));
	            else
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = data[i] & 0x0F;
	        } while(two_halfs++ < 1);
	    }
	    return buf.toString();
	}
	/**
	 * SHA-1 yields a 20-byte digest, so the returned string is always 40 hex characters.
	 */
	public String SHA1(byte[] image) throws NoSuchAlgorithmException, UnsupportedEncodingException {
	    MessageDigest md = MessageDigest.getInstance("SHA-1");
	    md.update(image, 0, image.length);
	    byte[] sha1hash = md.digest();
	    return convertToHex(sha1hash);
	}
	public void updateAvatar(byte[] bitmapdata)
	{
		VCard vCard = new VCard();
		try {
			// Loads the user's own card first so the save keeps its other fields and only the
			// avatar changes.
			vCard.load(mConnexion.getAdaptee());
			String imageHash = SHA1(bitmapdata);
			// The hash is recorded on the adapter before the save, so it is already set if the
			// save then throws.
			mConnexion.avatarHash=imageHash;
			vCard.setAvatar(bitmapdata,"image/png");
			vCard.save(mConnexion.getAdaptee());
		} catch (Exception e) {
			Log.i("Exception in updateAvatar", ""+e);
		}

	}
	public void setNickName(String jabberId, String nickName) {
		nickNameMap.put(jabberId, nickName);
	}
	
	public String getNickNameByJid(String jabberId) {
		return nickNameMap.get(jabberId);
	}
	/**
	 * The search form is fetched from the service before answering; Name and Email are switched on
	 * as the fields to match against the term, and any XMPPException propagates to the caller.
	 */
	public ReportedData searchBuddyDetails(String search) throws XMPPException{
		UserSearchManager usm = new UserSearchManager(mConnexion.getAdaptee());
		Form searchForm = usm.getSearchForm("search.im.chatservice.example");
		Form answerForm = searchForm.createAnswerForm();
		answerForm.setAnswer("Name", true);
	    answerForm.setAnswer("Email", true);
	    answerForm.setAnswer("search", search);

	    return usm.getSearchResults(answerForm,"search.im.chatservice.example");
	}
		
	  public List<HistoryMessage> getChatArchiveMessages(String with) {
		  ArchiveMessageManager amm = new ArchiveMessageManager(mConnexion.getAdaptee());
		  ArrayList<HistoryMessage> archiveHistoryList = new ArrayList<HistoryMessage>();
		  try {
			  Log.i( "XmppFacade.getChatArchiveMessages()", ">>>BEGIN" );
			  List<ChatArchive> archiveList = amm.getArchiveMessages(with);
			  
			  // only the messages of the last two archived conversations are loaded
			  int start = (archiveList.size() -2) > 0 ? (archiveList.size() -2) : 0;
			  
			  for (int i = start; i < archiveList.size(); i++) {
				  ChatArchive chat = archiveList.get(i);
				  ArrayList<HistoryMessage> tempList = amm.getArchiveMessagesHistory(with, chat.getStart());
				  for (HistoryMessage history : tempList) {
					  archiveHistoryList.add(history);
				  }
			  }
			  Log.i( "XmppFacade.getChatArchiveMessages()", ">>>END" );
		  } catch (XMPPException e) {
			e.printStackTrace();
		  } 
		  // Stored even after an exception, so the map may hold an empty or partly filled list for
		  // this contact.
		  historyMsgMap.put(with, archiveHistoryList);
		  return archiveHistoryList;
	  }
	  
	  public ArrayList<HistoryMessage> getArchiveMessagesHistory(String with, String start, int max) {
		  ArchiveMessageManager amm = new ArchiveMessageManager(mConnexion.getAdaptee());
		  ArrayList<HistoryMessage> archiveList = null;
		  try {
			  Log.i( "XmppFacade.getArchiveMessagesHistory()", ">>> BEGIN ....");
			  archiveList = amm.getArchiveMessagesHistory(with, start);
			  Log.i( "XmppFacade.getArchiveMessagesHistory()", ">>>END");
		  } catch (XMPPException e) {
			e.printStackTrace();
		  }
		  // Null when the archive request throws, so callers must check for it.
		  return archiveList;
	  }
	  public void sendMsg(org.jivesoftware.smack.packet.Message packet) {
			// When the connection is down the message is dropped silently, with no error or
			// queueing.
			if (mConnexion.getAdaptee().isConnected()) {
				try{
					mConnexion.getAdaptee().sendPacket(packet);
				}catch(IllegalStateException e){
					Log.e(TAG, "IllegalStateException sendMsg:" + e.getMessage());
					e.printStackTrace();
				}catch(Exception e){
					Log.e(TAG, " Exception sendMsg:" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	  
	  /**
	   * Sends the given presence unchanged; a failure is only logged, so the caller cannot tell
	   * whether the request went out.
	   */
	  public void sendAddContactPacket(Presence presence) {
		  try{
			  mConnexion.getAdaptee().sendPacket(presence);
		  }catch(IllegalStateException e){
			  Log.e(TAG, "IllegalStateException occur sendAddContactPacket" + e.getMessage());
			  e.printStackTrace();
		  }catch(Exception e){
			  Log.e(TAG, "Exception occur sendAddContactPacket" + e.getMessage());
			  e.printStackTrace();
		  }
	  }
	  
	  public void sendRosterPacket(RosterPacket rosterPacket) {
		  try{
			  mConnexion.getAdaptee().sendPacket(rosterPacket);
		  }catch(IllegalStateException e){
			  Log.e(TAG, "IllegalStateException occur sendRosterPacket" + e.getMessage());
			  e.printStackTrace();
		  }catch(Exception e){
			  Log.e(TAG, "Exception occur sendRosterPacket" + e.getMessage());
			  e.printStackTrace();
		  }
	  }
}
