/*
 * Shows an invitation to join a group and lets the user accept it. onCreate reads the invite id
 * from the intent. onStart loads that invite for the current user and, when its group id is
 * positive, the user's existing membership in that group. onResume fills every view from those two
 * fields. The accept button's listener is given this activity, startMsgService asks
 * WeMeetMsgService to reload members of the invite's group, and onPause cancels loadTask.
 */
package com.lorvofen.wemeet.controller.meet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.core.entity.meet.Invite;
import com.lorvofen.wemeet.core.entity.meet.Member;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;
import com.lorvofen.wemeet.utils.ImageLoader2;

public class InviteInfoActivity extends AbstractMyActivity {
  InviteInfoLoadTask loadTask;
  private Intent serviceIntent;
  Invite invite;
  Member member;
  private long inviteId;
  private TextView groupNameText;
  private TextView groupIdText;
  private ImageView avatarView;
  private ImageView groupTypeIcon;
  private Button acceptButton;
  private TextView groupIdTipText;
  private TextView inviteCodeText;
  private TextView creatorNameText;
  private TextView groupNameInfoText;

  private void bindListeners() {
    acceptButton.setOnClickListener(new AcceptInviteClickListener(this));
  }

  final void startMsgService() {
    serviceIntent = new Intent(this, WeMeetMsgService.class);
    serviceIntent.setAction("com.lorvofen.wemeet.service.msg.reload.member");
    // The service gets the group id as the intent's data URI string and the group type as an
    // extra.
    serviceIntent.setData(Uri.parse(String.valueOf(this.invite.getGroup().getGid())));
    serviceIntent.putExtra("group_type", this.invite.getGroup().getType());
    startService(serviceIntent);
  }

  private void refreshView() {
    // Nothing is drawn when onStart found no invite, since the screen is already finishing.
    if (invite != null) {
      // The avatar style follows the invite's own type, while the icon, id label and title below
      // follow the group's type; 0 means family in each case.
      if (invite.getType() == 0)
        ImageLoader2.loadFamilyAvatar(this, invite.getGroup().getAvatarUrl(application), avatarView);
      else
          ImageLoader2.loadOrganizeAvatar(this, invite.getGroup().getAvatarUrl(application), avatarView);

      groupIdText.setText(String.valueOf(invite.getGroup().getGid()));
      groupNameText.setText(invite.getGroup().getName());
      int i;
      if (invite.getGroup().getType() == 0) {
        groupTypeIcon.setBackgroundResource(R.drawable.meet_family_icon);
        TextView localTextView2 = groupIdTipText;
        i = R.string.wowo_family_id_two;
          localTextView2.setText(getString(i));
      } else {
        groupTypeIcon.setBackgroundResource(R.drawable.meet_group_icon);
          TextView localTextView1 = groupIdTipText;
        i = R.string.wowo_organize_id_two;
          localTextView1.setText(getString(i));
      }

      // When the user is already a member, the button label becomes enter-family or
      // enter-organize; otherwise the layout's own text stays.
      if (member != null) {
        if (invite.getGroup().getType() == 0)
          i = R.string.wowo_group_enter_family;
        else
          i = R.string.wowo_group_enter_organize;
        acceptButton.setText(i);
      }

      inviteCodeText.setText(String.valueOf(invite.getInviteCode().getInviteCode()));
      creatorNameText.setText(invite.getMember().getNickname());
      groupNameInfoText.setText(invite.getGroup().getName());

      if (invite.getGroup().getType() == 0)
        i = R.string.wowo_group_family_info;
      else
        i = R.string.wowo_group_organize_info;
      setTitleTextRes(i);
    }
  }

  @Override
  protected void onCreate(Bundle paramBundle) {
    setContentView(R.layout.activity_invite_info);
    super.onCreate(paramBundle);
      //添加标题
      setTitleText(getString(R.string.wowo_page_group_invite));

    creatorNameText = ((TextView)findViewById(R.id.group_creator_name));
    groupNameInfoText = ((TextView)findViewById(R.id.group_name));
    groupNameText = ((TextView)findViewById(R.id.meet_group_name));

    groupTypeIcon = ((ImageView)findViewById(R.id.meet_group_type));
    groupIdText = ((TextView)findViewById(R.id.meet_group_id));
    groupIdTipText = ((TextView)findViewById(R.id.meet_group_id_tip));
    avatarView = ((ImageView)findViewById(R.id.meet_group_info_avater));
    acceptButton = ((Button)findViewById(R.id.invite_accept));
    inviteCodeText = ((TextView)findViewById(R.id.invite_code_number));
    // A missing or non-positive invite id closes the screen.
    if (getIntent() != null) {
        inviteId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.invite_id", 0L);
        if (inviteId <= 0L)
            finish();
    }

    bindListeners();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (loadTask != null)
        loadTask.cancel(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs after onStart, so invite and member reflect the local store each time the screen comes
    // back.
    refreshView();
  }

  @Override
  protected void onStart() {
    super.onStart();
    invite = application.getDataManager().getInviteDao().getInvite(application.getCurrentUser().getUid(), inviteId);
    // The membership lookup needs a positive group id; otherwise member keeps its earlier value,
    // null on first start.
    if ((invite != null) && (invite.getGroup().getGid() > 0))
        member = application.getDataManager().getGroupDao().getMember(application.getCurrentUser().getUid(), invite.getGroup().getGid());
    if (invite == null)
        finish();
  }
}
