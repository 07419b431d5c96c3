/*
 * Runs an end-to-end chat scenario under Robolectric against the stub backend. Two accounts are
 * registered: Tom logs in through the app's MessageConnection, and Ann uses a plain Connection.
 * The two become friends, then swap one chat message each way. Ann's incoming packets go into a
 * blocking queue that nextOf reads, while Tom's side is checked through the app database and the
 * Events listener, both polled by waitFor. The steps must run in this order because each one
 * relies on server state left by the one before.
 */
package com.lorvofen.juweimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.lorvofen.juweimi.filter.PacketTypeFilter;
import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.juweimi.packet.Packet;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.wemeet.im.core.entity.EventMsg;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.service.MeetController;
import com.lorvofen.wemeet.im.core.service.MessageConnection;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.BackendServer;

/**
 * The app's MessageConnection logs in to the backend replacement, becomes friends with a second
 * user (a plain juweimi connection) and exchanges chat messages, presences and acks with it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageConnectionTest {

    /** The service MessageConnection runs in (alarms and receivers). */
    public static class HostService extends Service {
        /**
         * Returns no binder; the service is only created through setupService to host
         * MessageConnection, and is never bound here.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /** Records what MessageConnection posts for the user. */
    private static class Events implements MeetController.ChatEventListener {
        /**
         * Each posted chat becomes one entry of the form from:body, in arrival order; the test
         * reads it with a timed poll.
         */
        final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();

        /**
         * Every callback except postMessage is a no-op, so notifications and group, board and
         * system events go unrecorded.
         */
        @Override public void reset() { }
        @Override public void release() { }
        @Override public void onMessageEvent(Message.Mode mode, long groupId, String body, String nickname, boolean offline, boolean notify) { }
        @Override public void postMessage(int flag, Message.Mode mode, String from, String body, boolean offline, int type, boolean notify) {
            posted.add(from + ":" + body);
        }
        @Override public void notifyBoard(long groupId, String message, boolean offline, int type, boolean notify) { }
        @Override public void notifyGroupChat(long groupId, String message, String nickname, boolean offline, boolean notify) { }
        @Override public void notifyUser(String jid, String message, boolean offline, int type, boolean notify) { }
        @Override public void notifySystem(String message, boolean silentMode, boolean shouldVibrate) { }
        @Override public void notifySystemEvent(String message, boolean silentMode, boolean shouldVibrate, EventMsg event) { }
    }

    /**
     * A field so tearDown can close it; it stays null if the test fails before Ann's connection is
     * created.
     */
    private Connection ann;

    @After
    public void tearDown() {
        // Closes Ann's side before stopping the server, and skips that when the connection was
        // never created.
        if (ann != null) {
            ann.disconnect();
        }
        BackendServer.stop();
    }

    /**
     * Polls the condition every 50 ms for up to 10 s. The condition is checked before the
     * deadline, so one already true returns at once, and the assertion fails only when it is still
     * false after the deadline. Exceptions thrown by the condition propagate unchanged.
     */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void logsInAndExchangesMessagesPresencesAndAcksWithAFriend() throws Exception {
        BackendServer server = BackendServer.start();
        final WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
        User tom = Users.register(app, "13900000001", "Tom");
        User annAccount = Users.register(app, "13900000002", "Ann");
        final long tomUid = tom.getUid();
        final long annUid = annAccount.getUid();
        String domain = WeMeetApplication.serverDomain;

        // Builds the login user from the registered uid and token, with login_status set to 1; the
        // test asserts login succeeds before it creates the connection.
        User me = new User(tomUid);
        me.setUid(tomUid);
        me.setToken(tom.getToken());
        me.setLogin_status(1);
        assertTrue(app.login(me));

        MessageConnection connection = new MessageConnection(app, app.getContentResolver(),
                Robolectric.setupService(HostService.class));
        Events events = new Events();
        connection.setEventListener(events);
        connection.connect();
        assertTrue(connection.isConnected());

        // Ann asks for friendship; Tom's connection stores the request and acks it
        ConnectionConfiguration config = new ConnectionConfiguration(WeMeetApplication.serverHost,
                WeMeetApplication.serverPort, domain);
        // Ann's automatic presence is turned off here, and an available presence is sent by hand
        // right after login instead.
        config.setSendPresence(false);
        ann = new Connection(config);
        final BlockingQueue<Packet> annPackets = new LinkedBlockingQueue<Packet>();
        ann.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                annPackets.add(packet);
            }
        }, new PacketTypeFilter(Packet.class));
        ann.login(domain, String.valueOf(annUid), annAccount.getToken(), "android");
        ann.sendPacket(new Presence(Presence.Type.available));
        // The request text and display name are the second and third arguments; the last two are
        // left null.
        ann.getRoster().createEntry(User.getFormatJID(tomUid, true), "hello Tom", "Tom", null, null);
        waitFor("the friend request", () -> {
            // The cursor is closed on every poll before the result is returned, so repeated
            // polling leaves no cursor open.
            Cursor applies = app.getCoreClient().getApplyDao().getApplyList(tomUid);
            boolean found = applies.getCount() > 0;
            applies.close();
            return found;
        });

        // Tom accepts: the server makes them friends and Tom's roster sync stores it
        connection.setPresence(annUid, Presence.Type.subscribed);
        waitFor("the friendship", () -> connection.isFriend(annUid));
        Presence accepted;
        // Ann's queue may hold other presences first, so this loop discards them until the
        // subscribed one arrives; each nextOf call fails after 10 s with no presence.
        do {
            accepted = nextOf(annPackets, Presence.class);
        } while (accepted.getType() != Presence.Type.subscribed);
        assertEquals(User.getFormatJID(tomUid, true), accepted.getFrom());

        // a chat message from Tom reaches Ann and the server's ack marks it delivered
        connection.removeMember(annUid, "hi Ann");
        Message toAnn = nextOf(annPackets, Message.class);
        assertEquals("hi Ann", toAnn.getBody());
        assertEquals(User.getFormatJID(tomUid, true), toAnn.getFrom());
        final String sentId = toAnn.getPacketId();
        waitFor("the ack", () -> {
            Cursor sent = ImDatabaseHelper.getInstance(app).getReadableDb().getDatabase().rawQuery(
                    "SELECT delivery_status FROM wowo_msgs WHERE packet_id = ?", new String[]{sentId});
            // Done only when a row with that packet id exists and its delivery_status reads 2; a
            // missing row keeps the polling going.
            boolean delivered = sent.moveToNext() && sent.getInt(0) == 2;
            sent.close();
            return delivered;
        });

        // a chat message from Ann is stored and posted to Tom
        Message toTom = new Message(User.getFormatJID(tomUid, true), Message.Type.chat);
        toTom.setBody("hi Tom");
        ann.sendPacket(toTom);
        // Waits up to 10 s; a null result means nothing was posted, which the next assertion
        // reports.
        String posted = events.posted.poll(10, TimeUnit.SECONDS);
        assertNotNull(posted);
        // Only the body suffix is checked, so the sender part's format is not fixed by this test;
        // the posted string doubles as the failure message.
        assertTrue(posted, posted.endsWith(":hi Tom"));
    }

    /**
     * Takes packets in order for up to 10 s and returns the first one of the wanted type. Packets
     * of other types, such as presences ahead of a message, are removed and lost, so later calls
     * cannot see them. A poll that times out yields null, which isInstance rejects.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Packet> T nextOf(BlockingQueue<Packet> queue, Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Packet packet = queue.poll(100, TimeUnit.MILLISECONDS);
            if (type.isInstance(packet)) {
                return (T) packet;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " within 10 s");
    }
}
