/*
 * Declares the operations the core service performs on its message connection, and the
 * ChatEventListener through which the connection reports back. The service installs one listener
 * right after it creates the connection. It turns each callback into stored unread counts,
 * notifications and a refresh broadcast. After every reset it reads getConnectionState and
 * getVersion to decide whether to stop. Calls arrive both from start commands and from binder
 * threads, so an implementation is reached from more than one thread.
 */
package com.lorvofen.wemeet.im.core.service;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.wemeet.im.core.entity.EventMsg;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.exception.WeMeetException;
import com.lorvofen.wemeet.preference.ConnectionStateConstants;

/**
 * What the core service asks of its message connection (MessageConnection): connecting, rosters
 * and rooms, sending, and the state it reports back through a ChatEventListener.
 */
public interface MeetController {

	/**
	 * Told by the connection about what the user should see: new messages, board and system
	 * notices, and the end of a session.
	 */
	interface ChatEventListener {
		/** The connection state changed. */
		void reset();

		/** The session ended on the server's word (the roster was withdrawn). */
		void release();

		/** A group chat message arrived. */
		void onMessageEvent(Message.Mode mode, long groupId, String body, String nickname, boolean offline,
				boolean notify);

		/** A one-to-one message arrived from the given jid. */
		void postMessage(int flag, Message.Mode mode, String from, String body, boolean offline, int type,
				boolean notify);

		/** A notice on a group's board (type 140: invites and membership). */
		void notifyBoard(long groupId, String message, boolean offline, int type, boolean notify);

		/** A system line in a group chat. */
		void notifyGroupChat(long groupId, String message, String nickname, boolean offline, boolean notify);

		/** A system line in a one-to-one chat. */
		void notifyUser(String jid, String message, boolean offline, int type, boolean notify);

		/** A system notice. */
		void notifySystem(String message, boolean silentMode, boolean shouldVibrate);

		/** An official event notice. */
		void notifySystemEvent(String message, boolean silentMode, boolean shouldVibrate, EventMsg event);
	}

	/**
	 * The roster binder's requestRooms calls this and does nothing else.
	 */
	void stop();

	/**
	 * Reached from the reload.member start action, with the group id taken from the intent data
	 * and the role from the group_type extra, which is 0 when absent.
	 */
	void setMemberRole(long groupId, int role);

	void syncGroup(long groupId);

	/**
	 * The service passes ONLINE for a start with no action, the bare msg action, reconnect or
	 * checkconnect, and for the roster binder's connect; it passes DISCONNECTED for the disconnect
	 * action.
	 */
	void onConnectionStateChanged(ConnectionStateConstants newState);

	/**
	 * Listeners receive this state's ordinal in onCountChanged, and getStatus returns the same
	 * ordinal, so reordering the constants changes the numbers the screens see.
	 */
	ConnectionStateConstants getConnectionState();

	void createGroup(long groupId, String jid, String nickName, String category, String userType)
			throws WeMeetException;

	void setMute(long groupId, int mute) throws WeMeetException;

	void setPresence(long groupId, Presence.Type presenceType);

	void sendAvailablePresence();

	void subscribe(long groupId, String jid);

	void kickMember(long groupId);

	void removeMember(long groupId, String jid);

	void pause();

	void resume(long id);

	void addFriend(long groupId, String jid);

	void kickFromRoom(long groupId, String jid);

	void setLimits(int id, int kind);

	void setNetworkType(int id);

	void updateMember(long msgId, String fid, int burnStatus);

	void setMemberState(long msgId, String fid, int burnStatus);

	void updateLocation(long groupId, double latitude, double longitude, String signature, String address);

	void pushLocation(long groupId, double latitude, double longitude, String remark, String address);

	void shareLocation(long groupId, String shortAddress, double latitude, double longitude);

	void shareAddress(long groupId, String shortAddress, double latitude, double longitude);

	void shareLocationTo(long groupId, String emoticonId, double latitude, double longitude);

	void leaveRoom(long groupId, String content);

	void addMembers(long groupId, long[] slects, String content);

	void setStatus(long toGroupId, String toGc, int state);

	boolean isConnected();

	/**
	 * Set once, in the service's onCreate, before the media sender is built.
	 */
	void setEventListener(ChatEventListener listener);

	void flush();

	/**
	 * Run for the ping start action.
	 */
	void cleanup();

	boolean createRoom(long uid, int type, long timestamp, String body, int isOffline, long time,
			String packetId, String replySerial, int burnType, int burnView, int mode);

	boolean updateRoom(long uid, int type, long timestamp, String body, int isOffline, long time,
			String packetId, String replySerial, int burnType, int burnView, int mode);

	boolean joinRoom(int type, Member member, long uid, long timestamp, String body, int isOffline, long time,
			String packetId, String replySerial, int burnType, int burnView);

	/**
	 * The roster binder returns this value from getDisconnectReason.
	 */
	String getServerAddress();

	/**
	 * Read after each reset as the close code: in a DISCONNECTED state, 401 or 409 stops the
	 * service.
	 */
	int getVersion();
}
