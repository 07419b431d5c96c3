/*
 * Maintains one chat-server connection for an Android service and implements MeetController on top
 * of it. connect() builds the connection on first use, logs in, installs the roster, ping, notify,
 * message and presence listeners, and flushes queued read receipts. onConnectionStateChanged is a
 * small state machine. It compares the requested state (connectionState) with the reached one
 * (currentState) and runs connect, goOffline or a manager stop on short-lived workers tracked
 * through updateConnectingThread. Two alarm receivers keep the link alive: the repeating ping
 * alarm calls cleanup(), which pings or asks for a reconnect, and the pong-timeout alarm forces
 * DISCONNECTED through handleDisconnect. Outgoing messages are stored in the MessageDao first and
 * sent only when createRoom, updateRoom or joinRoom allow it; incoming ones are stored,
 * acknowledged after a successful store and passed to the ChatEventListener, with media downloaded
 * on background threads first.
 */
package com.lorvofen.wemeet.im.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lorvofen.juweimi.ConnectionConfiguration;
import com.lorvofen.juweimi.JvmException;
import com.lorvofen.juweimi.Roster;
import com.lorvofen.juweimi.JvmConfiguration;
import com.lorvofen.juweimi.PacketListener;
import com.lorvofen.juweimi.packet.Ack;
import com.lorvofen.juweimi.packet.JvmError;
import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.juweimi.packet.Notify;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.juweimi.packet.StreamError;
import com.lorvofen.juweimi.RosterListener;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.InviteApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.GroupMessage;
import com.lorvofen.wemeet.im.core.entity.chat.SyncMessage;
import com.lorvofen.wemeet.im.core.entity.chat.SystemGroupMessage;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Invite;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.service.notify.NotifyDispatcher;
import com.lorvofen.wemeet.im.core.service.notify.PresenceHandler;
import com.lorvofen.wemeet.im.core.service.notify.SyncManager;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.exception.WeMeetException;
import com.lorvofen.wemeet.im.proto.EmoticonMessage;
import com.lorvofen.wemeet.im.proto.LocationMessage;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.proto.audio.AudioSendTask;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.ConnectionStateConstants;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.service.NotifyHandler;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.HttpUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * All connection state lives in this one instance and is shared between the caller's thread, the
 * worker threads it starts, the alarm receivers and the packet listeners.
 */
public class MessageConnection implements MeetController {
    static final String TAG = "WeMeet.MessageConnection";

    /**
     * Broadcast action for the alarm that fires when a ping reply is overdue; the same string
     * builds the Intent and the IntentFilter registered in setEventListener, so both change
     * together.
     */
    private static final String PONG_TIMEOUT_ALARM = "com.lorvofen.wemeet.core.PONG_TIMEOUT_ALARM";
    /**
     * Broadcast action for the repeating ping alarm; PingAlarmReceiver is registered for it in
     * setEventListener and turns each broadcast into a cleanup() call.
     */
    private static final String PING_ALARM = "com.lorvofen.wemeet.core.PING_ALARM";

    /**
     * Milliseconds cleanup() waits for a reply to its ping before PongTimeoutReceiver forces a
     * disconnect with code 12.
     */
    private static final int PONG_TIMEOUT = 15000;
    /**
     * Milliseconds allowed for a reconnect started from onConnectionStateChanged(ONLINE) before
     * the same pong-timeout alarm fires.
     */
    private static final int PING_TIMEOUT = 25000;
    /**
     * First delay and repeat interval of the inexact ping alarm set in setupPingListeners; with
     * 60000 ms a ping goes out roughly once a minute.
     */
    private static final int PING_DELAY = 60000;
    /**
     * Milliseconds allowed for a forced shutdown from ONLINE to DISCONNECTED before the
     * pong-timeout alarm fires.
     */
    private static final int SHUTDOWN_TIMEOUT = 10000;

    static {
        // Runs once when the class loads, before any connection exists, so every connection this
        // class creates uses the DNSJava resolver and a 10000 ms library-wide packet reply
        // timeout.
        com.lorvofen.juweimi.util.DNSUtil.setDNSResolver(com.lorvofen.juweimi.util.dns.DNSJavaResolver.getInstance());
        JvmConfiguration.setPacketReplyTimeout(10000);
    }

    /**
     * Supplies the login user, the DAOs, the preferences and getRunningTime, which the send paths
     * use as the message time.
     */
    private final WeMeetApplication app;
    /**
     * Rebuilt by createConnection each time a new connection object is made.
     */
    private ConnectionConfiguration connectionConfig;

    /**
     * Last disconnect reason and code, set only by handleDisconnect and reset by
     * updateConnectionState when entering ONLINE or CONNECTING; getServerAddress and getVersion
     * return them, and cleanup() reads the code.
     */
    private String disconnectReason;
    private int disconnectCode;

    /**
     * Null until setupRoster runs after a successful login, so createGroup called before then ends
     * in the exception path of addRosterEntry that only prints.
     */
    private Roster roster;

    /**
     * This connection listener detects when the connection has been closed or
     * lost.
     */
    private com.lorvofen.juweimi.ConnectionListener connectionListener;

    /**
     * Wraps connection; stopping it is how this class tears down a live or failed connection.
     */
    private SyncManager connectionManager;
    /**
     * Created by createConnection on the first connect() and reused afterwards; most send methods
     * dereference it and assume connect() has run at least once.
     */
    private SyncManager.MessageConnection connection;
    /**
     * Set by setEventListener and cleared by flush, and read on packet and download threads, so
     * each use checks it for null.
     */
    private ChatEventListener callback;


    /**
     * Reference to the service (needed in order to cancel alarms.)
     */
    private Service service;

    /**
     * Cached in the constructor for setting alarms; the cancel paths look the service up again.
     */
    private AlarmManager alarmManager;

    /**
     * Guards the connecting thread.
     */
    private Object lock = new Object();
    /**
     * The worker currently running connect, goOffline or a shutdown; guarded by lock so that at
     * most one such worker is tracked.
     */
    private Thread connectingThread;

    // The required connection state.
    private ConnectionStateConstants connectionState = ConnectionStateConstants.OFFLINE;

    // The current connection state.
    private ConnectionStateConstants currentState = ConnectionStateConstants.OFFLINE;

    /*---------- Ping/Pong replies. ----------*/

    // Handles the ping alarm.
    private Intent pingIntent = new Intent(PING_ALARM);
    /**
     * Created in setupPingListeners on every successful connect; null before the first one.
     */
    private PendingIntent pingPendingIntent;
    /**
     * Registered once in setEventListener and unregistered in flush; the null check there prevents
     * a second registration.
     */
    private BroadcastReceiver pingReceiver;

    // Sending pings: The last PING id.
    private String pendingPingId;

    // Sending pings: The time we sent the last ping.
    private long pingSentTime;

    // Handles the pong timeout (i.e. no pong received within X seconds.)
    private PongTimeoutReceiver pongTimeoutReceiver;
    private Intent pongTimeoutIntent = new Intent(PONG_TIMEOUT_ALARM);
    /**
     * Null until setupPingListeners runs, and schedulePingTimeout does nothing while it is null,
     * so the reconnect and shutdown time limits are only armed after a first successful connect.
     */
    private PendingIntent pongTimeoutPendingIntent;

    // Handles incoming messages
    private PacketListener messageListener;

    // Handles incoming presence
    private PacketListener presenceListener;

    // Handles incoming notifications
    private PacketListener notifyListener;
    /**
     * Second listener on the same Notify filter; each Notify packet reaches both this one and
     * notifyListener.
     */
    private PacketListener storyNotifyListener;

    // Handles ping replies
    private PacketListener pingListener;
    // Handles roster changes
    private RosterListener rosterListener;

    // 1 or 2: the next notification honours the user's setting; 3: further ones are silent
    private int newMessageState = 1;

    /**
     * Creates the connection handler for the given service.
     */
    public MessageConnection(WeMeetApplication application, ContentResolver contentResolver, Service service) {
        this.app = application;
        this.service = service;

        // Only the alarm manager is taken from the service here; the connection object is not
        // created until the first connect().
        alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

    }

    private synchronized void createConnection() {
        // Reads the static host, port and domain on each call, so a changed server setting takes
        // effect only when a new connection object is made. Being synchronized, it shares a
        // monitor with onConnectionStateChanged and updateConnectionState.
        connectionConfig = new ConnectionConfiguration(WeMeetApplication.serverHost, WeMeetApplication.serverPort,
                WeMeetApplication.serverDomain);
        // Library reconnection is off; reconnects come from this class's own state machine through
        // cleanup() and onConnectionStateChanged(ONLINE).
        connectionConfig.setReconnectionAllowed(false);
        // Presence is not sent automatically at login; connectToServer sends it through
        // sendAvailablePresence once the roster is set up.
        connectionConfig.setSendPresence(false);
        connectionConfig.setDebuggerEnabled(WeMeetApplication.connectionFlag);
        connection = new SyncManager.MessageConnection(connectionConfig, app);
        connectionManager = new SyncManager(connection, app);
        // The manager starts at once; connectToServer stops it again only to tear down a live
        // connection or after a 401 error.
        connectionManager.start();
    }

    /**
     * Resends screenshot notices and read receipts that were stored while offline.
     */
    private void sendOfflineMessages() {
        // Runs at the end of connect() and replays three stored queues for the logged-in user;
        // with no login user nothing is sent. Each packet has its own isConnected() check, so if
        // the link drops mid-loop the remaining packets are skipped and the stored rows stay as
        // they are.
        if (app.getLoginUser() != null) {
            for (UserMessage message : app.getCoreClient().getMessageDao()
                    .getScreenshotMessages(app.getLoginUser().getUid())) {
                // Rows without a sender are skipped because the recipient JID is built from the
                // sender's uid.
                if (message.getFromUser() != null) {
                    String userJID = User.getFormatJID(message.getFromUser().getUid(), true);
                    Message screenshotMessage = new Message(userJID, Message.Type.chat);
                    screenshotMessage.setBody(message.getMessage());
                    screenshotMessage.setMode(Message.Mode.screenshot);
                    // Flag 1 marks the resent screenshot notice the same way kickFromRoom flags
                    // its outgoing screenshot-mode message.
                    screenshotMessage.setFlag(1);
                    if (isConnected()) {
                        connection.sendPacket(screenshotMessage);
                    }
                }
            }

            // Kind 1 sync rows are the receipts queued by resume(id), whose sync id is a local
            // message id.
            List mediaSyncMessages = app.getCoreClient().getMessageDao().getPendingSyncMessages(app.getLoginUser().getUid(), 1);
            Logger.logInfo("---> send offline media msg:" + mediaSyncMessages);
            for (SyncMessage message : (List<SyncMessage>) mediaSyncMessages) {
                if (message.getFromUser() != null) {
                    String userJID = User.getFormatJID(message.getFromUser().getUid(), true);
                    Notify.Msg msg = new Notify.Msg();
                    UserMessage readMessage = app.getCoreClient().getMessageDao().getUserMessageById(message.getSyncID());
                    // Prefers the packet id of the stored message the receipt refers to and falls
                    // back to the sync id as text. Example: sync id 42 with a stored message whose
                    // packet id is abc sends msgId abc; if no message with id 42 is stored it
                    // sends msgId 42.
                    msg.setMsgId(readMessage != null ? readMessage.getPacketID() : String.valueOf(message.getSyncID()));
                    Notify notify = new Notify();
                    notify.setTo(userJID);
                    // Reuses the packet id saved with the sync row, so a resend carries the same
                    // id as the first attempt made in resume or pause.
                    notify.setPacketId(message.getPacketID());
                    notify.setMsg(msg);
                    notify.setType(Notify.Type.notify_read);
                    if (isConnected()) {
                        connection.sendPacket(notify);
                    }
                }
            }

            // Kind 2 sync rows are the receipts queued by pause(), whose sync id holds a message
            // timestamp that is sent back as the stamp.
            List textSyncMessages = app.getCoreClient().getMessageDao().getPendingSyncMessages(app.getLoginUser().getUid(), 2);
            Logger.logInfo("---> send offline text msg:" + textSyncMessages);
            for (SyncMessage message : (List<SyncMessage>) textSyncMessages) {
                if (message.getFromUser() != null) {
                    String userJID = User.getFormatJID(message.getFromUser().getUid(), true);
                    Notify.Msg msg = new Notify.Msg();
                    msg.setStamp(String.valueOf(message.getSyncID()));
                    Notify notify = new Notify();
                    notify.setTo(userJID);
                    notify.setPacketId(message.getPacketID());
                    notify.setMsg(msg);
                    notify.setType(Notify.Type.notify_read);
                    if (isConnected()) {
                        connection.sendPacket(notify);
                    }
                }
            }
        }
    }

    /**
     * Connects to the server, authenticates and sets up the listeners.
     * <p/>
     * IMPORTANT: This method might block for a long time and should never be
     * called from the UI thread.
     *
     * @return true if the connection was successful.
     * @throws WeMeetException
     */
    public boolean connect() throws WeMeetException {
        // Records ONLINE as the required state before any work, so a goOffline worker that
        // finishes meanwhile sees ONLINE requested and re-enters the state machine.
        connectionState = ConnectionStateConstants.ONLINE;

        // Entering CONNECTING also clears the previous disconnect code and reason.
        updateConnectionState(ConnectionStateConstants.CONNECTING);

        // Step 1: Create connection object
        if (connection == null) {
            // Only the first connect() builds the connection; later calls reuse it, and
            // connectToServer stops a live one first.
            createConnection();
        }

        // Step 2: Establish the connection
        connectToServer();

        // Step 3: Check connection status
        if (!isConnected()) {
            // Reached when connectToServer returned without an exception but the connection is not
            // both connected and authenticated, for example when no user is logged in and the
            // login was skipped. The connect worker turns this into handleDisconnect with code
            // 401, which makes cleanup() stop pinging and stop requesting reconnects.
            throw new WeMeetException("msgconnection connected, but authentication failed", 401);
        }

        // Step 4: Set up the ping/pong and the connection listeners.
        this.setupPingListeners();
        this.setupNotifyListeners();
        this.setupMessageListener();
        this.setupPresenceListener();
        // Queued receipts are flushed while the state is still CONNECTING.
        this.sendOfflineMessages();

        updateConnectionState(ConnectionStateConstants.ONLINE);

        // Failure is reported only by exception; this method never returns false.
        return true;
    }

