/*
 * Runs the messaging connection inside a sticky Android service. onCreate builds the connection,
 * attaches a Notifier as its event listener and hands the connection to the media sender, in that
 * order. Start actions and calls on the roster and chat binders are relayed to the connection or
 * the media sender. Whatever the connection reports comes back through the Notifier, which updates
 * unread counts, posts notifications and tells every registered remote callback to refresh; a
 * reset with a 401 or 409 close stops the service. onDestroy takes things down in order: media
 * first, the connection second, callbacks last.
 */
package com.lorvofen.wemeet.im.core.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.wemeet.im.core.entity.EventMsg;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.exception.WeMeetException;
import com.lorvofen.wemeet.im.proto.upload.MediaSender;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.ConnectionStateConstants;

/**
 * The core service: owns the message connection and the media upload queue, keeps the
 * connection going on the msg.* actions it is started with, posts notifications for what arrives,
 * and serves the screens through two binders (the chat screens bind with the chat id as data).
 */
public class WeMeetCoreService extends BaseService {

	private static final String TAG = "WeMeet.CoreService";
	/**
	 * Start actions are this prefix alone or followed by a suffix such as .ping; a null action is
	 * handled like the bare prefix.
	 */
	private static final String ACTION_PREFIX = "com.lorvofen.wemeet.service.msg";

	private MessageConnection connection;
	private MediaSender mediaSender;
	/**
	 * Callbacks registered by screens in other processes; every pass over them must sit between
	 * beginBroadcast and finishBroadcast.
	 */
	private final RemoteCallbackList<MessageServiceCallback> listeners = new RemoteCallbackList<MessageServiceCallback>();

	@Override
	public void onCreate() {
		super.onCreate();
		// The media sender sends through this connection, so it is built after it.
		connection = new MessageConnection(app, getContentResolver(), this);
		connection.setEventListener(new Notifier());
		mediaSender = new MediaSender(app, connection);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A sticky restart may deliver a null intent; its null action then reconnects the same way
		// the bare prefix does.
		String action = intent != null ? intent.getAction() : null;
		Logger.logInfoTag(TAG, "start: " + action);
		// With nobody logged in the command is ignored, but the service still asks to be
		// restarted.
		if (app.getLoginUser() == null) {
			return START_STICKY;
		}
		if (action == null || action.equals(ACTION_PREFIX) || action.equals(ACTION_PREFIX + ".reconnect")
				|| action.equals(ACTION_PREFIX + ".checkconnect")) {
			connection.onConnectionStateChanged(ConnectionStateConstants.ONLINE);
		} else if (action.equals(ACTION_PREFIX + ".disconnect")) {
			connection.onConnectionStateChanged(ConnectionStateConstants.DISCONNECTED);
		} else if (action.equals(ACTION_PREFIX + ".ping")) {
			connection.cleanup();
		} else if (action.equals(ACTION_PREFIX + ".invite.member")) {
			// The intent data must be a decimal id: for example "42" gives 42, and any other text
			// makes parseLong throw.
			long uid = Long.parseLong(intent.getData().toString());
			connection.subscribe(uid, intent.getStringExtra("invite_code"));
		} else if (action.equals(ACTION_PREFIX + ".reload.member")) {
			long gid = Long.parseLong(intent.getData().toString());
			connection.setMemberRole(gid, intent.getIntExtra("group_type", 0));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);
		// An intent that carries data gets the chat binder; any other gets the roster binder.
		return intent.getData() != null ? chatBinder : rosterBinder;
	}

	@Override
	public void onDestroy() {
		// The media sender stops first because it sends through the connection, which is then
		// flushed; callbacks are killed last.
		mediaSender.stop();
		connection.flush();
		listeners.kill();
		super.onDestroy();
	}

	/**
	 * Sends the connection state's ordinal to every callback; a callback that throws
	 * RemoteException is only logged, and the rest are still told.
	 */
	private void broadcastState(int state) {
		int n = listeners.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				listeners.getBroadcastItem(i).onCountChanged(state);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		listeners.finishBroadcast();
	}

	/**
	 * Uses the same loop as broadcastState but tells each callback to reload, without passing a
	 * value.
	 */
	private void broadcastRefresh() {
		int n = listeners.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				listeners.getBroadcastItem(i).onRefresh();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		listeners.finishBroadcast();
	}

