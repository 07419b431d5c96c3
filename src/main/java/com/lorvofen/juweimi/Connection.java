/*
 * Keeps one client stream to a message server and routes all traffic through it. connect() opens
 * the socket, starts a reader thread and blocks until that thread records the stream id. login()
 * then writes the auth element and blocks on the same lock until the thread records success or
 * failure. Parsed stanzas first fill the slot of any sendAndWait() caller waiting on their id,
 * then go to one listener thread that calls every packet listener whose type filter accepts them.
 * shutdown() ends every wait at once, and a link lost after login starts a reconnect with the
 * stored credentials.
 */
package com.lorvofen.juweimi;

import com.lorvofen.juweimi.auth.sasl.SaslFailure;
import com.lorvofen.juweimi.filter.PacketTypeFilter;
import com.lorvofen.juweimi.packet.GroupItem;
import com.lorvofen.juweimi.packet.GroupList;
import com.lorvofen.juweimi.packet.GroupMemberItem;
import com.lorvofen.juweimi.packet.GroupMembers;
import com.lorvofen.juweimi.packet.Iq;
import com.lorvofen.juweimi.packet.JvmError;
import com.lorvofen.juweimi.packet.Packet;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.StreamError;
import com.lorvofen.juweimi.util.DNSUtil;
import com.lorvofen.juweimi.util.PacketParser;
import com.lorvofen.juweimi.util.StringUtils;
import com.lorvofen.wemeet.im.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One XML stream to the message server (see PROTOCOL-STREAM.md): a socket to the configured host
 * and port, the stream opening, login, a reader thread that parses the incoming packets with
 * {@link PacketParser} and hands them to the listeners whose filter they pass, and the requests
 * that keep friends, groups and group members in sync.
 */
public class Connection implements PacketSink {

    private static final String TAG = "Juweimi.Connection";
    private static final String STREAM_NS = "http://etherx.jabber.org/streams";

    protected final ConnectionConfiguration config;

    /**
     * Keyed by the listener itself, so adding one twice replaces its filter; a null filter makes
     * it receive every packet.
     */
    private final Map<PacketListener, PacketTypeFilter> packetListeners =
            new ConcurrentHashMap<PacketListener, PacketTypeFilter>();
    private final List<ConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<ConnectionListener>();
    /**
     * Reply slots of sendAndWait(), keyed by packet id. It is a plain HashMap, so every access is
     * inside synchronized (pendingReplies), which is also the monitor the waiters sleep on.
     */
    private final Map<String, Packet[]> pendingReplies = new HashMap<String, Packet[]>();
    /**
     * Maps the packet id of each requestRooms() request to the id it was made for, as text;
     * onGroupList() removes the entry when the reply comes.
     */
    private final Map<String, String> roomRequests = new ConcurrentHashMap<String, String>();
    /**
     * A single daemon thread, so listeners get packets one at a time, in the order they were read,
     * and never on the reader thread.
     */
    private final ExecutorService listenerExecutor;

    private Socket socket;
    private Writer writer;
    private Thread readerThread;
    /**
     * These flags are written by callers and by the reader thread, hence volatile. done starts
     * true and is set false only in connect(); once true, it ends the reader loop and every wait
     * loop.
     */
    private volatile boolean connected = false;
    private volatile boolean authenticated = false;
    private volatile boolean done = true;

    // set by the reader thread, waited for by connect() and login()
    private final Object streamLock = new Object();
    /**
     * Stream id from the server's opening tag: null until it arrives, "" if the tag has no id.
     * Guarded by streamLock.
     */
    private String connectionID;
    /**
     * null while login() waits; afterwards either the jid text from success or the SaslFailure.
     */
    private Object loginResult;

    /**
     * Kept from the last successful login so that a reconnect can log in again with the same
     * values.
     */
    private String domain;
    private String uid;
    private String token;
    private String resource;
    private String user;

    private Roster roster;
    private RosterSyncListener rosterSyncListener;
    private GroupSyncListener groupSyncListener;
    private GroupMemberSyncListener groupMemberSyncListener;

