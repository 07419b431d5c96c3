/*
 * Shows a group's invite code for one invite type, lets the user copy or share it, and lets a
 * group creator ask the server for a new one. onCreate reads the group id, invite type and group
 * type from the intent and binds the views. onStart loads the user's membership, the group and the
 * stored code from the local DAOs. onResume draws that stored code at once and starts
 * LoadCodesTask, which keeps running on each resume until a server load succeeds. Both tasks save
 * a successful result locally before onResponse passes it to updateInviteCode, which redraws the
 * code and sets the reset and share controls from inviteCode, codesLoaded and the member's role.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.InviteApi;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.InviteCode;
import com.lorvofen.wemeet.im.core.entity.meet.InviteCodes;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

@SuppressLint("ResourceAsColor")
public class InviteGenActivity extends AbstractGroupFragmentActivity {
	// == widgets
	private ImageView progressView;
	private TextView codeNumberView;
	private TextView expireDateView;
	private TextView codeEditView;
	private RelativeLayout copyLayout;
	private Animation loadingAnimation;
	private RelativeLayout shareFriendLayout;
	private TextView shareFriendListView;
	private TextView tipsView;
	private RelativeLayout shareWemeetLayout;
	private TextView copyNumberView;
	private TextView shareWemeetFriendsView;
	private TextView resetView;

	/**
	 * Taken from the intent; 1 picks the ordinary-member tips text and any other value the family
	 * text, and it is also passed on when sharing to the phone contact list. Server requests use
	 * group.getType() instead.
	 */
	private int groupType;

	// == data
	private int inviteType;

	/**
	 * The logged-in user's membership in this group. Its role decides whether the reset button
	 * gets a click listener.
	 */
	private Member member;

	private Group group;

	/**
	 * The code on screen. Status 0 lets the copy and share rows act, and status 1 draws it greyed
	 * out with a reset message instead of an expiry date.
	 */
	private InviteCode inviteCode;

	/**
	 * Set to true only by a successful LoadCodesTask and never cleared, so later resumes skip the
	 * server load.
	 */
	private boolean codesLoaded = false;

	private LoadCodesTask loadCodesTask;

	private GenerateCodeTask generateCodeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.meet_activity_invite_generate);
		super.onCreate(savedInstanceState);

		setTitleText(getString(R.string.meet_chat_page_invite_admin));

		// groupId is not declared in this class; it is filled here from the intent and defaults to
		// 0. finish() does not return, so the rest of onCreate still runs after an invalid id.
		groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
		inviteType = getIntent().getIntExtra(
				"com.lorvofen.wemeet.extra.invite_type", 0);
		groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
		if (groupId <= 0)
			finish();

		resetView = (TextView) findViewById(R.id.wowo_reset_code_two);
		loadingAnimation = AnimationUtils.loadAnimation(this,
				R.anim.loading_rotate);
		codeEditView = (TextView) findViewById(R.id.code_number_editext);
		codeNumberView = (TextView) findViewById(R.id.code_number);
		expireDateView = (TextView) findViewById(R.id.wowo_expire_date);
		progressView = (ImageView) findViewById(R.id.code_number_progress);
		copyLayout = (RelativeLayout) findViewById(R.id.copy_number_out);
		shareFriendLayout = (RelativeLayout) findViewById(R.id.share_to_addresslist_friend_out);
		shareWemeetLayout = (RelativeLayout) findViewById(R.id.share_to_wemeet_friend_out);
		copyNumberView = (TextView) findViewById(R.id.group_copy_number);
		shareFriendListView = (TextView) findViewById(R.id.group_share_to_friendlist);
		shareWemeetFriendsView = (TextView) findViewById(R.id.group_share_to_wemeetfriends);
		tipsView = (TextView) findViewById(R.id.wowo_tips);

		if (groupType == 1)
			tipsView.setText(getString(R.string.meet_chat_group_invite_ordinarymember));
		else
			tipsView.setText(getString(R.string.meet_chat_group_invite_ordinaryfamily));

		setupClickListeners();
	}

	/**
	 * setOnClickListener makes each row clickable, so updateInviteCode, which runs later from
	 * onResume, is what turns the rows off until the codes are loaded. Each listener also checks
	 * the status, because a clickable row may still hold a used code.
	 */
	private void setupClickListeners() {
		copyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (inviteCode != null && inviteCode.getStatus() == 0)
					copyCode();
			}
		});
		shareFriendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (inviteCode != null && inviteCode.getStatus() == 0)
					shareToFriendList();
			}
		});
		shareWemeetLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (inviteCode != null && inviteCode.getStatus() == 0)
					shareToWemeetFriends();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Looked up by the login user's uid and the group id. A null result finishes the screen,
		// but the group lookup below still runs.
		member = app.getCoreClient().getGroupDao().getMember(app.getLoginUser().getUid(), groupId);
		if (member == null)
			finish();

		group = app.getCoreClient().getGroupDao().getGroup(groupId);
		if (group == null)
			finish();

		// May be null when nothing is stored for this group and type; updateInviteCode then shows
		// the spinning progress view.
		inviteCode = app.getCoreClient().getInviteDao().getInviteCode(groupId, inviteType);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Both tasks are cancelled when the screen leaves the foreground, so a result is not
		// delivered to a paused screen. onResume starts a new load while the codes are not loaded.
		if (loadCodesTask != null)
			loadCodesTask.cancel(true);
		if (generateCodeTask != null)
			generateCodeTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Draws the stored code first, so the screen is filled while the server load runs.
		showInviteCode();

		// Cancels any earlier load, so only one LoadCodesTask is ever running.
		if (loadCodesTask != null)
			loadCodesTask.cancel(true);

		// The server is asked until the codes are loaded. A stored code is shown meanwhile, with
		// the reset button and the share rows disabled until the load succeeds.
		if (!codesLoaded && group != null) {
			loadCodesTask = new LoadCodesTask(this);
			// The whole Group is passed in, and LoadCodesTask reads its gid and type back out
			// under the key "group".
			loadCodesTask.execute(new Request()
					.addParam("group", group));
		}
	}

	private void showInviteCode() {
		updateInviteCode(inviteCode);
	}

	/**
	 * With a code, status 1 greys the code and the share labels and replaces the expiry line with
	 * a reset message that depends on the role, while any other status shows black text and the
	 * formatted expiry time. Without a code, the text is cleared and the spinner starts. The
	 * controls then follow codesLoaded: for example, codesLoaded true with a creator gives an
	 * enabled reset button with a listener, while an admin's button is switched off again below.
	 */
	private void updateInviteCode(InviteCode code) {
		this.inviteCode = code;
		if (this.inviteCode != null) {
			if (this.inviteCode.getStatus() == 1) {
				codeEditView.setText(this.inviteCode.getInviteCode());
				codeEditView.setTextColor(getResources().getColor(
						R.color.meet_gray_color));
				expireDateView.setTextColor(getResources().getColor(
						R.color.invitecode_overdue));
				progressView.clearAnimation();
				copyNumberView.setTextColor(getResources().getColor(
						R.color.meet_contact_color));
				shareFriendListView.setTextColor(getResources().getColor(
						R.color.meet_contact_color));
				shareWemeetFriendsView.setTextColor(getResources().getColor(
						R.color.meet_contact_color));

				if (member.getRole() == Member.Role.MEMBER_ROLE_CREATOR)
					expireDateView
					        .setText(getString(R.string.meet_chat_group_system_invite_code_reset));
				else if (member.getRole() == Member.Role.MEMBER_ROLE_ADMIN)
					expireDateView
							.setText(getString(R.string.meet_chat_group_invite_code_reset));
			} else {
				codeEditView.setText(this.inviteCode.getInviteCode());
				codeEditView.setTextColor(getResources().getColor(
						R.color.meet_black_color));
				progressView.clearAnimation();
				expireDateView.setTextColor(getResources().getColor(
						R.color.meet_contact_color));
				expireDateView.setText(getString(
						R.string.meet_chat_group_invite_expiretime,
						CommonUtils.formatDate(this.inviteCode
								.getExpireTime())));
				copyNumberView.setTextColor(getResources().getColor(
						R.color.meet_black_color));
				shareFriendListView.setTextColor(getResources().getColor(
						R.color.meet_black_color));
				shareWemeetFriendsView.setTextColor(getResources().getColor(
						R.color.meet_black_color));
			}
			// Once a code exists, the spinner and the placeholder number view are hidden.
			progressView.setVisibility(View.GONE);
			codeNumberView.setVisibility(View.GONE);
		} else {
			codeEditView.setText("");
			progressView.setVisibility(View.VISIBLE);
			progressView.startAnimation(loadingAnimation);
			codeNumberView.setVisibility(View.VISIBLE);
		}

		// Without a member or group, neither the role nor the group id is known, so the reset and
		// share state is left as it is.
		if (member == null || group == null)
			return;

		if (codesLoaded) {
			resetView.setBackgroundResource(R.drawable.reset_two);
			resetView.setEnabled(true);
			resetView.setText(getString(R.string.meet_chat_group_reset));
			shareFriendLayout.setClickable(true);
			copyLayout.setClickable(true);
			shareWemeetLayout.setClickable(true);
		} else {
			resetView.setBackgroundResource(R.drawable.reset_one);
			resetView.setText(getString(R.string.meet_chat_group_reset));
			resetView.setEnabled(false);
			shareFriendLayout.setClickable(false);
			copyLayout.setClickable(false);
			shareWemeetLayout.setClickable(false);
		}

		// Set again on every redraw. The listener reads group and inviteType when it is clicked,
		// so it uses their current values.
		if (member.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
			resetView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NetUtils.isNetworkAvailable(InviteGenActivity.this)) {
						if (generateCodeTask != null)
							generateCodeTask.cancel(true);
						generateCodeTask = new GenerateCodeTask(InviteGenActivity.this);
						// The keys must match the ones GenerateCodeTask.sendRequest reads. "level"
						// carries inviteType, and 864000 seconds is 10 days.
						generateCodeTask.execute(new Request()
								.addParam("group_id",
										group.getGid())
								.addParam("group_type",
										group.getType())
								.addParam("level",
										inviteType)
								.addParam(
										"valid_second",
										864000));
					} else
						CachedToast.showToastResId(InviteGenActivity.this,
								R.string.meet_network_error,
								Toast.LENGTH_SHORT).show();
				}
			});
		} else if (member.getRole() == Member.Role.MEMBER_ROLE_ADMIN) {
			// Overrides the codesLoaded branch above, so an admin's reset button stays disabled
			// even after the codes load.
			resetView.setBackgroundResource(R.drawable.reset_one);
			resetView.setText(getString(R.string.meet_chat_group_reset));
			resetView.setEnabled(false);
		}
	}

	/**
	 * Uses the text-only android.text.ClipboardManager. The success toast is shown even when no
	 * clipboard service is returned.
	 */
	private void copyCode() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setText(inviteCode.getInviteCode());
		}
		CachedToast.showToastResId(this,
				R.string.meet_chat_invite_code_copy_success,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * The phone-contacts share gets the code, its formatted expiry time, the group id and
	 * groupType. The in-app share below gets only the group id and the code.
	 */
	private void shareToFriendList() {
		Intent i = new IntentHelper.IntentBuilder(this, PhoneContactsActivity.class)
				.withInviteCode(inviteCode.getInviteCode())
				.withInviteExpireTime(CommonUtils.formatDate(inviteCode.getExpireTime()))
				.withGroupId(groupId)
				.withGroupType(groupType)
				.build();

		startActivity(i);
	}

	private void shareToWemeetFriends() {
		Intent i = new IntentHelper.IntentBuilder(this, WeMeetContactsActivity.class)
				.withGroupId(groupId)
				.withInviteCode(inviteCode.getInviteCode())
				.build();

		startActivity(i);
	}

	/**
	 * Sends a create-invite request with the progress dialog shown from the start. sendRequest
	 * builds the Response that onResponse then reads under the key "invite_code".
	 */
	class GenerateCodeTask extends RequestDialogTask {

		public GenerateCodeTask(Context context) {
			super(context);
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			long groupId = request.getLongParam("group_id");
			int level = request.getIntParam("level");
			int type = request.getIntParam("group_type");
			int validSecond = request.getIntParam("valid_second");

			InviteApi api = new InviteApi(InviteGenActivity.this);
			InviteCode code = api.createInvite(groupId, type, level, validSecond);

			// A local save failure turns a success into -9999. onResponse has no case for that
			// value, so it falls through to the generic generate-error toast.
			if (code != null && code.getCode() == 0) {
				if (!app.getCoreClient().getInviteDao().saveInviteCode(code))
					code.setCode(-9999);
			}

			// A null code from the API is passed through, and onResponse shows the unknown-error
			// toast for it.
			return new Response.Builder().getResponse().addParam("invite_code", code);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);

			// 0 shows the new code, -5000, -5001, -5002 and -5005 each get their own toast, any
			// other code gets the generic error, and a null result gets the unknown-error toast.
			InviteCode code = (InviteCode) response.getObjectParam("invite_code");
			if (null != code) {
				if (code.getCode() == 0) {
					inviteCode = code;
					updateInviteCode(inviteCode);
				} else if (code.getCode() == -5001)
					CachedToast.showToastResId(InviteGenActivity.this, R.string.meet_chat_invite_error_type, Toast.LENGTH_SHORT).show();
				else if (code.getCode() == -5002)
					CachedToast.showToastResId(InviteGenActivity.this, R.string.meet_chat_invite_error_level, Toast.LENGTH_SHORT).show();
				else if (code.getCode() == -5000)
					CachedToast.showToastResId(InviteGenActivity.this, R.string.meet_chat_invite_error_no_id, Toast.LENGTH_SHORT).show();
				else if (code.getCode() == -5005)
					CachedToast.showToastResId(InviteGenActivity.this, R.string.meet_chat_invite_code_ceiling, Toast.LENGTH_SHORT).show();
				else
					CachedToast.showToastResId(InviteGenActivity.this, R.string.meet_chat_generate_invitecode_error, Toast.LENGTH_SHORT).show();
			} else
				CachedToast.showToastResId(InviteGenActivity.this, R.string.meet_chat_generate_invitecode_error_unknow, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fetches the group's current invite code from the server by gid and type, and stores it
	 * locally.
	 */
	class LoadCodesTask extends RequestDialogTask {

		public LoadCodesTask(Context context) {
			super(context);
		}

		@Override
		protected Response sendRequest(Request request) {
			Group group = (Group) request.getObjectParam("group");

			InviteApi api = new InviteApi(InviteGenActivity.this);
			InviteCodes codes = api.getInviteCodesByGroup(group.getGid(), group.getType());

			if (codes != null && codes.getCode() == 0) {
				// Only the single code inside InviteCodes is saved. A failed save gives -9999,
				// which shows the sync-error toast and leaves codesLoaded false, so the next
				// resume tries again.
				if (!app.getCoreClient().getInviteDao().saveInviteCode(codes.getInviteCode()))
					codes.setCode(-9999);
			}

			return new Response.Builder().getResponse().addParam("invite_code", codes).addParam("group", group);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);

			InviteCodes codes = (InviteCodes) response.getObjectParam("invite_code");
			if (null != codes) {
				if (codes.getCode() == 0) {
					// Set before updateInviteCode so that the same redraw enables the reset button
					// and the share rows.
					codesLoaded = true;
					inviteCode = codes.getInviteCode();
					updateInviteCode(inviteCode);
				} else {
					CachedToast.showToastResId(InviteGenActivity.this, R.string.meet_chat_error_invitecode_sync, Toast.LENGTH_SHORT).show();
				}
			} else {
				CachedToast.showToastResId(InviteGenActivity.this, R.string.meet_network_or_system_error, Toast.LENGTH_SHORT).show();
			}
		}

	}

}
