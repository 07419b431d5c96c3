/*
 * Turns incoming friend-request presence packets into local records, chat messages and replies.
 * dispatch casts the packet to Presence and routes the subscribe, unsubscribed and subscribed
 * types to private handlers, and ignores every other type. Any exception, including a failed cast,
 * is printed and swallowed there, so a handler that throws stops partway and sends no ack. The
 * handlers share the application's login user and core client stores, and send acks through the
 * shared MessageConnection.
 */
package com.lorvofen.wemeet.im.core.service.notify;

import com.lorvofen.juweimi.packet.Ack;
import com.lorvofen.juweimi.packet.Packet;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.SystemChatUserMessage;
import com.lorvofen.wemeet.im.core.service.MessageConnection;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

public class PresenceHandler {

	private MessageConnection chatService;
	private WeMeetApplication application;
	
	public PresenceHandler(WeMeetApplication application, MessageConnection chatService){
		this.application = application;
		this.chatService = chatService;
	}
	
	/**
	 * Stores the request with the sender's formatted uid, status, nickname and avatar under the
	 * login user's uid, then acks with ack_subscribe; because the store write comes first, a
	 * failure there means no ack is sent.
	 */
	private void handleSubscribe(Presence packet){
		
		application.getCoreClient().getApplyDao().addApplyOnce(application.getLoginUser().getUid(), User.getFormatUID(packet.getFrom()), packet.getStatus(), packet.getNickname(), packet.getAvatar(), 1);
		chatService.sendAck(packet.getPacketId(), Ack.Type.ack_subscribe);
	}
	
	/**
	 * Removes the matching request record for the login user and sender; no ack is sent for this
	 * type.
	 */
	private void handleUnsubscribed(Presence packet){
		
		application.getCoreClient().getApplyDao().deleteApply(application.getLoginUser().getUid(), User.getFormatUID(packet.getFrom()), 1);
	}
	
	/**
	 * The greeting happens only when no chat exists yet, so a repeated subscribed packet adds no
	 * second greeting; the ack is sent every time.
	 */
	private void handleSubscribed(Presence packet){
		
		int chatCount = application.getCoreClient().getMessageDao().countChatMessages(application.getLoginUser().getUid(), User.getFormatUID(packet.getFrom()));
		
		Logger.logInfo("--->chat num:" + chatCount);
		
		// only greet the new friend when there is no chat with them yet
		if(chatCount<=0){
			User toUser = new User();
			toUser = application.getCoreClient().getRosterDao().findUser(User.getFormatUID(packet.getFrom()));
			
			String I_am_greet = application.getString(R.string.meet_approve_friend_outgoing, User.getDisplayName(toUser));
			// The message time is the packet timestamp parsed as a long when it is non-null and
			// non-empty (e.g. "1500" gives 1500L), otherwise the application's running time; a
			// non-numeric timestamp throws here, so nothing is stored, notified or acked.
			SystemChatUserMessage mes = MessageDao.newSystemChatUserMessage(I_am_greet, toUser, packet.getTimestamp() != null && !packet.getTimestamp().equals("")?Long.parseLong(packet.getTimestamp()):application.getRunningTime());
			
			application.getCoreClient().getMessageDao().addMessage(application.getLoginUser().getUid(), mes);
			
			// Notifies with the same greeting text that was just stored, so the notification
			// matches the chat entry.
			chatService.getCallback().notifyUser(toUser.getUserJID(), mes.getMessage(), false, 1, true);
		}
		chatService.sendAck(packet.getPacketId(), Ack.Type.ack_subscribed);
	}
	
	public void dispatch(Packet packet){
		
		try{
			Presence presence = (Presence)packet;
			
			switch (presence.getType()) {
			case subscribe:
				handleSubscribe(presence);
				break;
			
			case unsubscribed:
				handleUnsubscribed(presence);
				break;
			case subscribed:
				handleSubscribed(presence);
				break;
			default:
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
