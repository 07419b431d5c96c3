/*
 * Shows the settings page of one group chat, whose id arrives as an intent extra. onCreate reads
 * the current user's stored settings for that group and sets the two switches from them. onStart
 * reloads the group and the user's membership and closes the screen if either is missing, and
 * onResume then picks the title and shows either the dismiss or the exit button. Switch changes
 * are written straight back through onSlipChanged. Dismiss, clear-history and quit confirmations
 * all go through openDialog, which fills one shared dialog with the matching layout.
 */
package com.lorvofen.wemeet.controller.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.MainActivity;
import com.lorvofen.wemeet.controller.im.chat.GroupChatActivity;
import com.lorvofen.wemeet.controller.meet.AbstractGroupActivity;
import com.lorvofen.wemeet.controller.meet.GroupActivity;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.core.entity.meet.Member;
import com.lorvofen.wemeet.widget.SlipButton;
import com.lorvofen.wemeet.widget.SlipListener;

import java.util.Map;

/**
 * 群聊设置
 */
public class GroupChatSetActivity extends  AbstractGroupActivity implements SlipListener{

	/**
	 * Replaced by a newly built dialog on every openDialog call.
	 */
	private Dialog dialog5;

	private SlipButton	newMessageSwitch;
	private SlipButton	topSwitch;
	private TextView	exitButton;
	private TextView	dismissButton;
	private View		dialogView;


	/**
	 * Setting key to value map from the setting store; values are read as integer strings, such as
	 * the "1" or "0" that onSlipChanged writes.
	 */
	private Map			settings;
	private Member member;

	private RelativeLayout clearChatLayout;
	GroupLoadTask groupLoadTask;
	MemberLoadTask memberLoadTask;
	SettingsTask settingsTask;

	/**
	 * Read from the nav extra, defaulting to 1; onKeyDown uses it to choose between just finishing
	 * and reopening the group chat.
	 */
	int navType;
	Group group;

	//群聊天设置功能控制
	private void updateActionButtons()
	{
		// Runs from onResume, after onStart has loaded group and member; if either is null nothing
		// changes. Type 0 picks the family strings and every other type the organization strings.
		if (group!=null)
		{
			int titleResId = group.getType()==0?R.string.wowo_group_family_setting:R.string.wowo_group_org_setting;
			setTitleText(titleResId);
			exitButton.setText(group.getType()==0?R.string.wowo_group_family_exit:R.string.wowo_group_org_exit);
			dismissButton.setText(group.getType()==0?R.string.wowo_group_family_dismiss:R.string.wowo_group_org_dismiss);
			if (member!=null)
			{
				// The creator can only dismiss the group and every other role can only leave it,
				// so exactly one of the two buttons is shown.
				if (member.getRole() == Member.Role.MEMBER_ROLE_CREATOR)
				{
					dismissButton.setVisibility(View.VISIBLE);
					exitButton.setVisibility(View.GONE);
					dismissButton.setOnClickListener(new OnDismissClickListener(this));
				}
				else
				{
					exitButton.setVisibility(View.VISIBLE);
					dismissButton.setVisibility(View.GONE);
					exitButton.setOnClickListener(new OnExitClickListener(this));
				}
			}
		}
	}

	private void initSettingsViews()
	{
		// A missing map or key leaves new-message alerts on; otherwise the stored string is parsed
		// and any non-zero value means on, so "0" gives false.
		boolean flag = settings != null
				&& settings.get("group_set_new_msg") != null ? Integer
				.valueOf((String) settings
						.get("group_set_new_msg")) != 0
				: true;
		// The ids 1 and 2 passed here are the param values that onSlipChanged switches on.
		newMessageSwitch.setListener(1, this);
		newMessageSwitch.setChecked(flag);
		// Unlike the alert switch, a missing top setting defaults to off.
		flag = settings != null
				&& settings.get("group_set_top") != null ? Integer
				.valueOf((String) settings
						.get("group_set_top")) != 0
				: false;
		topSwitch.setListener(2, this);
		topSwitch.setChecked(flag);

		clearChatLayout.setOnClickListener(new OnClearChatClickListener(this));
		titleView.setOnClickListener(new OnBackClickListener(this));
	}


	private void bindQuitDialog()
	{
		TextView quitButton = (TextView)dialogView.findViewById(R.id.wowo_dialog_quit_group);
		TextView cancelButton = (TextView)dialogView.findViewById(R.id.wowo_dialog_cancel);
		quitButton.setOnClickListener(new OnQuitConfirmListener(this));
		cancelButton.setOnClickListener(new OnQuitCancelListener(this));
	}

	/**
	 * The group id is also set as the intent data URI, as its decimal string; finishing afterwards
	 * means back from the chat does not return here.
	 */
	final void openGroupChat(final int groupId)
	{
		Intent intent = new IntentBuilder(this, GroupChatActivity.class).withChatGroupId(groupId).build();
		intent.setData(Uri.parse(String.valueOf(groupId)));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
		finish();
	}


