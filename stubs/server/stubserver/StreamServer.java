/*
 * Part of the local stand-in for the app's backend (stubs/server, test scope only): the XML
 * message stream as /work/tools/PROTOCOL-STREAM.md describes it - stream opening, SASL PLAIN login
 * with the HTTP token, ping/pong, roster with versions and friend requests, wo:g:list and
 * wo:gm:list, chat/groupchat routing with stamps and acks, notify_read, presences, and per-user
 * offline queues redelivered with <delay/> until the client acks them.
 */
package stubserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stubserver.BackendServer.Account;
import stubserver.BackendServer.Group;
import stubserver.BackendServer.RosterItem;

final class StreamServer {

    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    /** The client installs its message listeners right after its available presence. */
    private static final long FLUSH_DELAY_MS = 1000;

    private final BackendServer server;
    private final ServerSocket socket;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Map<Long, Session> online = new HashMap<Long, Session>();
    private final Map<Long, LinkedHashMap<String, Xml>> queues = new HashMap<Long, LinkedHashMap<String, Xml>>();
    private final List<Session> all = new ArrayList<Session>();
    private volatile boolean closed;

    private final class Session implements Runnable {
        final Socket sock;
        final OutputStream out;
        Account account;
        /** Null until the available presence, and again after unavailable. */
        String show, status;
        /** Ids of queued stanzas already sent on this stream; the flush does not repeat them. */
        final java.util.Set<String> sent = new java.util.HashSet<String>();

        Session(Socket sock) throws IOException {
            this.sock = sock;
            this.out = sock.getOutputStream();
        }

        synchronized void send(String xml) {
            try {
                out.write(xml.getBytes(BackendServer.UTF8));
                out.flush();
            } catch (IOException e) {
                shut();
            }
        }

