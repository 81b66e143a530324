/*
 * Drives the facade against the in-memory XmppServer with bob logged in as a plain Smack client,
 * so each effect can be checked from the other end of the wire. setUp builds a fresh server with
 * three accounts, binds the facade as alice and gives bob a collector that keeps every packet he
 * gets. Most tests call connectSync, act through the facade, then read the outcome from bobSees,
 * from the server's stored vCards, search results or archives, or from the facade's getters. The
 * helper next throws away packets of other kinds while it looks, so assertions depend on the order
 * in which bob receives packets.
 */
package com.soltefen.mecabo.beem.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.soltefen.mecabo.Host;
import com.soltefen.mecabo.beem.provider.ArchiveMessageManager;
import com.soltefen.mecabo.beem.provider.HistoryMessage;
import com.soltefen.mecabo.beem.utils.PresenceType;
import com.soltefen.mecabo.ui.BeemApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xmpp.XmppServer;

/** The facade that BeemService hands out, logged in as alice, with bob as the peer on plain Smack. */
@RunWith(RobolectricTestRunner.class)
public class XmppFacadeTest {
    private static final String DOMAIN = "im.chatservice.example";
    private static final String ALICE = "alice@" + DOMAIN;
    private static final String BOB = "bob@" + DOMAIN;
    private XmppServer server;
    private XmppFacade facade;
    private XMPPConnection bob;
    private PacketCollector bobSees;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server socket take any free port, which is read back through getPort;
        // carol is used only by the search test, which logs her in itself.
        server = new XmppServer(0, DOMAIN, "alice:secret", "bob:secret", "carol:secret");
        facade = Host.bindService(server.getPort(), "alice", "secret");
        bob = login("bob");
        // A null filter makes the collector accept every packet bob receives, which is why tests
        // read through next and skip the kinds they don't want.
        bobSees = bob.createPacketCollector(null);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server only stops it accepting new connections, so both clients are
        // disconnected first to end their own sessions.
        facade.disconnect();
        bob.disconnect();
        server.close();
    }

    private XMPPConnection login(String user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, "secret", "peer");
        return connection;
    }

    /** The next packet of that kind that the collector gets, or null after five seconds. */
    private static <T extends Packet> T next(PacketCollector collector, Class<T> kind) {
        // nextResult gives null once five seconds pass with nothing queued, which ends the loop; a
        // call that finds nothing always costs the full five seconds.
        for (Packet p = collector.nextResult(5000); p != null; p = collector.nextResult(5000)) {
            if (kind.isInstance(p)) {
                return kind.cast(p);
            }
        }
        return null;
    }

    @Test
    public void logsInAndTheStatusReachesTheContact() throws Exception {
        facade.connectSync();
        // The stub builds the full JID from the resource the client sends, so this checks that the
        // facade logs in with resource Mecabo.
        assertEquals(ALICE + "/Mecabo", facade.xmppcreation().getUser());
        // The stub broadcasts a presence with no to address to every JID in the sender's roster,
        // so bob is added first or the away status would reach nobody.
        RosterPacket roster = new RosterPacket();
        roster.setType(IQ.Type.SET);
        roster.addRosterItem(new RosterPacket.Item(BOB, "Bob"));
        facade.sendRosterPacket(roster);
        // changeStatus takes the mode as its Presence.Mode ordinal, not the enum.
        facade.changeStatus(Presence.Mode.away.ordinal(), "at lunch");
        Presence status = next(bobSees, Presence.class);
        assertEquals(Presence.Mode.away, status.getMode());
        assertEquals("at lunch", status.getStatus());
        facade.disconnect();
        assertFalse(facade.xmppcreation().isConnected());
    }

    @Test
    public void aWrongPasswordLeavesItLoggedOut() throws Exception {
        // The stub answers the wrong password with 401 not-authorized; connectSync is expected to
        // return rather than throw, leaving the connection unauthenticated.
        XmppFacade wrong = Host.bindService(server.getPort(), "alice", "guess");
        wrong.connectSync();
        assertFalse(wrong.xmppcreation().isAuthenticated());
    }

    @Test
    public void connectAsyncLogsInInTheBackground() throws Exception {
        facade.connectAsync();
        // Polls every 100 ms for at most 100 rounds, so the background login has about ten seconds
        // before the assertion fails.
        for (int i = 0; i < 100 && !facade.xmppcreation().isAuthenticated(); i++) {
            Thread.sleep(100);
        }
        assertTrue(facade.xmppcreation().isAuthenticated());
    }

    @Test
    public void handsOutTheConnectionsParts() throws Exception {
        facade.connectSync();
        XmppConnectionAdapter connection = (XmppConnectionAdapter) facade.createConnection();
        assertTrue(connection.getAdaptee().isAuthenticated());
        // Identity checks show each getter wraps the logged-in connection's own Smack manager, not
        // a new one.
        assertSame(connection.getAdaptee().getChatManager(), ((XmppConnectionAdapter.ChatManagerAdapter) facade.getChatManager()).mAdaptee);
        assertSame(connection.getAdaptee().getRoster(), ((XmppConnectionAdapter.RosterAdapter) facade.getRoster()).mAdaptee);
        assertSame(PrivacyListManager.getInstanceFor(connection.getAdaptee()),
                ((XmppConnectionAdapter.PrivacyListManagerAdapter) facade.getPrivacyListManager()).mAdaptee);
    }

    @Test
    public void packetsReachThePeer() throws Exception {
        facade.connectSync();
        // A presence with a to address is routed by the stub to bob alone, so it needs no roster
        // entry.
        facade.sendPresencePacket(new PresenceAdapter(PresenceType.SUBSCRIBE, BOB));
        assertEquals(Presence.Type.subscribe, next(bobSees, Presence.class).getType());
        Presence request = new Presence(Presence.Type.subscribed);
        request.setTo(BOB);
        facade.sendAddContactPacket(request);
        assertEquals(Presence.Type.subscribed, next(bobSees, Presence.class).getType());
        Message message = new Message(BOB, Message.Type.chat);
        message.setBody("hello");
        facade.sendMsg(message);
        Message got = next(bobSees, Message.class);
        assertEquals("hello", got.getBody());
        // The server overwrites from with alice's full JID, Mecabo resource included.
        assertEquals(ALICE + "/Mecabo", got.getFrom());
        facade.disconnect();
        // After disconnect the message must not arrive; next waits out its five seconds before
        // giving null.
        facade.sendMsg(message);
        assertNull(next(bobSees, Message.class));
    }

    @Test
    public void avatarsAndNicknamesComeFromTheVCards() throws Exception {
        facade.connectSync();
        byte[] avatar = {1, 2, 3, 4};
        facade.updateAvatar(avatar);
        // The hash kept on the adapter must equal the facade's SHA1 of the same bytes {1, 2, 3,
        // 4}.
        assertEquals(facade.SHA1(avatar), ((XmppConnectionAdapter) facade.createConnection()).avatarHash);
        VCard aliceCard = new VCard();
        // bob reads alice's card from the server, so updateAvatar must have stored it there.
        aliceCard.load(bob, ALICE);
        assertArrayEquals(avatar, aliceCard.getAvatar());

        VCard bobCard = new VCard();
        bobCard.setNickName("Bobby");
        bobCard.setAvatar(new byte[] {9, 9}, "image/png");
        bobCard.save(bob);
        assertArrayEquals(new byte[] {9, 9}, facade.getVcardAvatar(BOB));
        assertEquals("Bobby", facade.getNickNameByJid(BOB));
        // Changing bob's card after the first reads checks that nickname, vCard and avatar are
        // fetched again rather than kept.
        bobCard.setNickName("Robert");
        bobCard.setAvatar(new byte[] {7}, "image/png");
        bobCard.save(bob);
        assertEquals("Robert", facade.getVcardByJid(BOB).getNickName());
        assertEquals("Robert", facade.getNickNameByJid(BOB));
        assertArrayEquals(new byte[] {7}, facade.getVcardAvatar(BOB));
        // the first hash seen for a JID stays
        assertEquals(facade.SHA1(new byte[] {9, 9}), BeemApplication.getAvatarHashMap().get(BOB));
    }

    @Test
    public void searchFindsAccountsByNameOrEmail() throws Exception {
        facade.connectSync();
        // The stub files a vCard under the bare JID of the connection that sets it, so each card
        // is saved through its owner's connection.
        saveCard(facade.xmppcreation(), "Alice Archer", "alice@mail.example");
        saveCard(bob, "Bob", "bob.archer@mail.example");
        XMPPConnection carol = login("carol");
        saveCard(carol, "Carol Smith", "carol@mail.example");
        carol.disconnect();
        List<String> found = new ArrayList<String>();
        for (Iterator<ReportedData.Row> rows = facade.searchBuddyDetails("ARCHER").getRows(); rows.hasNext(); ) {
            found.add(rows.next().getValues("jid").next().toString());
        }
        // Rows follow the stub's account order, alice then bob, as passed to its constructor.
        assertEquals(List.of(ALICE, BOB), found);
        assertFalse(facade.searchBuddyDetails("nobody").getRows().hasNext());
    }

    private static void saveCard(Connection owner, String fullName, String email) throws Exception {
        VCard card = new VCard();
        card.setField("FN", fullName);
        card.setEmailHome(email);
        card.save(owner);
    }

    @Test
    public void archiveGivesTheLastTwoConversations() throws Exception {
        facade.connectSync();
        // Each message is awaited on the receiving side before the next is sent, so the archive
        // keeps the talk order although alice and bob write on different connections.
        PacketCollector aliceSees = facade.xmppcreation().createPacketCollector(new PacketTypeFilter(Message.class));
        // Rows are {thread, sender (a is alice, b is bob), body}; three threads give three
        // archived conversations with bob, t1 oldest.
        String[][] talk = {{"t1", "a", "one"}, {"t1", "b", "two"}, {"t2", "a", "three"}, {"t3", "a", "four"}, {"t3", "b", "five"}};
        for (String[] line : talk) {
            Message m = new Message(line[1].equals("a") ? BOB : ALICE, Message.Type.chat);
            m.setThread(line[0]);
            m.setBody(line[2]);
            if (line[1].equals("a")) {
                facade.sendMsg(m);
                next(bobSees, Message.class);
            } else {
                bob.sendPacket(m);
                next(aliceSees, Message.class);
            }
        }
        List<String> last = new ArrayList<String>();
        for (HistoryMessage h : facade.getChatArchiveMessages(BOB)) {
            last.add(h.getFrom() + ":" + h.getBody());
        }
        // Only the last two conversations come back, t2 then t3, with all their messages in order.
        assertEquals(List.of(ALICE + ":three", ALICE + ":four", BOB + ":five"), last);
        assertEquals(3, facade.getHistoryMsgMap().get(BOB).size());

        // The stub lists conversations oldest first, so item 0 is t1 and its start string
        // retrieves it.
        String first = new ArchiveMessageManager(facade.xmppcreation()).getArchiveMessages(BOB).get(0).getStart();
        List<HistoryMessage> history = facade.getArchiveMessagesHistory(BOB, first, 0);
        assertEquals("one", history.get(0).getBody());
        assertEquals(BOB, history.get(1).getFrom());
        assertEquals("two", history.get(1).getBody());
        // A start matching no conversation draws 404 item-not-found from the stub, which the
        // facade turns into null.
        assertNull(facade.getArchiveMessagesHistory(BOB, "2000-01-01T00:00:00.000Z", 0));
    }
}
