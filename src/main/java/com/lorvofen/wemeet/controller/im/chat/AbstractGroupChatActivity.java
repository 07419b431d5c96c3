/*
 * Group chat screen logic on top of AbstractChatActivity: it sends typed text as a plain group
 * message or, when the shared mentions map holds entries, as a mention message carrying the
 * mentioned user ids. Typing "@" opens GroupMemberChooserActivity with request code 3, and the
 * chosen member comes back through onActivityResult into insertMention, which records the name and
 * uid in mentions and appends the name to the input. Group broadcasts (kick, dissolve, update,
 * join) are routed to handlers that toggle groupNoticeView by checking whether the group DAO still
 * lists the chat for the current user. onStart and onStop mark the group's messages read and zero
 * the conversation's unread count.
 */
package com.lorvofen.wemeet.controller.im.chat;

import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.Notify;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.support.GroupMemberChooserActivity;
import com.lorvofen.wemeet.core.entity.chat.Broadcast;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.core.entity.meet.Member;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AbstractGroupChatActivity extends AbstractChatActivity {

	public int pendingCount = 0;
	protected ImageView groupNoticeView;

	/**
	 * When disconnected only a toast is shown and the input is kept; when connected the input is
	 * cleared before sending. Any exception is reported with a note on which of chatService and
	 * inputEdit was null.
	 */
	private void sendGroupText(String message) {
		try {
			if (chatService != null) {
				if (!chatService.isConnected()) {
					ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
				} else {
					inputEdit.setText("");
					chatService.sendGroupMessage(chatId, message);
				}
			} else {
				MobclickAgent.reportError(this, "group chat service adapter not inited");
			}
		} catch (Exception e) {
			MobclickAgent.reportError(this, "state:" + (chatService == null ? "service null" : "") + ", " + (inputEdit == null ? "edittext null" : ""));
		}
	}


	protected void handleMentionInput(Editable editable, int oldEnd, String start) {
		Logger.debug("-->" + editable + "-->" + oldEnd + "-->" + start);
		if (editable == null) {
			return;
		}
		if (editable.toString().length() <= 0) {
			return;
		}
		if (oldEnd == 1) {
			if (editable.toString().length() > 1) {
				int sel = inputEdit.getSelectionEnd();
				String str = editable.toString().substring(0, sel);
				if (start != null && start.equals(" ")) {
					if (sel >= 0) {
						int index = str.toString().lastIndexOf("@");
						if (index != -1 && index < sel) {
							editable.delete(index, sel);
						}
					}
				}
			}

			Logger.debug(mentions.toString());
		} else {

			String inputAt = String.valueOf(editable.charAt(editable.toString().length() - 1));
			// A full-width at sign is replaced by the ASCII "@" so the rest of the check and the
			// later "@" + name matching in sendGroupTextWithMentions see one form.
			if (inputAt.equals("＠")) {
				editable.replace(editable.toString().length() - 1, editable.toString().length(), "@");
				inputAt = "@";
			}

			Logger.debug("--> current enter:" + inputAt);
			//**如果输入的是@，检测用户输入的
			if (inputAt.equals("@")) {
				if (editable.toString().length() > 1) {
					// If the char before "@" is a letter, digit, "_" or "-" (as in "abc@"), the
					// "@" is taken as part of a word and no chooser opens; an "@" typed first or
					// after a space does open it.
					Pattern p = Pattern.compile("^[a-zA-Z0-9_-]{1}$");
					Matcher matcher = p.matcher(
							String.valueOf(editable.charAt(editable.toString().length() - 2)));
					if (matcher.matches()) {
						return;
					}

				}

				//成员选择
				Intent intent = new Intent(this, GroupMemberChooserActivity.class);
				intent.putExtra("group_id", chatId);
				// Request code 3 must match the check in onActivityResult, which turns the chosen
				// member into a mention.
				startActivityForResult(intent, 3);
			}
		}
	}

	@Override
	protected void onBroadcastReceived(Broadcast broadcast) {
		if (broadcast != null) {
			Logger.debug("--> recv notify on group chat:" + broadcast.getNotifyType());
			// Notify types are compared against enum ordinals, and the three checks are
			// independent ifs, so each broadcast is tested against every case.
			if (broadcast.getNotifyType() == Notify.Type.notify_g_kick.ordinal()) {
				int gid = Group.getFormatGID(broadcast.getNotifyFrom());
				onGroupKicked(gid);
			}
			if (broadcast.getNotifyType() == Notify.Type.notify_g_dissolve.ordinal()) {
				int gid = Group.getFormatGID(broadcast.getNotifyFrom());
				onGroupDissolved(gid);
			}
			if (broadcast.getNotifyType() == Notify.Type.notify_g_update.ordinal()
					|| broadcast.getNotifyType() == Notify.Type.notify_g_join.ordinal()) {
				int gid = Group.getFormatGID(broadcast.getNotifyFrom());
				onGroupUpdated(gid);
			}
		}
	}

	@Override
	protected void insertMention(String username, int uid, boolean fromMention) {
		if (!mentions.containsKey(username)) {
			mentions.put(username, uid);
		}
		inputEdit.getEditableText().append((fromMention ? "@" + username : username) + " ");

		if (fromMention) {
			inputEdit.requestFocus();
			showSoftInput(inputEdit);
		} else {
			inputEdit.postDelayed(new ScrollToBottomTask(this), 500);
		}
	}

	protected void sendGroupTextWithMentions(String text) {
		if (chatService != null) {
			// Jumps the list to the last item before the connection check, so this happens even
			// when nothing is sent.
			chatList.setSelectionFromTop(chatAdapter.getCount(), 0);
			if (chatService.isConnected()) {
				inputEdit.setText("");
				int index = 0;
				int[] ids = new int[mentions.size()];

				Set set = mentions.keySet();
				for (Iterator iter = set.iterator(); iter.hasNext(); ) {
					String item = (String) iter.next();
					if (text.indexOf("@" + item) != -1) {
						int value = (Integer) mentions.get(item);
						Logger.debug("-->" + item + "-->" + value);
						ids[index] = value;
						index++;
					}
				}
				mentions.clear();
				chatService.sendGroupMentionMessage(chatId, ids, text);

			} else {
				inputEdit.getEditableText();
				ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();

			}
		}
	}

	protected void onGroupDissolved(int groupId) {
		if (groupId == chatId &&
				!application.getDataManager().getGroupDao().contains(application.getCurrentUser().getUid(), chatId)) {
			groupNoticeView.setVisibility(View.GONE);
		}
	}

	protected void onGroupKicked(int groupId) {
		if (groupId == chatId &&
				!application.getDataManager().getGroupDao().contains(application.getCurrentUser().getUid(), chatId)) {
			groupNoticeView.setVisibility(View.GONE);
		}
	}

	protected void onGroupUpdated(int groupId) {
		if (groupId == chatId &&
				!application.getDataManager().getGroupDao().contains(application.getCurrentUser().getUid(), chatId)) {
			groupNoticeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result from the member chooser started in handleMentionInput; the Member arrives as a
		// Serializable extra under "member".
		if (requestCode == 3 && resultCode == RESULT_OK && data != null) {

			Member member = (Member) data.getSerializableExtra("member");
			if (member != null) {
				insertMention(member.getNickname(), member.getUid(), false);
			}

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A chatId of 0 or less means no group was set, so no DAO updates are made.
		if (chatId > 0) {
			application.getDataManager().getMessageDao().markGroupRead(application.getCurrentUser().getUid(), chatId, true);

			//设置消息未读数量为0
			application.getDataManager().getConversationDao().setUnreadCount(application.getCurrentUser().getUid(), chatId, 0);

			// The notice view is shown only when the group DAO holds this chat for the current
			// user.
			if (application.getDataManager().getGroupDao().contains(application.getCurrentUser().getUid(),
					chatId)) {
				groupNoticeView.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The extra null check on the current user guards the uid lookups here; onStart calls
		// getCurrentUser() without it.
		if (chatId > 0 && application.getCurrentUser() != null) {
			application.getDataManager().getMessageDao().markGroupRead(application.getCurrentUser().getUid(), chatId, true);
			//设置消息未读数量为0
			application.getDataManager().getConversationDao().setUnreadCount(application.getCurrentUser().getUid(), chatId, 0);

		}
	}

	@Override
	public void sendCurrentInput() {
		if (!NetUtils.isNetworkAvailable(this)) {
			ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
			return;
		}
		String message = inputEdit.getText().toString().trim();
		if (message.length() < 1) {
			ToastUtils.makeText(this, R.string.wowo_error_empty_message, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!application.getDataManager().getWordFilter().containsIllegalWord(message)) {
			if (mentions.size() > 0) {
				sendGroupTextWithMentions(message);
			} else {
				sendGroupText(message);
			}
		} else {
			ToastUtils.makeText(AbstractGroupChatActivity.this, R.string.wowo_error_illegal_message, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void sendMessage(String message) {
		if (!NetUtils.isNetworkAvailable(this)) {
			ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
			return;
		}

		// Trimmed before the length check, so whitespace-only input counts as empty.
		message = message.trim();
		if (message.length() >= 1) {
			if (!application.getDataManager().getWordFilter().containsIllegalWord(message)) {
				if (mentions.size() > 0) {
					sendGroupTextWithMentions(message);
				} else {
					sendGroupText(message);
				}
			} else {
				ToastUtils.makeText(AbstractGroupChatActivity.this, R.string.wowo_error_illegal_message, Toast.LENGTH_SHORT).show();
			}

		} else {
			ToastUtils.makeText(this, R.string.wowo_error_empty_message, Toast.LENGTH_SHORT).show();
		}
	}

}
