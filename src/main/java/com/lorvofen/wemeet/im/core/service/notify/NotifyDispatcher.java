/*
 * Routes each incoming server notify packet, by its type, to a handler that updates the local
 * stores reached through the application's core client (groups, members, children, roster,
 * applies, messages). The handler then posts a system notice where needed, raises UI callbacks on
 * the connection and acknowledges the packet's id. Both collaborators are held from construction:
 * the application supplies stores, strings, the logged-in user and broadcasting, and the
 * connection supplies callbacks, acks and member-role refreshes. Most handlers return early
 * without an ack when their guards fail. `dispatch` then broadcasts a summary intent for every
 * packet, whether or not the handler stored anything.
 */
package com.lorvofen.wemeet.im.core.service.notify;

import android.content.Intent;

import com.lorvofen.juweimi.packet.Ack;
import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.juweimi.packet.Notify;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.EventApi;
import com.lorvofen.wemeet.im.core.entity.EventMsg;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.Broadcast;
import com.lorvofen.wemeet.im.core.entity.chat.SystemChatGroupMessage;
import com.lorvofen.wemeet.im.core.entity.chat.SystemChatUserMessage;
import com.lorvofen.wemeet.im.core.entity.chat.SystemGroupMessage;
import com.lorvofen.wemeet.im.core.entity.chat.SystemMessage;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.service.MessageConnection;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.Map;

/**
 * One instance serves one connection; it has no state beyond the two references set in the
 * constructor, so `dispatch` can be called repeatedly for successive packets.
 */
public class NotifyDispatcher {

	/**
	 * Entry point to the core client's stores, string resources, the logged-in user and
	 * `sendBroadcast`.
	 */
	private WeMeetApplication application;
	
	/**
	 * Connection used for acks, UI callbacks, `setMemberRole` and `stop`.
	 */
	private MessageConnection service;
	
	public NotifyDispatcher(WeMeetApplication application, MessageConnection service) {
		this.application = application;
		this.service = service;
	}
	