    /**
     * Caches the connecting thread (for later shutdown/join.)
     *
     * @param thread The thread that handles the connection.
     */
    private void updateConnectingThread(Thread thread) {
        // lock is held while interrupting and joining, so a second caller waits here for up to
        // about 50 ms. The old thread is replaced even if the join is interrupted or times out,
        // because the assignment sits in finally.
        synchronized (this.lock) {
            if (this.connectingThread == null) {
                this.connectingThread = thread;
            } else {
                // If there's already a connecting thread, try to stop it
                // first. It's fine if this silently fails: just make sure that
                // we do not allow to multiple active threads!
                try {
                    Logger.logDebugTag(TAG, "updateConnectingThread: old thread is still running, killing it.");

                    this.connectingThread.interrupt();
                    // Waits at most 50 ms; an old worker blocked in network I/O may keep running
                    // after this, it is just no longer tracked.
                    this.connectingThread.join(50);
                } catch (InterruptedException e) {
                    Logger.logDebugTag(TAG, "updateConnectingThread: failed to join(): " + e);

                } finally {
                    this.connectingThread = thread;
                }
            }
        }

    }

    /**
     * Removes the cached connecting thread (i.e. the thread exists and we are
     * not interested in caching or shutting it down.)
     */
    private void clearConnectingThread() {
        // Clears whichever thread is stored, even if a newer worker has replaced the caller in the
        // meantime.
        synchronized (this.lock) {
            this.connectingThread = null;
        }
    }

    /**
     * Asks the server for the room list on the group server domain, keyed by the logged-in uid. It
     * dereferences the login user, so a user must be logged in; connectToServer calls it right
     * after authentication.
     */
    @Override
    public void stop() {
        if (connection != null) {
            long uid = app.getLoginUser().getUid();
            connection.requestRooms(WeMeetApplication.groupServerDomain, uid);
        }
    }

    /**
     * Requests the members of the group's bare room JID filtered by a role string: role 0 asks for
     * fam, any other value for org. Nothing happens before the connection object exists.
     */
    @Override
    public void setMemberRole(long groupId, int role) {
        if (connection != null) {
            String room = Group.getFormatBareJID(groupId);
            String roles = role == 0 ? "fam" : "org";

            connection.requestGroupMembers(room, roles);
        }
    }

    /**
     * Same room request as stop(), but keyed by the given group id instead of the login uid.
     */
    @Override
    public void syncGroup(long groupId) {
        if (connection != null) {
            connection.requestRooms(WeMeetApplication.groupServerDomain, groupId);
        }
    }