        void shut() {
            try {
                sock.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        @Override
        public void run() {
            try {
                Xml.StreamReader in = new Xml.StreamReader(new InputStreamReader(sock.getInputStream(), BackendServer.UTF8));
                Xml x;
                while ((x = in.next()) != null) {
                    if (x.streamClose) {
                        send("</stream:stream>");
                        break;
                    }
                    synchronized (server) {
                        handle(this, x);
                    }
                }
            } catch (Exception e) {
                if (!closed && !sock.isClosed()) {
                    e.printStackTrace();
                }
            } finally {
                shut();
                synchronized (server) {
                    all.remove(this);
                    if (account != null && online.get(account.uid) == this) {
                        online.remove(account.uid);
                        if (show != null) {
                            broadcastPresence(account, "unavailable", null, null);
                        }
                    }
                }
            }
        }
    }

    StreamServer(BackendServer server, InetAddress address) throws IOException {
        this.server = server;
        this.socket = new ServerSocket(server.streamPort, 50, address);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!closed) {
                    try {
                        Session s = new Session(socket.accept());
                        synchronized (StreamServer.this.server) {
                            all.add(s);
                        }
                        Thread reader = new Thread(s, "stream-" + s.sock.getPort());
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        if (!closed) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "stream-accept");
        t.setDaemon(true);
        t.start();
    }

    void close() {
        closed = true;
        timer.shutdownNow();
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (server) {
            for (Session s : new ArrayList<Session>(all)) {
                s.shut();
            }
        }
    }

    // ---------------------------------------------------------------- dispatch (under the server lock)

    private void handle(Session s, Xml x) {
        if (x.streamOpen) {
            s.send("<?xml version='1.0'?><stream:stream from=\"" + Xml.escape(server.domain) + "\" id=\"" + server.nextSeq()
                    + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
            return;
        }
        if (x.name.equals("auth")) {
            login(s, x);
            return;
        }
        if (s.account == null) {
            s.send("<stream:error><not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
            s.shut();
            return;
        }
        if (x.name.equals("iq")) {
            iq(s, x);
        } else if (x.name.equals("message")) {
            message(s, x);
        } else if (x.name.equals("presence")) {
            presence(s, x);
        } else if (x.name.equals("ack")) {
            LinkedHashMap<String, Xml> q = queues.get(s.account.uid);
            if (q != null && x.attr("id") != null) {
                q.remove(x.attr("id"));
            }
        }
    }

    private void login(Session s, Xml x) {
        String[] parts;
        try {
            parts = new String(java.util.Base64.getMimeDecoder().decode(x.text.toString().trim()), BackendServer.UTF8).split("\u0000");
        } catch (IllegalArgumentException e) {
            parts = new String[0];
        }
        Account a = null;
        if (parts.length == 3) {
            try {
                a = server.accounts.get(Long.parseLong(parts[1]));
            } catch (NumberFormatException ignored) {
                a = null;
            }
        }
        if (a == null || !parts[2].equals(a.token)) {
            s.send("<failure xmlns=\"" + SASL + "\"><not-authorized/></failure></stream:stream>");
            s.shut();
            return;
        }
        Session old = online.get(a.uid);
        if (old != null && old != s) {
            old.account = null;
            old.send("<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/><text xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\">Replaced by new connection</text></stream:error></stream:stream>");
            old.shut();
        }
        s.account = a;
        online.put(a.uid, s);
        s.send(new Xml("success").attr("xmlns", SASL).attr("jid", fullJid(a.uid)).toString());
    }

    private String fullJid(long uid) {
        return server.userJid(uid) + "/android";
    }

    private static long uidOf(String jid) {
        if (jid == null) {
            return -1;
        }
        int at = jid.indexOf('@');
        try {
            return Long.parseLong(at < 0 ? jid : jid.substring(0, at));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private boolean isGroupJid(String jid) {
        return jid != null && jid.contains("@" + server.groupDomain);
    }

    // ---------------------------------------------------------------- iq

    private void iq(Session s, Xml x) {
        String type = x.attr("type");
        Xml query = x.child("query");
        String ns = query == null ? null : query.attr("xmlns");
        Xml reply = new Xml("iq").attr("id", x.attr("id")).attr("to", fullJid(s.account.uid)).attr("type", "result");
        if ("result".equals(type) || "error".equals(type)) {
            return;
        }
        if ("get".equals(type) && x.child("ping") != null) {
            reply.attrs.put("from", server.domain);
            reply.add(new Xml("pong").attr("xmlns", "urn:xmpp:pong").attr("stamp", System.currentTimeMillis()));
        } else if ("jabber:iq:roster".equals(ns) && "get".equals(type)) {
            reply.add(rosterQuery(s.account, number(query.attr("ver"))));
        } else if ("jabber:iq:roster".equals(ns) && "set".equals(type) && query.child("item") != null) {
            Xml item = query.child("item");
            Account target = server.accounts.get(uidOf(item.attr("uid") != null ? item.attr("uid") : item.attr("jid")));
            if (target == null || target == s.account) {
                s.send(error(reply, "404", "cancel", "item-not-found").toString());
                return;
            }
            RosterItem ri = item(s.account, target.uid);
            if (item.attr("name") != null) {
                ri.remark = decode(item.attr("name"));
            }
            if (!ri.subscription.equals("both")) {
                ri.ask = "subscribe";
            }
            ri.ver = server.nextSeq();
            s.send(reply.toString());
            pushRoster(s.account, ri);
            return;
        } else if ("wo:g:list".equals(ns) && "get".equals(type)) {
            reply.attrs.put("from", server.groupDomain);
            reply.add(groupList(s.account, number(query.attr("gver"))));
        } else if ("wo:gm:list".equals(ns) && "get".equals(type)) {
            Group g = server.groups.get(uidOf(x.attr("to")));
            reply.attrs.put("from", x.attr("to"));
            if (g == null || !g.members.containsKey(s.account.uid)) {
                s.send(error(reply, "403", "auth", "forbidden").toString());
                return;
            }
            reply.add(memberList(g, number(query.attr("mver"))));
        } else {
            s.send(error(reply, "501", "cancel", "feature-not-implemented").toString());
            return;
        }
        s.send(reply.toString());
    }

    private static Xml error(Xml reply, String code, String type, String condition) {
        reply.attrs.put("type", "error");
        Xml e = reply.add(new Xml("error").attr("code", code).attr("type", type));
        e.add(new Xml(condition).attr("xmlns", STANZAS));
        return reply;
    }

    private static long number(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The owner's item for uid; a removed friend comes back as a fresh "none" item. */
    private RosterItem item(Account owner, long uid) {
        RosterItem ri = owner.roster.get(uid);
        if (ri == null) {
            ri = new RosterItem();
            ri.uid = uid;
            owner.roster.put(uid, ri);
        } else if (ri.subscription.equals("remove")) {
            ri.subscription = "none";
        }
        return ri;
    }

    private Xml rosterItem(RosterItem ri) {
        Account a = server.accounts.get(ri.uid);
        Xml item = new Xml("item").attr("uid", ri.uid).attr("name", BackendServer.enc(ri.remark));
        if (a != null) {
            item.attr("telephone", ri.subscription.equals("both") ? a.telephone : null)
                    .attr("uname", BackendServer.enc(a.nickname)).attr("avatar", a.avatar);
        }
        return item.attr("perm", 0).attr("subscription", ri.subscription).attr("ask", ri.ask);
    }

    private Xml rosterQuery(Account a, long since) {
        long ver = 0;
        Xml q = new Xml("query").attr("xmlns", "jabber:iq:roster");
        for (RosterItem ri : a.roster.values()) {
            ver = Math.max(ver, ri.ver);
            if (ri.ver > since && !(since == 0 && ri.subscription.equals("remove"))) {
                q.add(rosterItem(ri));
            }
        }
        q.attr("ver", ver);
        return q;
    }

    /** Sends a roster push with the item to the owner, if online. */
    private void pushRoster(Account owner, RosterItem ri) {
        Session s = online.get(owner.uid);
        if (s != null) {
            Xml q = new Xml("query").attr("xmlns", "jabber:iq:roster").attr("ver", ri.ver);
            q.add(rosterItem(ri));
            Xml iq = new Xml("iq").attr("id", "s-" + server.nextSeq()).attr("to", fullJid(owner.uid)).attr("type", "set");
            iq.add(q);
            s.send(iq.toString());
        }
    }

    /** The account's name or avatar changed: its friends get the updated roster item. */
    void rosterChanged(Account a) {
        for (long f : StoryRoutes.friendsOf(server, a)) {
            Account friend = server.accounts.get(f);
            RosterItem ri = friend == null ? null : friend.roster.get(a.uid);
            if (ri != null) {
                ri.ver = server.nextSeq();
                pushRoster(friend, ri);
            }
        }
    }

    private Xml groupList(Account a, long since) {
        long ver = 0;
        Xml q = new Xml("query").attr("xmlns", "wo:g:list");
        Xml priv = new Xml("private"), pub = new Xml("public");
        for (Map.Entry<Long, Long[]> e : a.groupVers.entrySet()) {
            Group g = server.groups.get(e.getKey());
            long v = e.getValue()[0];
            ver = Math.max(ver, v);
            boolean gone = e.getValue()[1] != 0 || g.dissolved;
            if (v <= since || (since == 0 && gone)) {
                continue;
            }
            long mver = 0;
            for (long[] m : g.members.values()) {
                mver = Math.max(mver, m[1]);
            }
            Xml item = new Xml("item").attr("gid", g.gid).attr("n", BackendServer.enc(g.name)).attr("avatar", g.avatar)
                    .attr("cnt", g.capacity).attr("curcnt", server.memberIds(g).size()).attr("ct", g.created)
                    .attr("mver", mver).attr("s", gone ? "remove" : "valid");
            if (g.type == BackendServer.FAMILY) {
                priv.add(item);
            } else {
                item.attr("t", g.type == BackendServer.TALK ? 2 : 1);
                pub.add(item);
            }
        }
        q.attr("gver", ver);
        q.add(priv);
        q.add(pub);
        return q;
    }

    private Xml memberList(Group g, long since) {
        long ver = 0;
        Xml q = new Xml("query").attr("xmlns", "wo:gm:list");
        for (Map.Entry<Long, long[]> e : g.members.entrySet()) {
            long[] m = e.getValue();
            ver = Math.max(ver, m[1]);
            if (m[1] <= since || (since == 0 && m[2] != 0)) {
                continue;
            }
            Account a = server.accounts.get(e.getKey());
            q.add(new Xml("item").attr("uid", a.uid).attr("n", a.uid).attr("tel", a.telephone).attr("r", m[0])
                    .attr("sex", a.sex).attr("uname", BackendServer.enc(a.nickname)).attr("rmk", "")
                    .attr("avatar", a.avatar).attr("s", m[2] != 0 ? "remove" : "valid"));
        }
        q.attr("mver", ver);
        return q;
    }

    // ---------------------------------------------------------------- messages

    private void message(Session s, Xml x) {
        String type = x.attr("type");
        long stamp = System.currentTimeMillis();
        if (type != null && type.startsWith("notify")) {
            Account to = server.accounts.get(uidOf(x.attr("to")));
            if (to != null && !isGroupJid(x.attr("to"))) {
                Xml copy = BackendServer.copy(x);
                copy.attrs.put("from", server.userJid(s.account.uid));
                copy.attrs.put("to", server.userJid(to.uid));
                copy.attrs.put("stamp", String.valueOf(stamp));
                deliver(to.uid, copy);
            }
            ack(s, x.attr("id"), "ack_" + type, stamp);
            return;
        }
        String error = route(s.account, x);
        if (error != null) {
            Xml bounce = new Xml("message").attr("id", x.attr("id")).attr("from", x.attr("to")).attr("type", "error")
                    .attr("stamp", stamp);
            Xml e = bounce.add(new Xml("error").attr("code", "503").attr("type", "cancel"));
            e.add(new Xml("service-unavailable").attr("xmlns", STANZAS));
            e.add(new Xml("text").attr("xmlns", STANZAS).text(error));
            s.send(bounce.toString());
        }
    }

    private void ack(Session s, String id, String type, long stamp) {
        s.send(new Xml("ack").attr("id", id).attr("from", server.domain).attr("type", type).attr("stamp", stamp).toString());
    }

    /**
     * Routes a chat or groupchat the account sends (from the stream or built from a media upload):
     * stamps it, queues it for each receiver and acks the sender. Returns an error text when it
     * cannot be delivered.
     */
    String route(Account sender, Xml x) {
        long stamp = System.currentTimeMillis();
        String to = x.attr("to");
        Xml copy = BackendServer.copy(x);
        for (java.util.Iterator<Xml> it = copy.children.iterator(); it.hasNext(); ) {
            if (it.next().name.equals("delay")) {
                it.remove();
            }
        }
        copy.attrs.put("stamp", String.valueOf(stamp));
        if ("groupchat".equals(x.attr("type"))) {
            Group g = server.groups.get(uidOf(to));
            if (g == null || g.dissolved || server.role(g, sender.uid) == 0) {
                return "not a member of " + to;
            }
            Xml from = copy.child("from");
            if (from == null) {
                from = copy.add(new Xml("from"));
            }
            from.attrs.put("uid", String.valueOf(sender.uid));
            from.attr("avatar", sender.avatar == null ? "" : sender.avatar);
            from.attrs.put("name", BackendServer.enc(sender.nickname));
            copy.attrs.put("from", server.groupJid(g.gid));
            for (long uid : server.memberIds(g)) {
                if (uid != sender.uid) {
                    Xml one = BackendServer.copy(copy);
                    one.attrs.put("to", server.userJid(uid));
                    deliver(uid, one);
                }
            }
            ackIfOnline(sender, x.attr("id"), "ack_groupchat", stamp);
            return null;
        }
        Account target = isGroupJid(to) ? null : server.accounts.get(uidOf(to));
        if (target == null) {
            return "no such user " + to;
        }
        copy.attrs.put("from", server.userJid(sender.uid));
        copy.attrs.put("to", server.userJid(target.uid));
        copy.attrs.put("type", "chat");
        deliver(target.uid, copy);
        ackIfOnline(sender, x.attr("id"), "ack_chat", stamp);
        return null;
    }

    private void ackIfOnline(Account a, String id, String type, long stamp) {
        Session s = online.get(a.uid);
        if (s != null) {
            ack(s, id, type, stamp);
        }
    }

    /** Queues the stanza for the user until acked, and sends it now when the user is online and available. */
    void deliver(long uid, Xml stanza) {
        LinkedHashMap<String, Xml> q = queues.get(uid);
        if (q == null) {
            q = new LinkedHashMap<String, Xml>();
            queues.put(uid, q);
        }
        q.put(stanza.attr("id"), stanza);
        Session s = online.get(uid);
        if (s != null && s.show != null) {
            s.sent.add(stanza.attr("id"));
            s.send(stanza.toString());
        }
    }

    private void flush(Session s) {
        LinkedHashMap<String, Xml> q = queues.get(s.account.uid);
        if (q == null) {
            return;
        }
        for (Xml stanza : new ArrayList<Xml>(q.values())) {
            if (!s.sent.add(stanza.attr("id"))) {
                continue;
            }
            Xml delayed = BackendServer.copy(stanza);
            delayed.add(new Xml("delay").attr("xmlns", "urn:xmpp:delay"));
            s.send(delayed.toString());
        }
    }

    // ---------------------------------------------------------------- presence

    private void presence(final Session s, Xml x) {
        String type = x.attr("type");
        Account me = s.account;
        if (type == null || type.equals("available")) {
            s.show = x.childText("show") == null ? "available" : x.childText("show");
            s.status = x.childText("status");
            broadcastPresence(me, null, s.show, s.status);
            for (long f : StoryRoutes.friendsOf(server, me)) {
                sendPresenceOf(server.accounts.get(f), s);
            }
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (server) {
                        if (s.account != null && online.get(s.account.uid) == s) {
                            flush(s);
                        }
                    }
                }
            }, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
            return;
        }
        if (type.equals("unavailable")) {
            if (s.show != null) {
                broadcastPresence(me, "unavailable", null, null);
            }
            s.show = null;
            return;
        }
        Account target = server.accounts.get(uidOf(x.attr("to")));
        if (target == null || target == me) {
            return;
        }
        RosterItem mine = item(me, target.uid);
        RosterItem theirs = target.roster.get(me.uid);
        if (type.equals("subscribe") && theirs != null && "subscribe".equals(theirs.ask)) {
            type = "subscribed"; // the app accepts a pending request with a subscribe of its own
        }
        if (type.equals("subscribe")) {
            if (!mine.subscription.equals("both") && !"subscribe".equals(mine.ask)) {
                mine.ask = "subscribe";
                mine.ver = server.nextSeq();
                pushRoster(me, mine);
            }
            if (mine.subscription.equals("both")) {
                return;
            }
        } else if (type.equals("subscribed")) {
            // Accepting needs the other side's pending request.
            if (theirs == null || !"subscribe".equals(theirs.ask)) {
                return;
            }
            theirs = item(target, me.uid);
            for (RosterItem ri : new RosterItem[]{mine, theirs}) {
                ri.subscription = "both";
                ri.ask = null;
                ri.ver = server.nextSeq();
            }
            pushRoster(me, mine);
            pushRoster(target, theirs);
            sendPresenceOf(target, s);
            Session ts = online.get(target.uid);
            if (ts != null) {
                sendPresenceOf(me, ts);
            }
        } else if (type.equals("unsubscribed") || type.equals("unsubscribe")) {
            theirs = item(target, me.uid);
            for (RosterItem ri : new RosterItem[]{mine, theirs}) {
                ri.subscription = "remove";
                ri.ask = null;
                ri.ver = server.nextSeq();
            }
            pushRoster(me, mine);
            pushRoster(target, theirs);
        } else {
            return;
        }
        Xml fwd = new Xml("presence").attr("id", x.attr("id") != null ? x.attr("id") : "p-" + server.nextSeq())
                .attr("from", server.userJid(me.uid)).attr("to", server.userJid(target.uid)).attr("type", type)
                .attr("name", BackendServer.enc(me.nickname)).attr("avatar", me.avatar)
                .attr("stamp", System.currentTimeMillis());
        for (Xml c : x.children) {
            fwd.add(BackendServer.copy(c));
        }
        deliver(target.uid, fwd);
    }

    /** Tells the session the current presence of the account, if it is online and announced. */
    private void sendPresenceOf(Account a, Session to) {
        Session as = online.get(a.uid);
        if (as != null && as.show != null && to.account != null) {
            Xml p = new Xml("presence").attr("from", fullJid(a.uid)).attr("to", fullJid(to.account.uid));
            p.add(new Xml("show").text(as.show));
            if (as.status != null) {
                p.add(new Xml("status").text(as.status));
            }
            to.send(p.toString());
        }
    }

    private void broadcastPresence(Account a, String type, String show, String status) {
        for (long f : StoryRoutes.friendsOf(server, a)) {
            Session fs = online.get(f);
            if (fs != null) {
                Xml p = new Xml("presence").attr("from", fullJid(a.uid)).attr("to", fullJid(f)).attr("type", type);
                if (show != null) {
                    p.add(new Xml("show").text(show));
                }
                if (status != null) {
                    p.add(new Xml("status").text(status));
                }
                fs.send(p.toString());
            }
        }
    }
}
