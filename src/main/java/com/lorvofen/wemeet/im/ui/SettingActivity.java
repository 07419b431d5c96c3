/*
 * Settings screen that opens the account safety, notification and outside-mode screens, and runs
 * cache clearing and logout as RequestDialogTasks. On logout, LogoutTask marks the application
 * logged out, and only if that succeeds does it stop four services through intents built once in
 * onCreate, each given its action first. A successful result then signs out of FacehubApi,
 * finishes every activity on the stack and opens the login screen. Cache clearing wipes the notify
 * store data for the logged-in uid after the user confirms in a dialog.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.azusasoft.facehubcloudsdk.api.FacehubApi;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.AccountSafetyActivity;
import com.lorvofen.wemeet.base.ui.account.OutSideModeActivity;
import com.lorvofen.wemeet.base.ui.account.PushNotificationSettingActivity;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.story.core.service.EffectVideoMuxQueueService;
import com.lorvofen.wemeet.story.core.service.SpecialEffectQueueService;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class SettingActivity extends AbstractMyActivity {
	private RelativeLayout notificationItem;
	private RelativeLayout clearCacheItem;
	private RelativeLayout outsideModeItem;
	private Button logoutButton;
	/**
	 * Both tasks are kept so that a new start, or onPause, can cancel the one already running.
	 */
	private ClearCacheTask clearCacheTask;
	private LogoutTask logoutTask;
	/**
	 * These intents are built once by initServiceIntents and reused by LogoutTask, which sets an
	 * action on each before stopService.
	 */
	private Intent coreServiceIntent;
	private Intent storyQueueIntent;
	private Intent specialEffectIntent;
	private Intent effectVideoIntent;
	private RelativeLayout accountSafetyItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.meet_activity_setting);
		super.onCreate(savedInstanceState);
		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		super.setTitleColor(R.drawable.text_back_selector_green);
		super.setBackButtonIcon(R.drawable.back_selector_green);
		// initServiceIntents must run before any logout, because LogoutTask uses these intents
		// without checking them.
		bindClickListeners();
		initServiceIntents();
	}
	
	
	private void bindClickListeners() {
		super.setTitleText(getString(R.string.meet_about_set));
		notificationItem = (RelativeLayout)findViewById(R.id.rl_set_notification_out);
		logoutButton = (Button)findViewById(R.id.wowo_exit_login);
		clearCacheItem = (RelativeLayout)findViewById(R.id.rl_set_clear_cache_out);
		outsideModeItem = (RelativeLayout)findViewById(R.id.rl_set_outside_mode);
		accountSafetyItem = (RelativeLayout)findViewById(R.id.wowo_account_number_safety_out);
		
		accountSafetyItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toAccountSafetyIntent = new Intent(SettingActivity.this, AccountSafetyActivity.class);
				startActivity(toAccountSafetyIntent);
			}
		});
		
		notificationItem.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent toNotificationSettingIntent = new Intent(SettingActivity.this, PushNotificationSettingActivity.class);
				startActivity(toNotificationSettingIntent);
			}
		});
		
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogout();
			}
		});
		
		clearCacheItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearCacheDialog();
			}
		});
		
		outsideModeItem.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent outsideModeIntent = new Intent(SettingActivity.this, OutSideModeActivity.class);
				startActivity(outsideModeIntent);
			}});
	}
	
	private void initServiceIntents() {
		coreServiceIntent = new Intent(this, WeMeetCoreService.class);
		storyQueueIntent = new Intent(this, StoryQueueService.class);
		specialEffectIntent = new Intent(this, SpecialEffectQueueService.class);
		effectVideoIntent = new Intent(this, EffectVideoMuxQueueService.class);
		
	}
	public void showClearCacheDialog(){
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setPositiveButton(getString(R.string.meet_dialog_affrim), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The uid is read when the button is tapped and boxed as a Long, matching the
				// getLongParam read in ClearCacheTask.
				if(clearCacheTask!=null){clearCacheTask.cancel(true);}
				clearCacheTask = new ClearCacheTask(SettingActivity.this);
				clearCacheTask.execute(new Request()
						.addParam("my_uid", Long.valueOf(application.getLoginUser().getUid())));
			}
		});
		
		ab.setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {//取消按钮事件
				if (!isFinishing()) {
					dialog.dismiss();
				}
					
			}
		});
		ab.setTitle(getString(R.string.meet_dialog_affrim_operation));
		ab.setMessage(R.string.meet_dialog_clearcache_label);
		ab.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen cancels either task, so a cancelled logout never reaches its
		// navigation in onResponse.
		if(clearCacheTask!=null)
			clearCacheTask.cancel(true);
		if (logoutTask != null)
			logoutTask.cancel(true);
	}

	
	private void startLogout(){
		// Cancelling the previous task means repeated taps never run two logouts at once.
		if (logoutTask != null) {
			logoutTask.cancel(true);
		}
		logoutTask = new LogoutTask(this);
		logoutTask.execute();
	}

	
	
	
	private class LogoutTask extends RequestDialogTask{

		public LogoutTask(Context activity) {
			super(activity);
			setMessage(getString(R.string.meet_logout_loading));
			setShowOnStart(true);
		}
		
		@Override
		protected Response createEmptyResponse(){
			boolean result = false;
			// With no logged-in user, result stays false and onResponse shows the not-logged-out
			// toast; the services are stopped only when markLoggedOut returns true.
			if (application.getLoginUser() != null){
				result = application.markLoggedOut();
				if (result){
					coreServiceIntent.setAction("com.lorvofen.wemeet.service.msg");
					SettingActivity.this.stopService(coreServiceIntent);
					storyQueueIntent.setAction("com.lorvofen.wemeet.story.action.queue.end");
					SettingActivity.this.stopService(storyQueueIntent);
					specialEffectIntent.setAction("com.lorvofen.wemeet.specialeffect.action.queue.end");
					SettingActivity.this.stopService(specialEffectIntent);
					effectVideoIntent.setAction("com.lorvofen.wemeet.effect.action.queue.end");
					SettingActivity.this.stopService(effectVideoIntent);
				}
			}
			return new Response.Builder().getResponse()
					.addParam("result", result);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response)result);
		}

		@Override
		protected void onResponse(Response response){
			super.onResponse(response);
			boolean result = response.getBooleanParam("result");
			
			// A failed logout leaves the user on this screen with only a toast.
			if (result == false){
				CachedToast.showToastText(SettingActivity.this, getString(R.string.meet_not_longout), Toast.LENGTH_SHORT).show();
			} else {
				
				// The Facehub sign-out runs only when its user id is non-empty; after that every
				// tracked activity is finished before the login screen opens with CLEAR_TOP.
				String userId = FacehubApi.getApi().getUser().getUserId();
				if (userId != null && !userId.equals("")){
					FacehubApi.getApi().exitViews();
					FacehubApi.getApi().logout();
				}
				application.getActivityStack().finishAll();
				
				Intent gotoLoginIntent = new Intent(SettingActivity.this, UserLoginActivity.class);
				gotoLoginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SettingActivity.this.startActivity(gotoLoginIntent);
				SettingActivity.this.finish();
			}
		}
	}	
	
	private class ClearCacheTask extends RequestDialogTask {

		/**
		 * Unlike LogoutTask, no progress message is set here.
		 */
		public ClearCacheTask(Context context) {
			super(context);
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			// Only the notify store data for the given uid is cleared, and the returned Response
			// carries no params, so onResponse always shows the success toast.
			application.getCoreClient().getNotifyStore().clearUserData(
					request.getLongParam("my_uid"));
			return new Response.Builder().getResponse();
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			CachedToast.showToastText(SettingActivity.this, getString(R.string.meet_clear_cache_success),
					Toast.LENGTH_SHORT).show();
		}
	}
}
