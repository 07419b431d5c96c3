/*
 * Robolectric tests of Connection against a BackendServer started once for the whole class. Each
 * test registers fresh accounts through Users.register, logs in over the server's stream port, and
 * waits on queues fed by packet listeners, so each check blocks up to 10 s for its packet. The
 * tests cover a full friend exchange, the refusal of a wrong token, and a second login displacing
 * the first.
 */
package com.lorvofen.juweimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvofen.juweimi.filter.PacketTypeFilter;
import com.lorvofen.juweimi.packet.Ack;
import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.juweimi.packet.Packet;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.BackendServer;

/**
 * Login and a friend request, a chat message, a presence and acks between two users over the
 * backend replacement's stream server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private static final String HOST = "127.0.0.1";
    /**
     * Also the part of each JID after the @.
     */
    private static final String DOMAIN = "127.0.0.1";

    /**
     * Shared by all tests: started before the first and stopped after the last.
     */
    private static BackendServer server;

    /**
     * Incremented before each registration, so every account in a run gets a phone number not used
     * before.
     */
    private static long telephone = 13900000000L;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BackendServer.stop();
    }

    /** Registers a new account; returns {uid, token}. */
    private static String[] register() throws Exception {
        // Registers through the application that Robolectric provides, with a display name built
        // from the phone number.
        User user = Users.register((WeMeetApplication) RuntimeEnvironment.getApplication(), String.valueOf(++telephone), "用户 " + telephone);
        return new String[]{String.valueOf(user.getUid()), user.getToken()};
    }

    private static Connection connection() {
        ConnectionConfiguration config = new ConnectionConfiguration(HOST, server.getStreamPort(), DOMAIN);
        // Without reconnection, a connection the server closes stays closed for the assertions;
        // presences are sent by the test itself.
        config.setReconnectionAllowed(false);
        config.setSendPresence(false);
        return new Connection(config);
    }

    /** Collects every packet of a class the connection receives. */
    private static BlockingQueue<Packet> collect(Connection connection, Class<? extends Packet> type) {
        final BlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
        // Listeners are added before login, so packets that arrive right after authentication are
        // not missed.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                queue.add(packet);
            }
        }, new PacketTypeFilter(type));
        return queue;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Packet> T next(BlockingQueue<Packet> queue) throws InterruptedException {
        // Waits at most 10 s; a timeout fails the test through assertNotNull instead of hanging.
        Packet packet = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("no packet within 10 s", packet);
        // Unchecked cast: the caller's expected type must match the queue's filter, or the
        // assignment throws ClassCastException.
        return (T) packet;
    }

    @Test
    public void friendsExchangeAChatMessagePresenceAndAcks() throws Exception {
        String[] tom = register();
        String[] ann = register();
        // JIDs are uid@domain; a logged-in session adds "/android" as its resource.
        String tomJid = tom[0] + "@" + DOMAIN;
        String annJid = ann[0] + "@" + DOMAIN;

        Connection tomConnection = connection();
        BlockingQueue<Packet> tomPresences = collect(tomConnection, Presence.class);
        BlockingQueue<Packet> tomAcks = collect(tomConnection, Ack.class);
        BlockingQueue<Packet> tomRoster = collect(tomConnection, RosterPacket.class);
        tomConnection.login(DOMAIN, tom[0], tom[1], "android");
        assertTrue(tomConnection.isAuthenticated());
        assertEquals(tomJid + "/android", tomConnection.getUser());
        // like the app, available right after login: only an available session gets stanzas at once
        tomConnection.sendPacket(new Presence(Presence.Type.available));

        Connection annConnection = connection();
        BlockingQueue<Packet> annPresences = collect(annConnection, Presence.class);
        BlockingQueue<Packet> annMessages = collect(annConnection, Message.class);
        annConnection.login(DOMAIN, ann[0], ann[1], "android");
        annConnection.sendPacket(new Presence(Presence.Type.available));

        // the friend request: a roster entry, then a subscribe presence with the request text
        tomConnection.getRoster().createEntry(annJid, "hello, I am Tom", "Ann", null, null);
        // Ann's first presence must be the subscribe request; the request text arrives as the
        // status and Tom's registered name as the nickname.
        Presence request = next(annPresences);
        assertEquals(Presence.Type.subscribe, request.getType());
        assertEquals(tomJid, request.getFrom());
        assertEquals("hello, I am Tom", request.getStatus());
        assertTrue(request.getNickname().startsWith("用户 "));

        Presence accept = new Presence(Presence.Type.subscribed);
        accept.setTo(tomJid);
        annConnection.sendPacket(accept);
        Presence accepted;
        // Skips other presences, such as Ann's available one, until the subscribed one arrives;
        // each wait has its own 10 s limit.
        do {
            accepted = next(tomPresences);
        } while (accepted.getType() != Presence.Type.subscribed);
        assertEquals(annJid, accepted.getFrom());
        RosterPacket push;
        do {
            push = next(tomRoster);
        } while (push.getItemCount() == 0 || push.getItems().get(0).getItemType() != RosterPacket.ItemType.both);
        // The roster item carries Ann's numeric uid.
        assertEquals(Long.parseLong(ann[0]), push.getItems().get(0).getUid());

        // presence of a friend coming online
        Presence available = new Presence(Presence.Type.available);
        available.setMode(Presence.Mode.away);
        available.setStatus("at work");
        tomConnection.sendPacket(available);
        Presence seen;
        do {
            seen = next(annPresences);
        } while (seen.getType() != Presence.Type.available || seen.getMode() != Presence.Mode.away);
        // A presence from an online session carries the full JID with its resource, while the
        // subscribe presence carried the bare JID.
        assertEquals(tomJid + "/android", seen.getFrom());
        assertEquals("at work", seen.getStatus());

        Message message = new Message(annJid, Message.Type.chat);
        message.setBody("hi Ann <3");
        tomConnection.sendPacket(message);
        Message received = next(annMessages);
        // The packet id is kept on delivery, and it is what ties Tom's ack to this message.
        assertEquals(message.getPacketId(), received.getPacketId());
        assertEquals("hi Ann <3", received.getBody());
        assertEquals(tomJid, received.getFrom());
        assertTrue(received.getStamp() > 0);
        assertFalse(received.isDelayed());

        // Tom receives an ack_chat for the same packet id, with a positive timestamp.
        Ack ack = next(tomAcks);
        assertEquals(Ack.Type.ack_chat, ack.getType());
        assertEquals(message.getPacketId(), ack.getMessageId());
        assertTrue(ack.getTimestamp() > 0);
        // Ann acknowledges the message by its packet id; nothing here checks the effect.
        Ack stored = new Ack("10000@" + DOMAIN, Ack.Type.ack_chat);
        stored.setPacketId(received.getPacketId());
        annConnection.sendPacket(stored);

        tomConnection.disconnect();
        annConnection.disconnect();
        // Only Tom's connection is checked after the disconnects.
        assertFalse(tomConnection.isConnected());
    }

    @Test
    public void wrongTokenIsRefusedWith401() throws Exception {
        String[] tom = register();
        Connection connection = connection();
        try {
            // One extra character makes the token wrong.
            connection.login(DOMAIN, tom[0], tom[1] + "x", "android");
            fail("login with a wrong token succeeded");
        } catch (JvmException e) {
            // The refusal arrives as a JvmException carrying an XMPPError with code 401.
            assertEquals(401, e.getXMPPError().getCode());
        }
        // After the failed login the connection is neither connected nor authenticated.
        assertFalse(connection.isConnected());
        assertFalse(connection.isAuthenticated());
    }

    @Test
    public void secondLoginClosesTheFirstWithConflict() throws Exception {
        String[] tom = register();
        Connection first = connection();
        final BlockingQueue<JvmException> closed = new LinkedBlockingQueue<JvmException>();
        // Only closes caused by the server are recorded; the conflict arrives through
        // connectionClosedOnServerError.
        first.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosed() {
            }

            @Override
            public void connectionClosedOnError(Exception e) {
            }

            @Override
            public void connectionClosedOnServerError(JvmException e) {
                closed.add(e);
            }
        });
        first.login(DOMAIN, tom[0], tom[1], "android");
        Connection second = connection();
        // The same account and the same resource as the first connection.
        second.login(DOMAIN, tom[0], tom[1], "android");

        JvmException e = closed.poll(10, TimeUnit.SECONDS);
        assertNotNull(e);
        // The first session ends with stream error 409 and loses its authentication, while the
        // second stays logged in.
        assertEquals(409, e.getStreamError().getCode());
        assertFalse(first.isAuthenticated());
        assertTrue(second.isAuthenticated());
        second.disconnect();
    }
}
