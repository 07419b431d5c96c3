/*
 * Shows one group's profile page: name, number, type icon, avatar, thumbnails of recent media
 * messages, administrator avatars, and entries that open related screens. onCreate and onNewIntent
 * take the group id from the intent and finish when it is not positive. onStart loads the user's
 * own membership, the group record and the newest three chat messages; onResume loads up to four
 * administrators and calls refreshViews, which draws from those fields. Click handlers start other
 * screens keyed by groupId. The group type changes the icons, labels, member-list screen and who
 * may invite.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.ui.AvatarShowerActivity;
import com.lorvofen.wemeet.im.ui.im.GroupAlbumActivity;
import com.lorvofen.wemeet.im.ui.im.GroupChatSetActivity;
import com.lorvofen.wemeet.im.ui.im.chat.GroupChatActivity;
import com.lorvofen.wemeet.im.widget.CircularImage;
import com.lorvofen.wemeet.im.widget.SquareImageView;
import com.liuguangqiang.swipeback.SwipeBackLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 群资料界面
 */
public class GroupActivity extends AbstractGroupFragmentActivity {
	private RelativeLayout infoLayout;  			//群信息布局
	private RelativeLayout albumLayout; 			//群相册布局简短版
	private RelativeLayout memberLayout;			//群成员布局简短版

	private TextView nameText;						//群名呢称
	private TextView backView;						//返回按钮
	private TextView idText;  						//群号码
	private TextView chatButton;					//进入聊天
	private TextView setButton;						//群设置

	private LinearLayout albumContainer;			//群相册布局简短版 容器
	private LinearLayout adminContainer;			//群管理员容器
	private ImageView typeIcon;						//群类型标识
	private CircularImage avatarView;				//群头像
	private ImageView memberOneView;				//邀请群成员
	private TextView idTip;							//群id 还是群组id
	private TextView albumTip;						//群相册 还是组织相册
	private TextView memberTip;						//群成员还是组织成员

	private List<Member> adminList;					//群管理员列表

	private List<AbstractMessage> messages;  		//群媒体消息列表
	private Group group;					 		//群数据对象
	private Member selfMember;				 		//自己对象
	/**
	 * Used to give each album thumbnail a width of one sixth of the screen.
	 */
	private int screenWidth = 0;					//屏幕宽度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the superclass setup runs with the content
		// already in place.
		super.setContentView(R.layout.meet_activity_group);
		super.onCreate(savedInstanceState);
		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		screenWidth = app.getScreenWidth();

		// A missing extra yields 0, which the check below treats as invalid.
		groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
		backView = (TextView) findViewById(R.id.meet_group_title_back);
		nameText = (TextView) findViewById(R.id.juweimi_circle_friend_name);
		typeIcon = (ImageView) findViewById(R.id.meet_group_type);
		idText = (TextView) findViewById(R.id.meet_group_id);
		infoLayout = (RelativeLayout) findViewById(R.id.meet_group_info);
		chatButton = (TextView) findViewById(R.id.meet_enter_chat);
		avatarView = (CircularImage) findViewById(R.id.meet_group_info_avater);
		setButton = (TextView) findViewById(R.id.meet_group_set);
		albumLayout = (RelativeLayout) findViewById(R.id.meet_group_Photo_album_content);
		memberLayout = (RelativeLayout) findViewById(R.id.meet_group_member_contents);
		albumContainer = (LinearLayout) findViewById(R.id.group_album);
		memberOneView = (ImageView) findViewById(R.id.meet_group_member_one);
		adminContainer = (LinearLayout) findViewById(R.id.group_adminstor);
		idTip = (TextView) findViewById(R.id.meet_group_id_tip);
		albumTip = (TextView) findViewById(R.id.meet_group_Photo_album_tip);
		memberTip = (TextView) findViewById(R.id.meet_group_member_tip);

		// finish only schedules closing, so the listeners below are still bound.
		if (groupId <= 0) {
			finish();
		}
		
