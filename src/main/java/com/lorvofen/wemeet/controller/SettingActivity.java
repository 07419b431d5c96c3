/*
 * Builds the settings screen, where each row and the logout button get a listener that receives
 * this activity. A version marker is shown only when the application holds upgrade info with a
 * positive upgrade level. Clearing the cache goes through a confirmation dialog. startClearCache
 * cancels any earlier ClearCacheTask before starting a new one, and both background tasks are
 * cancelled in onPause.
 */
package com.lorvofen.wemeet.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;

public class SettingActivity extends AbstractMyActivity 
{
	private TextView versionView;
	private RelativeLayout aboutUsItem;
	private Button logoutButton;
	Intent serviceIntent;
	private RelativeLayout notificationItem;
	private RelativeLayout clearCacheItem;
	CheckVersionTask checkTask;
	private ClearCacheTask clearCacheTask;	
	private RelativeLayout accountSafetyItem;

	private void initViews() 
	{
		setTitleText(getString(R.string.wowo_user_set));
		aboutUsItem = (RelativeLayout) findViewById(R.id.about_us);
		notificationItem = (RelativeLayout)findViewById(R.id.rl_set_notification);
		logoutButton = (Button) findViewById(R.id.wowo_exit_login);
		versionView = (TextView) findViewById(R.id.wowo_new_version);
		clearCacheItem = (RelativeLayout) findViewById(R.id.rl_set_clear_cache);
		accountSafetyItem = (RelativeLayout) findViewById(R.id.wowo_account_number_safety);
		
		accountSafetyItem.setOnClickListener(new AccountSafetyClickListener(this));
		
		notificationItem.setOnClickListener(new NotificationClickListener(this));
		
		aboutUsItem.setOnClickListener(new AboutUsClickListener(this));
		
		logoutButton.setOnClickListener(new LogoutClickListener(this));
		
		clearCacheItem.setOnClickListener(new ClearCacheClickListener(this));

		// Null upgrade info, or a level of 0 or below, hides the marker with GONE, so it takes no
		// layout space.
		if (application.getUpgradeInfo() != null && application.getUpgradeInfo().getUpgradeLevel() > 0)
			versionView.setVisibility(View.VISIBLE);
		else
			versionView.setVisibility(View.GONE);
	}

	private void initMessageService() 
	{
		serviceIntent = new Intent(this, WeMeetMsgService.class);
	}

	/**
	 * Cancelling the earlier task first leaves only the newest clear-cache task tracked. The task
	 * is started with an empty request array.
	 */
	final void startClearCache(){
		
		if (clearCacheTask != null)
			clearCacheTask.cancel(true);
		
		clearCacheTask = new ClearCacheTask(this, this);
		clearCacheTask.execute(new Request[]{});
	}
	
	public void showClearCacheDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Here the confirm label is on the positive button and cancel is on the negative one.
		builder.setPositiveButton(getString(R.string.wowo_affrim), new ClearCacheConfirmListener(this));
		
		builder.setNegativeButton(getString(R.string.wowo_cancel), new ClearCacheCancelListener(this));
		
		builder.setTitle(getString(R.string.wowo_affrim_operation));
		builder.setMessage(R.string.wowo_dialog_clearcache_label);
		builder.show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.setContentView(R.layout.activity_setting);
		super.onCreate(savedInstanceState);
		initViews();
		initMessageService();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		// Either task may be null if it was never started. Each non-null task is cancelled with
		// interruption allowed.
		if (checkTask != null)
			checkTask.cancel(true);
		
		if(clearCacheTask != null)
			clearCacheTask.cancel(true);
	}
}
