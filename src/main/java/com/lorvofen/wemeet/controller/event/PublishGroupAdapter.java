/*
 * Shows group rows from a cursor and keeps the chosen group ids in a list it shares with the
 * screen, since the constructor stores the list it is given without copying it. toggle adds or
 * removes an id and asks for a redraw, and bindView checks the same list to set each row's mark,
 * so choices made here are seen by the screen at once.
 */
package com.lorvofen.wemeet.controller.event;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.store.GroupDao;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.List;

/**
 * Group rows of the publish-to screens (families, organisations, talk groups): avatar, name, and a
 * mark on the groups whose ids the screen has chosen.
 */
class PublishGroupAdapter extends CursorAdapter {

	private final List groupIds;

	PublishGroupAdapter(Context context, List groupIds, Cursor cursor) {
		super(context, cursor, 0);
		this.groupIds = groupIds;
	}

	/**
	 * Chooses the group at the position, or drops it when it was chosen.
	 */
	final void toggle(int position) {
		// CursorAdapter's getItem moves the cursor to the position and returns it, or null when
		// the adapter has no valid cursor.
		Cursor cursor = (Cursor) getItem(position);
		if (cursor == null) {
			return;
		}
		// The gid is narrowed to int and boxed so that remove(Object) is called, not remove(int
		// index), and Integers of equal value match.
		Integer gid = Integer.valueOf((int) GroupDao.groupFromCursor(cursor).getGid());
		// remove returns false when the id was absent, so one call both drops a chosen id and
		// decides to add it; with ids [3, 7], toggling group 7 leaves [3], and toggling again
		// gives [3, 7].
		if (!groupIds.remove(gid)) {
			groupIds.add(gid);
		}
		notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.meet_chat_layout_publish_to_wemeet_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Group group = GroupDao.groupFromCursor(cursor);
		((TextView) view.findViewById(R.id.wowo_wemeet_nickname)).setText(group.getName());
		AvatarDisplayHelper.displayOrgIcon(context, group.getAvatarUrl((WeMeetApplication) context.getApplicationContext()),
				(ImageView) view.findViewById(R.id.set_friend_headimg));
		// Same int-then-Integer form as toggle, so a toggled id matches here.
		view.findViewById(R.id.set_friend_background).setVisibility(
				groupIds.contains(Integer.valueOf((int) group.getGid())) ? View.VISIBLE : View.INVISIBLE);
	}
}
