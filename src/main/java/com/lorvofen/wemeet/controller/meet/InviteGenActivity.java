/*
 * Shows a group's invite code and lets the user copy it, share it, or, as group creator, reset it.
 * onStart loads the current user's membership, the group and any stored invite code from local
 * DAOs. onResume renders that state through showInviteCode and starts an InviteCodeFetchTask only
 * when no code is stored. The fetch and reset tasks are given this activity, applyInviteCode is
 * the package-level way to render a code, and onPause cancels both tasks. The invite-type extra
 * chooses which stored code is looked up.
 */
package com.lorvofen.wemeet.controller.meet;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.core.entity.meet.InviteCode;
import com.lorvofen.wemeet.core.entity.meet.Member;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.utils.DateUtils;

@SuppressLint("ResourceAsColor")
public class InviteGenActivity extends AbstractGroupFragmentActivity {
    private TextView codeText;
    InviteCode inviteCode;
    private InviteCodeFetchTask fetchTask;
    private ImageView progressView;
    private Animation rotateAnimation;
    private TextView codeNumberLabel;
    private TextView expireText;
    private ImageView resetButton;
    private RelativeLayout copyLayout;
    private RelativeLayout shareAddressLayout;
    private RelativeLayout shareWeMeetLayout;
    private TextView copyText;
    private TextView shareAddressText;
    private RelativeLayout codeLayout;
    private TextView shareWeMeetFriendsText;
    private TextView tipsText;
    private Member member;
    Group group;
    int groupType;
    int inviteType;
    /**
     * Package-visible and false at start; while it stays false, showInviteCode keeps the reset
     * button and the copy and share rows disabled.
     */
    boolean canReset = false;

    InviteCodeResetTask resetTask;

    // 显示邀请码
    private void showInviteCode(InviteCode code) {
        // The code is stored before rendering, so refreshInviteCode and onResume see the latest
        // value. A null code puts the view into the loading state with the spinner running.
        inviteCode = code;
        if (code != null) {
            // Status 1 draws the code and action labels in gray and contact colours and replaces
            // the expiry line with a reset prompt in the invitecode_overdue colour. Every other
            // status uses black text and shows the formatted expiry time.
            if (code.getStatus() == 1) {
                codeText.setText(code.getInviteCode());
                codeText.setTextColor(getResources().getColor(R.color.meet_gray_color));

                expireText.setTextColor(getResources().getColor(R.color.invitecode_overdue));
                progressView.clearAnimation();

                copyText.setTextColor(getResources().getColor(R.color.meet_contact_color));
                shareAddressText.setTextColor(getResources().getColor(R.color.meet_contact_color));
                shareWeMeetFriendsText.setTextColor(getResources().getColor(R.color.meet_contact_color));

                // Only creators and admins get a reset prompt; other roles keep whatever expiry
                // text was there before.
                if (member.getRole() == Member.Role.MEMBER_ROLE_CREATOR)
                    expireText.setText(getString(R.string.meet_group_system_invite_code_reset));
                else if (member.getRole() == Member.Role.MEMBER_ROLE_ADMIN) {
                    expireText.setText(getString(R.string.meet_group_invite_code_reset));
                }

            } else {
                codeText.setText(code.getInviteCode());
                codeText.setTextColor(getResources().getColor(R.color.meet_black_color));
                progressView.clearAnimation();

                expireText.setTextColor(getResources().getColor(R.color.meet_contact_color));
                expireText.setText(getString(R.string.group_invite_expiretime,
                        DateUtils.formatTime(code.getExpireTime())));

                copyText.setTextColor(getResources().getColor(R.color.meet_black_color));
                shareAddressText.setTextColor(getResources().getColor(R.color.meet_black_color));
                shareWeMeetFriendsText.setTextColor(getResources().getColor(R.color.meet_black_color));
            }

            // Once a code exists, the spinner and its label are hidden whatever the status.
            progressView.setVisibility(View.GONE);
            codeNumberLabel.setVisibility(View.GONE);
        } else {
            codeText.setText("");
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation(rotateAnimation);
            codeNumberLabel.setVisibility(View.VISIBLE);
        }

        // Control state is only changed when onStart found both the membership and the group.
        if ((member != null) && (group != null)) {
            if (canReset) {
                resetButton.setBackgroundResource(R.drawable.reset_two);
                resetButton.setEnabled(true);

                shareAddressLayout.setClickable(true);
                copyLayout.setClickable(true);
                shareWeMeetLayout.setClickable(true);

            } else {
                resetButton.setBackgroundResource(R.drawable.reset_one);
                resetButton.setEnabled(false);

                shareAddressLayout.setClickable(false);
                copyLayout.setClickable(false);
                shareWeMeetLayout.setClickable(false);
            }

            // Only the creator gets a reset listener. For an admin the button is forced disabled
            // even when canReset is true, and other roles keep the state set just above.
            if (member.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
                resetButton.setOnClickListener(new ResetCodeClickListener(this));
            } else if (member.getRole() == Member.Role.MEMBER_ROLE_ADMIN) {
                resetButton.setBackgroundResource(R.drawable.reset_one);
                resetButton.setEnabled(false);
            }

        }

    }