	/**
	 * Looks the uid up in the logged-in user's roster and falls back to a User holding only the
	 * uid, so notifications always get an object; it needs a logged-in user, which every caller
	 * checks first.
	 */
	private User findUser(long uid) {
		User user = app.getCoreClient().getRosterDao().findRosterUser(app.getLoginUser().getUid(), uid);
		if (user == null) {
			user = new User();
			user.setUid(uid);
		}
		return user;
	}

	/**
	 * Falls back to a bare Group holding only the gid when the group is not stored.
	 */
	private Group findGroup(long gid) {
		Group group = app.getCoreClient().getGroupDao().getGroup(gid);
		if (group == null) {
			group = new Group();
			group.setGid(gid);
		}
		return group;
	}

	/** Forwards message id of the given source type ("chat" or a group type) to the receivers. */
	private void forward(String receivers, String fromType, int msgId, String targetType) {
		// The sender takes the id first: forward(r, "chat", 7, "groupchat") becomes
		// forwardMessage(7, "chat", r, "groupchat").
		mediaSender.forwardMessage(msgId, fromType, receivers, targetType);
	}

	/** Turns what the connection reports into notifications and listener calls. */
	private class Notifier implements MeetController.ChatEventListener {

		@Override
		public void reset() {
			// Listeners hear the new state before any decision to stop, so the screens also see
			// the final DISCONNECTED.
			broadcastState(connection.getConnectionState().ordinal());
			// the server closed the stream: a rejected login (401) or this account logged in elsewhere (409)
			int code = connection.getVersion();
			// Any other code, or any state other than DISCONNECTED, only updates the listeners.
			if (connection.getConnectionState() == ConnectionStateConstants.DISCONNECTED && (code == 401 || code == 409)) {
				stopSelf();
				// stopSelf returns at once, so this broadcast still goes out; 409 selects the
				// conflict action and 401 the error action.
				sendBroadcast(new Intent(code == 409 ? "com.lorvofen.wemeet.login.conflict" : "com.lorvofen.wemeet.login.error"));
			}
		}

		@Override
		public void release() {
			// a roster push (friend request, accept): the screens reload their lists
			broadcastRefresh();
		}

		@Override
		public void onMessageEvent(Message.Mode mode, long groupId, String body, String nickname, boolean offline,
				boolean notify) {
			// Every callback skips storing and notifying when nobody is logged in, but it still
			// broadcasts a refresh; the negated offline flag is passed as the notifier's last
			// argument.
			if (app.getLoginUser() != null) {
				// one more unread message on the group's row of the conversation list
				app.getCoreClient().getMessageDao().updateGroupRecentUnreadCount(app.getLoginUser().getUid(), groupId, false);
				notifyGroupMessage(mode, findGroup(groupId), nickname, body, notify, !offline);
			}
			broadcastRefresh();
		}

		@Override
		public void postMessage(int flag, Message.Mode mode, String from, String body, boolean offline, int type,
				boolean notify) {
			if (app.getLoginUser() != null) {
				// The sender's jid is turned into a uid with User.getFormatUID, which is used both
				// for the unread row and to find the user.
				app.getCoreClient().getMessageDao().updateRecentUnreadCount(app.getLoginUser().getUid(), User.getFormatUID(from), false);
				notifyMessage(type, flag, mode, findUser(User.getFormatUID(from)), body, notify, !offline);
			}
			broadcastRefresh();
		}

		@Override
		public void notifyBoard(long groupId, String message, boolean offline, int type, boolean notify) {
			if (app.getLoginUser() != null) {
				// The board notice type is not passed on; every board notice goes out as a group
				// system notification.
				notifyGroupSystem(findGroup(groupId), message, notify, !offline);
			}
			broadcastRefresh();
		}

		@Override
		public void notifyGroupChat(long groupId, String message, String nickname, boolean offline, boolean notify) {
			if (app.getLoginUser() != null) {
				// A group system line is notified as a text message under the given nickname.
				notifyGroupMessage(Message.Mode.text, findGroup(groupId), nickname, message, notify, !offline);
			}
			broadcastRefresh();
		}

