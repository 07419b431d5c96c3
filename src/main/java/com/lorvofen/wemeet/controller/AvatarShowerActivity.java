/*
 * Shows one avatar full-screen in a zoomable PhotoView, chosen by the int extra user_avater. Type
 * 1, the default, shows the current user's original avatar; 2 or 4 look up a friend by the
 * friend_info id; and 3 looks up a group by group_id. Any other type displays nothing, though the
 * tap listener is still attached.
 */
package com.lorvofen.wemeet.controller;

import android.content.Intent;
import android.os.Bundle;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.utils.ImageDisplayUtils;

import uk.co.senab.photoview.PhotoView;

public class AvatarShowerActivity extends AbstractActivity {
	private PhotoView photoView;
	private int avatarType = 1;
	private int friendId;
	private User friendUser;
	private int groupId;
	private Group group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_avater_show);
		super.onCreate(savedInstanceState);
		photoView = (PhotoView) findViewById(R.id.wowo_user_avater);
		Intent intent = getIntent();
		avatarType = intent.getIntExtra("com.lorvofen.wemeet.extra.view.user_avater", 1);
		if (avatarType == 1) {
			ImageDisplayUtils.displayUserAvatar(this, application.getCurrentUser().getOriginAvatarUrl(application), photoView);
		} else if (avatarType == 2 || avatarType == 4) {
			friendId = intent.getIntExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
			friendUser = application.getDataManager().getUserDao().getUser(friendId);
			// A friend missing from the local user table is displayed with an empty URL instead of
			// failing.
			String userAvatarUrl = "";
			if (friendUser != null) {
				userAvatarUrl = friendUser.getOriginAvatarUrl(application);
			}
			ImageDisplayUtils.displayUserAvatar(this, userAvatarUrl, photoView);
		} else if (avatarType == 3) {
			groupId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);
			group = application.getDataManager().getGroupDao().getGroup(groupId);
			String groupAvatarUrl = "";
			if (group != null) {
				groupAvatarUrl = group.getOriginAvatarUrl(application);
			}
			// Only a group that is found and has type 0 goes through displayGroupAvatar; a missing
			// group or any other type goes through displayFamilyAvatar.
			if (group != null && group.getType() == 0) {
				ImageDisplayUtils.displayGroupAvatar(this, groupAvatarUrl, photoView);
			} else {
				ImageDisplayUtils.displayFamilyAvatar(this, groupAvatarUrl, photoView);
			}
		}
		photoView.setOnViewTapListener(new PhotoTapListener(this));
	}

}
