/*
 * Reacts to the login state while an activity is in the foreground. While resumed, it registers a
 * receiver for three actions: login conflict, login error and message notify. On every resume it
 * also reads the logged-in user's status and shows a blocking re-login dialog for status 2, 0 or
 * 3, or when there is no user. The dialog's button runs LogoutTask, which marks the user logged
 * out, stops WeMeetCoreService, finishes all activities and opens UserLoginActivity. Static flags
 * shared by all subclasses track window focus and back presses, so a stop while unfocused makes a
 * later onStart ask the service to check its connection.
 */
package com.lorvofen.wemeet.base.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import com.lorvofen.wemeet.im.ui.UserLoginActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.CachedToast;

import java.lang.reflect.Field;

public class AbstractMyMainFragmentActivity extends AbstractMainFragmentActivity {

	/** 自定义广播 */
	protected BroadcastReceiver broadcastReceiver;

	protected AlertDialog dialog;
	protected LogoutTask logoutTask;

	/** 标记重连结果是否需要校验 */
	protected static boolean needConnectCheck = false;
	/**
	 * Static so every subclass instance shares it; holds the hasFocus value from the last focus
	 * change, unless a back press overrode it.
	 */
	protected static boolean windowFocused = false;
	/**
	 * Set by a back key in any activity except MainActivity and consumed by the next focus loss.
	 */
	protected static boolean backPressed = false;

	public AbstractMyMainFragmentActivity() {
	}