    public Connection(ConnectionConfiguration config) {
        this.config = config;
        listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Juweimi Listener Processor");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Group and member replies reach onGroupList() and onGroupMembers() through ordinary
        // listeners, so they also run on the listener thread.
        addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onGroupList((GroupList) packet);
            }
        }, new PacketTypeFilter(GroupList.class));
        addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onGroupMembers((GroupMembers) packet);
            }
        }, new PacketTypeFilter(GroupMembers.class));
    }

    public ConnectionConfiguration getConfiguration() {
        return config;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /** The full jid of the logged-in user, null before login. */
    public String getUser() {
        return user;
    }

    /** The uid of the logged-in user, null before login. */
    public String getUid() {
        return uid;
    }

    public String getConnectionID() {
        return connectionID;
    }

    /**
     * Opens the socket and the stream, and waits for the server's stream opening.
     */
    public synchronized void connect() throws JvmException {
        // A second connect() on a live link does nothing; login() relies on this when it calls
        // connect().
        if (connected) {
            return;
        }
        String host = config.getHost();
        int port = config.getPort();
        // The same timeout bounds both the TCP connect and the wait for the stream opening.
        int timeout = JvmConfiguration.getPacketReplyTimeout();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(DNSUtil.resolve(host), port), timeout);
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));

            // Cleared before the reader starts, so only this connection's opening tag can end the
            // wait below.
            synchronized (streamLock) {
                connectionID = null;
            }
            // Set before the reader starts, because its loop quits as soon as done is true, and
            // write() and sendPacket() check connected.
            done = false;
            connected = true;
            readerThread = new Thread("Juweimi Packet Reader") {
                @Override
                public void run() {
                    readPackets(this, parser);
                }
            };
            readerThread.setDaemon(true);
            readerThread.start();

            write("<?xml version='1.0'?><stream:stream to=\"" + StringUtils.escapeForXML(config.getServiceName())
                    + "\" xmlns=\"jabber:client\" xmlns:stream=\"" + STREAM_NS + "\" version=\"1.0\">");

            synchronized (streamLock) {
                long end = System.currentTimeMillis() + timeout;
                // The loop guards against spurious wakeups. Math.max(1, …) never lets wait receive
                // 0, which would block with no limit; a remainder that rounds to 0 ms becomes a 1
                // ms wait.
                while (connectionID == null && !done && System.currentTimeMillis() < end) {
                    streamLock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            }
            // Still null means the timeout passed or shutdown() set done before the opening
            // arrived.
            if (connectionID == null) {
                shutdown();
                throw new JvmException("Connection failed. No response from server " + host + ":" + port);
            }
        } catch (JvmException e) {
            throw e;
        } catch (Exception e) {
            shutdown();
            throw new JvmException("Could not connect to " + host + ":" + port, e);
        }
    }

    /**
     * Connects if needed and logs in as uid with its token (SASL PLAIN, one step). On success the
     * friend list is requested and, if configured, the available presence sent.
     *
     * @throws JvmException with error code 401 when the server refuses the login, without an
     *                      error when the link fails or the server does not answer in time
     */
    public synchronized void login(String domain, String uid, String token, String resource) throws JvmException {
        // Unlike connect(), a second login is refused. shutdown() clears authenticated, so a
        // reconnect after a lost link may log in again.
        if (authenticated) {
            throw new IllegalStateException("Already logged in to server.");
        }
        connect();
        Object result;
        try {
            // The PLAIN message is an empty authorization id, then the uid, then the token, each
            // preceded by a NUL character, turned to text by StringUtils.encodeBytes.
            String auth = StringUtils.encodeBytes(("\0" + uid + "\0" + token).getBytes("UTF-8"));
            // Reset before writing, so a result left from an earlier attempt cannot be taken for
            // this one.
            synchronized (streamLock) {
                loginResult = null;
            }
            write("<auth xmlns=\"" + SaslFailure.NAMESPACE + "\" mechanism=\"PLAIN\" resource=\""
                    + StringUtils.escapeForXML(resource) + "\">" + auth + "</auth>");
            synchronized (streamLock) {
                long end = System.currentTimeMillis() + JvmConfiguration.getPacketReplyTimeout();
                while (loginResult == null && !done && System.currentTimeMillis() < end) {
                    streamLock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
                // Read under the lock because the reader thread writes it.
                result = loginResult;
            }
        } catch (Exception e) {
            shutdown();
            throw new JvmException("Login failed", e);
        }
        if (result instanceof SaslFailure) {
            shutdown();
            throw new JvmException(new JvmError(JvmError.Condition.NOT_AUTHORIZED,
                    "SASL authentication failed: " + ((SaslFailure) result).getCondition()));
        }
        // null here means the wait timed out, or the link closed (done) before any answer came.
        if (result == null) {
            shutdown();
            throw new JvmException("No response from the server.");
        }
        this.domain = domain;
        this.uid = uid;
        this.token = token;
        this.resource = resource;
        // The server's jid is used when non-empty. Otherwise the jid is built: uid "42", domain
        // "d" and resource "r" give "42@d/r".
        this.user = result.toString().length() > 0 ? result.toString() : uid + "@" + domain + "/" + resource;
        // Set after the credentials are stored, so notifyConnectionError() only reconnects once
        // they are in place.
        authenticated = true;

        getRoster().reload();
        if (config.isSendPresence()) {
            sendPacket(new Presence(Presence.Type.available));
        }
    }

    /** Announces the user as unavailable, closes the stream and the socket. */
    public void disconnect() {
        if (!connected) {
            return;
        }
        // Best effort: the unavailable presence, then the stream end. A write failure still goes
        // on to close the socket.
        try {
            write(new Presence(Presence.Type.unavailable).toXML());
            write("</stream:stream>");
        } catch (Exception e) {
            // the link is going away anyway
        }
        // shutdown() sets done before the socket closes, so the reader thread's end tag or
        // exception is not reported as an error; listeners hear connectionClosed() from here
        // instead.
        shutdown();
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosed();
        }
    }

    /**
     * Marks the link dead and closes the socket, then wakes everything waiting in connect(),
     * login() and sendAndWait(), so they stop now rather than at their timeout.
     */
    private void shutdown() {
        // done is set first, so the reader thread, failing on the closed socket, sees it and stays
        // silent.
        done = true;
        connected = false;
        authenticated = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // ignore
        }
        synchronized (streamLock) {
            streamLock.notifyAll();
        }
        synchronized (pendingReplies) {
            pendingReplies.notifyAll();
        }
    }

    @Override
    public void sendPacket(Packet packet) {
        // Throws instead of queueing: packets are never buffered while the link is down.
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }
        try {
            write(packet.toXML());
        } catch (IOException e) {
            Logger.logErrorWithException(TAG, "send failed", e);
            notifyConnectionError(e);
        }
    }

    private void write(String xml) throws IOException {
        // A local copy, so the null check and the lock use the same writer.
        Writer out = writer;
        if (out == null) {
            throw new IOException("Not connected");
        }
        // Locking on the writer keeps whole stanzas from interleaving when several threads send,
        // and the flush puts each one on the wire at once.
        synchronized (out) {
            out.write(xml);
            out.flush();
        }
        if (config.isDebuggerEnabled()) {
            Logger.logDebugTag(TAG, "SENT: " + xml);
        }
    }

    /**
     * Sends a request and waits for the reply with the same id.
     *
     * @throws JvmException the reply is an error, or none came in time
     */
    Iq sendAndWait(Iq request) throws JvmException {
        String id = request.getPacketId();
        // A one-element array that processPacket() fills on the reader thread. It is registered
        // before sending, so a reply that arrives before the wait begins is not lost.
        Packet[] slot = new Packet[1];
        synchronized (pendingReplies) {
            pendingReplies.put(id, slot);
        }
        try {
            sendPacket(request);
            synchronized (pendingReplies) {
                long end = System.currentTimeMillis() + JvmConfiguration.getPacketReplyTimeout();
                // Ends on the reply, on shutdown() (done) or at the reply timeout, with the same 1
                // ms floor as connect().
                while (slot[0] == null && !done && System.currentTimeMillis() < end) {
                    pendingReplies.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the call then reports no response unless the reply had
            // already arrived.
            Thread.currentThread().interrupt();
        } finally {
            synchronized (pendingReplies) {
                // Removed in every case, so a late reply finds no slot and only reaches the
                // listeners.
                pendingReplies.remove(id);
            }
        }
        if (slot[0] == null) {
            throw new JvmException("No response from the server.");
        }
        // Only Iq packets are put into slots by processPacket(), so this cast holds.
        Iq reply = (Iq) slot[0];
        if (reply.getType() == Iq.Type.ERROR) {
            throw new JvmException(reply.getError());
        }
        return reply;
    }

    public void addPacketListener(PacketListener listener, PacketTypeFilter filter) {
        if (listener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        packetListeners.put(listener, filter);
    }

    public void removePacketListener(PacketListener listener) {
        packetListeners.remove(listener);
    }

    public void addConnectionListener(ConnectionListener listener) {
        // Duplicates are ignored, so each listener is told of a close once.
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Created on first use and kept for the life of the connection, across reconnects too.
     */
    public synchronized Roster getRoster() {
        if (roster == null) {
            roster = new Roster(this);
        }
        return roster;
    }

    RosterSyncListener getRosterSyncListener() {
        return rosterSyncListener;
    }

    public void setRosterSyncListener(RosterSyncListener listener) {
        this.rosterSyncListener = listener;
    }

    public void setGroupSyncListener(GroupSyncListener listener) {
        this.groupSyncListener = listener;
    }

    public void setGroupMemberSyncListener(GroupMemberSyncListener listener) {
        this.groupMemberSyncListener = listener;
    }

    /**
     * Asks the group service (domain) for the groups changed since the version stored for id; the
     * answer goes to the {@link GroupSyncListener} with that id.
     */
    public void requestRooms(String domain, long id) {
        GroupList request = new GroupList();
        request.setTo(domain);
        // With no listener or no stored version, the request carries "0".
        String version = groupSyncListener != null ? groupSyncListener.getGroupMetadata(id) : null;
        request.setVersion(version != null ? version : "0");
        // Records which id this request is for, because onGroupList() only sees the reply's packet
        // id.
        roomRequests.put(request.getPacketId(), String.valueOf(id));
        sendPacket(request);
    }

    /**
     * Asks a group (its jid) for the members changed since the stored member version; groupType
     * is "fam" for a family, "org" otherwise.
     */
    public void requestGroupMembers(String room, String groupType) {
        GroupMembers request = new GroupMembers();
        request.setTo(room);
        // Same versioning as requestRooms(), but keyed by the room jid. The reply is matched by
        // its from address, not by packet id.
        String version = groupMemberSyncListener != null ? groupMemberSyncListener.getMemberMetadata(room) : null;
        request.setVersion(version != null ? version : "0");
        request.setGroupType(groupType);
        sendPacket(request);
    }

    private void onGroupList(GroupList list) {
        // Removed before any early return, so the map keeps no entries for handled replies.
        String id = roomRequests.remove(String.valueOf(list.getPacketId()));
        // Only packets whose type is not GET are reported.
        if (groupSyncListener == null || list.getType() == Iq.Type.GET) {
            return;
        }
        List<GroupItem> items = new ArrayList<GroupItem>();
        List<Long> deleted = new ArrayList<Long>();
        // Removed groups are reported by gid only; all other groups as full items.
        for (GroupItem item : list.getItems()) {
            if (item.getStatus() == GroupItem.Status.remove) {
                deleted.add(item.getGid());
            } else {
                items.add(item);
            }
        }
        // A reply with no recorded request is reported under the user's own uid.
        groupSyncListener.onGroupsChanged(id != null ? id : uid, items, deleted, list.getVersion());
    }

    private void onGroupMembers(GroupMembers members) {
        if (groupMemberSyncListener == null || members.getType() == Iq.Type.GET) {
            return;
        }
        List<GroupMemberItem> items = new ArrayList<GroupMemberItem>();
        List<GroupMemberItem> removed = new ArrayList<GroupMemberItem>();
        // Split by status as in onGroupList(), but removed members keep their whole item.
        for (GroupMemberItem item : members.getItems()) {
            (item.getStatus() == GroupMemberItem.Status.remove ? removed : items).add(item);
        }
        groupMemberSyncListener.onMembersChanged(members.getFrom(), members.getVersion(), items, removed,
                members.getVersion());
    }

    /** The reader thread: parses the stream until it ends or fails. */
    private void readPackets(Thread thread, XmlPullParser parser) {
        try {
            int eventType = parser.getEventType();
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Depth 1 is the stream root, so only the opening tag itself sets the id,
                    // never a nested element named stream.
                    if (parser.getDepth() == 1 && name.equals("stream")) {
                        synchronized (streamLock) {
                            connectionID = parser.getAttributeValue("", "id");
                            if (connectionID == null) {
                                // Any non-null value ends connect()'s wait, so a missing id
                                // becomes "".
                                connectionID = "";
                            }
                            streamLock.notifyAll();
                        }
                    } else if (name.equals("message") || name.equals("ack") || name.equals("iq")
                            || name.equals("presence")) {
                        // parsePacket() may return null for an iq it already answered;
                        // processPacket() ignores null.
                        processPacket(parsePacket(parser, this));
                    } else if (name.equals("error") && STREAM_NS.equals(parser.getNamespace())) {
                        StreamError error = PacketParser.parseStreamError(parser);
                        if (config.isDebuggerEnabled()) {
                            Logger.logDebugTag(TAG, "RCV: " + error.toXML());
                        }
                        // A stream error ends the link without a reconnect. shutdown() sets done,
                        // so notifyConnectionError() does nothing for it, and listeners get
                        // connectionClosedOnServerError() instead.
                        shutdown();
                        notifyServerError(new JvmException(error));
                        return;
                    } else if (name.equals("success")) {
                        String jid = parser.getAttributeValue("", "jid");
                        // Uses "" when the jid is missing, because login() treats null as no
                        // answer.
                        setLoginResult(jid != null ? jid : "");
                    } else if (name.equals("failure")) {
                        SaslFailure failure = PacketParser.parseSaslFailure(parser);
                        // login() reports it; the server closes the stream next
                        done = true;
                        setLoginResult(failure);
                        return;
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("stream")) {
                    // done is false only when the server ended the stream. When disconnect() ended
                    // it, that method tells the listeners itself.
                    if (!done) {
                        shutdown();
                        for (ConnectionListener listener : connectionListeners) {
                            listener.connectionClosed();
                        }
                    }
                    return;
                }
                eventType = parser.next();
            } while (!done && eventType != XmlPullParser.END_DOCUMENT && thread == readerThread);
            // The document ended without a closing stream tag while the link was still up, so this
            // counts as a lost link.
            if (!done && thread == readerThread) {
                notifyConnectionError(new IOException("Stream ended"));
            }
        } catch (Exception e) {
            // Errors after shutdown() come from the closed socket and are dropped.
            if (!done && thread == readerThread) {
                notifyConnectionError(e);
            }
        }
    }

    /**
     * Parses the stanza the parser stands on (message, notify, ack, iq or presence); null for an
     * iq the parser answered itself through the sink.
     */
    static Packet parsePacket(XmlPullParser parser, PacketSink sink) throws Exception {
        String name = parser.getName();
        if (name.equals("message")) {
            String type = parser.getAttributeValue("", "type");
            // A message whose type begins with "notify" becomes a notify packet; any other message
            // becomes a message packet.
            if (type != null && type.startsWith("notify")) {
                return PacketParser.parseNotify(parser);
            }
            return PacketParser.parseMessage(parser);
        } else if (name.equals("ack")) {
            return PacketParser.parseAck(parser);
        } else if (name.equals("iq")) {
            return PacketParser.parseIq(parser, sink);
        }
        // From readPackets() only presence reaches this line; any other name from another caller
        // is parsed as presence too.
        return PacketParser.parsePresence(parser);
    }

    private void setLoginResult(Object result) {
        synchronized (streamLock) {
            loginResult = result;
            streamLock.notifyAll();
        }
    }

    /** Hands a parsed packet to a waiting request, then to the listeners on their thread. */
    private void processPacket(final Packet packet) {
        if (packet == null) {
            return;
        }
        if (config.isDebuggerEnabled()) {
            Logger.logDebugTag(TAG, "RCV: " + packet.toXML());
        }
        if (packet instanceof Iq) {
            // A waiting sendAndWait() receives the reply here on the reader thread; the listeners
            // still get the same packet afterwards.
            synchronized (pendingReplies) {
                Packet[] slot = pendingReplies.get(packet.getPacketId());
                if (slot != null) {
                    slot[0] = packet;
                    pendingReplies.notifyAll();
                }
            }
        }
        listenerExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<PacketListener, PacketTypeFilter> entry : packetListeners.entrySet()) {
                    // Each listener call is guarded separately, so one that throws does not keep
                    // the packet from the rest.
                    if (entry.getValue() == null || entry.getValue().accept(packet)) {
                        try {
                            entry.getKey().processPacket(packet);
                        } catch (Exception e) {
                            Logger.logErrorWithException(TAG, "packet listener failed", e);
                        }
                    }
                }
            }
        });
    }

    private void notifyConnectionError(Exception e) {
        // done means the link is already down, so only the first error is reported and a second
        // failure cannot start a second reconnect.
        if (done) {
            return;
        }
        // Read before shutdown() clears it.
        boolean wasAuthenticated = authenticated;
        shutdown();
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosedOnError(e);
        }
        if (wasAuthenticated && config.isReconnectionAllowed()) {
            // The reconnect runs on its own thread because this method runs on the reader or on a
            // sending thread. login() connects anew since shutdown() cleared connected. A failed
            // attempt is only logged and not retried.
            new Thread("Juweimi Reconnect") {
                @Override
                public void run() {
                    try {
                        login(domain, uid, token, resource);
                    } catch (JvmException e) {
                        Logger.logErrorWithException(TAG, "reconnect failed", e);
                    }
                }
            }.start();
        }
    }

    private void notifyServerError(JvmException e) {
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosedOnServerError(e);
        }
    }
}
