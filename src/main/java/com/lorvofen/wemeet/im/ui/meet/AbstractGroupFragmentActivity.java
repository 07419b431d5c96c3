/*
 * Applies the same removal handling as the Activity variant, but for fragment-hosting screens.
 * handleNotify receives broadcasts and keeps only dissolve and kick notices.
 * showRemovedFromGroupDialog then raises a non-cancelable dialog when the notice concerns groupId
 * and the user logged in through app. The dialog texts are literal strings rather than resources,
 * and confirming opens MainActivity on page 1 and finishes this screen.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorvofen.juweimi.packet.Notify;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.entity.chat.Broadcast;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.util.Logger;

public class AbstractGroupFragmentActivity extends AbstractMyFragmentActivity {

    /**
     * Expected to be set by subclasses; while it is 0, no real group id matches.
     */
    protected long groupId;

    @Override
    protected void handleNotify(Broadcast broadcast) {
        Logger.logInfo("--->" +broadcast.getNotifyType()+"-->"+ broadcast.getNotifyFrom() +"-->"+ broadcast.getNotifyTo()+"--->"+broadcast.getNotifyUserId());
        // Types are matched by ordinal because the broadcast stores them as ints.
        Notify.Type[] nTypes = {Notify.Type.notify_g_dissolve, Notify.Type.notify_g_kick};
        for (Notify.Type type : nTypes) {
            if (type.ordinal() == broadcast.getNotifyType()) {
                showRemovedFromGroupDialog(broadcast.getNotifyUserId(), broadcast.getNotifyType(), Group.getFormatGID(broadcast.getNotifyFrom()));
                break;
            }
        }
    }

    protected void showRemovedFromGroupDialog(long kickedFromGroupUserId, int notifyType, long kickedFromGroupId) {
        Logger.logInfo("--> remove group:"+ kickedFromGroupId + "--> current group:"+ groupId);
        // All three must hold: same group, a logged-in user, and that user being the removed one.
        if (kickedFromGroupId == groupId && app.getLoginUser() != null && app.getLoginUser().getUid() == kickedFromGroupUserId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("通知");
            // A dissolve notice gets the dissolve message; the kick notice gets the removal
            // message.
            builder.setMessage(notifyType==Notify.Type.notify_g_dissolve.ordinal() ? "很抱歉，该群已经被解散！" : "很抱歉，您已经被移出该群！");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Reopens MainActivity with main page index 1 selected, then finish() ends
                    // this group screen.
                    Intent intent = new IntentHelper.IntentBuilder(AbstractGroupFragmentActivity.this, MainActivity.class)
                            .withSelectedMainPage(1)
                            .build();
                    startActivity(intent);
                    finish();
                }
            });
            builder.setCancelable(false);
            // Guarded so that no dialog is shown on a finishing activity.
            if(!this.isFinishing()) {
                builder.show();
            }
        }
    }
}
