/*
 * Base activity that reacts to session events: while resumed it listens for login-conflict,
 * login-error and notification broadcasts, and on each resume it checks the logged-in user's
 * status. Both session dialogs share the conflictDialog field, write the new status through
 * application.login, cannot be dismissed, and lead to LogoutTask. LogoutTask marks the user logged
 * out, stops the core service, finishes the activity stack and opens the login screen. Static
 * flags shared by every subclass track window focus and back presses, so that a screen stopped
 * after leaving the app makes the next started screen ask WeMeetCoreService to check its
 * connection.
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

public class AbstractMyActivity extends AbstractActivity {
	/**
	 * Created in onCreate, registered in onResume and unregistered in onPause, so only the resumed
	 * screen receives these broadcasts.
	 */
	protected BroadcastReceiver eventReceiver;
	/**
	 * Only the conflict dialog's task is stored here, and onPause cancels it.
	 */
	protected LogoutTask reloginTask;
	protected AlertDialog conflictDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Notify broadcasts carry a serialized Broadcast under "notify", which is passed to
		// onBroadcastNotify for subclasses to override; the base version does nothing.
		eventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.logInfoTag(AbstractMyActivity.class.getName(), "-->receive broadcast:" + intent.getAction());
				if (intent.getAction().equals("com.lorvofen.wemeet.login.conflict")) {
					showLoginConflictDialog();
				} else if (intent.getAction().equals("com.lorvofen.wemeet.login.error")) {
					showReloginDialog(3);
				} else if (intent.getAction().equals("com.lorvofen.wemeet.msg.notify")) {
					Broadcast b = (Broadcast) intent.getSerializableExtra("notify");
					onBroadcastNotify(b);
				}
			}
		};
	}

	protected void onBroadcastNotify(Broadcast b) {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is printed, so onPause always completes.
		try {
			unregisterReceiver(eventReceiver);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		if (reloginTask != null) {
			reloginTask.cancel(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		markReconnectNeeded();
	}

	@Override
	protected void onStart() {
		super.onStart();
		reconnectService();
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorvofen.wemeet.login.conflict");
		filter.addAction("com.lorvofen.wemeet.login.error");
		filter.addAction("com.lorvofen.wemeet.msg.notify");
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out; older
		// versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(eventReceiver, filter);
		}

		// Status 2 shows the conflict dialog, 0 and 3 show the relogin dialog with that same
		// status, no user counts as 0, and any other status shows nothing. This runs on every
		// resume.
		if (application.getLoginUser() != null) {
			if (application.getLoginUser().getLoginStatus() == 2) {
				showLoginConflictDialog();
			} else if (application.getLoginUser().getLoginStatus() == 0) {
				showReloginDialog(0);
			} else if (application.getLoginUser().getLoginStatus() == 3) {
				showReloginDialog(3);
			}
		} else {
			showReloginDialog(0);
		}
	}

	/**
	 * Static, so it is shared by all screens of this family: one screen sets it when stopped while
	 * unfocused, and the next screen to start consumes it.
	 */
	protected static boolean needsReconnect = false;

	/**
	 * 与IM服务保持连接
	 */
	protected void reconnectService() {
		// The flag is cleared before the service starts, so several onStart calls send only one
		// check request.
		if (needsReconnect) {
			needsReconnect = false;
			Intent intent = new Intent(AbstractMyActivity.this, WeMeetCoreService.class);
			intent.setAction("com.lorvofen.wemeet.service.msg.checkconnect");
			startService(intent);
		}
	}

	/**
     * 需要与IM服务保持连接
	 */
	protected void markReconnectNeeded() {
		// Example: pressing Home removes focus, so windowFocused is false at onStop and a
		// reconnect is marked. If another screen of this family has already taken focus when the
		// previous one stops, the flag is true and nothing is marked.
		if (!windowFocused) {
			needsReconnect = true;
		}
	}

	protected static boolean windowFocused = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus after a back press counts as staying focused, so closing a screen with back
		// does not mark a reconnect; the back flag is consumed here.
		windowFocused = hasFocus;
		if (backKeyPressed && !hasFocus) {
			backKeyPressed = false;
			windowFocused = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	protected static boolean backKeyPressed = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Set on any back key down and left set until the next loss of focus consumes it.
			backKeyPressed = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 显示登录冲突对话框
	 */
	protected void showLoginConflictDialog() {
		// The status is saved through application.login before the dialog appears, so later
		// resumes see status 2 and show the dialog again until logout.
		if (application.getLoginUser() != null) {
			User loginUser = application.getLoginUser();
			loginUser.setLogin_status(2);
			application.login(loginUser);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.meet_login_out_notice));
		builder.setMessage(getString(R.string.meet_repeat_login_tip));
		builder.setNegativeButton(getString(R.string.meet_again_login), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any earlier task is cancelled, so only one logout from this dialog is tracked.
				if (reloginTask != null) {
					reloginTask.cancel(true);
				}
				reloginTask = new LogoutTask(AbstractMyActivity.this);
				reloginTask.execute();
			}
		});

		// Shared with showReloginDialog, so at most one session dialog is on screen; the old one
		// is dismissed before the field is replaced.
		if (conflictDialog != null && conflictDialog.isShowing()) {
			conflictDialog.dismiss();
		}
		conflictDialog = builder.create();
		conflictDialog.setCanceledOnTouchOutside(false);
		conflictDialog.setCancelable(false);
		if (!this.isFinishing() && !conflictDialog.isShowing()) {
			conflictDialog.show();

			// set divider color and title text color
			setDialogDividerColor(conflictDialog, Color.parseColor("#f18e1d"));

			// Same reflection as the upgrade dialog: the title is colored through the private
			// mAlert and mTitleView fields, and a missing field leaves the default color.
			Field mAlert;
			try {
				mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				// get AlertController object
				Object mAlertController = mAlert.get(conflictDialog);
				Field mTitleViewField = mAlertController.getClass().getDeclaredField("mTitleView");
				mTitleViewField.setAccessible(true);
				TextView mTitleView = (TextView) mTitleViewField.get(mAlertController);
				mTitleView.setTextColor(Color.parseColor("#f18e1d"));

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
	 * 显示重新登录对话框
	 *
	 * @param status
	 *            重新登录的状态标识：掉线/错误
	 */
	protected void showReloginDialog(int status) {
		if (application.getLoginUser() != null) {
			User loginUser = application.getLoginUser();
			loginUser.setLogin_status(status);
			application.login(loginUser);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.meet_login_out_notice));
		builder.setMessage(getString(R.string.meet_relogin_tip));
		builder.setNegativeButton(getString(R.string.meet_again_login), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This task is not stored in reloginTask, so onPause does not cancel it.
				new LogoutTask(AbstractMyActivity.this).execute();
			}
		});

		if (conflictDialog != null && conflictDialog.isShowing()) {
			conflictDialog.dismiss();
		}
		conflictDialog = builder.create();
		conflictDialog.setCanceledOnTouchOutside(false);
		conflictDialog.setCancelable(false);
		if (!this.isFinishing() && !conflictDialog.isShowing()) {
			conflictDialog.show();

			// set divider color and title text color
			setDialogDividerColor(conflictDialog, Color.parseColor("#f18e1d"));

			Field mAlert;
			try {
				mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				// get AlertController object
				Object mAlertController = mAlert.get(conflictDialog);
				Field mTitleViewField = mAlertController.getClass().getDeclaredField("mTitleView");
				mTitleViewField.setAccessible(true);
				TextView mTitleView = (TextView) mTitleViewField.get(mAlertController);
				mTitleView.setTextColor(Color.parseColor("#f18e1d"));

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
	 * Shows a progress message on start and yields a Response carrying a boolean "result" param.
	 */
	protected class LogoutTask extends RequestDialogTask {

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		public LogoutTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_logout_loading));
			setShowOnStart(true);
		}

		@Override
		protected Response createEmptyResponse() {
			// Stays false when no user is logged in, so the response reports failure. The service
			// is stopped only when markLoggedOut succeeds.
			boolean result = false;
			if (application.getLoginUser() != null) {
				result = application.markLoggedOut();
				if (result) {
					Intent intent = new Intent(AbstractMyActivity.this, WeMeetCoreService.class);
					intent.setAction("com.lorvofen.wemeet.service.msg");
					stopService(intent);
				}
			}
			return new Response.Builder().getResponse().addParam("result", result);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			boolean result = response.getBooleanParam("result");
			// On failure a toast is shown and the screen and dialog stay as they were, so the user
			// can press the button again.
			if (!result) {
				CachedToast.makeText(AbstractMyActivity.this, getString(R.string.meet_not_longout), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (conflictDialog != null) {
				conflictDialog.dismiss();
			}

			// The FacehubApi session is closed only when it holds a non-empty user id.
			String loginUserId = FacehubApi.getApi().getUser().getUserId();
			if (loginUserId != null && !loginUserId.equals("")) {
				FacehubApi.getApi().exitViews();
				FacehubApi.getApi().logout();
			}

			// finishAll closes every screen added to the stack in onCreate. The login screen then
			// starts with CLEAR_TOP, and this activity finishes.
			application.getActivityStack().finishAll();
			Intent intent = new Intent(AbstractMyActivity.this, UserLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

			finish();
		}
	}

}
