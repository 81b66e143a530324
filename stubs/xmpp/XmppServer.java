/*
 * Stand-in for the XMPP server that the app's service talks to, which can't be had here (Debian's
 * servers lack the user search service and XEP-0136 archiving that the facade uses). In memory,
 * JDK only, no TLS and no SASL: clients log in with jabber:iq:auth (XEP-0078). It keeps rosters,
 * routes presence and messages, stores vCards, answers user searches (XEP-0055) at search.DOMAIN
 * and archives every message between two accounts (XEP-0136, urn:xmpp:archive).
 * java stubs/xmpp/XmppServer.java PORT DOMAIN user:password ...
 */
package xmpp;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class XmppServer implements Closeable {
    private static final DateTimeFormatter XEP0082 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private final ServerSocket server;
    private final String domain;
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, List<Session>> sessions = new HashMap<>();
    private final Map<String, Map<String, El>> rosters = new HashMap<>();
    private final Map<String, El> vcards = new HashMap<>();
    /** owner's bare JID to its conversations, oldest first */
    private final Map<String, List<Conversation>> archives = new HashMap<>();

    public XmppServer(int port, String domain, String... accounts) throws IOException {
        this.domain = domain;
        for (String account : accounts) {
            String[] a = account.split(":", 2);
            passwords.put(a[0], a[1]);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    new Thread(new Session(server.accept())).start();
                }
            } catch (IOException closed) {
                // the server was closed
            }
        }).start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        XmppServer s = new XmppServer(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("XMPP stub for " + args[1] + " on 127.0.0.1:" + s.getPort());
    }

    private static String bare(String jid) {
        return jid == null ? null : jid.replaceFirst("/.*", "");
    }

    /** One stanza, or a part of one, as read: xmlns stays an attribute. */
    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Object> kids = new ArrayList<>();

        El(String name) {
            this.name = name;
        }

        El attr(String key, String value) {
            if (value != null) {
                attrs.put(key, value);
            }
            return this;
        }

        El add(Object kid) {
            kids.add(kid);
            return this;
        }

        El child(String childName) {
            for (Object kid : kids) {
                if (kid instanceof El && ((El) kid).name.equals(childName)) {
                    return (El) kid;
                }
            }
            return null;
        }

        List<El> children() {
            List<El> children = new ArrayList<>();
            for (Object kid : kids) {
                if (kid instanceof El) {
                    children.add((El) kid);
                }
            }
            return children;
        }

        String text() {
            StringBuilder b = new StringBuilder();
            for (Object kid : kids) {
                if (kid instanceof String) {
                    b.append(kid);
                }
            }
            return b.toString();
        }

        /** The text of the child at that path, or "" where there is none. */
        String text(String... path) {
            El e = this;
            for (String step : path) {
                e = e == null ? null : e.child(step);
            }
            return e == null ? "" : e.text();
        }

        static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
                    .replace("\"", "&quot;");
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("<").append(name);
            attrs.forEach((k, v) -> b.append(' ').append(k).append("='").append(escape(v)).append('\''));
            if (kids.isEmpty()) {
                return b.append("/>").toString();
            }
            b.append('>');
            for (Object kid : kids) {
                b.append(kid instanceof El ? kid.toString() : escape((String) kid));
            }
            return b.append("</").append(name).append('>').toString();
        }

        static El read(XMLStreamReader r) throws Exception {
            El e = new El(r.getLocalName());
            for (int i = 0; i < r.getAttributeCount(); i++) {
                e.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
            }
            while (true) {
                int event = r.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    e.add(read(r));
                } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                    e.add(r.getText());
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    return e;
                }
            }
        }
    }

    private final class Session implements Runnable {
        private final Socket socket;
        private Writer out;
        private String jid;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(Object xml) {
            try {
                out.write(xml.toString());
                out.flush();
            } catch (IOException gone) {
                // the reader ends the session
            }
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                XMLInputFactory factory = XMLInputFactory.newInstance();
                factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                XMLStreamReader r = factory.createXMLStreamReader(s.getInputStream(), "UTF-8");
                while (r.hasNext()) {
                    int event = r.next();
                    if (event == XMLStreamConstants.START_ELEMENT && r.getLocalName().equals("stream:stream")) {
                        send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream="
                                + "'http://etherx.jabber.org/streams' id='" + Integer.toHexString(hashCode())
                                + "' from='" + domain + "' version='1.0'><stream:features>"
                                + "<auth xmlns='http://jabber.org/features/iq-auth'/></stream:features>");
                    } else if (event == XMLStreamConstants.START_ELEMENT) {
                        El stanza = El.read(r);
                        synchronized (XmppServer.this) {
                            handle(this, stanza);
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        send("</stream:stream>");
                        break;
                    }
                }
            } catch (Exception gone) {
                // the client went away
            } finally {
                synchronized (XmppServer.this) {
                    // When a session ends it is only dropped from sessions; unlike an RFC 6121
                    // server, this stub sends no unavailable presence to the user's contacts.
                    if (jid != null) {
                        sessions.get(bare(jid)).remove(this);
                    }
                }
            }
        }
    }

    /** A conversation as archived for its owner: entries are {to|from, secs, body}. */
    private static final class Conversation {
        final String with;
        final String thread;
        final long start;
        final List<String[]> entries = new ArrayList<>();

        Conversation(String with, String thread, long start) {
            this.with = with;
            this.thread = thread;
            this.start = start;
        }
    }

    private void handle(Session s, El stanza) {
        // Before login every stanza but an iq with a query child is ignored, and such an iq is
        // handled as jabber:iq:auth whatever its namespace.
        if (s.jid == null) {
            if (stanza.name.equals("iq") && stanza.child("query") != null) {
                auth(s, stanza);
            }
            return;
        }
        String to = stanza.attrs.get("to");
        stanza.attrs.put("from", s.jid);
        if (stanza.name.equals("message")) {
            archive(bare(s.jid), bare(to), stanza);
            route(to, stanza);
        } else if (stanza.name.equals("presence") && to == null) {
            // Broadcast presence goes to every JID in the roster whatever its subscription, where
            // an RFC 6121 server sends it only to contacts with subscription from or both.
            for (String contact : roster(bare(s.jid)).keySet()) {
                route(contact, stanza);
            }
        } else if (stanza.name.equals("presence")) {
            route(to, stanza);
        } else if (stanza.name.equals("iq")) {
            iq(s, stanza);
        }
    }

    /** Sends to that full JID's session, or to every session of that bare JID. */
    private void route(String to, El stanza) {
        // A stanza for an account with no session is dropped without a reply here, whereas an RFC
        // 6121 server stores or bounces a chat message for an offline user.
        for (Session target : sessions.getOrDefault(bare(to), List.of())) {
            if (to.equals(bare(to)) || to.equals(target.jid)) {
                target.send(stanza);
            }
        }
    }

    private Map<String, El> roster(String owner) {
        return rosters.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    private static El reply(El request, String type) {
        return new El("iq").attr("type", type).attr("id", request.attrs.get("id"))
                .attr("to", request.attrs.get("from")).attr("from", request.attrs.get("to"));
    }

    private static El error(El request, String code, String type, String condition) {
        El error = new El("error").attr("code", code).attr("type", type)
                .add(new El(condition).attr("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas"));
        return reply(request, "error").add(request.children().isEmpty() ? "" : request.children().get(0)).add(error);
    }

    private void auth(Session s, El iq) {
        El query = iq.child("query");
        String user = query.text("username");
        if ("get".equals(iq.attrs.get("type"))) {
            s.send(reply(iq, "result").add(new El("query").attr("xmlns", "jabber:iq:auth")
                    .add(new El("username").add(user)).add(new El("password")).add(new El("resource"))));
        } else if (passwords.containsKey(user) && passwords.get(user).equals(query.text("password"))) {
            // An empty resource is accepted, leaving the JID ending in a slash, though XEP-0078
            // requires the resource field.
            s.jid = user + "@" + domain + "/" + query.text("resource");
            sessions.computeIfAbsent(bare(s.jid), k -> new ArrayList<>()).add(s);
            s.send(reply(iq, "result").attr("to", s.jid));
        } else {
            s.send(error(iq, "401", "auth", "not-authorized"));
        }
    }

    private void iq(Session s, El iq) {
        String type = iq.attrs.get("type");
        List<El> children = iq.children();
        // IQs are always answered by this stub itself and result or error IQs are dropped; an RFC
        // 6120 server instead forwards an IQ addressed to another user's full JID.
        if (!("get".equals(type) || "set".equals(type)) || children.isEmpty()) {
            return;
        }
        El query = children.get(0);
        String ns = query.attrs.getOrDefault("xmlns", "");
        String owner = bare(s.jid);
        String to = iq.attrs.get("to");
        if (ns.equals("jabber:iq:roster")) {
            El result = new El("query").attr("xmlns", ns);
            if (type.equals("set")) {
                El push = new El("iq").attr("type", "set").attr("id", "push" + System.nanoTime()).add(query);
                // Every item of a roster set is applied as given, with no subscription handling,
                // while RFC 6121 allows exactly one item per set.
                for (El item : query.children()) {
                    if ("remove".equals(item.attrs.get("subscription"))) {
                        roster(owner).remove(item.attrs.get("jid"));
                    } else {
                        roster(owner).put(item.attrs.get("jid"), item);
                    }
                }
                s.send(reply(iq, "result"));
                route(owner, push);
                return;
            }
            roster(owner).values().forEach(result::add);
            s.send(reply(iq, "result").add(result));
        } else if (ns.equals("vcard-temp") && type.equals("set")) {
            vcards.put(owner, query);
            s.send(reply(iq, "result"));
        } else if (ns.equals("vcard-temp")) {
            El vcard = vcards.get(to == null ? owner : bare(to));
            s.send(reply(iq, "result").add(vcard != null ? vcard : new El("vCard").attr("xmlns", ns)));
        } else if (ns.equals("jabber:iq:search") && ("search." + domain).equals(to)) {
            s.send(reply(iq, "result").add(type.equals("get") ? searchForm() : search(query.child("x"))));
        } else if (ns.equals("urn:xmpp:archive")) {
            archiveQuery(s, iq, owner, query);
        } else {
            s.send(error(iq, "503", "cancel", "service-unavailable"));
        }
    }

    private static El field(String var, String type) {
        return new El("field").attr("var", var).attr("label", var).attr("type", type);
    }

    private static El searchForm() {
        return new El("query").attr("xmlns", "jabber:iq:search").add(new El("x").attr("xmlns", "jabber:x:data")
                .attr("type", "form").add(new El("title").add("User search")).add(field("search", "text-single"))
                .add(field("Username", "boolean")).add(field("Name", "boolean")).add(field("Email", "boolean")));
    }

    /** Accounts whose checked parts (username, vCard FN, vCard EMAIL USERID) hold the search text. */
    private El search(El form) {
        Map<String, String> answers = new HashMap<>();
        for (El f : form == null ? List.<El>of() : form.children()) {
            answers.put(f.attrs.get("var"), f.text("value"));
        }
        String text = answers.getOrDefault("search", "").toLowerCase();
        El x = new El("x").attr("xmlns", "jabber:x:data").attr("type", "result");
        El reported = new El("reported");
        List<String> vars = List.of("jid", "Username", "Name", "Email");
        for (String var : vars) {
            reported.add(field(var, "text-single"));
        }
        x.add(reported);
        for (String user : passwords.keySet()) {
            String jid = user + "@" + domain;
            El vcard = vcards.getOrDefault(jid, new El("vCard"));
            String email = "";
            for (El e : vcard.children()) {
                if (e.name.equals("EMAIL") && email.isEmpty()) {
                    email = e.text("USERID");
                }
            }
            String[] values = {jid, user, vcard.text("FN"), email};
            boolean match = false;
            for (int i = 1; i < 4; i++) {
                String checked = answers.get(vars.get(i));
                match |= ("1".equals(checked) || "true".equals(checked)) && values[i].toLowerCase().contains(text);
            }
            if (match) {
                El item = new El("item");
                for (int i = 0; i < 4; i++) {
                    item.add(new El("field").attr("var", vars.get(i))
                            .add(new El("value").add(values[i])));
                }
                x.add(item);
            }
        }
        return new El("query").attr("xmlns", "jabber:iq:search").add(x);
    }

    /** Stores a message between two accounts for both of them (automatic archiving). */
    private void archive(String from, String to, El message) {
        String body = message.child("body") == null ? null : message.text("body");
        if (body == null || to == null || !passwords.containsKey(to.replaceFirst("@.*", "")) || !to.endsWith("@" + domain)) {
            return;
        }
        long now = System.currentTimeMillis();
        String thread = message.text("thread");
        for (String[] side : new String[][] {{from, to, "to"}, {to, from, "from"}}) {
            List<Conversation> list = archives.computeIfAbsent(side[0], k -> new ArrayList<>());
            Conversation chat = null;
            long start = now;
            for (Conversation c : list) {
                if (c.with.equals(side[1]) && c.thread.equals(thread)) {
                    chat = c;
                } else if (c.with.equals(side[1]) && c.start >= start) {
                    start = c.start + 1;
                }
            }
            if (chat == null) {
                chat = new Conversation(side[1], thread, start);
                list.add(chat);
            }
            chat.entries.add(new String[] {side[2], String.valueOf(Math.max(0, now - chat.start) / 1000), body});
        }
    }

    private void archiveQuery(Session s, El iq, String owner, El query) {
        String with = bare(query.attrs.get("with"));
        String start = query.attrs.get("start");
        El list = new El("list").attr("xmlns", "urn:xmpp:archive");
        // list and retrieve ignore XEP-0059 paging and the list's time filters, giving every
        // matching conversation or message in one reply.
        for (Conversation c : archives.getOrDefault(owner, List.of())) {
            String cStart = XEP0082.format(Instant.ofEpochMilli(c.start));
            if (!c.with.equals(with)) {
                continue;
            } else if (query.name.equals("list")) {
                list.add(new El("chat").attr("with", c.with).attr("start", cStart));
            } else if (query.name.equals("retrieve") && cStart.equals(start)) {
                El chat = new El("chat").attr("xmlns", "urn:xmpp:archive").attr("with", c.with).attr("start", cStart);
                for (String[] e : c.entries) {
                    chat.add(new El(e[0]).attr("secs", e[1]).add(new El("body").add(e[2])));
                }
                s.send(reply(iq, "result").add(chat));
                return;
            }
        }
        s.send(query.name.equals("list") ? reply(iq, "result").add(list) : error(iq, "404", "cancel", "item-not-found"));
    }
}
