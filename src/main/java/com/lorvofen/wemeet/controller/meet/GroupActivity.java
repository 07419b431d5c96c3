/*
 * Shows the home screen of one group: its name, id, type icon, latest event, album thumbnails,
 * admin avatars, creator avatar and an invite button. onCreate reads the group id from the intent
 * and binds views and click handlers. onStart reads the creator, the current user's membership,
 * the group, album media messages and the latest event from the local DAOs. onResume reads the
 * admins, renders everything with updateViews and then starts a GroupLoadTask for the same id,
 * which onPause cancels. A back key press records that the creator's empty-group hint has been
 * seen.
 */
package com.lorvofen.wemeet.controller.meet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.core.entity.event.Event;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.core.entity.meet.Member;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.proto.MediaMessage;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.utils.ImageLoader2;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.widget.SquareImageView;

import java.util.Iterator;
import java.util.List;

public class GroupActivity extends AbstractGroupFragmentActivity {
	Dialog creatorDialog;
	private GroupLoadTask loadTask;
	Group group;
	private Member myMember;
	Event event;
	private List admins;
	private List albumMessages;
	Member creator;
	private ImageView creatorAvatarView;
	private TextView backTitleText;
	private TextView nameText;
	private TextView idText;
	private TextView enterChatText;
	private TextView setText;
	private TextView activityInfoText;
	private LinearLayout adminContainer;
	private LinearLayout albumContainer;
	private RelativeLayout infoLayout;
	private RelativeLayout memberLayout;
	private RelativeLayout activityLayout;
	private RelativeLayout albumLayout;
	private ImageView memberInviteView;
	private ImageView infoAvatarView;

	private TextView idTipText;
	private TextView activitiesText;
	private TextView photoAlbumTipText;
	private TextView memberTipText;
	private ImageView typeIcon;
	private View dialogView;
	private int screenWidth = 0;

	/**
	 * Wires each tappable view to its own listener object, each given this activity. This must run
	 * after the findViewById calls in onCreate, because every field used here is null before them.
	 */
	private void bindClickListeners() {
		backTitleText.setOnClickListener(new GroupBackListener(this));
		infoLayout.setOnClickListener(new GroupInfoOpenListener(this));
		enterChatText.setOnClickListener(new EnterChatListener(this));
		setText.setOnClickListener(new GroupSetListener(this));
		creatorAvatarView.setOnClickListener(new CreatorAvatarListener(this));
		albumLayout.setOnClickListener(new AlbumOpenListener(this));
		memberLayout.setOnClickListener(new MemberOpenListener(this));
		activityLayout.setOnClickListener(new ActivityOpenListener(this));
		infoAvatarView.setOnClickListener(new InfoAvatarListener(this));
	}

