/*
 * Base activity that handles login conflicts, login errors and message notices, and runs the
 * logout that returns the user to the login screen. The receiver built in onCreate is registered
 * in onResume and removed in onPause, so broadcasts reach only a resumed activity. onResume also
 * re-reads the stored login status, so a change missed while paused still raises a dialog. Both
 * dialogs share the loginDialog slot, and their button starts a LogoutTask; when that task
 * succeeds, it finishes every stacked activity and opens UserLoginActivity. Three static flags,
 * shared by every subclass instance, link focus changes to a connection check sent to
 * WeMeetCoreService on the next start.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.azusasoft.facehubcloudsdk.api.FacehubApi;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.Broadcast;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.CachedToast;

import java.lang.reflect.Field;

public class AbstractMyFragmentActivity extends AbstractFragmentActivity {

	/**
	 * Logout started from the login-error dialog; onPause and the next tap on that dialog cancel
	 * it before anything new runs.
	 */
	protected LogoutTask logoutTask;
	protected BroadcastReceiver loginReceiver;
	/**
	 * Last value reported to onWindowFocusChanged; being static, it holds the report from
	 * whichever activity changed focus last, and initDialog reads it on stop.
	 */
	protected static boolean windowFocused = false;
	protected AlertDialog loginDialog;
	/**
	 * Set by initDialog when an activity stops without window focus, and consumed by the next
	 * showDialog in any subclass instance.
	 */
	protected static boolean needCheckConnect = false;
	/**
	 * When true, the next focus loss is treated as focus kept, and the flag clears itself so only
	 * that one loss is ignored.
	 */
	protected static boolean focusLossIgnored = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.logInfo(AbstractMyFragmentActivity.class.getName(),"-->receive broadcast:"+intent.getAction());
				// Each action here matches one added to the filter in onResume; the conflict
				// action gets its own dialog, while a login error is handled as status 3.
				if (intent.getAction().equals("com.lorvofen.wemeet.login.conflict")) {
					showConflictDialog();
				}else if(intent.getAction().equals("com.lorvofen.wemeet.login.error")){
					showLoginErrorDialog(3);
				}else if(intent.getAction().equals("com.lorvofen.wemeet.msg.notify")){
        			// The notice arrives as a serialized Broadcast under the notify extra and goes
        			// straight to the subclass hook.
        			Broadcast broadcast=(Broadcast)intent.getSerializableExtra("notify");
        			handleNotify(broadcast);
        		}
			}
		};
	}
	
    /**
     * Hook for message notices received while resumed; it does nothing here, so subclasses
     * override it to react.
     */
    protected void handleNotify(Broadcast broadcast) {  }
	
	@Override
	protected void onStop() {
		super.onStop();
		// Runs on stop so that leaving while unfocused queues a connection check for the next
		// start.
		initDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		showDialog();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is caught so onPause survives without a matching register.
			unregisterReceiver(loginReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Only the task held in logoutTask is cancelled here.
		if (logoutTask != null)
			logoutTask.cancel(true);
	}

	protected void showDialog() {
		// The flag is cleared before the request, so one queued check leads to exactly one
		// checkconnect request, whichever activity starts next.
		if (needCheckConnect) {
			needCheckConnect = false;
			Intent intent = new Intent(this, WeMeetCoreService.class);
			intent.setAction("com.lorvofen.wemeet.service.msg.checkconnect");
			startService(intent);
		}
	}

	protected void initDialog() {
		// Example: if the last focus report was false when onStop runs, needCheckConnect becomes
		// true and the next onStart sends the check; if it was true, nothing is queued.
		if (!windowFocused) {
			needCheckConnect = true;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		windowFocused = hasFocus;
		// Example: with focusLossIgnored true, a call with hasFocus false leaves windowFocused
		// true and resets the flag, so a second loss is recorded normally.
		if(focusLossIgnored&&!hasFocus){
			focusLossIgnored = false;
			windowFocused = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorvofen.wemeet.login.conflict");
		filter.addAction("com.lorvofen.wemeet.login.error");
		filter.addAction("com.lorvofen.wemeet.msg.notify");
		// On API 33 and above the receiver is registered as not exported, so only broadcasts from
		// this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(loginReceiver, filter);
		}
		// Status 2 shows the conflict dialog and 0 or 3 the login-error dialog with that status. A
		// missing user counts as status 0, and any other value shows nothing.
		if(app.getLoginUser()!=null){
			if (app.getLoginUser().getLoginStatus() == 2) {
				showConflictDialog();
			}else if (app.getLoginUser().getLoginStatus() == 0) {
				showLoginErrorDialog(0);
			}else if (app.getLoginUser().getLoginStatus() == 3) {
				showLoginErrorDialog(3);
			}
		}else{
			showLoginErrorDialog(0);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	protected void showConflictDialog() {
		if(app.getLoginUser()!=null){
			User myself = app.getLoginUser();
			// Stores status 2 through app.login, so onResume in any later activity sees it and
			// raises this dialog again.
			myself.setLogin_status(2);
			app.login(myself);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.meet_login_out_notice));
		builder.setMessage(getString(R.string.meet_repeat_login_tip));
		builder.setNegativeButton(getString(R.string.meet_again_login),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new LogoutTask(AbstractMyFragmentActivity.this).execute();
					}
				});
		// A visible earlier dialog is dismissed before the slot is reused, so the two login
		// dialogs do not stack.
		if (loginDialog != null && loginDialog.isShowing())
			loginDialog.dismiss();
		loginDialog = builder.create();
		loginDialog.setCanceledOnTouchOutside(false);
		// Neither back nor an outside touch closes it, which leaves its button to close it.
		loginDialog.setCancelable(false);
		// A finishing activity gets no dialog; the freshly created dialog is not showing yet, so
		// the second check passes.
		if (!isFinishing()&&!loginDialog.isShowing()) {
			loginDialog.show();
			setDialogDividerColor(loginDialog, Color.parseColor("#0a83fe"));
			// recolour the title through the dialog's private controller
			Field mAlert;
			// Reflection reaches the dialog's private controller and title view; if a field is
			// missing, the exception is printed and the title keeps its default colour.
			try {
				mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				Object mAlertController = mAlert.get(loginDialog);
				Field mTitleView = mAlertController.getClass().getDeclaredField("mTitleView");
				mTitleView.setAccessible(true);
				TextView mTitleTextView = (TextView) mTitleView.get(mAlertController);
				mTitleTextView.setTextColor(Color.parseColor("#414141"));
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void showLoginErrorDialog(int loginStatus) {
		if(app.getLoginUser()!=null){
			User myself = app.getLoginUser();
			// Stores the given status, so a broadcast saves 3 and onResume saves 0 or 3.
			myself.setLogin_status(loginStatus);
			app.login(myself);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.meet_login_out_notice));
		builder.setMessage(getString(R.string.meet_relogin_tip));
		builder.setNegativeButton(getString(R.string.meet_again_login),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancels a logout still held from an earlier tap, then starts and stores
						// a new one, so at most one tracked logout runs.
						if (logoutTask != null)
							logoutTask.cancel(true);
						logoutTask = new LogoutTask(
								AbstractMyFragmentActivity.this);
						logoutTask.execute();
					}
				});
		if (loginDialog != null && loginDialog.isShowing())
			loginDialog.dismiss();
		loginDialog = builder.create();
		loginDialog.setCanceledOnTouchOutside(false);
		loginDialog.setCancelable(false);
		if (!isFinishing()&&!loginDialog.isShowing()) {
			loginDialog.show();
			setDialogDividerColor(loginDialog, Color.parseColor("#0a83fe"));
			// recolour the title through the dialog's private controller
			Field mAlert;
			try {
				mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				Object mAlertController = mAlert.get(loginDialog);
				Field mTitleView = mAlertController.getClass().getDeclaredField(
						"mTitleView");
				mTitleView.setAccessible(true);
				TextView mTitleTextView = (TextView) mTitleView
						.get(mAlertController);
				// The title uses the same colour as the divider here, unlike in the conflict
				// dialog.
				mTitleTextView.setTextColor(Color.parseColor("#0a83fe"));
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * RequestDialogTask set to show on start with the logout-loading message; it signs out locally
	 * and then routes to the login screen.
	 */
	protected class LogoutTask extends RequestDialogTask {
		public LogoutTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_logout_loading));
			setShowOnStart(true);
		}

		@Override
		protected Response createEmptyResponse() {
			boolean result = false;
			if (app.getLoginUser() != null) {
				result = app.markLoggedOut();
				// WeMeetCoreService is stopped only after the local logout succeeded.
				if (result) {
					Intent intent = new Intent(AbstractMyFragmentActivity.this,WeMeetCoreService.class);
					intent.setAction("com.lorvofen.wemeet.service.msg");
					stopService(intent);
				}
			}
			return new Response.Builder().getResponse().addParam("result",result);
		}
		
		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			boolean result = response.getBooleanParam("result");
			// A false result only shows a toast.
			if (!result) {
			    CachedToast.showToastText(AbstractMyFragmentActivity.this,getString(R.string.meet_not_longout),Toast.LENGTH_SHORT).show();
			} else {
				if (loginDialog != null)
					loginDialog.dismiss();
				String userId = FacehubApi.getApi().getUser().getUserId();
				// Signs out of FacehubApi only when its user id is non-empty.
				if (userId != null&&!userId.equals("")) {
					FacehubApi.getApi().exitViews();
					FacehubApi.getApi().logout();
				}
				// Finishes every activity in the app's stack, opens the login screen with
				// CLEAR_TOP and a zoom transition, then finishes this one too.
				app.getActivityStack().finishAll();
				Intent logoutIntent = new Intent(AbstractMyFragmentActivity.this,UserLoginActivity.class);
				logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(logoutIntent);
				overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
				finish();
			}
		}
	}
}
