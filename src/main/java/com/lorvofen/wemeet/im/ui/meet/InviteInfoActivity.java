/*
 * Shows a received group invite with the group's avatar, name, id, type, creator nickname and
 * code, and lets the user join or, if already a member, open the group. onCreate reads the invite
 * id from the intent, onStart loads the invite and any membership from the local DAOs, and
 * onResume fills the views. The accept button either opens GroupActivity directly or runs
 * JoinTask. JoinTask calls the family or organisation join API, saves the join locally, asks
 * WeMeetCoreService to reload members, and on success opens the joined group.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.MemberApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Invite;
import com.lorvofen.wemeet.im.core.entity.meet.Join;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.widget.CachedToast;

public class InviteInfoActivity extends AbstractMyActivity {

	/**
	 * Reloaded from the DAO on every onStart by the login uid and inviteId; null finishes the
	 * screen.
	 */
	private Invite invite;
	private long inviteId;
	/**
	 * Non-null means the user already belongs to the invite's group, which turns the accept button
	 * into an "enter group" action.
	 */
	private Member member;

	private Button acceptButton;
	private ImageView avatarView;
	private TextView groupNameView;
	private TextView groupIdView;
	private TextView groupNameTextView;
	private TextView creatorNameView;
	private TextView groupIdTipView;
	private TextView inviteCodeView;
	private ImageView groupTypeIcon;

	private Intent serviceIntent;

	private JoinTask joinTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_invite_info);
		super.onCreate(savedInstanceState);

		setTitleText(getString(R.string.meet_chat_page_group_invite));

		creatorNameView = (TextView) findViewById(R.id.group_creator_name);
		groupNameTextView = (TextView) findViewById(R.id.group_name);
		groupNameView = (TextView) findViewById(R.id.juweimi_circle_friend_name);
		groupTypeIcon = (ImageView) findViewById(R.id.meet_group_type);
		groupIdView = (TextView) findViewById(R.id.meet_group_id);
		groupIdTipView = (TextView) findViewById(R.id.meet_group_id_tip);
		avatarView = (ImageView) findViewById(R.id.meet_group_info_avater);
		acceptButton = (Button) findViewById(R.id.invite_accept);
		inviteCodeView = (TextView) findViewById(R.id.invite_code_number);

		// A missing or non-positive invite id finishes the screen, but finish() returns and the
		// listener below is still set up.
		if (getIntent() != null) {
			inviteId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.invite_id", 0);
			if (inviteId <= 0)
				finish();
		}

		setupAcceptListener();
	}

	private void setupAcceptListener() {
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// member comes from the latest onStart, so the choice between opening the group
				// and joining is made at click time.
				if (member != null) {
					Intent intent = new IntentHelper.IntentBuilder(InviteInfoActivity.this, GroupActivity.class)
							.withGroupId(invite.getGroup().getGid())
							.build();

					startActivity(intent);
				} else {
					if (joinTask != null)
						joinTask.cancel(true);
					joinTask = new JoinTask(InviteInfoActivity.this);
					joinTask.execute(new Request()
							.addParam("invite", invite)
							.addParam("my", application.getLoginUser()));
				}
			}
		});
	}

	/**
	 * Asks WeMeetCoreService to reload the group's members. The group id is sent as the intent
	 * data and the group type as an extra. Called only after a join has been saved locally.
	 */
	private void reloadMembers() {
		serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg.reload.member");
		serviceIntent.setData(Uri.parse(String.valueOf(invite.getGroup().getGid())));
		serviceIntent.putExtra("group_type", invite.getGroup().getType());
		startService(serviceIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		invite = application.getCoreClient().getInviteDao().getInvite(application.getLoginUser().getUid(), inviteId);
		// Membership is only looked up when the invite names a group with a positive id; otherwise
		// member keeps its previous value.
		if (invite != null && invite.getGroup().getGid() > 0)
			member = application.getCoreClient().getGroupDao().getMember(application.getLoginUser().getUid(), invite.getGroup().getGid());
		// onResume still runs after finish() is called, and showInviteInfo skips drawing when
		// invite is null.
		if (invite == null)
			finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (joinTask != null)
			joinTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		showInviteInfo();
	}

	private void showInviteInfo() {
		if (invite != null) {
			// Invite type 0 shows the group avatar as a plain head, and any other type shows it
			// rounded.
			if (invite.getType() == 0)
				AvatarDisplayHelper.displayUserHead(this, invite.getGroup().getAvatarUrl(application), avatarView);
			else
				AvatarDisplayHelper.displayRoundedUserHead(this, invite.getGroup().getAvatarUrl(application), avatarView);
			groupIdView.setText(String.valueOf(invite.getGroup().getGid()));
			groupNameView.setText(invite.getGroup().getName());
			// Group type 0 is treated as a family and any other type as an organisation, for the
			// icon, the id label, the button text and the title.
			if (invite.getGroup().getType() == 0) {
				groupTypeIcon.setBackgroundResource(R.drawable.meet_family_icon);
				groupIdTipView.setText(getString(R.string.meet_chat_family_id_two));
			} else {
				groupTypeIcon.setBackgroundResource(R.drawable.meet_group_icon);
				groupIdTipView.setText(getString(R.string.meet_chat_organize_id_two));
			}
			// When the user is not a member, the button keeps the text from the layout.
			if (member != null)
				acceptButton.setText((invite.getGroup().getType() == 0) ? R.string.meet_chat_group_enter_family : R.string.meet_chat_group_enter_organize);
			inviteCodeView.setText(String.valueOf(invite.getInviteCode().getInviteCode()));
			creatorNameView.setText(invite.getMember().getNickname());
			groupNameTextView.setText(invite.getGroup().getName());
			setTitleResource((invite.getGroup().getType() == 0) ? R.string.meet_chat_group_family_info : R.string.meet_chat_group_organize_info);
			setTitleColor(R.drawable.text_back_selector_green);
			setBackButtonIcon(R.drawable.back_selector_green);
		}
	}

	/**
	 * Joins the invited group with the invite's code, with the progress dialog shown from the
	 * start.
	 */
	private class JoinTask extends RequestDialogTask {

		public JoinTask(Context context) {
			super(context);
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			User my = (User) request.getObjectParam("my");
			Invite invite = (Invite) request.getObjectParam("invite");

			MemberApi memberApi = new MemberApi(InviteInfoActivity.this);
			Join join;
			// The family and organisation join calls both take the code text and the group id; the
			// choice between them uses the activity's invite field.
			if (InviteInfoActivity.this.invite.getGroup().getType() == 0)
				join = memberApi.joinFamily(invite.getInviteCode().getInviteCode(), invite.getGroup().getGid());
			else
				join = memberApi.joinOrgByCode(invite.getInviteCode().getInviteCode(), invite.getGroup().getGid());
			// A failed local save turns success into -9999, which onResponse reports with the
			// unknown-error toast. Members are reloaded only after a successful save.
			if (null != join && join.getCode() == 0) {
				if (!application.getCoreClient().getInviteDao().saveJoin(my, join, invite))
					join.setCode(-9999);
				else
					reloadMembers();
			}

			return new Response.Builder().getResponse().addParam("join", join);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);

			final Join join = (Join) response.getObjectParam("join");
			if (null != join) {
				// On success, opens the group by the id the server returned in Join. -4009 and
				// -3009 share the invite-refused toast, -4006 and -3006 report a full family or
				// organisation, and anything else, including null, gets the unknown-error toast.
				if (join.getCode() == 0) {
					Intent intent = new IntentHelper.IntentBuilder(InviteInfoActivity.this, GroupActivity.class)
							.withGroupId(join.getGroupId())
							.build();

					startActivity(intent);
				} else if (join.getCode() == -4009 || join.getCode() == -3009)
					CachedToast.showToastResId(InviteInfoActivity.this, R.string.meet_chat_invite_negation, Toast.LENGTH_SHORT).show();
				else if (join.getCode() == -4006)
					CachedToast.showToastResId(InviteInfoActivity.this, R.string.meet_chat_family_member_ceiling, Toast.LENGTH_SHORT).show();
				else if (join.getCode() == -3006)
					CachedToast.showToastResId(InviteInfoActivity.this, R.string.meet_chat_organize_member_ceiling, Toast.LENGTH_SHORT).show();
				else
					CachedToast.showToastResId(InviteInfoActivity.this, R.string.meet_chat_generate_invitecode_error_unknow, Toast.LENGTH_SHORT).show();
			} else
				CachedToast.showToastResId(InviteInfoActivity.this, R.string.meet_chat_generate_invitecode_error_unknow, Toast.LENGTH_SHORT).show();
		}
	}

}