	/**
	 * Cancels any load still running before starting a new one, so a resume while an earlier
	 * request is pending leaves only one task alive. The request carries just the group_id
	 * parameter.
	 */
	private void loadGroupData() {
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
		}
		this.loadTask = new GroupLoadTask(this, this);
		this.loadTask.execute(new Request()
				.addParam("group_id", this.groupId));
	}

	/**
	 * Copies the cached creator, group, membership, event, album and admin data into the views.
	 * Everything below the group check is skipped while the group is null, and all album, admin
	 * and invite work is skipped while the current user's membership is null.
	 */
	final void updateViews() {
		if (creator != null) {
			ImageLoader.loadAvatar(this,creator.getAvatarUrl(application), creatorAvatarView);
		}
		if (group != null) {
			nameText.setText(group.getName());
			backTitleText.setText(group.getName());
			idText.setText(String.valueOf(group.getGid()));
			// Type 0 keeps the layout's family wording and only swaps the icon. Any other type,
			// for example 1, gets the group icon and all the organize labels.
			if (group.getType() == 0) {
				typeIcon.setBackgroundResource(R.drawable.meet_family_icon);
			} else {
				typeIcon.setBackgroundResource(R.drawable.meet_group_icon);
				idTipText.setText(R.string.wowo_organize_id_two);
				activitiesText.setText(R.string.wowo_organize_activies);
				photoAlbumTipText.setText(R.string.wowo_organize_Photo_album);
				memberTipText.setText(R.string.wowo_organize_member);
				setText.setText(R.string.wowo_organize_set);
			}
			if (this.event != null) {
				this.activityInfoText.setText(this.event.getTitle());
			} else {
				this.activityInfoText.setText(R.string.meet_no_event);
			}
			if (this.myMember != null) {
				// The hint dialog is considered only for the creator, and only until onKeyDown
				// sets the group_member_empty_nav preference on a back key press.
				if (myMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
					Logger.debug("isfirst--->>>"
							+ PreferenceUtils.getBoolean(this.application,"group_member_empty_nav", false));
					// the creator sees the hint only while the group has no other members
					if (!PreferenceUtils.getBoolean(this.application,
							"group_member_empty_nav", false)
							&& this.group.getMemberNum() <= 1) {
						showCreatorDialog(group.getType()) ;
					}
				}
				if (group.getType() == 0) {
					ImageLoader2.loadFamilyAvatar(this, group.getAvatarUrl(application), infoAvatarView);
				} else {
					ImageLoader2.loadOrganizeAvatar(this, group.getAvatarUrl(application), infoAvatarView);
				}

				// Thumbnails are added only while the container is empty, so the repeated calls
				// from each onResume do not append a second copy of the album.
				if (this.albumContainer.getChildCount() <= 0) {
					if (this.albumMessages != null && this.albumMessages.size() > 0) {
						for (Iterator i = this.albumMessages.iterator(); i.hasNext();) {
							AbstractMessage message = (AbstractMessage) i.next();
							// Each stored message body is parsed as a MediaMessage, and its local
							// URI string is handed to the Universal Image Loader for the new
							// thumbnail.
							MediaMessage mediaMessage = MediaMessage.getMessage(message.getMessage());
							SquareImageView albumThumb = createAlbumThumb();
							this.albumContainer.addView(albumThumb);
							com.nostra13.universalimageloader.core.ImageLoader.getInstance()
									.displayImage(mediaMessage.getLocalUriString(), albumThumb);
						}
					} else {
						// With no album messages, a single placeholder thumbnail is shown instead.
						SquareImageView albumThumb = createAlbumThumb();
						albumThumb.setBackgroundResource(R.drawable.meet_group_photo_album);
						this.albumContainer.addView(albumThumb);
					}
				}

				// The admin row is emptied and rebuilt from admins on every call, so it matches
				// the list read in the latest onResume.
				this.adminContainer.removeAllViews();
				if (this.adminContainer.getChildCount() <= 0 && this.admins != null && this.admins.size() > 0) {
					for (Iterator i = this.admins.iterator(); i.hasNext();) {
						Member admin = (Member) i.next();
						SquareImageView adminThumb = createMemberThumb();
						this.adminContainer.addView(adminThumb);
						if (admin.getAvatarUrl(application) != null) {
							com.nostra13.universalimageloader.core.ImageLoader.getInstance()
									.displayImage(admin.getAvatarUrl(application), adminThumb);
						}
						// The default avatar is set as the background, which stays behind any
						// image the loader displays, so an admin without an avatar URL still shows
						// a picture.
						adminThumb.setBackgroundResource((R.drawable.wemeet_default_useravater));
					}
				}

				// In a type 1 group the creator and admins see the invite button. In every other
				// type only the creator does. All remaining roles get GONE, which also frees the
				// button's space.
				if (group.getType() == 1) {
					if ((myMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR)
							|| (myMember.getRole() == Member.Role.MEMBER_ROLE_ADMIN)) {
						memberInviteView.setVisibility(View.VISIBLE);
					} else {
						memberInviteView.setVisibility(View.GONE);
					}
				} else {
					if (myMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
						memberInviteView.setVisibility(View.VISIBLE);
					} else {
						memberInviteView.setVisibility(View.GONE);
					}
				}
				memberInviteView.setOnClickListener(new MemberInviteListener(this));
			}
		}
	}

	/**
	 * Album thumbnails are a fifth of the screen width wide, with WRAP_CONTENT height (-2) and a
	 * right margin. For example, a 1080 pixel screen gives 216 pixel wide thumbnails. screenWidth
	 * is set in onCreate, so before that the width would be 0.
	 */
	private SquareImageView createAlbumThumb() {
		SquareImageView albumImage = new SquareImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				screenWidth / 5, -2);
		params.setMargins(0, 0,getResources().getDimensionPixelSize(R.dimen.meet_margin_eight), 0);
		albumImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		albumImage.setLayoutParams(params);

		return albumImage;
	}

	/**
	 * Builds a thumbnail of the same form as the album ones, but its width comes from the
	 * meet_image_admin dimension instead of the screen width.
	 */
	private SquareImageView createMemberThumb() {
		SquareImageView memberImage = new SquareImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.meet_image_admin), -2);
		params.setMargins(0, 0,getResources().getDimensionPixelSize(R.dimen.meet_margin_eight), 0);
		memberImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		memberImage.setLayoutParams(params);

		return memberImage;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Admins are read fresh on each resume for the current user and group, before updateViews,
		// so the admin row built there reflects the local store at that moment.
		this.admins = this.application
				.getDaoManager()
				.getGroupDao()
				.getMembersByRole(
						this.application.getCurrentUser().getUid(),
						this.groupId, Member.Role.MEMBER_ROLE_ADMIN, 2);
		updateViews();
		// The network load starts only after the cached data is on screen.
		loadGroupData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling on pause keeps a load from finishing while the screen is not in the
		// foreground.
		if (this.loadTask != null)
			this.loadTask.cancel(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the locally stored data that updateViews renders. onStart precedes onResume, so
		// these fields are filled before the first render.
		this.creator = this.application.getDaoManager().getGroupDao()
				.getCreator(this.application.getCurrentUser().getUid(), this.groupId);
		this.myMember = this.application.getDaoManager().getGroupDao()
				.getMember(this.application.getCurrentUser().getUid(), this.groupId);
		// A user with no membership row, or an id with no stored group, closes the screen.
		if (myMember == null) {
			finish();
		}
		this.group = this.application.getDaoManager().getGroupDao().getGroup(this.groupId);
		if (this.group == null) {
			finish();
		}
		this.albumMessages = this.application.getDaoManager().getMessageDao()
				.getMediaMessages(this.application.getCurrentUser().getUid(), groupId, 3);
		this.event = this.application.getDaoManager().getGroupDao().getLatestEvent(this.groupId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_group);
		super.onCreate(savedInstanceState);
		this.screenWidth = this.application.getScreenWidth();
		// An id of 0 (the default when the extra is missing) or any negative id closes the screen
		// below.
		this.groupId = this.getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);
		backTitleText = (TextView) findViewById(R.id.meet_group_title_back);
		nameText = (TextView) findViewById(R.id.meet_group_name);
		typeIcon = (ImageView) findViewById(R.id.meet_group_type);
		idText = (TextView) findViewById(R.id.meet_group_id);
		infoLayout = (RelativeLayout) findViewById(R.id.meet_group_info);
		enterChatText = (TextView) findViewById(R.id.meet_enter_chat);
		infoAvatarView = (ImageView) findViewById(R.id.meet_group_info_avater);
		setText = (TextView) findViewById(R.id.meet_group_set);
		activityInfoText = (TextView) findViewById(R.id.meet_group_activies_info);

		albumLayout = (RelativeLayout) findViewById(R.id.meet_group_Photo_album_content);
		memberLayout = (RelativeLayout) findViewById(R.id.meet_group_member_contents);
		activityLayout = (RelativeLayout) findViewById(R.id.meet_group_activies_content);

		albumContainer = (LinearLayout) findViewById(R.id.group_album);
		memberInviteView = (ImageView) findViewById(R.id.meet_group_member_one);
		adminContainer = (LinearLayout) findViewById(R.id.group_adminstor);

		idTipText = (TextView) findViewById(R.id.meet_group_id_tip);
		activitiesText = (TextView) findViewById(R.id.meet_group_activies);
		photoAlbumTipText = (TextView) findViewById(R.id.meet_group_Photo_album_tip);
		memberTipText = (TextView) findViewById(R.id.meet_group_member_tip);
		creatorAvatarView = (ImageView) findViewById(R.id.meet_group_creator_avater);
		if (this.groupId <= 0) {
			finish();
		}
		bindClickListeners();
	}

	/**
	 * Builds the full-width hint dialog. It cannot be dismissed by tapping outside, so the user
	 * closes it through the i_konw button.
	 */
	public void showCreatorDialog(int type) {
		dialogView = LayoutInflater.from(GroupActivity.this).inflate(
				R.layout.layout_creator_group_dialog, null);
		LinearLayout layout = (LinearLayout) dialogView
				.findViewById(R.id.meet_group_creator_dialog);
		if (type == 0) {
			layout.setBackgroundResource(R.drawable.no_member_dialog);
		} else {
			layout.setBackgroundResource(R.drawable.no_member_dialog);
		}
		creatorDialog = new AlertDialog.Builder(this).create();
		creatorDialog.show();
		creatorDialog.setCanceledOnTouchOutside(false);
		// The content view is set on the window after show(), because an AlertDialog installs its
		// own layout when first shown and would replace a view set earlier.
		creatorDialog.getWindow().setContentView(dialogView);

		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = creatorDialog.getWindow()
				.getAttributes();
		// Stretches the dialog to the full width of the default display.
		lp.width = (int) (display.getWidth());
		creatorDialog.getWindow().setAttributes(lp);
		// The button is looked up only after the content view is set; before that it would not be
		// found.
		ImageView knowView = (ImageView) creatorDialog
				.findViewById(R.id.i_konw);
		knowView.setOnClickListener(new DialogOkListener(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back marks the creator hint as seen, so it is not shown again, and leaves with a slide
		// animation. The key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PreferenceUtils.putBoolean(this.application, "group_member_empty_nav",
					true);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_from_left);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only the id is replaced here. The onResume that follows a new intent uses the new id to
		// load admins and start the network load. An id of 0 or less closes the screen.
		this.groupId = intent.getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);
		if (this.groupId <= 0)
			this.finish();
	}

}
