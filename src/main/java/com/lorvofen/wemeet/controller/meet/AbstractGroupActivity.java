/*
 * Shows a blocking notice when the group on screen is dissolved or the signed-in user is kicked
 * from it. onBroadcast acts only on those two notify types. It turns the sender into a group id
 * with Group.getFormatGID and passes it to showRemovedFromGroupDialog. That method shows the
 * dialog only if the group id equals groupId and the notified uid is the current user; its single
 * button runs ExitGroupListener.
 */
package com.lorvofen.wemeet.controller.meet;

import android.app.AlertDialog;

import com.lorvofen.juweimi.packet.Notify.Type;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.core.entity.chat.Broadcast;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.im.util.Logger;

public class AbstractGroupActivity extends AbstractMyActivity {
	
	/**
	 * Subclasses fill this in; a group notice is ignored unless its formatted group id equals this
	 * value, so a screen left at 0 reacts only to notices that also format to 0.
	 */
	public int groupId;
	
	protected void showRemovedFromGroupDialog(int uid, int notify_type, int gid) {
		Logger.debug("--> remove group:" + gid + "--> current group:" + this.groupId);
		if(gid == this.groupId && (this.application.getCurrentUser() != null && this.application.getCurrentUser().getUid() == uid)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.wowo_dialog_title);
			if(notify_type == Type.notify_g_dissolve.ordinal()) {
				builder.setMessage(R.string.meet_dismiss_group_notify);
			} else {
				builder.setMessage(R.string.meet_kick_group_notify);
			}
			
			builder.setPositiveButton(R.string.wowo_dialog_sure, new ExitGroupListener(this));
			builder.setCancelable(false);
			// A dialog cannot be attached to an activity that is already finishing, so the notice
			// is skipped in that case.
			if(!isFinishing()) {
				builder.show();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorvofen.wemeet.controller.AbstractMyActivity#onBroadcast(com.lorvofen.wemeet.core.entity.chat.Broadcast)
	 */
	@Override
	protected void onBroadcast(Broadcast b) {
		Logger.debug("--->" + b.getNotifyType() + "-->" + b.getNotifyFrom() + "-->" + b.getNotifyTo() + "--->" + b.getNotifyUserId());
		// Notify types are compared by enum ordinal, because the broadcast carries its type as a
		// plain int.
		Type[] kickTypes = {
			Type.notify_g_dissolve,
			Type.notify_g_kick
		};
		for(Type type : kickTypes) {
			if(type.ordinal() == b.getNotifyType()) {
				showRemovedFromGroupDialog(b.getNotifyUserId(), b.getNotifyType(), Group.getFormatGID(b.getNotifyFrom()));
				break;
			}
		}
	}
	
}