    /**
     * Schedule the timeout for a PONG response from the connection.
     * <p/>
     * The timeout is scheduled to occur within "requestedDelay" milliseconds from now.
     * If the scheduled PONG timeout occurs, we kill the connection.
     *
     * @param requestedDelay The timeout (in milliseconds.)
     * @param pingId         The id of the request that is waited for.
     */
    private void schedulePingTimeout(long requestedDelay, String pingId) {
        // Does nothing until setupPingListeners has created the pending intent. When armed it also
        // overwrites pendingPingId and pingSentTime, so cleanup() sees a pending id and sends no
        // ping until a reply or the next connect clears it. Each call replaces the single
        // pong-timeout alarm, since the same PendingIntent is reused.
        if (pongTimeoutPendingIntent != null) {
            this.pendingPingId = pingId;
            this.pingSentTime = System.currentTimeMillis();

            // Set an alarm for that exact time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + requestedDelay,
                    pongTimeoutPendingIntent);
        }
    }

    /**
     * The requested state is stored first, and only a change from currentState triggers work. Slow
     * steps run on new threads so callers such as alarm receivers do not block on the network;
     * those threads publish their results through updateConnectionState.
     */
    @Override
    public synchronized void onConnectionStateChanged(ConnectionStateConstants newState) {
        Logger.logDebugTag(TAG, "requestConnState: " + currentState + " -> " + newState);

        // Stored even when no transition happens, so workers that finish later compare against the
        // newest request.
        connectionState = newState;

        if (newState != currentState) {
            switch (newState) {
                case OFFLINE:
                    switch (currentState) {
                        case ONLINE:
                        // From ONLINE or CONNECTING the disconnect runs on a worker; currentState
                        // stays DISCONNECTING until the connection listener or another path moves
                        // it.
                        case CONNECTING: {
                            updateConnectionState(ConnectionStateConstants.DISCONNECTING);
                            new Thread() {
                                @Override
                                public void run() {
                                    updateConnectingThread(this);
                                    connection.goOffline();
                                    clearConnectingThread();

                                    // Records in the preferences that the connection went offline
                                    // through this path.
                                    WeMeetApplication.getPreferences(app).wentOffline = true;

                                    // If ONLINE was requested while goOffline ran, the state
                                    // machine is entered again; it starts a connect only if
                                    // currentState has by then moved to one of the states the
                                    // ONLINE branch accepts.
                                    if (connectionState == ConnectionStateConstants.ONLINE) {
                                        onConnectionStateChanged(ConnectionStateConstants.ONLINE);
                                    }
                                }
                            }.start();
                        }
                        break;

                        case RECONNECT_NETWORK:
                        // No worker runs in these states, so OFFLINE is published directly and the
                        // pending reconnect is dropped.
                        case RECONNECT_DELAYED: {
                            updateConnectionState(ConnectionStateConstants.OFFLINE);
                        }
                        break;
                    }
                    break;

                case ONLINE:
                    switch (currentState) {
                        case OFFLINE:
                        case DISCONNECTED:
                        case RECONNECT_NETWORK:
                        // Only these four states start a connect; from CONNECTING, DISCONNECTING
                        // or ONLINE the request is stored and nothing else happens.
                        case RECONNECT_DELAYED: {
                            updateConnectionState(ConnectionStateConstants.CONNECTING);
                            // Arms the 25 s limit so a hung connect ends in a ping-timeout
                            // disconnect, which only works once a first successful connect has
                            // created the pending intent.
                            schedulePingTimeout(PING_TIMEOUT, "connection");

                            new Thread() {
                                @Override
                                public void run() {
                                    updateConnectingThread(this);

                                    try {
                                        // Runs the blocking connect on the worker; on success
                                        // connect() publishes ONLINE itself.
                                        connect();
                                    } catch (IllegalArgumentException e) {
                                        // Failures become DISCONNECTED with a code: 13 for an
                                        // IllegalArgumentException, otherwise the code carried by
                                        // the WeMeetException.
                                        handleDisconnect("Argument Error", 13);
                                    } catch (WeMeetException e) {
                                        handleDisconnect(e.getMessage(), e.getCode());
                                    } finally {
                                        clearConnectingThread();
                                    }
                                }
                            }.start();
                        }
                        break;
                    }
                    break;

                case DISCONNECTED:
                    // Only an ONLINE connection is shut down here; from any other state the
                    // request is stored and nothing runs.
                    if (currentState == ConnectionStateConstants.ONLINE) {
                        updateConnectionState(ConnectionStateConstants.DISCONNECTING);

                        // The shutdown gets 10 s, enforced by the same pong-timeout alarm.
                        schedulePingTimeout(SHUTDOWN_TIMEOUT, "forced disconnect");
                        new Thread() {
                            @Override
                            public void run() {
                                updateConnectingThread(this);
                                // Stopping the manager on a worker keeps the socket teardown off
                                // the caller's thread.
                                connectionManager.stop();
                                clearConnectingThread();
                            }
                        }.start();
                    }
                    break;

                case RECONNECT_DELAYED:
                case RECONNECT_NETWORK: {
                    // Reconnect states may only follow DISCONNECTED or another reconnect state;
                    // from any other state the caller gets an IllegalArgumentException, with the
                    // requested state already stored in connectionState.
                    switch (currentState) {
                        case DISCONNECTED:
                        case RECONNECT_NETWORK:
                        case RECONNECT_DELAYED:
                            updateConnectionState(newState);
                            break;
                        default:
                            throw new IllegalArgumentException("Can not go from " + currentState + " to " + newState);
                    }
                }
                break;

            }
        }
    }

    /**
     * Returns the state actually reached, not the requested one.
     */
    @Override
    public ConnectionStateConstants getConnectionState() {
        return currentState;
    }

    private synchronized void updateConnectionState(ConnectionStateConstants state) {
        // Entering ONLINE or CONNECTING wipes the last disconnect code and reason, so the 401/409
        // ping stop in cleanup() lasts only until the next connect attempt.
        if (state == ConnectionStateConstants.ONLINE || state == ConnectionStateConstants.CONNECTING) {
            this.disconnectCode = 0;
            this.disconnectReason = null;
        }

        Logger.logDebugTag(TAG,
                "updateConnectionState: " + this.currentState + " -> " + state + " (" + disconnectReason + ")");

        // callback.reset() fires only on a real change; a repeated update with the same state is
        // just logged.
        if (state != currentState) {
            currentState = state;
            if (callback != null) {
                callback.reset();
            }
        }
    }

    /**
     * For ids above 0, adds a roster entry for the JID built from groupId, passing jid, nickName
     * and category through and userType as the single group name; ids of 0 or below are ignored.
     */
    @Override
    public void createGroup(long groupId, String jid,
                            String nickName, String category, String userType) throws WeMeetException {

        if (groupId > 0) {
            String userJID = User.getFormatJID(groupId, true);
            addRosterEntry(userJID, jid, nickName, category, userType);
        }
    }

    /**
     * For ids above 0, sends an unsubscribed presence to the id's JID and deletes that friend from
     * the local roster store.
     */
    @Override
    public void setMute(long groupId, int mute) throws WeMeetException {

        if (groupId > 0) {
            String userJID = User.getFormatJID(groupId, true);
            unsubscribeFriend(userJID, mute);
        }
    }

    /**
     * Sends a presence of the given type straight to the id's JID without the isConnected() check
     * used by the other sends, so the connection object must already exist.
     */
    @Override
    public void setPresence(long groupId, Presence.Type presenceType) {
        Presence presence = new Presence(presenceType);
        String jid = User.getFormatJID(groupId, true);

        presence.setTo(jid);
        connection.sendPacket(presence);
    }

    private void handleDisconnect(String msg, int code) {
        // Cancels both alarms first, so the repeating ping stops until the next successful connect
        // re-arms it in setupPingListeners. The connection itself is not closed here; only the
        // reason, the code and the DISCONNECTED state are recorded.
        cancelPingAlarms();

        this.disconnectReason = msg;
        this.disconnectCode = code;

        updateConnectionState(ConnectionStateConstants.DISCONNECTED);
    }

    /**
     * A null error is ignored; otherwise the library error's message and code become the
     * disconnect reason and code.
     */
    private void onClientError(JvmError error) {
        if (error != null) {
            Logger.logDebug(error + ">>>>" + error.getCode());
            Log.e(TAG, "onDisconnected client error: " + error.getMessage());

            handleDisconnect(error.getMessage(), error.getCode());
        }
    }

    /**
     * Same as onClientError, but takes the message and code from a stream error.
     */
    private void onStreamError(StreamError error) {
        if (error != null) {
            Logger.logErrorTag(TAG, "onDisconnected error stream : " + error.getMessage());
            handleDisconnect(error.getMessage(), error.getCode());
        }
    }

    /**
     * Connects to the server and authenticates.
     *
     * @throws WeMeetException
     */
    private void connectToServer() throws WeMeetException {
        // Shutdown connection if it is currently connected.
        try {
            // A connection that is still up is stopped through the manager first; a failure there
            // is only logged, so the login attempt still goes ahead.
            if (connection.isConnected()) {
                try {
                    connectionManager.stop();
                } catch (Exception e) {
                    Logger.logDebug("conn.shutdown() failed: " + e);
                }
            }

            // The previous listener is removed before a new one is added, so repeated connects
            // leave exactly one listener from this class on the connection.
            if (connectionListener != null) {
                connection.removeConnectionListener(connectionListener);
            }

            connectionListener = new com.lorvofen.juweimi.ConnectionListener() {

                @Override
                public void connectionClosedOnError(Exception e) {
                    e.printStackTrace();
                    // Any close on error becomes DISCONNECTED with code 10 and the exception
                    // message as reason.
                    handleDisconnect(e.getMessage(), 10);
                }

                @Override
                public void connectionClosedOnServerError(JvmException ex) {
                    ex.printStackTrace();
                    // A server error with an XMPP error uses that error's code; otherwise the
                    // stream error's, and a null stream error is ignored.
                    if (ex.getXMPPError() != null) {
                        onClientError(ex.getXMPPError());
                    } else {
                        onStreamError(ex.getStreamError());
                    }
                }

                @Override
                public void connectionClosed() {
                    // A normal close only records OFFLINE; no disconnect code is set and no alarms
                    // are cancelled.
                    updateConnectionState(ConnectionStateConstants.OFFLINE);
                }
            };

            connection.addConnectionListener(connectionListener);

            // Connect & login
            if (!connection.isAuthenticated() && app.getLoginUser() != null) {
                // Logs in with the login user's uid as the user name, its token and its resource;
                // with no login user the login is skipped, and connect() then fails with code 401.
                this.connection.login(WeMeetApplication.serverDomain, String.valueOf(app.getLoginUser().getUid()), app.getLoginUser()
                        .getToken(), app.getLoginUser().getResource());
            }

            if (connection.isAuthenticated() && app.getLoginUser() != null) {
                // After login: request the room list, set up the roster, then announce presence.
                // Presence comes last because automatic presence is turned off in
                // createConnection.
                stop();

                setupRoster();
                sendAvailablePresence();
            }

        } catch (JvmException e) {
            e.printStackTrace();
            // Library errors without an XMPP error map to code 10.
            if (e.getXMPPError() == null) {
                throw new WeMeetException(e.getMessage(), 10);
            } else if (e.getXMPPError().getCode() == 401) {
                // A 401 error also stops the manager; the WeMeetException built from the error
                // then carries it to handleDisconnect in the connect worker.
                connectionManager.stop();
            }

            throw new WeMeetException(e.getXMPPError());
        } catch (Exception e) {
            Logger.logErrorTag(TAG, "tryToConnect(): " + Log.getStackTraceString(e));
            // Any other failure, including runtime exceptions from the steps above, is reported as
            // code 10 with a fixed message.
            throw new WeMeetException("Unknow", 10);
        }
    }

    private void unsubscribeFriend(String userJID, int mute) throws WeMeetException {
        // 检查连接是否存在
        if (!connection.isConnected() || !connection.isAuthenticated()) {
            // Refuses with code 11 and a localized message unless the connection is both connected
            // and authenticated.
            throw new WeMeetException(app.getString(R.string.meet_msg_exception_str), 11);
        }

        Presence presence = new Presence(Presence.Type.unsubscribed);
        presence.setTo(userJID);
        connection.sendPacket(presence);

        // The local roster row is removed after the presence is sent, keyed by the uid parsed from
        // the JID.
        app.getCoreClient().getRosterStore().deleteFriend(app.getLoginUser().getUid(), User.getFormatUID(userJID));
    }

    private void addRosterEntry(String userJID, String jid,
                                String name, String category, String groups)
            throws WeMeetException {
        // 添加好友
        try {
            // Before setupRoster has run, roster is null and this call throws; that exception
            // reaches the generic catch below, which only prints it, so the caller sees no error.
            roster.createEntry(userJID, jid, name, new String[]{groups}, category);
        } catch (JvmException e) {
            // Library errors are rethrown as a WeMeetException built from the XMPP error.
            throw new WeMeetException(e.getXMPPError());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public ChatEventListener getCallback() {
        return callback;
    }

    @Override
    public void sendAvailablePresence() {
        // 检查连接是否存在
        if (connection.isConnected() && connection.isAuthenticated()) {
            // Mode and status text come from preferences; Presence.Mode.valueOf throws if the
            // stored mode is not one of the enum names. presencePending is cleared only after the
            // packet has actually been sent.
            Presence presence = new Presence(Presence.Type.available);
            presence.setMode(Presence.Mode.valueOf(WeMeetApplication.getPreferences(app).presenceMode));
            presence.setStatus(WeMeetApplication.getPreferences(app).statusText);
            connection.sendPacket(presence);
            WeMeetApplication.getPreferences(app).presencePending = false;
        }
    }

    /**
     * Sends an invite-mode chat message carrying jid both as the body and as the invite content.
     * This send is not stored locally, not checked with createRoom, and dropped without notice
     * when not connected.
     */
    @Override
    public void subscribe(long groupId, String jid) {

        String userJID = User.getFormatJID(groupId, true);
        Message message = new Message(userJID, Message.Type.chat);
        message.setBody(jid);
        message.setMode(Message.Mode.invite);


        Message.InviteContent inviteData = new Message.InviteContent();
        inviteData.setContent(jid);

        message.setInviteContent(inviteData);

        if (isConnected()) {
            connection.sendPacket(message);
        }
    }


    /**
     * Sends an asktel-mode message with an empty ask content. The local copy is stored through
     * createRoom with an empty body; when the peer is not a friend it is stored with status 3 and
     * not sent.
     */
    @Override
    public void kickMember(long groupId) {
        String userJID = User.getFormatJID(groupId, true);
        Message message = new Message(userJID, Message.Type.chat);
        message.setMode(Message.Mode.asktel);


        Message.AskContent ask = new Message.AskContent();

        message.setAskContent(ask);

        if (isConnected()) {

            // createRoom gets the login uid, type 1, the peer id in its timestamp parameter and
            // this message's packet id, so the stored row and the sent packet share one id.
            boolean canSend = createRoom(app.getLoginUser().getUid(), 1, groupId, "", 0, app.getRunningTime(),
                    message.getPacketId(), "", 0, 0, Message.Mode.asktel.ordinal());

            if (canSend) {
                connection.sendPacket(message);
            }
        }

    }

    /**
     * True only when the stored roster status equals the ordinal of RosterPacket.ItemType.both;
     * any other stored status counts as not a friend.
     */
    public boolean isFriend(long groupId) {
        int itemType = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), groupId);
        return itemType == (RosterPacket.ItemType.both).ordinal();
    }

    public void sendReapplyFriend(long uid) {
        // For a positive uid that is not a system account, adds a localized notice to the local
        // chat with that uid; nothing goes over the connection.
        if (uid > 0) {
            if (!app.getCoreClient().getSystemAccountDao().hasSystemAccount(uid)) {
                UserMessage message = new UserMessage(1, app.getLoginUser().getUid(), uid,
                    app.getString(R.string.meet_chat_reapply_friend_msg), 2, app.getRunningTime(),
                    "", "", 5, 0, Message.Mode.text.ordinal());
                app.getCoreClient().getMessageDao().addChatMessage(app.getLoginUser().getUid(), message);
            }

        }
    }

    public void sendNotInGroupMessage(long gid) {
        // Adds a localized notice to the local group conversation only; no packet is sent.
        GroupMessage message = new GroupMessage(1, app.getLoginUser().getUid(), null, gid, app
                .getString(R.string.meet_chat_user_not_in_group), 2, app.getRunningTime(),
                "", "", 3, 0, Message.Mode.text.ordinal());
        app.getCoreClient().getMessageDao().addGroupMessage(app.getLoginUser().getUid(), message);
    }

    /**
     * Sends jid as plain text to the id's JID after storing it through createRoom; a non-friend
     * gets the row with status 3 and no packet.
     */
    @Override
    public void removeMember(long groupId, String jid) {
        String userJID = User.getFormatJID(groupId, true);
        Message message = new Message(userJID, Message.Type.chat);
        message.setBody(jid);
        message.setMode(Message.Mode.text);
        if (isConnected()) {

            boolean canSend = createRoom(app.getLoginUser().getUid(), 1, groupId, jid, 0, app.getRunningTime(),
                    message.getPacketId(), "", 0, 0, Message.Mode.text.ordinal());
            if (canSend) {
                connection.sendPacket(message);
            }
        }
    }

    @Override
    public void pause() {
        // Builds a read receipt stamped with the latest stored message's timestamp and queues it
        // as a kind 2 sync row before sending. The row keeps the notify's packet id, so
        // sendOfflineMessages can resend it with the same id if the send is skipped now.
        UserMessage latestMessage = app.getCoreClient().getMessageDao().getLatestMessage();
        if (latestMessage != null) {
            if (latestMessage.getFromUser() != null) {
                if (app.getLoginUser() != null) {
                    String userJID = User.getFormatJID(latestMessage.getFromUser().getUid(), true);
                    Notify.Msg msg = new Notify.Msg();
                    msg.setStamp(latestMessage.getTimestamp());

                    Notify notify = new Notify();
                    notify.setTo(userJID);
                    notify.setMsg(msg);
                    notify.setType(Notify.Type.notify_read);
                    // Long.valueOf parses the timestamp text, so it must be a decimal number or a
                    // NumberFormatException ends the call.
                    SyncMessage syncMessage = new SyncMessage(2, Long.valueOf(latestMessage.getTimestamp()),
                            app.getLoginUser().getUid(), latestMessage.getFromUser().getUid(), notify.getPacketId());
                    boolean can = app.getCoreClient().getMessageDao().addSyncMessage(app.getLoginUser().getUid(), syncMessage);
                    // Sent only if the DAO accepted the sync row and the connection is up;
                    // otherwise the row waits for sendOfflineMessages.
                    if (can && isConnected()) {
                        connection.sendPacket(notify);
                    }
                }
            }
        }
    }


    /**
     * Same pattern as pause() for one message: a read receipt naming the message's packet id,
     * queued as a kind 1 sync row keyed by the local id, then sent if possible.
     */
    @Override
    public void resume(long id) {
        UserMessage message = app.getCoreClient().getMessageDao().getUserMessageById(id);
        if (message != null) {
            if (message.getFromUser() != null) {
                if (app.getLoginUser() != null) {
                    String userJID = User.getFormatJID(message.getFromUser().getUid(), true);
                    Notify.Msg msg = new Notify.Msg();
                    msg.setMsgId(message.getPacketID());

                    Notify notify = new Notify();
                    notify.setTo(userJID);
                    notify.setMsg(msg);
                    notify.setType(Notify.Type.notify_read);
                    SyncMessage syncMessage = new SyncMessage(1, id,
                            app.getLoginUser().getUid(), message.getFromUser().getUid(), notify.getPacketId());
                    boolean can = app.getCoreClient().getMessageDao().insertSyncMessage(app.getLoginUser().getUid(), syncMessage);
                    if (can && isConnected()) {
                        connection.sendPacket(notify);
                    }
                }
            }
        }
    }

    /**
     * Sends jid as a flag 1 text message after storing it through updateRoom with burn view 9; a
     * non-friend gets the stored row with status 3 and no send.
     */
    @Override
    public void addFriend(long groupId, String jid) {
        String userJID = User.getFormatJID(groupId, true);
        Message message = new Message(userJID, Message.Type.chat);
        message.setBody(jid);
        message.setMode(Message.Mode.text);
        message.setFlag(1);
        if (isConnected()) {
            boolean canSend = updateRoom(app.getLoginUser().getUid(), 1, groupId, jid, 0, app.getRunningTime(),
                    message.getPacketId(), "", 0, 9, Message.Mode.text.ordinal());
            if (canSend) {
                connection.sendPacket(message);
            }
        }
    }

    /**
     * Same as addFriend, but in screenshot mode.
     */
    @Override
    public void kickFromRoom(long groupId, String jid) {
        String userJID = User.getFormatJID(groupId, true);
        Message message = new Message(userJID, Message.Type.chat);
        message.setBody(jid);
        message.setMode(Message.Mode.screenshot);
        message.setFlag(1);
        if (isConnected()) {

            boolean canSend = updateRoom(app.getLoginUser().getUid(), 1, groupId, jid, 0, app.getRunningTime(),
                    message.getPacketId(), "", 0, 9, Message.Mode.screenshot.ordinal());
            if (canSend) {
                connection.sendPacket(message);
            }
        }
    }


    /**
     * Resends a stored message by local id. kind equal to the groupchat ordinal selects the group
     * table, any other value the user table, and a missing row makes getMode throw. Text is resent
     * with its stored packet id after its status is set to 0; audio goes to an AudioSendTask with
     * its recorded length and local path; other modes are ignored.
     */
    @Override
    public void setLimits(int id, int kind) {
        Logger.logDebug(">>>>>>>> reSend message :" + id + ">>>" + kind);
        if (kind == Message.Type.groupchat.ordinal()) {
            GroupMessage message = app.getCoreClient().getMessageDao().getGroupMessageById(id);
            if (message.getMode() == Message.Mode.text.ordinal()) {
                // The packet goes out only if the status update succeeded.
                boolean can = app.getCoreClient().getMessageDao().updateGroupMessageStatus(id, 0);
                if (can) {
                    String userJID = Group.getFormatJID(message.getGid(), true);
                    Message msg = new Message(userJID, Message.Type.groupchat);
                    msg.setBody(message.getMessage());
                    msg.setMode(Message.Mode.text);
                    msg.setPacketId(message.getPacketID());
                    connection.sendPacket(msg);
                }
            } else if (message.getMode() == Message.Mode.audio.ordinal()) {
                MediaMessage audioMessage = MediaMessage
                        .getMessage(message.getMessage());
                if (audioMessage != null) {
                    // Group audio resends target the group id with the groupchat type.
                    AudioSendTask sendTask = new AudioSendTask(this, app, id, audioMessage.getRecordLength(), Long.valueOf(message.getGid()),
                            "groupchat", message.getPacketID(),
                            audioMessage.getLocalPath());
                    sendTask.start();
                }
            }
        } else {
            UserMessage message = app.getCoreClient().getMessageDao().getUserMessageById(id);
            if (message.getMode() == Message.Mode.text.ordinal()) {
                boolean can = app.getCoreClient().getMessageDao().updateMessageStatusById(id, 0);
                if (can) {
                    // The target JID is built from the stored row's from-user uid.
                    String userJID = User.getFormatJID(message.getFromUser().getUid(), true);
                    Message msg = new Message(userJID, Message.Type.chat);
                    msg.setBody(message.getMessage());
                    msg.setMode(Message.Mode.text);
                    msg.setPacketId(message.getPacketID());
                    connection.sendPacket(msg);
                }
            } else if (message.getMode() == Message.Mode.audio.ordinal()) {
                MediaMessage audioMessage = MediaMessage
                        .getMessage(message.getMessage());
                if (audioMessage != null) {
                    AudioSendTask sendTask = new AudioSendTask(this, app, id, audioMessage.getRecordLength(), Long.valueOf(message.getFromUser().getUid()),
                            "chat", message.getPacketID(),
                            audioMessage.getLocalPath());
                    sendTask.start();
                }
            }

        }
    }


    /**
     * Same resend as the user branch of setLimits, except that the text copy carries flag 1 and
     * the audio task gets a trailing argument 1.
     */
    @Override
    public void setNetworkType(int id) {
        Logger.logDebug(">>>>>>>> reSend Burn message :" + id);
        UserMessage message = app.getCoreClient().getMessageDao().getUserMessageById(id);
        if (message.getMode() == Message.Mode.text.ordinal()) {
            boolean can = app.getCoreClient().getMessageDao().updateMessageStatusById(id, 0);
            if (can) {
                String userJID = User.getFormatJID(message.getFromUser().getUid(), true);
                Message msg = new Message(userJID, Message.Type.chat);
                msg.setBody(message.getMessage());
                msg.setMode(Message.Mode.text);
                msg.setFlag(1);
                msg.setPacketId(message.getPacketID());
                connection.sendPacket(msg);
            }
        } else if (message.getMode() == Message.Mode.audio.ordinal()) {
            MediaMessage audioMessage = MediaMessage
                    .getMessage(message.getMessage());
            if (audioMessage != null) {
                AudioSendTask sendTask = new AudioSendTask(this, app, id, audioMessage.getRecordLength(), Long.valueOf(message.getFromUser().getUid()),
                        "chat", message.getPacketID(),
                        audioMessage.getLocalPath(), 1);
                sendTask.start();
            }
        }
    }

    /**
     * Starts an AudioSendTask for msgId with a chat target, fid and burnStatus; nothing is stored
     * here.
     */
    @Override
    public void updateMember(long msgId, String fid, int burnStatus) {
        AudioSendTask sendTask = new AudioSendTask(this, app, burnStatus, Long.valueOf(msgId), "chat", fid);
        sendTask.start();
    }

    /**
     * Same task as updateMember with the trailing argument 1 added.
     */
    @Override
    public void setMemberState(long msgId, String fid, int burnStatus) {
        AudioSendTask sendTask = new AudioSendTask(this, app, burnStatus, Long.valueOf(msgId), "chat", fid, 1);
        sendTask.start();
    }

    /**
     * Sends a group location message to the group's bare room JID with the login user's avatar,
     * nickname and uid as sender. The stored body is the LocationMessage text of all four values,
     * while the packet carries signature as the address and the coordinates as text. Nothing is
     * stored or sent without a login user.
     */
    @Override
    public void updateLocation(long groupId, double latitude, double longitude, String signature, String address) {
        String roomJid = Group.getFormatBareJID(groupId);
        Message message = new Message(roomJid, Message.Type.groupchat);
        String content = LocationMessage.getLocationMessageBody(latitude, longitude, signature, address);
        Message.LocationContent locationData = new Message.LocationContent();
        locationData.setAddress(signature);
        locationData.setLatitude(String.valueOf(latitude));
        locationData.setLongitude(String.valueOf(longitude));
        message.setLocationContent(locationData);
        message.setMode(Message.Mode.location);

        Message.MessageSender userInfo = new Message.MessageSender();
        if (app.getLoginUser() != null) {
            userInfo.setAvatar(app.getLoginUser().getAvatar());
            userInfo.setName(app.getLoginUser().getNickname());
            userInfo.setUserId(String.valueOf(app.getLoginUser().getUid()));
            message.setSender(userInfo);
            if (isConnected()) {
                // joinRoom gets the group id in its uid parameter and the login uid in its
                // timestamp parameter, and returns false when the login user is not a member.
                boolean canSend = joinRoom(1, null, groupId, app.getLoginUser().getUid(), content, 0, app.getRunningTime(), message.getPacketId(), "",
                        0,
                        Message.Mode.location.ordinal());
                if (canSend) {
                    connection.sendPacket(message);
                }
            }
        }
    }

    /**
     * One-to-one location: stored through createRoom and sent only to a friend, with remark as the
     * packet's address.
     */
    @Override
    public void pushLocation(long groupId, double latitude, double longitude, String remark, String address) {
        String userJID = User.getFormatJID(groupId, true);
        String content = LocationMessage.getLocationMessageBody(latitude, longitude, remark, address);
        Message message = new Message(userJID, Message.Type.chat);
        Message.LocationContent locationData = new Message.LocationContent();

        locationData.setAddress(remark);
        locationData.setLatitude(String.valueOf(latitude));
        locationData.setLongitude(String.valueOf(longitude));
        message.setLocationContent(locationData);
        message.setMode(Message.Mode.location);
        if (isConnected()) {
            boolean canSend = createRoom(app.getLoginUser().getUid(), 1, groupId, content, 0, app.getRunningTime(), message.getPacketId(), "",
                    0, 0, Message.Mode.location.ordinal());
            if (canSend) {
                connection.sendPacket(message);
            }
        }
    }

    /**
     * Sends an emoticon-mode chat message whose content holds shortAddress as the emoticon id and
     * latitude and longitude in the width and height fields; the stored body is built from the
     * same three values.
     */
    @Override
    public void shareLocation(long groupId, String shortAddress, double latitude, double longitude) {
        String userJID = User.getFormatJID(groupId, true);
        String content = EmoticonMessage.getEmotcionMessageBody(latitude,
                longitude, shortAddress);
        Message message = new Message(userJID, Message.Type.chat);
        Message.EmoticonContent emotcioData = new Message.EmoticonContent();
        emotcioData.setEmcId(shortAddress);
        emotcioData.setWidth(latitude);
        emotcioData.setHeight(longitude);
        message.setEmoticonContent(emotcioData);
        message.setMode(Message.Mode.emoticon);
        if (isConnected()) {

            boolean canSend = createRoom(app.getLoginUser().getUid(), 1, groupId, content, 0, app.getRunningTime(), message.getPacketId(), "",
                    0, 0, Message.Mode.emoticon.ordinal());
            if (canSend) {
                connection.sendPacket(message);
            }
        }
    }

    /**
     * Same as shareLocation, but flagged 1 and stored through updateRoom with burn view 9.
     */
    @Override
    public void shareAddress(long groupId, String shortAddress, double latitude, double longitude) {
        String userJID = User.getFormatJID(groupId, true);
        String content = EmoticonMessage.getEmotcionMessageBody(latitude, longitude, shortAddress);
        Message message = new Message(userJID, Message.Type.chat);
        Message.EmoticonContent emotcioData = new Message.EmoticonContent();
        emotcioData.setEmcId(shortAddress);
        emotcioData.setWidth(latitude);
        emotcioData.setHeight(longitude);
        message.setEmoticonContent(emotcioData);
        message.setFlag(1);
        message.setMode(Message.Mode.emoticon);
        if (isConnected()) {

            boolean canSend = updateRoom(app.getLoginUser().getUid(), 1, groupId, content, 0, app.getRunningTime(), message.getPacketId(),
                    "", 0, 9, Message.Mode.emoticon.ordinal());
            if (canSend) {
                connection.sendPacket(message);
            }
        }
    }

    /**
     * Group form of shareAddress: a flagged emoticon to the room JID, stored through joinRoom,
     * with the login user as sender.
     */
    @Override
    public void shareLocationTo(long groupId, String emoticonId, double latitude, double longitude) {
        String roomJid = Group.getFormatBareJID(groupId);
        Message message = new Message(roomJid, Message.Type.groupchat);
        String content = EmoticonMessage.getEmotcionMessageBody(latitude,
                longitude, emoticonId);
        Message.EmoticonContent emotcioData = new Message.EmoticonContent();
        emotcioData.setEmcId(emoticonId);
        emotcioData.setWidth(latitude);
        emotcioData.setHeight(longitude);
        message.setEmoticonContent(emotcioData);
        message.setFlag(1);
        message.setMode(Message.Mode.emoticon);
        Message.MessageSender userInfo = new Message.MessageSender();
        if (app.getLoginUser() != null) {
            userInfo.setAvatar(app.getLoginUser().getAvatar());
            userInfo.setName(app.getLoginUser().getNickname());
            userInfo.setUserId(String.valueOf(app.getLoginUser().getUid()));
            message.setSender(userInfo);
            if (isConnected()) {

                boolean canSend = joinRoom(1, null, groupId, app.getLoginUser().getUid(), content, 0, app.getRunningTime(), message.getPacketId(), "",
                        0, Message.Mode.emoticon.ordinal());
                if (canSend) {
                    connection.sendPacket(message);
                }
            }
        }
    }

    /**
     * Sends content as group text to the room with sender info after joinRoom has stored it; a
     * non-member gets a stored row with status 3, a local not-in-group notice and no send.
     */
    @Override
    public void leaveRoom(long groupId, String content) {
        // Current room id
        String roomJid = Group.getFormatBareJID(groupId);
        Message message = new Message(roomJid, Message.Type.groupchat);
        message.setBody(content);
        message.setMode(Message.Mode.text);
        Message.MessageSender userInfo = new Message.MessageSender();
        if (app.getLoginUser() != null) {
            userInfo.setAvatar(app.getLoginUser().getAvatar());
            userInfo.setName(app.getLoginUser().getNickname());
            userInfo.setUserId(String.valueOf(app.getLoginUser().getUid()));
            message.setSender(userInfo);
            if (isConnected()) {

                boolean canSend = joinRoom(1, null, groupId, app.getLoginUser().getUid(), content, 0, app.getRunningTime(), message.getPacketId(), "",
                        0, Message.Mode.text.ordinal());

                if (canSend) {
                    connection.sendPacket(message);
                }
            }
        }

    }

    /**
     * Like leaveRoom, plus the selected ids as the sender's at list, which receivers check in
     * notifyGroupMessage and saveGroupTextMessage.
     */
    @Override
    public void addMembers(long groupId, long[] slects, String content) {
        // Current room id
        String roomJid = Group.getFormatBareJID(groupId);
        Message message = new Message(roomJid, Message.Type.groupchat);
        message.setBody(content);
        message.setMode(Message.Mode.text);
        Message.MessageSender userInfo = new Message.MessageSender();
        userInfo.setAt(slects);
        if (app.getLoginUser() != null) {
            userInfo.setAvatar(app.getLoginUser().getAvatar());
            userInfo.setName(app.getLoginUser().getNickname());
            userInfo.setUserId(String.valueOf(app.getLoginUser().getUid()));
            message.setSender(userInfo);
            if (isConnected()) {

                boolean canSend = joinRoom(1, null, groupId, app.getLoginUser().getUid(), content, 0, app.getRunningTime(), message.getPacketId(), "",
                        0, Message.Mode.text.ordinal());
                if (canSend) {
                    connection.sendPacket(message);
                }
            }
        }
    }

    /**
     * Starts an AudioSendTask addressed to a group with the given state and toGc.
     */
    @Override
    public void setStatus(long toGroupId, String toGc, int state) {
        AudioSendTask sendTask = new AudioSendTask(this, app, state, Long.valueOf(toGroupId), "groupchat", toGc);
        sendTask.start();
    }

    @Override
    public boolean isConnected() {
        // Requires the connection object, a live socket and a completed login; every guarded send
        // goes through this.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    /**
     * Replaces the callback and registers the two alarm receivers on the service; they are created
     * again only after flush has nulled them. Registration errors are printed and swallowed.
     */
    @Override
    public void setEventListener(ChatEventListener listener) {
        callback = listener;

        try {

            if (this.pingReceiver == null) {
                this.pingReceiver = new PingAlarmReceiver();
                service.registerReceiver(pingReceiver, new IntentFilter(PING_ALARM));
            }

            if (this.pongTimeoutReceiver == null) {
                this.pongTimeoutReceiver = new PongTimeoutReceiver();
                service.registerReceiver(pongTimeoutReceiver, new IntentFilter(PONG_TIMEOUT_ALARM));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void flush() {
        // Removes the listeners this class added, cancels the alarms, requests OFFLINE, marks all
        // roster entries with one mode value, unregisters the receivers and clears callback.
        // Exceptions in the removal step are printed, so the rest of the teardown still runs.
        Logger.logDebug("unRegisterCallback()");

        try {
            if (roster != null) {
                roster.removeRosterListener(rosterListener);
            }
            if (connection != null) {
                if (notifyListener != null) {
                    connection.removePacketListener(notifyListener);
                }
                if (storyNotifyListener != null) {
                    connection.removePacketListener(storyNotifyListener);
                }

                if (presenceListener != null) {
                    connection.removePacketListener(presenceListener);
                }

                if (pingListener != null) {
                    connection.removePacketListener(pingListener);
                }
            }

            cancelPingAlarms();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Requesting OFFLINE starts goOffline on a worker only if currentState was ONLINE or
        // CONNECTING.
        onConnectionStateChanged(ConnectionStateConstants.OFFLINE);
        setOfflineStatus();

        if (pingReceiver != null) {
            service.unregisterReceiver(pingReceiver);
            pingReceiver = null;
        }

        if (pongTimeoutReceiver != null) {
            service.unregisterReceiver(pongTimeoutReceiver);
            pongTimeoutReceiver = null;
        }

        this.callback = null;
    }

    private void setOfflineStatus() {
        // Writes one value for every entry: the ordinal of Presence.Mode.xa plus one.
        app.getCoreClient().getRosterStore().setAllRosterMode(Presence.Mode.xa.ordinal() + 1);
    }

    private void setupRoster() {
        // Takes the roster from the current connection and sets manual subscription mode, so the
        // library does not accept incoming subscription requests by itself.
        this.roster = connection.getRoster();
        this.roster.setSubscriptionMode(Roster.SubscriptionMode.manual);

        // The old listener is removed before the new one is added, so repeated connects do not
        // stack roster listeners on this roster.
        if (this.rosterListener != null) {
            this.roster.removeRosterListener(rosterListener);
        }

        this.rosterListener = new RosterListener() {

            @Override
            public void presenceChanged(Presence presence) {
                Logger.logDebug("presenceChanged(" + presence.getFrom() + "): " + presence);
                // Each presence change is written to the local roster store.
                updateFriendPresence(presence);

            }

            @Override
            public void rosterChanged(RosterPacket rosterPacket) {
                // Only roster pushes of type SET call callback.release(), and callback must be set
                // by then.
                if (rosterPacket.getType() == com.lorvofen.juweimi.packet.Iq.Type.SET) {
                    callback.release();
                }
            }
        };

        this.roster.addRosterListener(rosterListener);
    }

    /**
     * Cancel all alarms.
     */
    private void cancelPingAlarms() {
        ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).cancel(pingPendingIntent);
        ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).cancel(pongTimeoutPendingIntent);
    }

    /**
     * Called by PingAlarmReceiver on each ping alarm. After a 401 or 409 disconnect it does
     * nothing; without a login it asks for ONLINE; while a ping is outstanding it waits; otherwise
     * it sends a ping and arms the 15 s timeout. Example: the alarm fires, nothing is pending,
     * ping p1 goes out; if no IQ arrives within 15 s, PongTimeoutReceiver records code 12 and
     * DISCONNECTED.
     */
    @Override
    public void cleanup() {

        // No ping after a 401 or 409 disconnect.
        if (disconnectCode == 401 || disconnectCode == 409) {
            return;
        }

        // Without an authenticated connection, reconnect instead of pinging.
        if ((this.connection == null) || !this.connection.isAuthenticated()) {
            Logger.logDebug("Ping: requested, but not connected to server.");
            // Turns the ping alarm into a reconnect request; from OFFLINE, DISCONNECTED or a
            // reconnect state this starts connect() on a worker.
            this.onConnectionStateChanged(ConnectionStateConstants.ONLINE);

            return;
        }

        // Only one ping is in flight; pendingPingId is cleared by any IQ handled in the ping
        // listener and by setupPingListeners on each connect.
        if (this.pendingPingId != null) {
            String msg = "Ping: requested, but still waiting for " + this.pendingPingId;
            Logger.logDebug(msg);

            return;
        }

        com.lorvofen.juweimi.packet.Ping ping = new com.lorvofen.juweimi.packet.Ping();
        ping.setType(com.lorvofen.juweimi.packet.Iq.Type.GET);
        ping.setTo(WeMeetApplication.serverDomain);

        // The id is recorded before sending so that a reply arriving right away can be matched
        // against it.
        this.pendingPingId = ping.getPacketId();
        Logger.logDebug("Ping: sending ping " + this.pendingPingId);

        // The packet is sent first and the timeout armed afterwards; schedulePingTimeout also
        // records the send time used for the latency log.
        connection.sendPacket(ping);

        // Make sure that we get a PONG back within the next X seconds.
        schedulePingTimeout(PONG_TIMEOUT, this.pendingPingId);

    }

    /*---------- Ping replies ----------*/

    /**
     * Called when we receive a PONG reply carrying the server time.
     *
     * @param response The PONG response
     */
    private void onPingResult(com.lorvofen.juweimi.packet.Pong response) {
        // Latency is measured from pingSentTime, which was set when the timeout was armed.
        // Example: sent at 1000 ms and answered at 1230 ms gives 0.230s. A reply whose id differs
        // from pendingPingId is logged as estimated but still clears the pending ping.
        long now = System.currentTimeMillis();
        double duration = now - pingSentTime;

        if ((response.getPacketId() != null) && response.getPacketId().equals(this.pendingPingId)) {
            Logger.logInfoTag(TAG, String.format("Ping: server latency %1.3fs", (duration / 1000.0)));
        } else {
            Logger.logInfoTag(TAG, String.format("Ping: server latency %1.3fs (estimated)", (duration / 1000.0)));

        }

        // Sync the server time
        if (response.getStamp() > 0) {
            Logger.logInfoTag(TAG,
                    "Sync Stamp: server -->" + response.getStamp() + ", local -->" + System.currentTimeMillis() + ", sync -->" + app.getRunningTime());
            // A positive server stamp is handed to app.setStartTime; a stamp of 0 or less leaves
            // the start time unchanged.
            app.setStartTime(response.getStamp());
        }

        // Clearing the id and cancelling the timeout alarm lets the next ping alarm send again.
        this.pendingPingId = null;

        ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE))
                .cancel(this.pongTimeoutPendingIntent);
    }

    /**
     * Called for any other ping reply: logs the latency and cancels the pong timeout.
     */
    private void onPingResponseTimeout(String pingId) {
        // Any IQ that is not a Pong ends the wait the same way, so such a packet arriving within
        // the 15 s window also prevents the ping timeout.
        long now = System.currentTimeMillis();
        double duration = now - this.pingSentTime;

        if ((pingId != null) && pingId.equals(this.pendingPingId)) {
            Logger.logInfoTag(TAG, String.format("Ping: server latency %1.3fs", (duration / 1000.0)));
        } else {
            Logger.logInfoTag(TAG, String.format("Ping: server latency %1.3fs (estimated)", (duration / 1000.0)));

        }

        this.pendingPingId = null;

        ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE))
                .cancel(this.pongTimeoutPendingIntent);
    }

    /*---------- Listeners and receivers ----------*/

    /**
     * A stanza packet listener for handling ping/pong requests
     */
    private void setupPingListeners() {
        // Called from connect() on every successful connection: clears any pending ping, swaps in
        // a new IQ listener, creates both pending intents and starts the repeating ping alarm.
        this.pendingPingId = null;

        if (this.pingListener != null) {
            this.connection.removePacketListener(this.pingListener);
        }

        this.pingListener = new PacketListener() {

            @Override
            public void processPacket(com.lorvofen.juweimi.packet.Packet packet) {
                if (packet == null) {
                    return;
                }

                if (packet instanceof com.lorvofen.juweimi.packet.Pong) {
                    onPingResult((com.lorvofen.juweimi.packet.Pong) packet);
                } else {
                    onPingResponseTimeout(packet.getPacketId());
                }

            }

        };

        // The filter passes every IQ packet, not only pongs.
        connection.addPacketListener(pingListener,
                new com.lorvofen.juweimi.filter.PacketTypeFilter(com.lorvofen.juweimi.packet.Iq.class));

        // Both pending intents use request code 0 but different actions, so they stay distinct.
        // FLAG_UPDATE_CURRENT keeps using an existing intent, so cancel calls also match alarms
        // set before a reconnect.
        this.pingPendingIntent = PendingIntent.getBroadcast(service.getApplicationContext(), 0, pingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // request pong timeout
        this.pongTimeoutPendingIntent = PendingIntent.getBroadcast(service.getApplicationContext(), 0,
                pongTimeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Inexact repeating RTC_WAKEUP alarm, which can wake the device: first fire about 60 s
        // from now, then about every 60 s. Setting it again with the same pending intent replaces
        // the earlier schedule.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PING_DELAY,
                PING_DELAY, this.pingPendingIntent);
    }

    /**
     * Sends an ack of the given type from the system account.
     *
     * @param ackID
     */
    public void sendAck(String ackID, Ack.Type type) {
        // Sends an ack with the given packet id from the bare JID built for uid 10000, only while
        // connected; nothing is queued when offline.
        if (isConnected()) {

            String from = User.getFormatBareJID(10000L);

            Ack ack = new Ack(from, type);
            ack.setPacketId(ackID);

            connection.sendPacket(ack);
        }
    }

    public void sendAckFrom(String ackID, String type) {
        // String-typed form used for unrecognised modes, where the type is ack_ followed by the
        // message type name, for example ack_chat.
        if (isConnected()) {

            String from = User.getFormatBareJID(10000L);

            Ack ack = new Ack(from, type);
            ack.setPacketId(ackID);

            connection.sendPacket(ack);
        }
    }

    public void sendAckTo(String ackID, String to, Ack.Type type) {
        // Sends the ack from the given JID; the group savers pass the group's bare JID here.
        if (isConnected()) {

            Ack ack = new Ack(to, type);
            ack.setPacketId(ackID);

            connection.sendPacket(ack);
        }
    }

    private void notifyGroupMessage(boolean isOffline, User user, Message message) {
        // newMessageState gates alerts: a live message sets 1, a delayed one sets 2 unless an
        // alert already went out (3). Example: delayed A, delayed B, live C. A becomes 2, is shown
        // with the user's setting and sets 3; B keeps 3 and is shown silently; C resets to 1 and
        // alerts again.
        if (isOffline) {
            if (this.newMessageState != 3) {
                this.newMessageState = 2;
            }
        } else {
            this.newMessageState = 1;
        }

        // Per-group preference: a stored group_set_new_msg of 0 turns the alert off, any other
        // number keeps it on, and a missing map or key means on. Integer.valueOf throws on a
        // non-numeric value.
        Map<String, String> blockMap = app.getCoreClient().getNotifyStore()
                .loadPrefsByUuid(app.getLoginUser().getUid(), Group.getFormatGID(message.getFrom()), 1);
        boolean needNotify = true;
        if (blockMap != null && blockMap.get("group_set_new_msg") != null) {
            needNotify = Integer.valueOf(blockMap.get("group_set_new_msg")) != 0;
        }

        String contents = message.getBody();
        // When the recipient's uid is in the sender's at list and the group is known, the text
        // becomes a localized mention notice naming the sender and the group kind; groups of type
        // 2 use the talk label.
        if (message.getSender() != null && message.getSender().getAt() != null
                && message.getSender().getAt().contains(User.getFormatUID(message.getTo()))) {
            Group toGroup = app.getCoreClient().getGroupDao()
                    .getGroup(Group.getFormatGID(message.getFrom()));
            if (toGroup != null) {
                contents = app.getString(
                        R.string.meet_chat_at_group_member,
                        message.getSender().getName(),
                        app.getString(toGroup.getType() == 2 ? R.string.meet_chat_talk : R.string.meet_chat_group));
            }
        }

        if (callback != null) {
            if (this.newMessageState == 1
                    || this.newMessageState == 2) {
                // The first message after a reset honours needNotify, then the state moves to 3 so
                // that later delayed messages in the batch stay silent.
                callback.onMessageEvent(message.getMode(), Group.getFormatGID(message.getFrom()), contents,
                        user != null ? user.getNickname() : "", false, needNotify);
                this.newMessageState = 3;
            } else if (this.newMessageState == 3) {
                // Already alerted: passes false so the message still reaches the UI without an
                // alert.
                callback.onMessageEvent(message.getMode(), Group.getFormatGID(message.getFrom()), contents,
                        user != null ? user.getNickname() : "", false, false);
            }
        }

    }

    private void notifyUserMessage(boolean isOffline, Message message) {
        // Same gating as notifyGroupMessage, using the per-user user_set_new_msg preference and
        // callback.postMessage with the message's flag, mode, sender JID and body.
        if (isOffline) {
            if (this.newMessageState != 3) {
                this.newMessageState = 2;
            }
        } else {
            this.newMessageState = 1;
        }

        Map<String, String> blockMap = app.getCoreClient().getNotifyStore()
                .loadPrefsByUuid(app.getLoginUser().getUid(), User.getFormatUID(message.getFrom()), 2);
        boolean needNotify = true;
        if (blockMap != null && blockMap.get("user_set_new_msg") != null) {
            needNotify = Integer.valueOf(blockMap.get("user_set_new_msg")) != 0;
        }

        if (callback != null) {
            if (this.newMessageState == 1
                    || this.newMessageState == 2) {
                callback.postMessage(message.getFlag(), message.getMode(), message.getFrom(), message.getBody(), false, 0, needNotify);
                this.newMessageState = 3;
            } else if (this.newMessageState == 3) {
                callback.postMessage(message.getFlag(), message.getMode(), message.getFrom(), message.getBody(), false, 0, false);
            }
        }

    }

    private void setupMessageListener() {
        // The previous message listener is removed, so a reconnect does not add a second one.
        if (messageListener != null) {
            connection.removePacketListener(messageListener);
        }

        com.lorvofen.juweimi.filter.PacketTypeFilter filter = new com.lorvofen.juweimi.filter.PacketTypeFilter(Message.class);
        messageListener = new PacketListener() {

            // Screenshot mode is handled first whatever the flag; flag 1 selects the burn handlers
            // and any other flag the normal ones. Text with a null body is only logged and gets no
            // ack; a non-burn mode not listed below gets only an ack.
            private void dispatchChat(Message message, int state, long timestamp, String messageContent, boolean isOffline) {
                Logger.logDebug(">>>>>>>>>chat msg mode:" + message.getMode());

                app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(),
                        User.getFormatUID(message.getFrom()));

                if (message.getMode() == Message.Mode.screenshot) {
                    saveBurnScreenshotMessage(isOffline, message, state);
                } else {
                    if (message.getFlag() == 1) {
                        if (message.getMode() == Message.Mode.text) {
                            if (messageContent == null) {
                                Logger.logDebugTag(TAG,
                                        "user " + message.getFrom() + " send a empty message.");
                            } else {
                                Logger.logInfo("msg---burn--->>>>>" + message);
                                saveBurnTextMessage(isOffline, message, state);
                            }
                        } else if (message.getMode() == Message.Mode.audio) {
                            downloadBurnAudio(isOffline, message, state);

                        } else if (message.getMode() == Message.Mode.video) {
                            downloadVideo(isOffline, message, state);
                        } else if (message.getMode() == Message.Mode.photo) {
                            downloadOriginalPhoto(isOffline, message, state);
                        } else if (message.getMode() == Message.Mode.emoticon) {
                            saveBurnEmoticonMessage(isOffline, message, state);
                        }

                    } else {
                        if (message.getMode() == Message.Mode.text) {
                            if (messageContent == null) {
                                Logger.logDebugTag(TAG,
                                        "user " + message.getFrom() + " send a empty message.");
                            } else {
                                saveTextMessage(isOffline, message, state);
                            }

                        } else if (message.getMode() == Message.Mode.audio) {
                            downloadAudio(isOffline, message, state);

                        } else if (message.getMode() == Message.Mode.photo) {
                            downloadThumbPhoto(isOffline, message, state);
                        } else if (message.getMode() == Message.Mode.invite) {
                            handleInvite(isOffline, message, state);
                        } else if (message.getMode() == Message.Mode.location) {
                            saveLocationMessage(isOffline, message, state);
                        } else if (message.getMode() == Message.Mode.asktel) {
                            saveAsktelMessage(isOffline, message, state);
                        } else if (message.getMode() == Message.Mode.emoticon) {
                            saveEmoticonMessage(isOffline, message, state);
                        } else {
                            sendAckFrom(message.getPacketId(), "ack_" + message.getType().toString());
                        }

                    }
                }

            }

            // Group messages have no burn variants; a mode not listed below is only acknowledged.
            private void dispatchGroupChat(Message message, int state, long timestamp, String messageContent, boolean isOffline) {
                Logger.logDebug(">>>>>>>>>group chat msg mode:" + message.getMode());
                if (message.getMode() == Message.Mode.text) {
                    saveGroupTextMessage(isOffline, message, state);

                } else if (message.getMode() == Message.Mode.audio) {
                    downloadGroupAudio(isOffline, message, state);
                } else if (message.getMode() == Message.Mode.photo) {
                    downloadGroupPhoto(isOffline, message, state);
                } else if (message.getMode() == Message.Mode.location) {
                    saveGroupLocationMessage(isOffline, message, state);
                } else if (message.getMode() == Message.Mode.emoticon) {
                    saveGroupEmoticonMessage(isOffline, message, state);
                } else {
                    sendAckFrom(message.getPacketId(), "ack_" + message.getType().toString());
                }

            }

            // Errors are caught per packet, so one bad packet is logged and later packets are
            // still handled.
            @Override
            public void processPacket(com.lorvofen.juweimi.packet.Packet packet) {
                try {
                    if (packet instanceof Message) {
                        Message message = (Message) packet;
                        long timestamp = message.getStamp();

                        // A delayed packet counts as offline for the alert gating in
                        // notifyGroupMessage and notifyUserMessage.
                        boolean isOffline = message.isDelayed();

                        String messageContent = message.getBody();

                        // 2 is the default stored state; audio, show, flagged photo and video get
                        // 1 instead. Example: a flag 1 photo is stored with state 1, a flag 0
                        // photo with 2.
                        int state = 2;

                        if (message.getType() == Message.Type.error) {
                            // An error-type message sets the ack state of the stored message with
                            // the same packet id to 3, using this packet's stamp; nothing else is
                            // done with it.
                            app.getCoreClient().getMessageDao().updateMessageAckByPacketId(message.getPacketId(), timestamp, 3);

                        } else {
                            if (message.getMode() == Message.Mode.audio
                                    || message.getMode() == Message.Mode.show) {
                                state = 1;
                            } else if (message.getFlag() == 1
                                    && message.getMode() == Message.Mode.photo) {
                                state = 1;
                            } else if (message.getMode() == Message.Mode.video) {
                                state = 1;
                            }

                            if (message.getType() == Message.Type.groupchat) {
                                dispatchGroupChat(message, state, timestamp, messageContent, isOffline);
                            } else {
                                dispatchChat(message, state, timestamp, messageContent, isOffline);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "failed to process packet:" + packet);
                    e.printStackTrace();
                }

            }
        };

        connection.addPacketListener(messageListener, filter);
    }

    private void setupNotifyListeners() {
        // Both old notify listeners are removed before new ones are created.
        if (notifyListener != null) {
            connection.removePacketListener(notifyListener);
        }

        if (storyNotifyListener != null) {
            connection.removePacketListener(storyNotifyListener);
        }

        new com.lorvofen.juweimi.filter.PacketTypeFilter(Notify.class);

        // chat
        notifyListener = new PacketListener() {

            @Override
            public void processPacket(com.lorvofen.juweimi.packet.Packet packet) {
                try {
                    if (packet instanceof Notify) {
                        Notify ex = (Notify) packet;
                        if (ex.getType() != Notify.Type.error) {
                            // A new dispatcher is built for each packet, so no dispatcher state
                            // carries over between packets.
                            NotifyDispatcher dispatcher = new NotifyDispatcher(app, MessageConnection.this);
                            dispatcher.dispatch(ex);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "failed to process packet:");
                    e.printStackTrace();
                }

            }
        };

        com.lorvofen.juweimi.filter.PacketTypeFilter filter = new com.lorvofen.juweimi.filter.PacketTypeFilter(Notify.class);
        // story
        storyNotifyListener = new PacketListener() {

            @Override
            public void processPacket(com.lorvofen.juweimi.packet.Packet packet) {
                try {
                    if (packet instanceof Notify) {
                        Notify ex = (Notify) packet;
                        if (ex.getType() != Notify.Type.error) {
                            NotifyHandler handler = new NotifyHandler(app, MessageConnection.this);
                            handler.handleNotify(ex);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "failed to process packet:");
                    e.printStackTrace();
                }

            }
        };

        // Both listeners share the Notify filter, so each non-error Notify packet is handled by
        // both the chat dispatcher and the story handler.
        connection.addPacketListener(notifyListener, filter);
        connection.addPacketListener(storyNotifyListener, filter);
    }

    private void setupPresenceListener() {
        if (presenceListener != null) {
            connection.removePacketListener(presenceListener);
        }

        presenceListener = new PacketListener() {

            @Override
            public void processPacket(com.lorvofen.juweimi.packet.Packet packet) {
                // Each presence packet goes to a fresh PresenceHandler; unlike the other
                // listeners, this one does not catch exceptions itself.
                PresenceHandler handler = new PresenceHandler(app, MessageConnection.this);
                handler.dispatch(packet);
            }
        };

        com.lorvofen.juweimi.filter.PacketTypeFilter filter = new com.lorvofen.juweimi.filter.PacketTypeFilter(Presence.class);
        connection.addPacketListener(presenceListener, filter);

    }

    /**
     * Turns each ping alarm broadcast into a cleanup() call on the thread the broadcast is
     * delivered on.
     */
    private class PingAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cleanup();
        }
    }

    /**
     * Fires when no IQ cleared the pending ping in time, or when a connect or shutdown ran past
     * its limit; records code 12 and DISCONNECTED and cancels both alarms.
     */
    private class PongTimeoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("Ping: timeout for " + pendingPingId);
            handleDisconnect("Ping timeout", 12);

        }
    }

    /**
     * Stores an outgoing one-to-one message and decides whether it may be sent; the parameter
     * named timestamp is the peer uid passed to isFriend and the UserMessage. A non-friend gets
     * the row with status 3 instead of isOffline, a local reapply notice, and false; a friend gets
     * the row with isOffline as status, and true.
     */
    @Override
    public boolean createRoom(long uid, int type, long timestamp, String body, int isOffline, long time,
                              String packetId, String replySerial, int burnType, int burnView, int mode) {
        boolean canSend = true;
        if (!isFriend(timestamp)) {
            UserMessage uMessage = new UserMessage(type, uid, timestamp, body, 3, time, packetId, replySerial, burnType, burnView, mode);
            app.getCoreClient().getMessageDao().addChatMessage(app.getLoginUser().getUid(),
                    uMessage);
            sendReapplyFriend(timestamp);
            canSend = false;
        } else {
            UserMessage uMessage = new UserMessage(type, uid, timestamp, body, isOffline, time, packetId, replySerial, burnType, burnView, mode);
            app.getCoreClient().getMessageDao().addChatMessage(app.getLoginUser().getUid(), uMessage);
        }
        return canSend;

    }

    /**
     * Same check and storage as createRoom; its callers pass burn view 9 where createRoom's pass
     * 0.
     */
    @Override
    public boolean updateRoom(long uid, int type, long timestamp, String body, int isOffline, long time,
                              String packetId, String replySerial, int burnType, int burnView, int mode) {
        boolean canSend = true;
        if (!isFriend(timestamp)) {
            UserMessage uMessage = new UserMessage(type, uid, timestamp, body, 3, time, packetId, replySerial, burnType, burnView, mode);
            app.getCoreClient().getMessageDao().addChatMessage(app.getLoginUser().getUid(), uMessage);
            sendReapplyFriend(timestamp);
            canSend = false;
        } else {
            UserMessage uMessage = new UserMessage(type, uid, timestamp, body, isOffline, time, packetId, replySerial, burnType, burnView, mode);

            app.getCoreClient().getMessageDao().addChatMessage(app.getLoginUser().getUid(),
                    uMessage);

        }
        return canSend;
    }


    /**
     * 普通文本消息
     */
    public void saveTextMessage(boolean isOffline, Message message, int state) {

        // Stores the message under the recipient uid parsed from the to address, keeping the
        // packet id; the ack and the alert follow only when the DAO reports that the row was
        // added.
        UserMessage uMessage = new UserMessage(0, User.getFormatUID(message.getTo()), User
                .getFormatUID(message.getFrom()), message.getBody(), state,
                message.getStamp(), message.getPacketId(), message.getThread(),
                0, 0, message.getMode().ordinal());

        boolean can = app.getCoreClient().getMessageDao().addChatMessage(User.getFormatUID(message.getTo()), uMessage);

        if (can) {
            sendAck(message.getPacketId(),
                    (Ack.Type.ack_chat));
            notifyUserMessage(isOffline, message);
        }
    }

    /**
     * 阅后即焚文本消息
     */
    public void saveBurnTextMessage(boolean isOffline, Message message, int state) {

        // Same as saveTextMessage, except that the stored burn view value is 9.
        UserMessage uMessage = new UserMessage(0, User.getFormatUID(message.getTo()), User
                .getFormatUID(message.getFrom()), message.getBody(), state,
                message.getStamp(), message.getPacketId(), message.getThread(),
                0, 9, message.getMode().ordinal());

        boolean can = app.getCoreClient().getMessageDao().addChatMessage(User.getFormatUID(message.getTo()), uMessage);

        if (can) {
            sendAck(message.getPacketId(),
                    (Ack.Type.ack_chat));
            notifyUserMessage(isOffline, message);
        }
    }


    /**
     * 阅后即焚截屏消息
     */
    public void saveBurnScreenshotMessage(boolean isOffline, Message message, int state) {
        // Stored like a burn text message, with burn view 9 and the screenshot mode ordinal.
        UserMessage uMessage = new UserMessage(0, User.getFormatUID(message.getTo()), User
                .getFormatUID(message.getFrom()), message.getBody(), state,
                message.getStamp(), message.getPacketId(), message.getThread(),
                0, 9, message.getMode().ordinal());

        boolean can = app.getCoreClient().getMessageDao().addChatMessage(User.getFormatUID(message.getTo()), uMessage);

        if (can) {
            sendAck(message.getPacketId(),
                    (Ack.Type.ack_chat));
            notifyUserMessage(isOffline, message);
        }
    }

    /**
     * 阅后即焚动态图消息
     */
    public void saveBurnEmoticonMessage(boolean isOffline, Message message, int state) {
        // The stored body is built from the emoticon content's width, height and id, in that
        // order.
        String body = EmoticonMessage.getEmotcionMessageBody(message.getEmoticonContent().getWidth(), message.getEmoticonContent().getHeight(), message.getEmoticonContent().getEmcId());
        UserMessage uMessage = new UserMessage(0, User.getFormatUID(message.getTo()), User
                .getFormatUID(message.getFrom()), body, state,
                message.getStamp(), message.getPacketId(), message.getThread(),
                0, 9, message.getMode().ordinal());

        boolean can = app.getCoreClient().getMessageDao().addChatMessage(User.getFormatUID(message.getTo()), uMessage);

        if (can) {
            sendAck(message.getPacketId(),
                    (Ack.Type.ack_chat));
            notifyUserMessage(isOffline, message);
        }
    }

    /**
     * 动态图消息
     */
    public void saveEmoticonMessage(boolean isOffline, Message message, int state) {
        // Non-burn emoticon: same body as the burn version, burn view 0.
        String body = EmoticonMessage.getEmotcionMessageBody(message.getEmoticonContent().getWidth(), message.getEmoticonContent().getHeight(), message.getEmoticonContent().getEmcId());
        UserMessage uMessage = new UserMessage(0, User.getFormatUID(message.getTo()), User
                .getFormatUID(message.getFrom()), body, state,
                message.getStamp(), message.getPacketId(), message.getThread(),
                0, 0, message.getMode().ordinal());

        boolean can = app.getCoreClient().getMessageDao().addChatMessage(User.getFormatUID(message.getTo()), uMessage);

        if (can) {
            sendAck(message.getPacketId(),
                    (Ack.Type.ack_chat));
            notifyUserMessage(isOffline, message);
        }
    }

    /**
     * 群动态图消息
     */
    public void saveGroupEmoticonMessage(boolean isOffline, Message message, int state) {

        // The packet must carry a sender; a sender the group store does not know is recorded as a
        // bare Member that carries only the uid.
        Message.MessageSender sender = message.getSender();
        Member member =
                app.getCoreClient().getGroupDao()
                        .getMember(
                                sender.getUid(),
                                Group.getFormatGID(message.getFrom()));

        if (member == null) {
            member = new Member();
            member.setUid(sender.getUid());

        }

        String popupBody = EmoticonMessage.getEmotcionMessageBody(message.getEmoticonContent().getWidth(), message.getEmoticonContent().getHeight(), message.getEmoticonContent().getEmcId());
        GroupMessage groupMessage = new GroupMessage(0, User.getFormatUID(message.getTo()), member,
                Group.getFormatGID(message.getFrom()), popupBody, state, message.getStamp(),
                message.getPacketId(), message.getThread(), 2, 0, message.getMode().ordinal());

        boolean can = app.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(message.getTo()), groupMessage);
        if (can) {
            // Group acks are sent from the group's bare JID with the groupchat ack type.
            sendAckTo(message.getPacketId(), Group
                            .getFormatBareJID(Group.getFormatGID(message.getFrom())),
                    (Ack.Type.ack_groupchat));

            notifyGroupMessage(isOffline, member, message);
        }

    }

    /**
     * 提醒对方加为好友
     */
    public void saveAsktelMessage(boolean isOffline, Message message, int state) {

        // Unlike the other chat savers, this one stores the row under the login user's uid rather
        // than the uid parsed from the to address.
        UserMessage uMessage = new UserMessage(0, User.getFormatUID(message.getTo()), User
                .getFormatUID(message.getFrom()), message.getBody(), state,
                message.getStamp(), message.getPacketId(), message.getThread(), 0, 0, message.getMode().ordinal());

        boolean can = app.getCoreClient().getMessageDao().addChatMessage(app.getLoginUser().getUid(), uMessage);

        if (can) {
            sendAck(message.getPacketId(),
                    (Ack.Type.ack_chat));
            notifyUserMessage(isOffline, message);
        }
    }

    /**
     * 群邀请
     */

    private void handleInvite(final boolean isOffline, final Message message, final int state) {
        // Runs on its own thread because it looks up the invite through InviteApi using the
        // message body. Only a non-null invite with code 0 is saved; any other result leaves the
        // message unsaved and unacknowledged.
        new Thread(new Runnable() {

            @Override
            public void run() {
                InviteApi api = new InviteApi(app);

                Invite invite = api.getInvite(message.getBody());

                if (invite != null) {
                    if (invite.getCode() == 0) {
                        User user = app.getCoreClient().getRosterDao().findUser(User.getFormatUID(message.getFrom()));
                        if (invite.getInviteCode() != null) {
                            invite.getInviteCode().setType(0);
                        }
                        // Direction 1, status 0 and invite code type 0 are written before the
                        // invite is saved.
                        invite.setInviteDirection(1);
                        invite.setStatus(0);
                        long unique = app.getCoreClient()
                                .getInviteDao()
                                .saveInvite(User.getFormatUID(message.getTo()), invite);
                        // The notice names the group and the invite code, or an empty string when
                        // the invite has no code; the saved invite's row id links the notice to
                        // it.
                        SystemGroupMessage uMessage = MessageDao.newSystemGroupInviteMessage(message.getStamp(), app.getString(R.string.meet_chat_msg_group_invite_you, invite.getGroup().getName(),
                                        invite.getInviteCode() != null ? invite.getInviteCode().getInviteCode() : ""),
                                invite.getGroup().getGid(), unique, user, 1);

                        uMessage.setPacketID(message.getPacketId());
                        uMessage.setThreadID(message.getThread());
                        uMessage.setMode(message.getMode().ordinal());
                        boolean can = app.getCoreClient()
                                .getMessageDao()
                                .addSystemGroupMessage(User.getFormatUID(
                                        message.getTo()), uMessage);

                        if (can) {
                            // callback is copied into a local so that a flush on another thread
                            // cannot null it between the check and the call.
                            ChatEventListener listener = callback;
                            if (listener != null) {
                                // TA in the notice is replaced by the sender's nickname when the
                                // sender is known.
                                listener.notifyBoard(invite.getGroup().getGid(), uMessage.getMessage()
                                                .replace("TA",
                                                        uMessage.getFromUser() != null
                                                                ? uMessage.getFromUser().getNickname()
                                                                : "TA"),
                                        false, 140, true);
                            }

                            sendAck(message.getPacketId(),
                                    (Ack.Type.ack_chat));
                        }

                    }

                }

            }
        }).start();
    }

    /**
     * 地理位置消息消息保存 LocationMessage
     */
    public void saveLocationMessage(boolean isOffline, Message message, int state) {
        // The stored body is built from the location content's latitude, longitude and address,
        // with an empty fourth value.
        String body = LocationMessage.getLocationMessageBody(message.getLocationContent()
                .getLatitude(), message.getLocationContent().getLongitude(), message.getLocationContent().getAddress(), "");

        UserMessage uMessage = new UserMessage(0, User.getFormatUID(message.getTo()), User
                .getFormatUID(message.getFrom()), body, state,
                message.getStamp(), message.getPacketId(), message.getThread(),
                0, 0, message.getMode().ordinal());

        boolean can = app.getCoreClient().getMessageDao().addChatMessage(User.getFormatUID(message.getTo()), uMessage);

        if (can) {
            sendAck(message.getPacketId(),
                    (Ack.Type.ack_chat));
            notifyUserMessage(isOffline, message);
        }

    }

    /**
     * 群地理位置消息保存
     */
    public void saveGroupLocationMessage(boolean isOffline, Message message, int state) {
        // Same member lookup as saveGroupEmoticonMessage; the body is built as in
        // saveLocationMessage.
        Message.MessageSender sender = message.getSender();
        Member member =
                app.getCoreClient().getGroupDao()
                        .getMember(
                                sender.getUid(),
                                Group.getFormatGID(message.getFrom()));

        if (member == null) {
            member = new Member();
            member.setUid(sender.getUid());

        }

        String popupBody = LocationMessage.getLocationMessageBody(message.getLocationContent()
                .getLatitude(), message.getLocationContent().getLongitude(), message.getLocationContent().getAddress(), "");
        GroupMessage groupMessage = new GroupMessage(0, User.getFormatUID(message.getTo()), member,
                Group.getFormatGID(message.getFrom()), popupBody, state, message.getStamp(),
                message.getPacketId(), message.getThread(), 2, 0, message.getMode().ordinal());

        boolean can = app.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(message.getTo()), groupMessage);
        if (can) {
            sendAckTo(message.getPacketId(), Group
                            .getFormatBareJID(Group.getFormatGID(message.getFrom())),
                    (Ack.Type.ack_groupchat));

            notifyGroupMessage(isOffline, member, message);
        }
    }

    /**
     * 缩略图下载
     */
    private void downloadThumbPhoto(final boolean isOffline, final Message message,
                                    final int state) {
        if (app.getLoginUser() != null) {
            // The file key becomes part of a local file name, so a key with a folder part, or
            // equal to . or .., is rejected before any path or URL is built.
            if (!isPlainFileName(message.getPhotoContent().getContent())) {
                Logger.logErrorTag(TAG, "invalid photo fkey: " + message.getPhotoContent().getContent());
                return;
            }
            final long fromId = User.getFormatUID(message.getTo());
            final long toId = User.getFormatUID(message.getFrom());
            // Thumbnails are saved under the key with a T prefix.
            final String filePath = FileUtils.getFilePath(
                    2, fromId, toId, "T" + message.getPhotoContent()
                            .getContent());
            final StringBuilder url = new StringBuilder();
            // The base URL carries the login token and app uuid. viewUrl copies it before a key is
            // added, so the stored body points at the plain key while the download itself fetches
            // the T key.
            url.append(WeMeetApplication.cdnHost)
                    .append("/v1/get_media/photo?")
                    .append("token=")
                    .append(app.getLoginUser().getToken()).append("&app_uuid=")
                    .append(app.getUuid());
            final StringBuilder viewUrl = new StringBuilder(url);
            viewUrl.append("&fkey=").append(
                    message.getPhotoContent().getContent());

            new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpUtils.DownloadCallback callback = new HttpUtils.DownloadCallback() {

                        @Override
                        public void onFinished() {
                            // Runs once the download finishes; the body records the local path,
                            // the key, the file size twice, the view URL and the md5.
                            String msg = MediaMessage.getPhotoMessageBody(filePath,
                                    message.getPhotoContent().getContent(), String.valueOf(message.getPhotoContent().getFileSize()),
                                    String.valueOf(message.getPhotoContent().getFileSize()), viewUrl.toString(),
                                    message.getPhotoContent().getMd5());

                            UserMessage uMessage = new UserMessage(0, fromId, toId, msg, state,
                                    message.getStamp(), message.getPacketId(), message.getThread(),
                                    0, 0, message.getMode().ordinal());

                            // As in the text savers, the ack and the alert depend on the store
                            // succeeding.
                            boolean can = app.getCoreClient().getMessageDao().addChatMessage(fromId, uMessage);

                            if (can) {
                                sendAck(message.getPacketId(), Ack.Type.ack_chat);
                                notifyUserMessage(isOffline, message);
                            }
                        }
                    };

                    // The key is appended here on the worker, after viewUrl was already copied
                    // from the base.
                    url.append("&fkey=T").append(message.getPhotoContent().getContent());
                    Logger.logInfo("--> download thumb photo: fkey=T" + message.getPhotoContent().getContent());
                    HttpUtils.downloadFile(url.toString(), filePath, callback);
                }
            }).start();
        }
    }

    /**
     * 图片下载
     */
    private void downloadOriginalPhoto(final boolean isOffline, final Message message,
                                       final int state) {
        if (app.getLoginUser() != null) {
            // Flagged photos are downloaded under the plain key with no T prefix, stored with burn
            // view 9, and carry the photo's ttl in the body.
            if (!isPlainFileName(message.getPhotoContent().getContent())) {
                Logger.logErrorTag(TAG, "invalid photo fkey: " + message.getPhotoContent().getContent());
                return;
            }
            final long fromId = User.getFormatUID(message.getTo());
            final long toId = User.getFormatUID(message.getFrom());
            final String filePath = FileUtils.getFilePath(
                    2, fromId, toId, message.getPhotoContent().getContent());

            final StringBuilder url = new StringBuilder();
            url.append(WeMeetApplication.cdnHost)
                    .append("/v1/get_media/photo?")
                    .append("token=")
                    .append(app.getLoginUser().getToken()).append("&app_uuid=")
                    .append(app.getUuid());
            final StringBuilder viewUrl = new StringBuilder(url);
            viewUrl.append("&fkey=").append(
                    message.getPhotoContent().getContent());

            new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpUtils.DownloadCallback callback = new HttpUtils.DownloadCallback() {

                        @Override
                        public void onFinished() {
                            String msg = MediaMessage.getPhotoMessageBody(
                                    filePath, message.getPhotoContent().getContent(),
                                    String.valueOf(message.getPhotoContent().getFileSize()),
                                    String.valueOf(message.getPhotoContent().getFileSize()),
                                    viewUrl.toString(), message.getPhotoContent().getMd5(),
                                    message.getPhotoContent().getTtl());

                            UserMessage uMessage = new UserMessage(0, fromId, toId, msg, state,
                                    message.getStamp(), message.getPacketId(), message.getThread(),
                                    0, 9, message.getMode().ordinal());

                            boolean can = app.getCoreClient().getMessageDao().addChatMessage(fromId, uMessage);

                            if (can) {
                                sendAck(message.getPacketId(), Ack.Type.ack_chat);
                                notifyUserMessage(isOffline, message);
                            }

                        }
                    };

                    url.append("&fkey=").append(message.getPhotoContent().getContent());
                    Logger.logInfo("--> download origin photo: fkey=" + message.getPhotoContent().getContent());
                    HttpUtils.downloadFile(url.toString(), filePath, callback);

                }
            }).start();

        }
    }

    /**
     * 群图片
     */
    private void downloadGroupPhoto(final boolean isOffline, final Message message,
                                    final int state) {
        if (app.getLoginUser() != null) {
            // Group thumbnail: saved under the T key in the group's folder, with the sender
            // resolved after the download as in the other group savers.
            if (!isPlainFileName(message.getPhotoContent().getContent())) {
                Logger.logErrorTag(TAG, "invalid photo fkey: " + message.getPhotoContent().getContent());
                return;
            }
            final long fromId = User.getFormatUID(message.getTo());
            String filePath = FileUtils.getFilePath(
                    1, fromId, Group.getFormatGID(message.getFrom()),
                    "T" + message.getPhotoContent().getContent());
            final StringBuilder url = new StringBuilder();
            url.append(WeMeetApplication.cdnHost)
                    .append("/v1/get_media/photo?")
                    .append("token=");
            if (app.getLoginUser() != null) {
                url.append(app.getLoginUser().getToken());
            }

            url.append("&app_uuid=").append(app.getUuid());
            final StringBuilder viewUrl = new StringBuilder(url);
            viewUrl.append("&fkey=").append(
                    message.getPhotoContent().getContent());
            Logger.logInfo("--> download photo : fkey=" + message.getPhotoContent().getContent());

            final String finalFilePath = filePath;
            final Message cmsMessage = message;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpUtils.DownloadCallback callback = new HttpUtils.DownloadCallback() {

                        @Override
                        public void onFinished() {
                            // The login user is checked again because the user may have logged out
                            // while the file was downloading.
                            if (app.getLoginUser() != null) {
                                Message.MessageSender sender = cmsMessage
                                        .getSender();
                                Member member =
                                        app.getCoreClient()
                                                .getGroupDao()
                                                .getMember(
                                                        sender.getUid(),
                                                        Group.getFormatGID(cmsMessage
                                                                .getFrom()));

                                if (member == null) {
                                    member = new Member();
                                    member.setUid(sender.getUid());

                                }
                                String msg = MediaMessage.getPhotoMessageBody(
                                        finalFilePath, message.getPhotoContent().getContent(),
                                        String.valueOf(message.getPhotoContent().getFileSize()),
                                        String.valueOf(message.getPhotoContent().getFileSize()),
                                        viewUrl.toString(),
                                        message.getPhotoContent().getMd5());

                                // The mode is fixed to photo here instead of being read from the
                                // packet.
                                GroupMessage groupMessage = new GroupMessage(0, fromId, member,
                                        Group.getFormatGID(cmsMessage.getFrom()), msg, state,
                                        message.getStamp(), message.getPacketId(), message.getThread(),
                                        2, 0, Message.Mode.photo.ordinal());

                                boolean can = app.getCoreClient().getMessageDao().addGroupMessage(fromId, groupMessage);

                                if (can) {
                                    sendAckTo(message.getPacketId(), Group
                                                    .getFormatBareJID(Group.getFormatGID(cmsMessage.getFrom())),
                                            Ack.Type.ack_groupchat);
                                    notifyGroupMessage(isOffline, member, cmsMessage);
                                }
                            }
                        }
                    };

                    url.append("&fkey=T").append(message.getPhotoContent().getContent());
                    Logger.logInfo("--> download photo : fkey=T" + message.getPhotoContent().getContent());
                    HttpUtils.downloadFile(url.toString(), finalFilePath, callback);
                }
            }).start();
        }
    }

    /**
     * Returns whether the given name is a single file name without any folder part.
     */
    private static boolean isPlainFileName(String name) {
        // A name passes when File.getName leaves it unchanged, meaning it has no separator, and it
        // is not . or ..; null passes. Example: abc.jpg passes, while a/b.jpg gives getName b.jpg
        // and fails.
        return name == null
                || (new File(name).getName().equals(name) && !".".equals(name) && !"..".equals(name));
    }

    /**
     * 音频下载
     */
    private void downloadAudio(final boolean isOffline, final Message message,
                               final int state) {
        // Unlike the photo paths, the local path here is built without the file key, which appears
        // only in the URLs.
        if (app.getLoginUser() != null) {
            final long fromId = User.getFormatUID(message.getTo());
            final long toId = User.getFormatUID(message.getFrom());
            String filePath = FileUtils.getFilePath(
                    2, fromId, toId);

            final StringBuilder url = new StringBuilder();
            url.append(WeMeetApplication.cdnHost)
                    .append("/v1/get_media/audio?")
                    .append("token=");
            if (app.getLoginUser() != null) {
                url.append(app.getLoginUser().getToken());
            }

            url.append("&app_uuid=").append(app.getUuid());
            final StringBuilder viewUrl = new StringBuilder(url);
            viewUrl.append("&fkey=").append(
                    message.getAudioContent().getContent());

            final String finalFilePath = filePath;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpUtils.DownloadCallback callback = new HttpUtils.DownloadCallback() {

                        @Override
                        public void onFinished() {

                            if (app.getLoginUser() != null) {
                                // The body records the local path, the key, the length as text,
                                // the view URL and the md5.
                                String msg = MediaMessage.getAudioMessageBody(
                                        finalFilePath,
                                        message.getAudioContent().getContent(), ""
                                                + message.getAudioContent().getLength(),
                                        viewUrl.toString(),
                                        message.getAudioContent().getMd5());

                                UserMessage uMessage = new UserMessage(0, fromId, toId, msg,
                                        state,
                                        message.getStamp(), message.getPacketId(), message.getThread(),
                                        0, 0, message.getMode().ordinal());
                                boolean can = app.getCoreClient().getMessageDao().addChatMessage(fromId, uMessage);

                                if (can) {
                                    sendAck(message.getPacketId(),
                                            Ack.Type.ack_chat);

                                    notifyUserMessage(isOffline, message);
                                }
                            }
                        }
                    };

                    url.append("&fkey=").append(message.getAudioContent().getContent());
                    Logger.logDebug("get audio: fkey=" + message.getAudioContent().getContent());
                    HttpUtils.downloadFile(url.toString(), finalFilePath, callback);

                }
            }).start();
        }
    }

    /**
     * 小视频下载
     */

    private void downloadVideo(final boolean isOffline, final Message message,
                               final int state) {
        Logger.logInfo("---> add incoming burn video message");
        // The ack for a video is sent before the download starts, so the sender is acknowledged
        // even if the download or the store later fails; the callback only raises the alert.
        if (app.getLoginUser() != null) {
            final long fromId = User.getFormatUID(message.getTo());
            final long toId = User.getFormatUID(message.getFrom());
            final String filePath = FileUtils.getFilePath(
                    2, fromId, toId);

            final StringBuilder url = new StringBuilder();
            url.append(WeMeetApplication.cdnHost)
                    .append("/v1/get_media/video?")
                    .append("token=");
            if (app.getLoginUser() != null) {
                url.append(app.getLoginUser().getToken());
            }
            url.append("&app_uuid=").append(app.getUuid());
            final StringBuilder viewUrl = new StringBuilder(url);
            viewUrl.append("&fkey=").append(
                    message.getVideoContent().getContent());

            final String finalFilePath = filePath;

            // Sent up front; onFinished below sends no second ack.
            sendAck(message.getPacketId(),
                    Ack.Type.ack_chat);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpUtils.DownloadCallback callback = new HttpUtils.DownloadCallback() {

                        @Override
                        public void onFinished() {

                            if (app.getLoginUser() != null) {
                                // The body holds the video's ttl where the audio body holds a
                                // length.
                                String msg = MediaMessage.getVideoMessageBody(
                                        finalFilePath,
                                        message.getVideoContent().getContent(), ""
                                                + message.getVideoContent().getTtl(),
                                        viewUrl.toString(),
                                        message.getVideoContent().getMd5());

                                UserMessage uMessage = new UserMessage(0, fromId, toId, msg,
                                        state,
                                        message.getStamp(), message.getPacketId(), message.getThread(),
                                        0, 9, message.getMode().ordinal());
                                boolean can = app.getCoreClient().getMessageDao().addChatMessage(fromId, uMessage);

                                if (can) {
                                    notifyUserMessage(isOffline, message);
                                }

                            }

                        }

                    };
                    url.append("&fkey=").append(message.getVideoContent().getContent());
                    Logger.logDebug("get video thumb: fkey=" + message.getVideoContent().getContent());
                    HttpUtils.downloadFile(url.toString(), finalFilePath, callback);

                }
            }).start();
        }

    }

    /**
     * 阅后即焚音频下载
     */
    private void downloadBurnAudio(final boolean isOffline, final Message message,
                                   final int state) {
        Logger.logInfo("---> add incoming burn audio message");
        // Same as downloadAudio, but the row is stored with burn view 9.
        if (app.getLoginUser() != null) {
            final long fromId = User.getFormatUID(message.getTo());
            final long toId = User.getFormatUID(message.getFrom());
            final String finalFilePath = FileUtils.getFilePath(
                    2, fromId, toId);

            final StringBuilder url = new StringBuilder();
            url.append(WeMeetApplication.cdnHost)
                    .append("/v1/get_media/audio?")
                    .append("token=");
            if (app.getLoginUser() != null) {
                url.append(app.getLoginUser().getToken());
            }

            url.append("&app_uuid=").append(app.getUuid());
            final StringBuilder viewUrl = new StringBuilder(url);
            viewUrl.append("&fkey=").append(
                    message.getAudioContent().getContent());

            new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpUtils.DownloadCallback callback = new HttpUtils.DownloadCallback() {

                        @Override
                        public void onFinished() {

                            if (app.getLoginUser() != null) {
                                String msg = MediaMessage.getAudioMessageBody(
                                        finalFilePath,
                                        message.getAudioContent().getContent(), ""
                                                + message.getAudioContent().getLength(),
                                        viewUrl.toString(),
                                        message.getAudioContent().getMd5());

                                UserMessage uMessage = new UserMessage(0, fromId, toId, msg,
                                        state,
                                        message.getStamp(), message.getPacketId(), message.getThread(),
                                        0, 9, message.getMode().ordinal());
                                boolean can = app.getCoreClient().getMessageDao().addChatMessage(fromId, uMessage);

                                if (can) {
                                    sendAck(message.getPacketId(),
                                            Ack.Type.ack_chat);

                                    notifyUserMessage(isOffline, message);
                                }
                            }
                        }
                    };

                    url.append("&fkey=").append(message.getAudioContent().getContent());
                    Logger.logDebug("get audio: fkey=" + message.getAudioContent().getContent());
                    HttpUtils.downloadFile(url.toString(), finalFilePath, callback);

                }
            }).start();
        }
    }

    /**
     * 群音频下载
     */
    private void downloadGroupAudio(final boolean isOffline, final Message message,
                                    final int state) {
        // Group audio is saved under the group's folder; the sender is resolved and the row stored
        // after the download, with the mode fixed to audio.
        if (app.getLoginUser() != null) {
            final long fromId = User.getFormatUID(message.getTo());
            String filePath = FileUtils.getFilePath(
                    1, fromId, Group.getFormatGID(message.getFrom()));

            final StringBuilder url = new StringBuilder();
            url.append(WeMeetApplication.cdnHost)
                    .append("/v1/get_media/audio?")
                    .append("token=");
            if (app.getLoginUser() != null) {
                url.append(app.getLoginUser().getToken());
            }
            url.append("&app_uuid=").append(app.getUuid());
            final StringBuilder viewUrl = new StringBuilder(url);
            viewUrl.append("&fkey=").append(
                    message.getAudioContent().getContent());
            final String finalFilePath = filePath;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpUtils.DownloadCallback callback = new HttpUtils.DownloadCallback() {

                        @Override
                        public void onFinished() {
                            Message.MessageSender sender = message
                                    .getSender();
                            Member member =
                                    app.getCoreClient()
                                            .getGroupDao()
                                            .getMember(
                                                    sender.getUid(),
                                                    Group.getFormatGID(message
                                                            .getFrom()));

                            if (member == null) {
                                member = new Member();
                                member.setUid(sender.getUid());

                            }

                            String msg = MediaMessage.getAudioMessageBody(
                                    finalFilePath,
                                    message.getAudioContent().getContent(), ""
                                            + message.getAudioContent().getLength(),
                                    viewUrl.toString(),
                                    message.getAudioContent().getMd5());

                            GroupMessage groupMessage = new GroupMessage(0, fromId, member,
                                    Group.getFormatGID(message.getFrom()), msg, state,
                                    message.getStamp(), message.getPacketId(), message.getThread(),
                                    2, 0, Message.Mode.audio.ordinal());

                            boolean can = app.getCoreClient().getMessageDao().addGroupMessage(fromId, groupMessage);

                            if (can) {
                                sendAckTo(message.getPacketId(), Group
                                                .getFormatBareJID(Group.getFormatGID(message.getFrom())),
                                        Ack.Type.ack_groupchat);

                                notifyGroupMessage(isOffline, member, message);
                            }

                        }
                    };

                    url.append("&fkey=").append(message.getAudioContent().getContent());
                    Logger.logInfo("---> down audio message: fkey=" + message.getAudioContent().getContent());
                    HttpUtils.downloadFile(url.toString(), finalFilePath, callback);
                }
            }).start();
        }
    }


    /**
     * Stores an outgoing group message and decides whether it may be sent. Callers pass the group
     * id as uid and the login uid as timestamp, so isMember(timestamp, uid) checks the login user
     * in that group and the row goes under the login uid. Example: joinRoom(1, null, 7, 100, ...)
     * checks isMember(100, 7); a non-member gets status 3, a local notice for group 7 and false.
     */
    @Override
    public boolean joinRoom(int type, Member member, long uid, long timestamp, String body, int isOffline, long time,
                            String packetId, String replySerial, int burnType, int burnView) {
        boolean canSend = true;

        if (app.getCoreClient().getGroupDao()
                .isMember(timestamp, uid)) {

            GroupMessage uMessage = new GroupMessage(type, timestamp, member, uid, body, isOffline, time,
                    packetId, replySerial, 2, burnType, burnView);
            app.getCoreClient().getMessageDao().addGroupMessage(timestamp, uMessage);
        } else {

            GroupMessage uMessage = new GroupMessage(type, timestamp, member, uid, body, 3, time,
                    packetId, replySerial, 2, burnType, burnView);
            app.getCoreClient().getMessageDao().addGroupMessage(timestamp, uMessage);

            sendNotInGroupMessage(uid);
            canSend = false;
        }

        return canSend;

    }

    /**
     * 普通群文本消息
     */
    public void saveGroupTextMessage(boolean isOffline, Message message, int state) {
        // Builds the member from the packet's sender fields rather than the group store, so the
        // avatar and name stored are the ones sent with the message.
        Message.MessageSender sender = message.getSender();
        Member member = new Member();
        member.setUid(sender.getUid());
        member.setAvatar(sender.getAvatar());
        member.setNickname(sender.getName());

        // isMe is true when the recipient's uid is in the sender's at list; it is stored with the
        // row.
        boolean isMe = message.getSender() != null && message.getSender().getAt() != null
                && message.getSender().getAt().contains(User.getFormatUID(message.getTo()));

        GroupMessage groupMessage = new GroupMessage(0, User.getFormatUID(message.getTo()), member,
                isMe, Group.getFormatGID(message.getFrom()), message.getBody(),
                state, message.getStamp(), message.getPacketId(), message.getThread(),
                2, 0, message.getMode().ordinal());

        boolean can = app.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(message.getTo()), groupMessage);

        if (can) {
            // Acks with the stored row's packet id, which was taken from the packet.
            sendAckTo(groupMessage.getPacketID(), Group
                            .getFormatBareJID(Group.getFormatGID(message.getFrom())),
                    (Ack.Type.ack_groupchat));
            notifyGroupMessage(isOffline, member, message);

        }
    }

    private void updateFriendPresence(Presence presence) {
        // Converts the presence into a User and writes it for the uid parsed from the presence's
        // to address, only while a user is logged in.
        User user = User.getFriendPresence(presence);
        if (app.getLoginUser() != null) {
            app.getCoreClient().getRosterStore().updateFriendInfo(User.getFormatUID(presence.getTo()), user);
        }
    }

    /**
     * Returns the last disconnect reason, which is null once a connect attempt has started.
     */
    @Override
    public String getServerAddress() {
        return this.disconnectReason;
    }

    /**
     * Returns the last disconnect code, 0 once a connect attempt has started; cleanup() reads the
     * same field.
     */
    @Override
    public int getVersion() {
        return this.disconnectCode;
    }

}
