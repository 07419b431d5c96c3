/*
 * Mirrors the plain-activity version for fragment activities: a dissolve or kick broadcast for the
 * current user and the shown group opens a non-cancelable notice. Its button runs
 * ExitGroupFragmentListener. The texts here are literal strings rather than resources. onBroadcast
 * matches the notify type by ordinal and converts the sender with Group.getFormatGID before the id
 * and user checks.
 */
package com.lorvofen.wemeet.controller.meet;

import android.app.AlertDialog;

import com.lorvofen.juweimi.packet.Notify.Type;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.core.entity.chat.Broadcast;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.im.util.Logger;

public class AbstractGroupFragmentActivity extends AbstractMyFragmentActivity {

	/**
	 * Set by subclasses from their intent; broadcasts about any other group are ignored.
	 */
	protected int groupId;
	
	protected void showRemovedFromGroupDialog(int uid, int notify_type, int gid) {
		Logger.debug("--> remove group:" + gid + "--> current group:" + this.groupId);
		if(gid == this.groupId && (this.application.getCurrentUser() != null && this.application.getCurrentUser().getUid() == uid)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("通知");
			if(notify_type == Type.notify_g_dissolve.ordinal()) {
				builder.setMessage("很抱歉，该群已经被解散！");
			} else {
				builder.setMessage("很抱歉，您已经被移出该群！");
			}
			
			builder.setPositiveButton("确定", new ExitGroupFragmentListener(this));
			// Non-cancelable, so back or an outside touch cannot dismiss the notice; the only way
			// out is the exit listener.
			builder.setCancelable(false);
			if(!isFinishing()) {
				builder.show();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorvofen.wemeet.controller.AbstractMyFragmentActivity#onBroadcast(com.lorvofen.wemeet.core.entity.chat.Broadcast)
	 */
	@Override
	protected void onBroadcast(Broadcast b) {
		Logger.debug("--->" + b.getNotifyType() + "-->" + b.getNotifyFrom() + "-->" + b.getNotifyTo() + "--->" + b.getNotifyUserId());
		Type[] kickTypes = {
			Type.notify_g_dissolve,
			Type.notify_g_kick
		};
		// The loop stops at the first matching type, so at most one dialog opens per broadcast.
		for(Type type : kickTypes) {
			if(type.ordinal() == b.getNotifyType()) {
				showRemovedFromGroupDialog(b.getNotifyUserId(), b.getNotifyType(), Group.getFormatGID(b.getNotifyFrom()));
				break;
			}
		}
	}
	
}