		bindClickListeners();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 绑定点击事件
	 */
	private void bindClickListeners() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		infoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				intent = new IntentHelper.IntentBuilder(GroupActivity.this, GroupInfoActivity.class).withGroupId(groupId).build();
				startActivity(intent);
			}
		});

		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The group id is also set as the intent's data URI; group 42, for example,
				// becomes the data "42".
				Intent intent = new IntentHelper.IntentBuilder(GroupActivity.this, GroupChatActivity.class).withGroupChatId(groupId).withNav(2).build();
				intent.setData(Uri.parse(String.valueOf(groupId)));
				startActivity(intent);
			}
		});

		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				intent = new IntentHelper.IntentBuilder(GroupActivity.this, GroupChatSetActivity.class).withGroupId(groupId).withNav(1).build();
				startActivity(intent);
			}
		});

		albumLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				intent = new IntentHelper.IntentBuilder(GroupActivity.this, GroupAlbumActivity.class).withGroupId(groupId).build();
				startActivity(intent);
			}
		});

		memberLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// Reads the group loaded in onStart. Type 0 opens the family member list; other
				// types open the organization member list.
				if (group.getType() == 0) {
					intent = new IntentHelper.IntentBuilder(GroupActivity.this, FamilyMemberActivity.class).withGroupId(groupId).build();
				} else {
					intent = new IntentHelper.IntentBuilder(GroupActivity.this, OrganizeMemberActivity.class).withGroupId(groupId).build();
				}
				startActivity(intent);
			}
		});

		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				intent = new IntentHelper.IntentBuilder(GroupActivity.this, AvatarShowerActivity.class).withGroupId(groupId).build();
				intent.putExtra("com.lorvofen.wemeet.extra.view.user_avater", 3);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only groupId is replaced here; group, selfMember and messages are reloaded only when
		// onStart runs again.
		groupId = intent.getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
		if (groupId <= 0) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The membership is looked up by the logged-in user's uid and this group. No membership
		// closes the page.
		selfMember = app.getCoreClient().getGroupDao().getMember(app.getLoginUser().getUid(), groupId);
		if (selfMember == null) {
			finish();
		}

		group = app.getCoreClient().getGroupDao().getGroup(groupId);
		if (group == null) {
			finish();
		}

		// Fetches the newest three messages in descending order; refreshViews turns these into
		// album thumbnails.
		messages = app.getCoreClient().getMessageDao().getChatMessagesDesc(app.getLoginUser().getUid(), groupId, 3);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Up to four administrators are reloaded on every resume, so changes made on other screens
		// show up when the user returns.
		adminList = app.getCoreClient().getGroupDao().getMembers(app.getLoginUser().getUid(), groupId, Member.Role.MEMBER_ROLE_ADMIN, 4);

		refreshViews();
	}

	/**
	 * 刷新视图
	 */
	private void refreshViews() {
		// group can be null here when onStart found no record and only requested finish.
		if (group != null) {
			nameText.setText(group.getName());
			backView.setText(group.getName());

			idText.setText(String.valueOf(group.getGid()));
			// Type 0 keeps the layout's default labels; other types switch the id, album, member
			// and settings labels to organization wording.
			if (group.getType() == 0) {
				typeIcon.setBackgroundResource(R.drawable.meet_family_icon);
			} else {
				typeIcon.setBackgroundResource(R.drawable.meet_group_icon);
				idTip.setText(R.string.meet_chat_organize_id_two);
				albumTip.setText(R.string.meet_chat_organize_Photo_album);
				memberTip.setText(R.string.meet_chat_organize_member);
				setButton.setText(R.string.meet_chat_organize_set);
			}

			// Without a membership record, only the header fields above are filled.
			if (selfMember == null) {
				return;
			}

			if (group.getType() == 0) {
				AvatarDisplayHelper.displayUserHead(GroupActivity.this, group.getAvatarUrl(app), avatarView);
			} else {
				AvatarDisplayHelper.displayRoundedUserHead(GroupActivity.this, group.getAvatarUrl(app), avatarView);
			}

			// Thumbnails are built only while the container is empty, so later resumes keep the
			// first set. Three messages give three thumbnails; no messages give a single
			// placeholder image.
			if (albumContainer.getChildCount() <= 0) {
				if (messages != null && messages.size() > 0) {
					for (AbstractMessage msg : messages) {
						// Each message body is parsed as a media message, and its local URI is
						// loaded into a new thumbnail.
						MediaMessage m = MediaMessage.getMessage(msg.getMessage());
						SquareImageView imageView = createAlbumThumb();
						albumContainer.addView(imageView);
						ImageLoader.getInstance().displayImage(m.getLocalUriString(), imageView);
					}
				} else {
					SquareImageView imageView = createAlbumThumb();
					imageView.setBackgroundResource(R.drawable.meet_group_photo_album);
					albumContainer.addView(imageView);
				}
			}

			// The admin row is cleared and rebuilt on each refresh, so repeated resumes do not add
			// duplicate avatars.
			adminContainer.removeAllViews();
			if (adminContainer.getChildCount() <= 0) {
				if (adminList != null && adminList.size() > 0) {
					for (Member member : adminList) {
						final CircularImage imageView = createAdminAvatar();
						adminContainer.addView(imageView);
						
						if (member.getAvatarUrl(app) != null) {
							ImageLoader.getInstance().displayImage(member.getAvatarUrl(app), imageView);
						}
						
						// Every admin avatar gets this background, whether or not it has a URL.
						imageView.setBackgroundResource(R.drawable.uuser_head);
					}
				}
			}

			// In type 1 groups, both the creator and admins see the invite entry; in other types,
			// only the creator does.
			if (group.getType() == 1) {
				if (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR || selfMember.getRole() == Member.Role.MEMBER_ROLE_ADMIN) {
					memberOneView.setVisibility(View.VISIBLE);
				} else {
					memberOneView.setVisibility(View.GONE);
				}
			} else {
				if (selfMember.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
					memberOneView.setVisibility(View.VISIBLE);
				} else {
					memberOneView.setVisibility(View.GONE);
				}
			}

			// Re-set on each refresh. The handler reads the group type at click time: type 1
			// passes 1, and any other type passes 0.
			memberOneView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					if (group.getType() == 1) {
						intent = new IntentHelper.IntentBuilder(GroupActivity.this, InviteGenActivity.class).withGroupId(groupId).withGroupType(1).build();
					} else {
						intent = new IntentHelper.IntentBuilder(GroupActivity.this, InviteGenActivity.class).withGroupId(groupId).withGroupType(0).build();
					}

					startActivity(intent);
				}
			});
		}
	}

	/**
	 * 创建相册缩略图
	 * @return 相册媒体消息图片
	 */
	private SquareImageView createAlbumThumb() {
		SquareImageView imageView = new SquareImageView(this);
		// For a 1080 px wide screen, each thumbnail is 180 px wide, with its height set to wrap
		// content.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth / 6, LinearLayout.LayoutParams.WRAP_CONTENT);

		lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.meet_margin_eight), 0);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(lp);
		return imageView;
	}
	
	/**
	 * 创建管理员图片
	 */
	private CircularImage createAdminAvatar(){
		CircularImage imageView = new CircularImage(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
				(getResources().getDimensionPixelSize(R.dimen.meet_image_admin), getResources().getDimensionPixelSize(R.dimen.meet_image_admin));
		lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.meet_margin_eight), 0);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(lp);
		return imageView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity explicitly, and the event is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
