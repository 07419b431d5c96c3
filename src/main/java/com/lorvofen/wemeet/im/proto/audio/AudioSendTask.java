/*
 * Sends a recorded audio file as a chat message on a background thread. For a new message (msgId
 * <= 0) it creates a packet id, builds the audio body and announces it over the MessageConnection,
 * returning if that fails. For an existing msgId it resets the stored status to 0. It then uploads
 * the file through MediaApi with the duration, recipient, type, packet id and optional burn flag,
 * and sets the stored status to 2 on a success code of 0, or to 3 otherwise, keyed by packetId.
 */
package com.lorvofen.wemeet.im.proto.audio;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.im.core.api.MediaApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.service.MessageConnection;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.HashMap;
import java.util.Map;

public class AudioSendTask extends Thread {

	private WeMeetApplication app;
	private int msgId = 0;
	private int duration = 0;
	private Long toUserId = 0L;
	private String chatType;
	private String packetId;
	private String filePath;
	private MessageConnection sender;
	private int burnFlag = 0;

	public AudioSendTask(MessageConnection sender, WeMeetApplication app, int msgId, int duration, Long toUserId, String chatType, String packetId, String filePath) {
		this.sender = sender;
		this.app = app;
		this.msgId = msgId;
		this.toUserId = toUserId;
		this.duration = duration;
		this.chatType = chatType;
		this.packetId = packetId;
		this.filePath = filePath;
	}

	public AudioSendTask(MessageConnection sender, WeMeetApplication app, int msgId, int duration, Long toUserId, String chatType, String packetId, String filePath,int burnFlag) {
		this.sender = sender;
		this.app = app;
		this.msgId = msgId;
		this.toUserId = toUserId;
		this.duration = duration;
		this.chatType = chatType;
		this.packetId = packetId;
		this.filePath = filePath;
		this.burnFlag = burnFlag;
	}

	/**
	 * These constructors leave msgId at 0, so run() takes the new-message path and generates
	 * packetId itself.
	 */
	public AudioSendTask(MessageConnection sender, WeMeetApplication app, int duration, Long toUserId, String chatType, String filePath) {
		this.duration = duration;
		this.app = app;
		this.chatType = chatType;
		this.toUserId = toUserId;
		this.filePath = filePath;
		this.sender = sender;
	}

	public AudioSendTask(MessageConnection sender, WeMeetApplication app, int duration, Long toUserId, String chatType, String filePath,int burnFlag) {
		this.duration = duration;
		this.app = app;
		this.chatType = chatType;
		this.toUserId = toUserId;
		this.filePath = filePath;
		this.sender = sender;
		this.burnFlag = burnFlag;
	}

	@Override
	public void run() {
		if (msgId <= 0) {
			// Only the packet id of this Message is kept; the Message object itself is not sent
			// here.
			packetId = new Message(User.getFormatJID(toUserId.longValue(), true), Message.Type.chat).getPacketId();
			// The type argument is the text after the last dot, so "a/b.spx" gives "spx"; a path
			// with no dot yields the whole path.
			String body = MediaMessage.getAudioMessageBody(filePath, filePath.substring(filePath.lastIndexOf(".")+1,filePath.length()), ""+this.duration, "", "");


			// If no user is logged in or the connection is down, the announcement is skipped but
			// the upload below still runs.
			if (app.getLoginUser() != null) {
				if (sender.isConnected()) {
					boolean result = false;
					if (chatType.equals("chat")) {
						// burnFlag 0 uses createRoom; any other value uses updateRoom with 9 in
						// place of 0 in the same argument slot.
						if(burnFlag == 0){
							result = sender.createRoom(app.getLoginUser().getUid(), 1, toUserId, body, 0, app.getRunningTime(), packetId, "", 0, 0, Message.Mode.audio.ordinal());
						}else{
							result = sender.updateRoom(app.getLoginUser().getUid(), 1, toUserId, body, 0, app.getRunningTime(), packetId, "", 0, 9, Message.Mode.audio.ordinal());
						}

					} else {
						result = sender.joinRoom(1, null, toUserId, app.getLoginUser().getUid(), body, 0, app.getRunningTime(), packetId, "", 0, Message.Mode.audio.ordinal());
					}
					if (!result) {
						// Returning here leaves the stored status as it was and skips the upload.
						return;
					}
				}
			}
		} else {
			// 设置发送状态为传送中不管
			if (chatType.equals("chat")) {
				// For a retried message, packetId comes from the constructor and is what the final
				// status update below matches on.
				app.getCoreClient().getMessageDao().updateMessageStatusById(msgId, 0);
			} else {
				app.getCoreClient().getMessageDao().updateGroupMessageStatusById(msgId, 0);
			}
		}


		Map<String, String> options = new HashMap<String, String>();

		options.put("reclen", "" + this.duration);
		options.put("to",""+this.toUserId);
		options.put("type",this.chatType);
		options.put("packetid",this.packetId);
		if(this.burnFlag == 1){
			options.put("flag","burn");
		}
		Logger.logDebug(">>>>" + options);
		Result result = new MediaApi(app).sendMedia(this.filePath, "audio", options);

		// A null result counts as failure, and the status is set to 3.
		if (result != null && result.getCode() == 0) { // 传送成功
			// 设置发送状态为传送OK
			if (chatType.equals("chat")) {
				app.getCoreClient().getMessageDao().updateMessageStatusByPacketId(packetId, 2);
			} else {
				app.getCoreClient().getMessageDao().updateGroupMessageStatusByPacketId(packetId, 2);
			}
		} else {
			// 设置发送状态为传送ERROR
			if (chatType.equals("chat")) {
				app.getCoreClient().getMessageDao().updateMessageStatusByPacketId(packetId, 3);
			} else {
				app.getCoreClient().getMessageDao().updateGroupMessageStatusByPacketId(packetId, 3);
			}
		}
	}

}