	/**
	 * Hook for subclasses: receives the Broadcast extra of each msg.notify intent that arrives
	 * while resumed. It does nothing by default.
	 */
	protected void onMessageNotify(Broadcast broadcast) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only built here; onResume registers it and onPause unregisters it, so broadcasts are
		// handled only while the activity is resumed.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.logInfoTag(
						AbstractMyMainFragmentActivity.class.getName(),
						"-->receive broadcast:" + intent.getAction());
				if (intent.getAction().equals(
						"com.lorvofen.wemeet.login.conflict")) {
					showLoginConflictDialog();
				} else if (intent
						.getAction()
						.equals("com.lorvofen.wemeet.login.error")) {
					showLoginErrorDialog(3);
				} else if (intent.getAction().equals(
						"com.lorvofen.wemeet.msg.notify")) {
					Broadcast broadcast = (Broadcast) intent
							.getSerializableExtra("notify");
					onMessageNotify(broadcast);
				}
			}
		};
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with onStart: a stop that happens while the window is unfocused makes a later
		// onStart of any subclass request a connection check.
		markConnectCheckNeeded();
	}

	@Override
	protected void onStart() {
		super.onStart();
		checkConnectIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (logoutTask != null) {
			// Cancels the logout task stored by showLoginErrorDialog when the activity leaves the
			// foreground.
			logoutTask.cancel(true);
		}
	}

	/**
	 * 检查重连接是否需要校验
	 */
	protected void checkConnectIfNeeded() {
		if (needConnectCheck) {
			// Cleared before the request, so one stop produces at most one check request.
			needConnectCheck = false;
			final Intent intent = new Intent(this, WeMeetCoreService.class);
			intent.setAction("com.lorvofen.wemeet.service.msg.checkconnect");
			startService(intent);
		}
	}

	/**
	 * 标记重连接需要校验
	 */
	protected void markConnectCheckNeeded() {
		// A stop while windowFocused is still true, such as after a back press, requests no check.
		if (!windowFocused) {
			needConnectCheck = true;
		}
	}

	/**
	 * 标记当前窗口获取焦点
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		windowFocused = hasFocus;
		// After a back press in a non-main activity, the following focus loss is recorded as
		// focused, so the resulting onStop does not set needConnectCheck.
		if (backPressed && hasFocus == false) {
			backPressed = false;
			windowFocused = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorvofen.wemeet.login.conflict");
		intentFilter.addAction("com.lorvofen.wemeet.login.error");
		intentFilter.addAction("com.lorvofen.wemeet.msg.notify");
		// The overload taking a flag, and RECEIVER_NOT_EXPORTED, exist from API 33; the flag keeps
		// other apps from delivering these actions to this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(broadcastReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, intentFilter);
		}

		// Checked on every resume because the dialogs store the status into the user via
		// app.login. For example, a status of 2 stored by a conflict broadcast reshows the
		// conflict dialog when the user returns. Other status values show nothing.
		if (app.getLoginUser() != null) {
			if (app.getLoginUser().getLoginStatus() == 2) {
				showLoginConflictDialog();
			} else if (app.getLoginUser().getLoginStatus() == 0) {
				showLoginErrorDialog(0);
			} else if (app.getLoginUser().getLoginStatus() == 3) {
				showLoginErrorDialog(3);
			}
		} else {
			showLoginErrorDialog(0);
		}
	}

	/**
	 * 重写返回逻辑
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// MainActivity is excluded, so a back press there still lets the focus loss count for
			// the connection check.
			if (!(this instanceof MainActivity))
				backPressed = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void showLoginConflictDialog() {
		if (app.getLoginUser() != null) {
			final User newUser = app.getLoginUser();
			// Storing status 2 makes onResume show this dialog again until a logout succeeds.
			newUser.setLogin_status(2);
			app.login(newUser);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.meet_login_out_notice));
		builder.setMessage(getString(R.string.meet_repeat_login_tip));
		builder.setNegativeButton(getString(R.string.meet_again_login),
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new LogoutTask(AbstractMyMainFragmentActivity.this)
								.execute();
					}
				});
		// Dismisses the previous dialog before the field is replaced, so only one login dialog is
		// on screen.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// Not cancelable, so the re-login button is the only way to close it.
		dialog.setCancelable(false);

		// Skips showing on an activity that is already finishing.
		if (!isFinishing() && !dialog.isShowing()) {
			dialog.show();
			setDividerColor(dialog, Color.parseColor("#0a83fe"));
			Field mAlert;
			try {
				// Reflection reads AlertDialog's mAlert and then its mTitleView to recolor the
				// title. Any of the three caught exceptions only leaves the default title color,
				// because the dialog is already shown.
				mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				Object mAlertObject = mAlert.get(dialog);

				Field mTitle = mAlertObject.getClass().getDeclaredField(
						"mTitleView");
				mTitle.setAccessible(true);
				TextView mTitleView = (TextView) mTitle.get(mAlertObject);
				mTitleView.setTextColor(Color.parseColor("#0a83fe"));

			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	protected void showLoginErrorDialog(int status) {
		if (app.getLoginUser() != null) {
			final User newUser = app.getLoginUser();
			// status comes from the caller: 3 from an error broadcast, and 0 or 3 from onResume.
			newUser.setLogin_status(status);
			app.login(newUser);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.meet_login_out_notice));
		builder.setMessage(getString(R.string.meet_relogin_tip));
		builder.setNegativeButton(getString(R.string.meet_again_login),
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancels any earlier task first, so only the newest logout stays stored
						// for onPause to cancel.
						if (logoutTask != null) {
							logoutTask.cancel(true);
						}
						logoutTask = new LogoutTask(
								AbstractMyMainFragmentActivity.this);
						logoutTask.execute();
					}
				});
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		if (!isFinishing() && !dialog.isShowing()) {
			dialog.show();
			setDividerColor(dialog, Color.parseColor("#0a83fe"));
			Field mAlert;
			try {
				mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				Object mAlertObject = mAlert.get(dialog);
				Field mTitle = mAlertObject.getClass().getDeclaredField(
						"mTitleView");
				mTitle.setAccessible(true);
				TextView mTitleView = (TextView) mTitle.get(mAlertObject);
				mTitleView.setTextColor(Color.parseColor("#0a83fe"));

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
	 * Runs the logout as a RequestDialogTask that shows a loading message. Its outcome is a
	 * Response carrying a boolean "result" parameter.
	 */
	protected class LogoutTask extends RequestDialogTask {
		@Override
		protected void onPostExecute(Object o) {
			// The task's result is cast to Response and handed to onResponse.
			onResponse((Response) o);
		}

		public LogoutTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_logout_loading));
			setShowOnStart(true);
		}

		@Override
		protected Response createEmptyResponse() {
			// Stays false when there is no login user, so onResponse shows the not-logged-out
			// toast.
			boolean result = false;
			if (app.getLoginUser() != null) {
				result = app.markLoggedOut();
				if (result) {
					final Intent intent = new Intent(
							AbstractMyMainFragmentActivity.this,
							WeMeetCoreService.class);
					intent.setAction("com.lorvofen.wemeet.service.msg");
					// The service is stopped only after markLoggedOut returns true.
					stopService(intent);
				}
			}
			return new Response.Builder().getResponse().addParam("result",
					result);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			if (!response.getBooleanParam("result")) {
				CachedToast.showToastText(AbstractMyMainFragmentActivity.this,
						getString(R.string.meet_not_longout),
						Toast.LENGTH_SHORT).show();
			} else {
				// Closes the blocking login dialog before leaving.
				if (dialog != null) {
					dialog.dismiss();
				}
				String userId = FacehubApi.getApi().getUser().getUserId();
				// FacehubApi is exited and logged out only when it reports a non-empty user id.
				if(userId!=null&&!userId.equals("")){
					FacehubApi.getApi().exitViews();
					FacehubApi.getApi().logout();
				} 
				
				// Finishes every stacked activity, then opens the login screen and finishes this
				// one too.
				app.getActivityStack().finishAll();
				Intent intent = new Intent(AbstractMyMainFragmentActivity.this,
						UserLoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				AbstractMyMainFragmentActivity.this.overridePendingTransition(
						R.anim.zoomin, R.anim.zoomout);
				finish();
			}
		}
	}

}