		@Override
		public void notifyUser(String jid, String message, boolean offline, int type, boolean notify) {
			if (app.getLoginUser() != null) {
				// System lines in a one-to-one chat use flag 0 and text mode.
				notifyMessage(type, 0, Message.Mode.text, findUser(User.getFormatUID(jid)), message, notify, !offline);
			}
			broadcastRefresh();
		}

		@Override
		public void notifySystem(String message, boolean silentMode, boolean shouldVibrate) {
			if (app.getLoginUser() != null) {
				notifyTrafficBonus(message, silentMode, shouldVibrate);
			}
			broadcastRefresh();
		}

		@Override
		public void notifySystemEvent(String message, boolean silentMode, boolean shouldVibrate, EventMsg event) {
			if (app.getLoginUser() != null) {
				// Only the text and sound settings reach the notification; the EventMsg is not
				// passed on.
				notifyOfficialEvent(message, silentMode, shouldVibrate);
			}
			broadcastRefresh();
		}
	}

	/** The roster side: connection state, listeners, friends, forwarding and media. */
	private final MessageService.Stub rosterBinder = new MessageService.Stub() {

		@Override
		public String getDisconnectReason() {
			return connection.getServerAddress();
		}

		@Override
		public void addRosterEntry(long id, String nickname, String avatar, String applyMessage, String category) {
			try {
				// The arguments go to createGroup by position; a WeMeetException is logged, and
				// the caller gets no sign of it.
				connection.createGroup(id, nickname, avatar, applyMessage, category);
			} catch (WeMeetException e) {
				Logger.logErrorTag(TAG, "roster request failed: " + e.getMessage());
			}
		}

		@Override
		public void clearUserNotification(long id) {
			// The stored count is cleared before the shown notification is cancelled.
			clearUserNotifyCount(id);
			cancelUserNotification(id);
		}

		@Override
		public boolean acceptSubscription(long id, String nickname) {
			// The result only tells whether the connection is up after the presence call, not
			// whether the server accepted it.
			connection.setPresence(id, Presence.Type.subscribed);
			return connection.isConnected();
		}

		@Override
		public void removeFriend(long id, int authSpam) {
			try {
				// authSpam is passed on as setMute's mute value; failures are only logged.
				connection.setMute(id, authSpam);
			} catch (WeMeetException e) {
				Logger.logErrorTag(TAG, "roster removal failed: " + e.getMessage());
			}
		}

		@Override
		public void requestRooms() {
			connection.stop();
		}

		@Override
		public void connect() {
			connection.onConnectionStateChanged(ConnectionStateConstants.ONLINE);
		}

		@Override
		public void registerListener(MessageServiceCallback callback) {
			// Null callbacks are ignored; RemoteCallbackList also drops a callback once its
			// process dies.
			if (callback != null) {
				listeners.register(callback);
			}
		}

		@Override
		public void unregisterListener(MessageServiceCallback callback) {
			if (callback != null) {
				listeners.unregister(callback);
			}
		}

		@Override
		public int getStatus() {
			// Returns the same ordinal that broadcastState sends, so polled and pushed states
			// match.
			return connection.getConnectionState().ordinal();
		}

		@Override
		public void forwardToUsers(int msgId, String fromType, String receivers) {
			forward(receivers, fromType, msgId, "chat");
		}

		@Override
		public void forwardToGroups(int msgId, String fromType, String receivers) {
			forward(receivers, fromType, msgId, "groupchat");
		}

		@Override
		public void sendBurnPhotos(long uid, String[] paths, int canBurn) {
			mediaSender.sendNewPhotosWithTtl(uid, paths, "chat", canBurn);
		}

		@Override
		public void sendVideo(long uid, String path, int duration) {
			mediaSender.sendNewVideo(uid, path, "chat", duration);
		}

		@Override
		public void sendVideoWithKeys(long uid, String path, int duration, String preview, String text) {
			mediaSender.sendNewVideoWithKeys(uid, path, "chat", duration, preview, text);
		}

		@Override
		public void sendBurnVideoWithKeys(long uid, String path, int duration, String preview, String text) {
			// Makes the same call as sendVideoWithKeys.
			mediaSender.sendNewVideoWithKeys(uid, path, "chat", duration, preview, text);
		}
	};