    // 绑定点击事件处理程序
    private void bindClickListeners() {
        copyLayout.setOnClickListener(new CopyCodeClickListener(this));
        shareAddressLayout.setOnClickListener(new ShareAddressListClickListener(this));
        shareWeMeetLayout.setOnClickListener(new ShareWeMeetFriendClickListener(this));
    }

    // Package-level access to showInviteCode
    static void applyInviteCode(InviteGenActivity activity, InviteCode code) {
        activity.showInviteCode(code);
    }

    // 刷新邀请码
    private void refreshInviteCode() {
        showInviteCode(inviteCode);
    }

    // 生成邀请码界面
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.setContentView(R.layout.activity_invite_generate);

        super.onCreate(paramBundle);
        setTitleText(getString(R.string.wowo_page_invite_admin));
        this.groupId = this.getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);
        inviteType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.invite_type", 0);
        groupType = this.getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);

        // A missing or non-positive group id ends the screen; finish() does not return, so the
        // view lookups below still run.
        if (this.groupId <= 0)
            this.finish();

        resetButton = ((ImageView) findViewById(R.id.wowo_reset_code_two));
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);

        codeText = ((TextView) findViewById(R.id.code_number_editext));
        codeNumberLabel = ((TextView) findViewById(R.id.code_number));
        expireText = ((TextView) findViewById(R.id.wowo_expire_date));
        progressView = ((ImageView) findViewById(R.id.code_number_progress));
        copyLayout = ((RelativeLayout) findViewById(R.id.copy_number));
        shareAddressLayout = ((RelativeLayout) findViewById(R.id.share_to_addresslist_friend));
        shareWeMeetLayout = ((RelativeLayout) findViewById(R.id.share_to_wemeet_friend));
        copyText = ((TextView) findViewById(R.id.group_copy_number));
        shareAddressText = ((TextView) findViewById(R.id.group_share_to_friendlist));
        shareWeMeetFriendsText = ((TextView) findViewById(R.id.group_share_to_wemeetfriends));
        codeLayout = ((RelativeLayout) findViewById(R.id.code_number_lin_one));
        tipsText = ((TextView) findViewById(R.id.wowo_tips));

        // Group type 1 gets the ordinary-member tip; every other value, including the default 0,
        // gets the family tip.
        if (groupType == 1) {
            tipsText.setText(getString(R.string.wowo_group_invite_ordinarymember));
        } else {
            tipsText.setText(getString(R.string.wowo_group_invite_ordinaryfamily));
        }

        bindClickListeners();

    }

    // 生成邀请码界面暂停
    @Override
    protected void onPause() {
        super.onPause();

        // Both tasks are cancelled so neither delivers a result while paused; onResume restarts
        // only the fetch, and only when no code is stored.
        if (fetchTask != null)
            fetchTask.cancel(true);

        if (resetTask != null)
            resetTask.cancel(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering before any fetch shows the stored code at once, or the spinner when none is
        // stored.
        refreshInviteCode();
        // A leftover fetch is cancelled first, so a resume never leaves two fetches running.
        if (fetchTask != null)
            fetchTask.cancel(true);

        // A stored code suppresses the fetch; the request carries the Group object loaded in
        // onStart.
        if (inviteCode == null) {
            fetchTask = new InviteCodeFetchTask(this, this);
            fetchTask.execute(new Request().addParam("group", group));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs before onResume, so membership, group and stored code are reloaded before
        // showInviteCode reads them.
        member = application.getDataManager().getGroupDao().getMember(application.getCurrentUser().getUid(), groupId);

        // A user who is not a member, or a group missing locally, closes the screen; the lookups
        // below still run after finish().
        if (member == null)
            finish();
        group = application.getDataManager().getGroupDao().getGroup(groupId);

        if (group == null)
            finish();
        // May be null, which makes onResume show the loading state and start a fetch.
        inviteCode = application.getDataManager().getInviteDao().getInviteCode(groupId, inviteType);
    }
}
