/*
 * Adds group chat on top of AbstractChatActivity. It sends text, @-mention and emoticon messages
 * to the group targetId through chatMessenger, and keeps the notice icon in step with membership.
 * Mentions are collected in pendingUploads as nickname to uid. Typing "@" opens
 * GroupMemberChooserActivity with request code 4. Its result comes back through onActivityResult
 * to onVoiceSent, which records the member and appends the nickname. On send, onKeyboardToggle or
 * onFilePathSelected checks the network, emptiness and the keyword filter. It then picks
 * sendWithMentions when mentions are pending, otherwise sendPlainText. onStart and onStop both
 * clear the group's unread count and at-flag.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.azusasoft.facehubcloudsdk.api.models.Emoticon;
import com.lorvofen.juweimi.packet.Notify;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.chat.Broadcast;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.proto.EmoticonMessage;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.support.GroupMemberChooserActivity;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.regex.Pattern;

public class AbstractGroupChatActivity extends AbstractChatActivity{

    public int pendingNoticeCount = 0;
    /**
     * Must be assigned before onStart runs with a positive targetId, because onStart dereferences
     * it for members.
     */
    protected ImageView noticeIcon;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 matches the startActivityForResult call in handleMentionInput.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK && data != null) {
                Member mem = (Member) data.getSerializableExtra("member");
                if (mem != null) {
                    // isNeedAt is false because the "@" that opened the chooser is already in the
                    // input.
                    onVoiceSent(mem.getNickname(), mem.getUid(), false);
                }
            }
        }
    }

    @Override
    protected void onVoiceSent(String nickname, long uid, boolean isNeedAt) {
            // Only the first uid seen for a nickname is kept; a later member with the same
            // nickname does not replace it.
            if (!pendingUploads.containsKey(nickname)) {
                pendingUploads.put(nickname, uid);
            }
            Editable editable = inputEditText.getEditableText();
            // Example: for nickname "Ann", isNeedAt true appends "@Ann " and false appends "Ann ".
            // The trailing space is what handleMentionInput's delete branch looks for when
            // removing a whole mention.
            editable.append((isNeedAt ? ("@" + nickname) : nickname) + " ");
            if (isNeedAt) {
                inputEditText.requestFocus();
                this.showKeyboard(inputEditText);
            } else {
                // When the name comes back from the chooser, focus and the keyboard are requested
                // 500 ms later instead of at once.
                inputEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputEditText.requestFocus();
                        showKeyboard(inputEditText);
                    }
                }, 500);
            }
    }

    /**
     * When disconnected, the text is left in the input and only a toast is shown. When connected,
     * the input is cleared before the message goes out.
     */
    private void sendPlainText(String message) {
        try {
            if (chatMessenger != null) {
                if (!chatMessenger.isConnected()) {
                    CachedToast.showToastResId(this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                inputEditText.setText("");
                chatMessenger.sendGroupMessage(targetId, message);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onKeyboardToggle() {
        if (NetUtils.isNetworkAvailable(this)) {
            String message = inputEditText.getText().toString().trim();
            // The length check runs on the trimmed text, so input made only of spaces counts as
            // empty.
            if (message.length() >= 1) {
                // Text that the district DAO reports as containing a blocked keyword is refused
                // with a toast and not sent.
                if (!app.getCoreClient().getDistrictDao().containsKeyword(message)) {
                    if (pendingUploads.size() > 0) {
                        sendWithMentions(message);
                    } else {
                        sendPlainText(message);
                    }
                } else {
                    CachedToast.showToastResId(this, R.string.meet_chat_error_illegal_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastResId(this, R.string.meet_chat_error_empty_message, Toast.LENGTH_SHORT).show();
            }
        } else {
            CachedToast.showToastResId(this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFilePathSelected(String path) {

        if (NetUtils.isNetworkAvailable(this)) {
            // The selected path string runs through the same checks as typed text and is then sent
            // as the message body.
            String message = path.trim();
            if (message.length() >= 1) {
                if (!app.getCoreClient().getDistrictDao().containsKeyword(message)) {
                    if (pendingUploads.size() > 0) {
                        sendWithMentions(message);
                    } else {
                        sendPlainText(message);
                    }
                } else {
                    CachedToast.showToastResId(this, R.string.meet_chat_error_illegal_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastResId(this, R.string.meet_chat_error_empty_message, Toast.LENGTH_SHORT).show();
            }
        } else {
            CachedToast.showToastResId(this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
        }
    }

    protected void sendWithMentions(String message) {
        if (chatMessenger != null) {
            // Scrolls the list to its last item before sending.
            listView.setSelectionFromTop(messageAdapter.getCount(), 0);
            // 检查网络是否正常
            if (!chatMessenger.isConnected()) {
                Editable editable = inputEditText.getEditableText();
                CachedToast.showToastResId(this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
            } else {
                // When disconnected, the text and the pending mentions both stay in place for a
                // later send.
                inputEditText.setText("");
                long[] uids = new long[pendingUploads.size()];
                int i = 0;
                // Only nicknames still present as "@nickname" in the text are included. The array
                // is sized to every pending entry, so unused slots stay 0. Example: pending
                // {Ann:5, Bob:7} with message "@Ann hi" gives uids [5, 0].
                for (String nickname : pendingUploads.keySet()) {
                    if (message.indexOf("@" + nickname) != -1) {
                        long uid = pendingUploads.get(nickname);
                        Logger.logInfo("-->" + nickname + "-->" + uid);
                        uids[i] = uid;
                        i++;
                    }
                }
                // Cleared after each mention send, so the next message starts with no mentions.
                pendingUploads.clear();
                chatMessenger.sendGroupAtMessage(targetId, uids, message);
            }
        }
    }

    @Override
    protected void onEmoticonSent(Emoticon emoticon) {
        if (chatMessenger != null) {
            if (!chatMessenger.isConnected()) {
                CachedToast.showToastResId(this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            // Sends the emoticon by id together with its width and height.
            chatMessenger.sendGroupEmoticonMessage(targetId, emoticon.getId(), emoticon.getWidth(), emoticon.getHeight());
        }
    }

    @Override
    protected void onEmoticonMessageReceived(EmoticonMessage emoticonMessage) {
        if (chatMessenger != null) {
            if (!chatMessenger.isConnected()) {
                CachedToast.showToastResId(this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            // Sends the received emoticon's id and size to this group, in the same way as
            // onEmoticonSent.
            chatMessenger.sendGroupEmoticonMessage(targetId, emoticonMessage.getEmoticonId(), emoticonMessage.getWidth(), emoticonMessage.getHeight());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs only for a positive group id. The true argument and the 0 flag mark the group's
        // unread messages and @-mentions as seen when the chat opens.
        if (targetId > 0) {
            app.getCoreClient().getMessageDao()
                    .updateGroupRecentUnreadCount(app.getLoginUser().getUid(), targetId, true);
            app.getCoreClient().getRosterStore()
                    .setRecentAtFlag(app.getLoginUser().getUid(), targetId, 0);

            // The icon is only made visible here; onStart never hides it.
            if (app.getCoreClient().getGroupDao().isMember(app.getLoginUser().getUid(), targetId)) {
                noticeIcon.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Guards against a null login user, which onStart does not check.
        if (targetId > 0 && app.getLoginUser() != null) {
            app.getCoreClient().getMessageDao()
                    .updateGroupRecentUnreadCount(app.getLoginUser().getUid(), targetId, true);
            app.getCoreClient().getRosterStore()
                    .setRecentAtFlag(app.getLoginUser().getUid(), targetId, 0);
        }
    }

    /**
     * Acts only when the notice is for the open group. The icon is hidden once the local group DAO
     * no longer lists the login user as a member.
     */
    protected void hideNoticeOnDissolve(long gid) {
        if (gid == this.targetId) {
            if (app.getCoreClient().getGroupDao()
                    .isMember(app.getLoginUser().getUid(), this.targetId)) {
            } else {
                noticeIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same check as hideNoticeOnDissolve, run for a kick notice.
     */
    protected void hideNoticeOnKick(long gid) {
        if (gid == this.targetId) {
            if (app.getCoreClient().getGroupDao()
                    .isMember(app.getLoginUser().getUid(), this.targetId)) {

            } else {
                noticeIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only for the open group, and the icon change depends on the local membership check.
     */
    protected void showNoticeOnJoin(long gid) {
        if (gid == this.targetId) {
            if (app.getCoreClient().getGroupDao().isMember(app.getLoginUser().getUid(), this.targetId)) {

            } else {
                noticeIcon.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Notify types are compared with Notify.Type ordinals, and the group id is parsed from
     * notifyFrom with Group.getFormatGID. The checks are separate ifs, but each type matches at
     * most one of them. Update and join notices both go to showNoticeOnJoin.
     */
    @Override
    protected void handleNotify(Broadcast broadcast) {
        if (broadcast != null) {
            Logger.logInfo("--> recv notify on group chat:"+broadcast.getNotifyType());
            if (broadcast.getNotifyType() == Notify.Type.notify_g_kick.ordinal()) {//你被剔除
                String notifyFrom = broadcast.getNotifyFrom();
                long gid = Group.getFormatGID(notifyFrom);
                hideNoticeOnKick(gid);
            }
            if (broadcast.getNotifyType() == Notify.Type.notify_g_dissolve.ordinal()) {//你的群被解散
                String notifyFrom = broadcast.getNotifyFrom();
                long gid = Group.getFormatGID(notifyFrom);
                hideNoticeOnDissolve(gid);
            }
            if (broadcast.getNotifyType() == Notify.Type.notify_g_update.ordinal() ||
                    broadcast.getNotifyType() == Notify.Type.notify_g_join.ordinal()) {
                String notifyFrom = broadcast.getNotifyFrom();
                long gid = Group.getFormatGID(notifyFrom);
                showNoticeOnJoin(gid);
            }
        }
    }

    /**
     * Type 1 is a deletion; any other type is treated as input.
     */
    protected void handleMentionInput(Editable s,int type,String inputStr) {
        Logger.logInfo("-->"+s+"-->"+type+"-->"+inputStr);

        if (s != null && s.toString().length() > 0) {
            if (type==1 ) {//delete input
                int index = -1;
                if (s.toString().length() > 1) {
                    int cursorPos = inputEditText.getSelectionEnd();
                    String inputMsgStr = s.toString().substring(0, cursorPos);
                    // Runs only when the deleted text is a single space. Example: the text "hi
                    // @Ann " loses its space and becomes "hi @Ann" with the cursor at 7. The last
                    // "@" is at 3, and substring(4, 7) is "Ann", which is pending, so delete(3, 7)
                    // leaves "hi ". The map entry itself stays, and sendWithMentions skips it
                    // because the "@Ann" text is gone.
                    if (inputStr!=null && inputStr.equals(" ")) {
                        index = cursorPos;
                        if (index >= 0) {
                            int atInputIndex = inputMsgStr.toString().lastIndexOf("@");
                            if (atInputIndex != -1 && atInputIndex < index
                                    && pendingUploads.containsKey(inputMsgStr.substring(atInputIndex + 1, index))) {
                                s.delete(atInputIndex, index);
                            }
                        }
                    }

                }
                Logger.logInfo(pendingUploads.toString());
            } else {
                // Looks at the last character of the whole text, not the character at the cursor.
                String currentStr = String.valueOf(s.charAt(s.toString().length() - 1));

                // A full-width "＠" is replaced in the text by the ASCII "@" so that later matching
                // uses one form.
                if (currentStr.equals("＠")) {
                    s.replace(s.toString().length()-1, s.toString().length(), "@");
                    currentStr = "@";

                }
                Logger.logInfo("--> current enter:" + currentStr);
                if (currentStr.equals("@")) {

                    if (s.toString().length() > 1) {
                        String matchRegStr = "^[a-zA-Z0-9_-]{1}$";
                        Pattern pattern = Pattern.compile(matchRegStr);
                        String previousChar = String.valueOf(s.charAt(s.toString().length() - 2));
                        // An "@" right after a letter, digit, "_" or "-" (as in "bob@") does not
                        // open the chooser.
                        if (pattern.matcher(previousChar).matches()) {
                            return;
                        }
                    }
                    Intent intent = new Intent(this, GroupMemberChooserActivity.class);
                    intent.putExtra("group_id", this.targetId);

                    startActivityForResult(intent, 4);
                }
            }
        }
    }
}