	/**
	 * Saves a child built from the packet's child info and acks without checking the save result,
	 * so the ack is sent even if the save reports failure.
	 */
	private void handleCreateChild(Notify notify) {
		Child child = new Child();
		child.setChild_id(notify.getChildInfo().getChildId());
		child.setName(notify.getChildInfo().getChildName());
		application.getCoreClient().getChildDao().saveChild(child);
		this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_createchild);
	}
	
	/**
	 * Requires an existing group whose status is 1 and a member record for the recipient;
	 * otherwise it returns with no ack. Every later step, including the ack, runs only when the
	 * child removal reports success.
	 */
	private void handleDelChild(final Notify notify) {
		Group current = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (current == null || current.getStatus() != 1) {
			return;
		}
		Member member = application.getCoreClient().getGroupDao().getMember(User.getFormatUID(notify.getTo()), Group.getFormatGID(notify.getFrom()));
		if (member == null) {
			return;
		}
		boolean deleted = application.getCoreClient().getChildDao().removeChildFromGroup(notify.getChildInfo().getChildId(), Group.getFormatGID(notify.getFrom()));
		if (deleted) {
			// The recipient's group history is cleared before the cancel notice is added below, so
			// the notice added afterwards is the entry that remains.
			application.getCoreClient().getMessageDao().clearGroupMessages(User.getFormatUID(notify.getTo()), Group.getFormatGID(notify.getFrom()));
			User cUser = new User();
			cUser.setUid(User.getFormatUID(notify.getFrom()));
			cUser.setNickname(notify.getUserInfo().getNickname());
			cUser.setAvatar(notify.getUserInfo().getAvatar());
			cUser.setTelephone(notify.getUserInfo().getTelephone());
			SystemChatGroupMessage msg = MessageDao.newSystemChatGroupMessage(
					notify.getTime(), 
					application.getString(R.string.meet_chat_msg_notify_cancel_child), 
					Group.getFormatGID(notify.getFrom()), 
					cUser, 
					notify.getPacketId());
			boolean add = application.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(notify.getTo()), msg);
			//notify board
			this.service.getCallback().notifyGroupChat(current.getGid(), msg.getMessage(), cUser.getNickname(), false, false);
			User sUser = application.getLoginUser();
			if (sUser != null && sUser.getLoginStatus() == 1) {
				// The board update is limited to the case where the logged-in user, with login
				// status 1, is the packet's recipient.
				if (sUser.getUid() == User.getFormatUID(notify.getTo())) {
					application.login(sUser);
					if (add)
						this.service.getCallback().notifyBoard(current.getGid(), msg.getMessage().replace("TA", notify.getUserInfo().getNickname())
							, false, 140, true);
				}
			}
			// Reads the group type from the packet's group info, so that info must be present
			// whenever a removal succeeded.
			this.service.setMemberRole(Group.getFormatGID(notify.getFrom()), notify.getGroupInfo().getGroupType());
			this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_delchild);
		}
	}
	/**
	 * Checks membership before group status, the reverse of the other handlers; either failing
	 * check returns with no ack.
	 */
	private void handleDissolve(final Notify notify) {
		Member member = application.getCoreClient().getGroupDao().getMember(User.getFormatUID(notify.getTo()), Group.getFormatGID(notify.getFrom()));
		if (member == null) {
			return;
		}
		Group current = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (current == null || current.getStatus() != 1) {
			return;
		}
		// Removes the recipient, not some other user, from the group. Only a successful removal
		// leads to notices and the ack.
		boolean delete = application.getCoreClient().getGroupDao().removeMember(Group.getFormatGID(notify.getFrom()), User.getFormatUID(notify.getTo()), true, true);
		if (delete) {
			// Groups of any type other than 2 get both a category entry (code 2) naming the group
			// and a chat notice. Type 2 gets only the shorter chat notice in the else branch.
			if (current.getType() != 2) {
				SystemGroupMessage groupMessage = MessageDao.newSystemGroupCategoryMessage(
						notify.getTime(), 
						application.getString(R.string.meet_chat_msg_notify_group_dismiss, current.getName()), 
						member, 
						Group.getFormatGID(notify.getFrom()), 
						2);
				boolean add = application.getCoreClient().getMessageDao().addSystemGroupMessage(User.getFormatUID(notify.getTo()), groupMessage);
				//notification board
				SystemChatGroupMessage msg = MessageDao.newSystemChatGroupMessage(
						notify.getTime(), 
						application.getString(R.string.meet_chat_msg_notify_system_group_dismiss), 
						Group.getFormatGID(notify.getFrom()), 
						null, 
						notify.getPacketId());
				// The chat notice has a null sender, and its insert result is not checked.
				application.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(notify.getTo()), msg);
				// The logged-in user is checked for null first, like most other handlers.
				if (application.getLoginUser() != null && application.getLoginUser().getUid() == User.getFormatUID(notify.getTo())) {
					if (add)
						this.service.getCallback().notifyBoard(current.getGid(), groupMessage.getMessage(), false, 140, true);
				}
			} else {
				SystemChatGroupMessage msg = MessageDao.newSystemChatGroupMessage(
						notify.getTime(), 
						application.getString(R.string.meet_chat_msg_notify_system_talk_dismiss), 
						Group.getFormatGID(notify.getFrom()), 
						null, 
						notify.getPacketId());
				application.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(notify.getTo()), msg);
			}
			this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_dissolve);
		}
	}

	/**
	 * An unknown group is created from the packet's group info, if present, with group type fixed
	 * to 2, and the connection is then stopped. A known group only refreshes member roles.
	 */
	private void handleGroupUpdate(final Notify notify) {
		Group group = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (group == null) {
			group = new Group();
			//fill
			if (notify.getGroupInfo() != null) {
				group.setGid(Group.getFormatGID(notify.getFrom()));
				group.setAvatar(notify.getGroupInfo().getGroupAvatar());
				group.setName(notify.getGroupInfo().getGroupName());
				group.setGroup_type(2);
				application.getCoreClient().getGroupDao().saveGroupWithMembers(group);
			}
			// `stop` runs even when group info is absent and nothing was saved. The ack below
			// still follows in both branches.
			this.service.stop();
		} else {
			// In this branch group info must be non-null, since it is dereferenced directly.
			this.service.setMemberRole(Group.getFormatGID(notify.getFrom()), notify.getGroupInfo().getGroupType());
		}
		this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_update);
	}
	
	/**
	 * After the group-status guard, the joining user is saved to the roster. Only a successful
	 * save leads to the notice and the ack, but the role refresh at the end always runs.
	 */
	private void handleJoin(final Notify notify) {
		Group current = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (current == null || current.getStatus() != 1) {
			return;
		}
		User cUser = new User();
		// `Long.valueOf` throws NumberFormatException if the user id is not numeric, which aborts
		// the handler before anything is stored.
		cUser.setUid(Long.valueOf(notify.getUserInfo().getUserId()));
		cUser.setNickname(notify.getUserInfo().getNickname());
		cUser.setAvatar(notify.getUserInfo().getAvatar());
		boolean add = application.getCoreClient().getRosterDao().saveUser(cUser);
		if (add) {
			SystemChatGroupMessage msg = MessageDao.newSystemChatGroupMessage(
					notify.getTime(), 
					application.getString(R.string.meet_chat_msg_notify_join_member, "TA"), 
					Group.getFormatGID(notify.getFrom()), 
					cUser, 
					notify.getPacketId());
			// The chat callback depends on the message insert, but the ack depends only on the
			// roster save.
			boolean messageAdded = application.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(notify.getTo()), msg);
			if (messageAdded) {
				this.service.getCallback().notifyGroupChat(current.getGid(), msg.getMessage(), cUser.getNickname(), false, false);
			}
			this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_join);
		}
		this.service.setMemberRole(Group.getFormatGID(notify.getFrom()), notify.getGroupInfo().getGroupType());
	}
	
	/**
	 * Handles the two read markers independently, each setting message status 4. A packet carrying
	 * both can produce two acks with the same packet id, while a packet with neither, or without
	 * read info, gets no ack.
	 */
	private void handleRead(final Notify notify) {
		if (notify.getReadInfo() != null) {
			if (notify.getReadInfo().getMsgId() != null && !notify.getReadInfo().getMsgId().equals("")) {
				boolean update = application.getCoreClient().getMessageDao().updateMessageStatusByPacketId(notify.getReadInfo().getMsgId(), 4);
				if (update)
					this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_read);
			}
			if (notify.getReadInfo().getStamp() != null && !notify.getReadInfo().getStamp().equals("")) {
				// Marks by timestamp every message before the given stamp, whereas the msgId
				// branch updates one message by packet id.
				boolean update = application.getCoreClient().getMessageDao().updateMessageStatusBeforeStamp(notify.getReadInfo().getStamp(), 4);
				if (update)
					this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_read);
			}
		}
	}

	/**
	 * Same guards as kick. The exiting user comes from the packet's user info, and the recipient
	 * must be a member.
	 */
	private void handleExit(final Notify notify) {
		Group current = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (current == null || current.getStatus() != 1) {
			return;
		}
		Member member = application.getCoreClient().getGroupDao().getMember(User.getFormatUID(notify.getTo()), Group.getFormatGID(notify.getFrom()));
		if (member == null) {
			return;
		}
		// Here the id is parsed with `Integer.valueOf`, so it must fit in an int, while the User
		// below takes `Long.valueOf` of the same string.
		boolean delete = application.getCoreClient().getGroupDao().removeMember(Group.getFormatGID(notify.getFrom()), Integer.valueOf(notify.getUserInfo().getUserId()), true, false);
		if (delete) {
			User cUser = new User();
			cUser.setUid(Long.valueOf(notify.getUserInfo().getUserId()));
			// No chat notice is stored for type-2 groups, but the exit is still acked.
			if (current.getType() != 2) {
				SystemChatGroupMessage msg = MessageDao.newSystemChatGroupMessage(
						notify.getTime(), 
						application.getString(R.string.meet_chat_msg_group_member_quit, "TA"), 
						Group.getFormatGID(notify.getFrom()), 
						cUser, 
						notify.getPacketId());
				boolean add = application.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(notify.getTo()), msg);
				if (add) {
					this.service.getCallback().notifyGroupChat(current.getGid(), msg.getMessage(), member.getNickname(), false, false);
				}
			}
			this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_exit);
		}
		// Runs even when removal failed; the ack above is sent only after a successful removal.
		this.service.setMemberRole(Group.getFormatGID(notify.getFrom()), notify.getGroupInfo().getGroupType());
	}
	
	/**
	 * Removes the user named in the packet, then picks a branch. One path covers the logged-in
	 * user being the kicked user, another covers the logged-in user being the recipient, and when
	 * neither matches only the role refresh and ack run.
	 */
	private void handleKick(final Notify notify) {
		Group current = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (current == null || current.getStatus() != 1) {
			return;
		}
		Member member = application.getCoreClient().getGroupDao().getMember(User.getFormatUID(notify.getTo()), Group.getFormatGID(notify.getFrom()));
		if (member == null) {
			return;
		}
		Logger.logInfo("-->group type:" + current.getType());
		boolean delete = application.getCoreClient().getGroupDao().removeMember(Group.getFormatGID(notify.getFrom()), Integer.valueOf(notify.getUserInfo().getUserId()), true, false);
		if (delete) {
			// Both sides are compared after unboxing. For example, a user id of "42" matches a
			// logged-in uid of 42.
			if (application.getLoginUser() != null && application.getLoginUser().getLoginStatus() == 1
					&& Integer.valueOf(notify.getUserInfo().getUserId()) == application.getLoginUser().getUid()) {
				//kick me
				User cUser = new User();
				cUser.setUid(Long.valueOf(notify.getUserInfo().getUserId()));
				SystemChatGroupMessage msg = MessageDao.newSystemChatGroupMessage(
						notify.getTime(), 
						application.getString(current.getType() != 2 ? R.string.meet_chat_msg_notify_system_group_kick_member : R.string.meet_chat_msg_notify_system_talk_kick_member), 
						Group.getFormatGID(notify.getFrom()), 
						cUser, 
						notify.getPacketId());
				application.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(notify.getTo()), msg);
				if (current.getType() != 2) {
					Member kickMember = new Member();
					kickMember.setUid(Integer.valueOf(notify.getUserInfo().getUserId()));
					// Groups other than type 2 also get a category entry with code 5 carrying the
					// kicked uid. Only a stored entry triggers the board callback.
					SystemGroupMessage groupMessage = MessageDao.newSystemGroupCategoryMessage(
							notify.getTime(), 
							application.getString(R.string.meet_chat_msg_notify_system_kick_member, current.getName()), 
							kickMember, 
							Group.getFormatGID(notify.getFrom()), 
							5);
					boolean add = application.getCoreClient().getMessageDao().addSystemGroupMessage(User.getFormatUID(notify.getTo()), groupMessage);
					if (add) {
						this.service.getCallback().notifyBoard(current.getGid(), groupMessage.getMessage(), false, 140, true);
					}
				}
			} else if (application.getLoginUser() != null && application.getLoginUser().getUid() == User.getFormatUID(notify.getTo())) {
				//kick board & other
				if (current.getType() != 2) {
					User cUser = new User();
					cUser.setUid(Long.valueOf(notify.getUserInfo().getUserId()));
					SystemChatGroupMessage msg = MessageDao.newSystemChatGroupMessage(
							notify.getTime(), 
							application.getString(R.string.meet_chat_msg_group_kick_member, "TA"), 
							Group.getFormatGID(notify.getFrom()), 
							cUser, 
							notify.getPacketId());
					boolean add = application.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(notify.getTo()), msg);
					if (add) {
						this.service.getCallback().notifyGroupChat(current.getGid(), msg.getMessage(), member.getNickname(), false, false);
					}
				}
			}
			// Role refresh and ack both require the removal to have succeeded.
			this.service.setMemberRole(Group.getFormatGID(notify.getFrom()), notify.getGroupInfo().getGroupType());
			this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_kick);
		}
	}
	
	/**
	 * All work runs on a new thread, so it may finish after `dispatch` has already broadcast the
	 * intent. The ack is sent only if sync succeeds and the event message is stored.
	 */
	private void handleActivityInvite(final Notify notify) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EventApi event = new EventApi(application);
					// The group's events are synced first so that `findEvent` below can see the
					// invited event locally.
					boolean sync = event.syncGroupEvents(Group.getFormatGID(notify.getFrom()));
					if (sync) {
						User user = new User();
						Event an = application.getCoreClient().getEventDao().findEvent(notify.getEventInfo().getEventId(), User.getFormatUID(notify.getTo()));
						// If the event or its creator is missing, the message's user keeps an
						// unset uid.
						if (an != null && an.getCreateUser() != null) {
							user.setUid(an.getCreateUser().getUid());
						}
						SystemChatGroupMessage msg = MessageDao.newSystemChatGroupEventMessage(
								Long.valueOf(notify.getTimestamp()), 
								application.getString(R.string.meet_chat_msg_event_invite_group), 
								Group.getFormatGID(notify.getFrom()), 
								user, 
								notify.getEventInfo().getEventId(), 
								notify.getPacketId());
						boolean add = application.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(notify.getTo()), msg);
						if (add) {
							if (application.getLoginUser() != null && application.getLoginUser().getUid() == User.getFormatUID(notify.getTo())) {
								boolean filter;
								//message config
								Map<String, String> msgConfig = application.getCoreClient().getNotifyStore().loadPrefsByUuid(application.getLoginUser().getUid(), Group.getFormatGID(notify.getFrom()), 1);
								// A stored preference value parsed as nonzero sets `filter` true;
								// "0" sets it false. A missing map or key defaults to true.
								if (msgConfig != null && msgConfig.get("group_set_new_msg") != null) {
									filter = Integer.valueOf(msgConfig.get("group_set_new_msg")) != 0;
								} else {
									filter = true;
								}
								service.getCallback().onMessageEvent(Message.Mode.event, Group.getFormatGID(notify.getFrom()), 
										application.getString(R.string.meet_chat_msg_event_invite_group), 
										an.getCreateUser().getNickname(), 
										false, 
										filter);
							}
							service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_activity_invite_group);
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * Records an ask-telephone request as a user system message, using the mode ordinal of
	 * `asktel` and the string resource.
	 */
	private void handleAskTel(final Notify notify) {
		User sender = new User();
		sender.setUid(User.getFormatUID(notify.getFrom()));
		SystemChatUserMessage msg = MessageDao.newSystemChatUserMessageWithMode(
				application.getString(R.string.meet_approve_ask_phone_outgoing), 
				sender, 
				1, 
				Message.Mode.asktel.ordinal(), notify.getTime());
		boolean add = application.getCoreClient().getMessageDao().addMessage(User.getFormatUID(notify.getTo()), msg);
		//permission
		application.getCoreClient().getRosterStore().setFriendPermission(User.getFormatUID(notify.getTo()), User.getFormatUID(notify.getFrom()), 1);
		if (application.getLoginUser() != null && application.getLoginUser().getUid() == User.getFormatUID(notify.getTo()) && add) {
			this.service.getCallback().notifyUser(sender.getUserJID(), msg.getMessage(), false, 1, true);
		}
		// The ack is sent unconditionally, even when nothing was added.
		this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_asktel);
	}
	
	/**
	 * Requires the group to exist with status 1. A second apply from a user who already has one
	 * pending is ignored without an ack.
	 */
	private void handleApply(final Notify notify) {
		Group group = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (group == null || group.getStatus() != 1) {
			return;
		}
		boolean exist = application.getCoreClient().getMessageDao().hasPendingGroupApply(group.getGid(), Integer.valueOf(notify.getUserInfo().getUserId()));
		if (!exist) {
			// The apply is stored with status 3. An id of 0 or less means the insert failed, and
			// then no message or ack follows.
			long id = application.getCoreClient().getApplyDao().insertApply(User.getFormatUID(notify.getTo()), Integer.valueOf(notify.getUserInfo().getUserId()), 
					notify.getApplyInfo().getApplyMsg(), 
					notify.getUserInfo().getNickname(), 
					notify.getUserInfo().getAvatar(), 3);
			if (id > 0) {
				// The applicant must already be in the roster, because the returned user is
				// dereferenced immediately.
				User user = application.getCoreClient().getRosterDao().findUser(Long.valueOf(notify.getUserInfo().getUserId()));
				user.setUid(Long.valueOf(notify.getUserInfo().getUserId()));
				// The category message uses code 6 and carries the new apply id so it can refer
				// back to the stored apply row.
				SystemGroupMessage groupMessage = MessageDao.newSystemGroupApplyMessage(
						Long.valueOf(notify.getTimestamp()), 
						application.getString(R.string.meet_chat_apply_group_join_msg, notify.getUserInfo().getNickname(), group.getName()), 
						user, 
						Group.getFormatGID(notify.getFrom()), 
						6, id, notify.getPacketId());
				boolean add = application.getCoreClient().getMessageDao().addSystemGroupMessage(User.getFormatUID(notify.getTo()), groupMessage);
				if (application.getLoginUser() != null && application.getLoginUser().getUid() == User.getFormatUID(notify.getTo()) && add) {
					this.service.getCallback().notifyBoard(group.getGid(), groupMessage.getMessage(), false, 140, true);
				}
				this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_apply);
			}
		}
	}
	
	/**
	 * Handles system notices with event type 1. It stores a link message (icon, title, redirect,
	 * body) from the packet's system info under the recipient and always acks.
	 */
	private void handleOfficialMessage(Notify notify) {
		if (notify == null || notify.getSystemInfo() == null) {
			return;
		}
		Logger.logInfo("---------processofficical---->>>" + notify.getSystemInfo());
		User sender = new User();
		sender.setUid(User.getFormatUID(notify.getFrom()));
		SystemMessage msg = MessageDao.newSystemLinkMessage(
				Long.valueOf(notify.getTimestamp()), 
				notify.getSystemInfo().getIconUrl(), 
				notify.getSystemInfo().getTitle(), 
				notify.getSystemInfo().getRedirectUri(), 
				notify.getSystemInfo().getMessage(), 
				sender, 
				0, 
				notify.getPacketId());
		boolean add = application.getCoreClient().getMessageDao().addSystemMessage(User.getFormatUID(notify.getTo()), msg);
		if (application.getLoginUser() != null && application.getLoginUser().getUid() == User.getFormatUID(notify.getTo()) && add) {
			// The sound-alert flag is passed for both of the last two callback parameters.
			this.service.getCallback().notifySystem(notify.getSystemInfo().getMessage(), notify.getSystemInfo().getSoundAlert(), notify.getSystemInfo().getSoundAlert());
		}
		this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_system);
	}
	
	/**
	 * Handles system notices with event type 2. Fields are copied into an EventMsg and passed to
	 * the callback only, with nothing stored, and the ack is always sent.
	 */
	private void handleEventMessage(Notify notify) {
		if (notify == null || notify.getSystemInfo() == null) {
			return;
		}
		Logger.logInfo("---------processofficical---->>>" + notify.getSystemInfo());
		EventMsg data = new EventMsg();
		data.setTitle(notify.getSystemInfo().getTitle());
		data.setAlert_msg(notify.getSystemInfo().getMessage());
		data.setRedirect_uri(notify.getSystemInfo().getRedirectUri());
		data.setIcon_url(notify.getSystemInfo().getIconUrl());
		// The numeric event type is kept as a string in EventMsg.
		data.setEventType(String.valueOf(notify.getSystemInfo().getEventType()));
		data.setGrain_income(notify.getSystemInfo().getGrainIncome());
		data.setMy_income(notify.getSystemInfo().getMyIncome());
		data.setInvite_num(notify.getSystemInfo().getInviteNum());
		data.setFinish_send(notify.getSystemInfo().getFinishSend());
		data.setInvite_code(notify.getSystemInfo().getInviteCode());
		
		if (application.getLoginUser() != null && application.getLoginUser().getUid() == User.getFormatUID(notify.getTo())) {
			this.service.getCallback().notifySystemEvent(notify.getSystemInfo().getMessage(), notify.getSystemInfo().getSoundAlert(), notify.getSystemInfo().getSoundAlert(), data);
		}
		this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_system);
	}

	/**
	 * Unlike `handleGroupRename`, no group lookup or status check is made; the name from group
	 * info is written directly and acked.
	 */
	private void handleChildRename(Notify notify) {
		Logger.logDebug("--> notify modify child name:" + notify.getGroupInfo().getGroupName());
		application.getCoreClient().getGroupDao().updateGroupName(Group.getFormatGID(notify.getFrom()), notify.getGroupInfo().getGroupName());
		this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_rename);
	}
	
	/**
	 * Writes the avatar from group info without any status guard and shares the group avatar ack
	 * type.
	 */
	private void handleChildAvatar(Notify notify) {
		Logger.logDebug("--> notify modify group avatar version:" + notify.getGroupInfo().getGroupAvatar());
		application.getCoreClient().getGroupDao().updateAvatar(Group.getFormatGID(notify.getFrom()), notify.getGroupInfo().getGroupAvatar());
		this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_newavatar);
	}
	
	/**
	 * Same update and ack as the child rename, but skipped, with no ack, for a missing group or a
	 * status other than 1.
	 */
	private void handleGroupRename(Notify notify) {
		Group current = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (current == null || current.getStatus() != 1) {
			return;
		}
		Logger.logDebug("--> notify modify group name:" + notify.getGroupInfo().getGroupName());
		application.getCoreClient().getGroupDao().updateGroupName(Group.getFormatGID(notify.getFrom()), notify.getGroupInfo().getGroupName());
		this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_rename);
	}
	
	/**
	 * Guarded like the rename; only an existing group with status 1 gets its avatar updated and
	 * the packet acked.
	 */
	private void handleGroupAvatar(Notify notify) {
		Group current = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (current == null || current.getStatus() != 1) {
			return;
		}
		Logger.logDebug("--> notify modify group avatar version:" + notify.getGroupInfo().getGroupAvatar());
		application.getCoreClient().getGroupDao().updateAvatar(Group.getFormatGID(notify.getFrom()), notify.getGroupInfo().getGroupAvatar());
		this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_newavatar);
	}
	
	/**
	 * Promotes the user named in the packet to admin once the group and recipient membership
	 * checks pass. The notice, callbacks and ack all require the role update to succeed.
	 */
	private void handleAuthAdmin(final Notify notify) {
		Group current = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (current == null || current.getStatus() != 1) {
			return;
		}
		Member member = application.getCoreClient().getGroupDao().getMember(User.getFormatUID(notify.getTo()), Group.getFormatGID(notify.getFrom()));
		if (member == null) {
			return;
		}
		boolean auth = application.getCoreClient().getGroupDao().updateMemberRole(Group.getFormatGID(notify.getFrom()), Integer.valueOf(notify.getUserInfo().getUserId()), Member.Role.MEMBER_ROLE_ADMIN);
		if (auth) {
			User cUser = new User();
			cUser.setUid(Long.valueOf(notify.getUserInfo().getUserId()));
			SystemChatGroupMessage msg = MessageDao.newSystemChatGroupMessage(
					notify.getTime(), 
					application.getString(R.string.meet_chat_msg_notify_auth_admin, "TA"), 
					Group.getFormatGID(notify.getFrom()), 
					cUser, 
					notify.getPacketId());
			boolean messageAdded = application.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(notify.getTo()), msg);
			if (messageAdded) {
				this.service.getCallback().notifyGroupChat(current.getGid(), msg.getMessage(), member.getNickname(), false, false);
			}
			//me
			if (application.getLoginUser() != null && application.getLoginUser().getLoginStatus() == 1) {
				// Only the promoted user, when logged in with status 1, also gets a category entry
				// with code 3 and a board callback.
				if (application.getLoginUser().getUid() == Long.valueOf(notify.getUserInfo().getUserId())) {
					SystemGroupMessage groupMessage = MessageDao.newSystemGroupCategoryMessage(
							notify.getTime(), 
							application.getString(R.string.meet_chat_msg_notify_system_auth_admin, current.getName()), 
							cUser, 
							Group.getFormatGID(notify.getFrom()), 
							3);
					boolean add = application.getCoreClient().getMessageDao().addSystemGroupMessage(User.getFormatUID(notify.getTo()), groupMessage);
					if (add) {
						this.service.getCallback().notifyBoard(current.getGid(), groupMessage.getMessage(), false, 140, true);
					}
				}
			}
			this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_authadmin);
		}
	}
	
	/**
	 * Mirror of `handleAuthAdmin` that sets the role back to none and uses category code 4 for the
	 * demoted user's own entry.
	 */
	private void handleCancelAdmin(final Notify notify) {
		Group current = application.getCoreClient().getGroupDao().getGroup(Group.getFormatGID(notify.getFrom()));
		if (current == null || current.getStatus() != 1) {
			return;
		}
		Member member = application.getCoreClient().getGroupDao().getMember(User.getFormatUID(notify.getTo()), Group.getFormatGID(notify.getFrom()));
		if (member == null) {
			return;
		}
		boolean auth = application.getCoreClient().getGroupDao().updateMemberRole(Group.getFormatGID(notify.getFrom()), Integer.valueOf(notify.getUserInfo().getUserId()), Member.Role.MEMBER_ROLE_NONE);
		if (auth) {
			User cUser = new User();
			cUser.setUid(Long.valueOf(notify.getUserInfo().getUserId()));
			SystemChatGroupMessage msg = MessageDao.newSystemChatGroupMessage(
					notify.getTime(), 
					application.getString(R.string.meet_chat_msg_notify_unauth_admin, "TA"), 
					Group.getFormatGID(notify.getFrom()), 
					cUser, 
					notify.getPacketId());
			Logger.logInfo("---->test:" + application + "--->" + notify);
			boolean messageAdded = application.getCoreClient().getMessageDao().addGroupMessage(User.getFormatUID(notify.getTo()), msg);
			if (messageAdded) {
				this.service.getCallback().notifyGroupChat(current.getGid(), msg.getMessage(), member.getNickname(), false, false);
			}
			//me
			if (application.getLoginUser() != null && application.getLoginUser().getLoginStatus() == 1) {
				if (application.getLoginUser().getUid() == Long.valueOf(notify.getUserInfo().getUserId())) {
					SystemGroupMessage groupMessage = MessageDao.newSystemGroupCategoryMessage(
							notify.getTime(), 
							application.getString(R.string.meet_chat_msg_notify_system_unauth_admin, current.getName()), 
							cUser, 
							Group.getFormatGID(notify.getFrom()), 
							4);
					boolean add = application.getCoreClient().getMessageDao().addSystemGroupMessage(User.getFormatUID(notify.getTo()), groupMessage);
					if (add) {
						this.service.getCallback().notifyBoard(current.getGid(), groupMessage.getMessage(), false, 140, true);
					}
				}
			}
			this.service.sendAck(notify.getPacketId(), Ack.Type.ack_notify_g_canceladmin);
		}
	}
	
	/**
	 * Routes the packet by its type. After the switch it always builds and sends the broadcast,
	 * including when a handler returned early or `handleActivityInvite` is still working on its
	 * thread.
	 */
	public void dispatch(final Notify notify) {
		switch (notify.getType()) {
			case notify_g_kick:
				handleKick(notify);
				break;
			case notify_g_join:
				handleJoin(notify);
				break;
			case notify_g_update:
				handleGroupUpdate(notify);
				break;
			case notify_g_exit:
				handleExit(notify);
				break;
			case notify_g_createchild:
				handleCreateChild(notify);
				break;
			case notify_g_dissolve:
				handleDissolve(notify);
				break;
			case notify_g_delchild:
				handleDelChild(notify);
				break;
			case notify_gchild_rename:
				handleChildRename(notify);
				break;
			case notify_gchild_newavatar:
				handleChildAvatar(notify);
				break;
			case notify_g_rename:
				handleGroupRename(notify);
				break;
			case notify_g_newavatar:
				handleGroupAvatar(notify);
				break;
			case notify_g_authadmin:
				handleAuthAdmin(notify);
				break;
			case notify_g_canceladmin:
				handleCancelAdmin(notify);
				break;
			case notify_activity_invite_group:
				handleActivityInvite(notify);
				break;
			case notify_asktel:
				handleAskTel(notify);
				break;
			case notify_g_apply:
				handleApply(notify);
				break;
			case notify_system:
				// System notices take one of two paths by event type: 1 is stored as a link
				// message and 2 is only passed to the callback. Any other event type gets neither
				// a handler nor an ack.
				if (notify.getSystemInfo().getEventType() == 1) {
					handleOfficialMessage(notify);
				} else if (notify.getSystemInfo().getEventType() == 2) {
					handleEventMessage(notify);
				}
				break;
			case notify_read:
				handleRead(notify);
				break;
			default:
				// Types without a handler are acked by name. For example, a type whose string form
				// is `notify_x` is acked as "ack_notify_x".
				this.service.sendAckFrom(notify.getPacketId(), "ack_" + notify.getType().toString()); 
				break;
		}
		//send broadcast of notify
		Logger.logDebug("--> Notify Msg Received:" + notify.getFrom() + "-->" + notify.getTo());
		Intent intent = new Intent("com.lorvofen.wemeet.msg.notify");
		long uid  = 0;
		if (notify.getUserInfo() != null) {
			// A null or empty user id gives 0. Any other value is parsed with `Integer.valueOf`,
			// so "12345" becomes 12345L, and a value outside int range or non-numeric throws
			// before the broadcast.
			uid = notify.getUserInfo().getUserId() == null || notify.getUserInfo().getUserId().equals("") ? 0L : Integer.valueOf(notify.getUserInfo().getUserId());
		}
		// The broadcast carries the type's ordinal rather than its name, so receivers depend on
		// the enum's declaration order.
		intent.putExtra("notify", new Broadcast(notify.getType().ordinal(), notify.getFrom(), notify.getTo(), uid));
		application.sendBroadcast(intent);
	}

	
}