	/** The chat side: every kind of send, read receipts and the chat's notification. */
	private final IChatService.Stub chatBinder = new IChatService.Stub() {

		@Override
		public void sendAudio(long uid, String path, int duration) {
			// uid, path and duration go by position into updateMember's msgId, fid and burnStatus.
			connection.updateMember(uid, path, duration);
		}

		@Override
		public void sendBurnAudio(long uid, String path, int duration) {
			connection.setMemberState(uid, path, duration);
		}

		@Override
		public void sendLatestReadReceipt() {
			// sendLatestReadReceipt maps to pause, and sendReadReceipt maps to resume with the id.
			connection.pause();
		}

		@Override
		public void sendReadReceipt(long id) {
			connection.resume(id);
		}

		@Override
		public void sendBurnText(long uid, String text) {
			connection.addFriend(uid, text);
		}

		@Override
		public void sendBurnScreenshot(long uid, String text) {
			connection.kickFromRoom(uid, text);
		}

		@Override
		public void sendText(long uid, String text) {
			connection.removeMember(uid, text);
		}

		@Override
		public void forwardToUsers(int msgId, String fromType, String receivers) {
			forward(receivers, fromType, msgId, "chat");
		}

		@Override
		public void forwardToGroups(int msgId, String fromType, String receivers) {
			forward(receivers, fromType, msgId, "groupchat");
		}

		@Override
		public void sendBurnPhotos(long uid, String[] paths, int canBurn) {
			mediaSender.sendNewPhotosWithTtl(uid, paths, "chat", canBurn);
		}

		@Override
		public void sendPhotos(long uid, String[] paths) {
			mediaSender.sendNewPhotos(uid, paths, "chat");
		}

		@Override
		public void sendGroupText(long groupId, String text) {
			connection.leaveRoom(groupId, text);
		}

		@Override
		public void sendGroupEmoticon(long groupId, String emoticonId, double width, double height) {
			// Width and height travel in the latitude and longitude slots of shareLocationTo.
			connection.shareLocationTo(groupId, emoticonId, width, height);
		}

		@Override
		public void sendGroupAtText(long groupId, long[] atUids, String text) {
			// atUids becomes addMembers' second argument, and text becomes its content.
			connection.addMembers(groupId, atUids, text);
		}

		@Override
		public void sendLocation(long uid, double lat, double lon, String address, String url) {
			connection.pushLocation(uid, lat, lon, address, url);
		}

		@Override
		public void sendGroupLocation(long groupId, double lat, double lon, String address, String url) {
			connection.updateLocation(groupId, lat, lon, address, url);
		}

		@Override
		public void sendGroupAudio(long groupId, String path, int duration) {
			connection.setStatus(groupId, path, duration);
		}

		@Override
		public void sendGroupPhotos(long groupId, String[] paths) {
			// Group photos go through the media sender with the "groupchat" type; one-to-one
			// photos use "chat".
			mediaSender.sendNewPhotos(groupId, paths, "groupchat");
		}

		@Override
		public void sendEmoticon(long uid, String emoticonId, double width, double height) {
			connection.shareLocation(uid, emoticonId, width, height);
		}

		@Override
		public void sendBurnEmoticon(long uid, String emoticonId, double width, double height) {
			connection.shareAddress(uid, emoticonId, width, height);
		}

		@Override
		public void sendVideo(long uid, String path, int duration) {
			mediaSender.sendNewVideo(uid, path, "chat", duration);
		}

		@Override
		public void sendPhotoWithKeys(long uid, String path, int duration, String preview, String text) {
			mediaSender.sendNewPhotoWithKeys(uid, path, "chat", duration, preview, text);
		}

		@Override
		public void sendVideoWithKeys(long uid, String path, int duration, String preview, String text) {
			mediaSender.sendNewVideoWithKeys(uid, path, "chat", duration, preview, text);
		}

		@Override
		public void sendAskTel(long id) {
			connection.kickMember(id);
		}

		@Override
		public void clearUserNotification(long id) {
			clearUserNotifyCount(id);
			cancelUserNotification(id);
		}

		@Override
		public boolean isConnected() {
			return connection.isConnected();
		}

		@Override
		public void resendBurnMessage(int state) {
			// The state value is passed on as the network type.
			connection.setNetworkType(state);
		}

		@Override
		public void clearGroupNotification(long id) {
			// As in clearUserNotification, the count is cleared before the notification is
			// cancelled.
			clearGroupNotifyCount(id);
			cancelGroupNotification(id);
		}
	};
}
