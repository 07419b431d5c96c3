/*
 * Shows a blocking dialog when the signed-in user loses access to the group this screen is open
 * for. onBroadcastNotify keeps only group-dissolve and group-kick broadcasts and passes the
 * affected user id, the type and the formatted group id to showRemovedFromGroupDialog. That method
 * compares them with the groupId field and the login user. Confirming the dialog returns to
 * MainActivity and closes this screen. Subclasses must set groupId before such a broadcast
 * arrives; while it is 0, no real group matches.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorvofen.juweimi.packet.Notify;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.entity.chat.Broadcast;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.util.Logger;

public class AbstractGroupActivity extends AbstractMyActivity {

    /**
     * Id of the group this screen shows; ChildCreateActivity fills it from an intent extra.
     */
    protected long groupId;

    @Override
    protected void onBroadcastNotify(Broadcast broadcast) {
        Logger.logInfo("--->" +broadcast.getNotifyType()+"-->"+ broadcast.getNotifyFrom() +"-->"+ broadcast.getNotifyTo()+"--->"+broadcast.getNotifyUserId());
        // The broadcast carries its type as an int, so each candidate enum is compared by ordinal
        // and any other type is ignored.
        Notify.Type[] nTypes = {Notify.Type.notify_g_dissolve, Notify.Type.notify_g_kick};
        for (Notify.Type type : nTypes) {
            if (type.ordinal() == broadcast.getNotifyType()) {
                // The group id is derived from notifyFrom through Group.getFormatGID so it can be
                // compared with groupId.
                showRemovedFromGroupDialog(broadcast.getNotifyUserId(), broadcast.getNotifyType(), Group.getFormatGID(broadcast.getNotifyFrom()));
                break;
            }
        }
    }

    protected void showRemovedFromGroupDialog(long kickedFromGroupUserId, int notifyType, long kickedFromGroupId) {
        Logger.logInfo("--> remove group:"+ kickedFromGroupId + "--> current group:"+ groupId);
        // A broadcast about another group or another member, or one that arrives while nobody is
        // logged in, produces no dialog.
        if (kickedFromGroupId == groupId && application.getLoginUser() != null && application.getLoginUser().getUid() == kickedFromGroupUserId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.meet_dialog_title);
            // A dissolve notice gets the dissolve text, and the only other type that reaches here,
            // kick, gets the kick text.
            builder.setMessage(notifyType==Notify.Type.notify_g_dissolve.ordinal() ? R.string.meet_chat_dismiss_group_notify : R.string.meet_chat_kick_group_notify);
            builder.setPositiveButton(R.string.meet_dialog_sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new IntentHelper.IntentBuilder(AbstractGroupActivity.this, MainActivity.class)
                            .withSelectedMainPage(1)
                            .build();
                    startActivity(intent);
                    finish();
                }
            });
            // Not cancelable, so the back key cannot dismiss it; the user must press the button,
            // which leaves the group screen.
            builder.setCancelable(false);
            // Skipped while the activity is finishing, since a dialog cannot be attached to an
            // activity that is going away.
            if(!this.isFinishing()) {
                builder.show();
            }
        }
    }
}