	/**********************************************************清除聊天记录*********************************************************/
	private void bindClearChatDialog()
	{
		TextView clearButton = (TextView)dialogView.findViewById(R.id.wowo_dialog_clear_chat);
		TextView cancelButton = (TextView)dialogView.findViewById(R.id.wowo_dialog_cancel);
		clearButton.setOnClickListener(new OnClearConfirmListener(this));
		cancelButton.setOnClickListener(new OnClearCancelListener(this));
	}

	final void openGroupActivity(final int groupId)
	{
		startActivity((new IntentBuilder(this, GroupActivity.class)).withGroupId(groupId).build());
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
		finish();
	}
	private void bindDismissDialog()
	{
		TextView dismissButton = (TextView)dialogView.findViewById(R.id.wowo_dialog_dismiss_group);
		TextView cancelButton = (TextView)dialogView.findViewById(R.id.wowo_dialog_cancel);
		dismissButton.setOnClickListener(new OnDismissConfirmListener(this));
		cancelButton.setOnClickListener(new OnDismissCancelListener(this));
	}

	@Override
	public void onSlipChanged(int param, boolean state) {
		// Both switches save with the same scope value 1 that onCreate passes to getSettings, so
		// the "1" or "0" written here is what initSettingsViews reads next time.
		if(state) {
			switch (param) {
				case 1:
					application.getDbManager().getSettingDao().saveSetting(application.getCurrentUser().getUid(), groupId, "group_set_new_msg", "1", 1);
					break;
				case 2:
					application.getDbManager().getSettingDao().saveSetting(application.getCurrentUser().getUid(), groupId, "group_set_top", "1", 1);
					break;
			}
		} else {
			switch (param) {
				case 1:
					application.getDbManager().getSettingDao().saveSetting(application.getCurrentUser().getUid(), groupId, "group_set_new_msg", "0", 1);
					break;
				case 2:
					application.getDbManager().getSettingDao().saveSetting(application.getCurrentUser().getUid(), groupId, "group_set_top", "0", 1);
					break;
			}
		}
	}

	public void openDialog(int dialogType) {
		// The dialog is shown first and its window content replaced afterwards. dialogType 1 is
		// dismiss, 2 clear history and 3 quit; any other value inflates nothing and sets whatever
		// dialogView last held.
		dialog5 = new AlertDialog.Builder(this).create();
		dialog5.show();
		if(dialogType == 1) {
			dialogView = View.inflate(getApplicationContext(), R.layout.layout_dismiss_group_dialog, null);
			bindDismissDialog();
		} else if(dialogType == 2) {
			dialogView = View.inflate(getApplicationContext(), R.layout.layout_clear_chat_dialog, null);
			bindClearChatDialog();
		} else if(dialogType == 3) {
			dialogView = View.inflate(getApplicationContext(), R.layout.layout_quit_group_dialog, null);
			bindQuitDialog();
		}
		dialog5.getWindow().setContentView(dialogView);

		if(this != null) {
			Display display = getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams layoutParams = dialog5.getWindow().getAttributes();
			// Stretches the dialog to the full width of the default display.
			layoutParams.width = display.getWidth();
			dialog5.getWindow().setAttributes(layoutParams);
		}
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.setContentView(R.layout.activity_group_setting);
		super.onCreate(bundle);

		clearChatLayout = (RelativeLayout) findViewById(R.id.clear_chat_message);
		newMessageSwitch = (SlipButton)findViewById(R.id.set_chat_new_message);
		topSwitch = (SlipButton)findViewById(R.id.set_chat_to_top);
		exitButton = (TextView)findViewById(R.id.group_exit);
		dismissButton = (TextView)findViewById(R.id.group_dismiss);

		Intent intent = getIntent();
		// The group id defaults to 0, which counts as no group, and the main screen is started in
		// that case.
		navType = intent.getIntExtra("com.lorvofen.wemeet.extra.nav", 1);
		groupId = intent.getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);

		if (groupId<=0)
			startActivity(new Intent(this, MainActivity.class));

		settings = application.getDbManager().getSettingDao().getSettings(application.getCurrentUser().getUid(), groupId, 1);

		initSettingsViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		boolean flag;
		// Key code 4 is KEYCODE_BACK; the back key is always consumed here, and other keys go to
		// the superclass.
		if (keyCode != 4)
			flag = super.onKeyDown(keyCode, keyEvent);
		else {
			if (navType == 1) {
				finish();
			} else {
				openGroupChat(groupId);
			}
			flag = true;
		}
		return flag;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Tasks are cancelled whenever the screen leaves the foreground, skipping any that were
		// never created.
		if (memberLoadTask!=null)
			memberLoadTask.cancel(true);
		if (groupLoadTask!=null)
			groupLoadTask.cancel(true);
		if (settingsTask!=null)
			settingsTask.cancel(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateActionButtons();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reloaded from the local database on each start; a missing group or membership finishes
		// the screen.
		group = application.getDbManager().getGroupDao().getGroup(groupId);
		member = application.getDbManager().getGroupDao().getMember(application.getCurrentUser().getUid(), groupId);
		if (group==null)
			finish();
		if (member==null)
			finish();
	}
}
