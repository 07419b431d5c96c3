/*
 * Adds login-state handling to AbstractActivity. onCreate creates a LoginConflictReceiver, and
 * onResume registers it for the login conflict, login error and message notify actions before
 * checking the current user's login status. onPause unregisters it and cancels any connectTask.
 * Status 2 opens the repeat-login dialog, status 0 or 3 opens the relogin dialog, and a missing
 * user opens the relogin dialog with 0.
 */
package com.lorvofen.wemeet.controller;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.entity.chat.Broadcast;

import java.lang.reflect.Field;

public class AbstractMyActivity extends AbstractActivity {

	protected AlertDialog loginDialog;
	protected BroadcastReceiver loginReceiver;
	protected ConnectTask connectTask;

	/**
	 * Empty by default; subclasses override it to act on a Broadcast.
	 */
	protected void onBroadcast(Broadcast message) {

	}

	/**
	 * Writes status 2 back to the current user, so every later onResume shows this dialog again
	 * until the status changes. Any dialog already showing is dismissed and replaced, and the new
	 * one can be closed only through its button.
	 */
	protected void showRepeatLoginDialog() {
		if (application.getCurrentUser() != null) {
			User user = application.getCurrentUser();
			user.setLogin_status(2);
			application.setCurrentUser(user);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.wowo_login_out_notice));
		builder.setMessage(getString(R.string.wowo_repeat_login_tip));
		builder.setNegativeButton(getString(R.string.wowo_again_login),
				new RepeatLoginListener(this));
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
		loginDialog = builder.create();

		loginDialog.setCanceledOnTouchOutside(false);
		loginDialog.setCancelable(false);
		// The dialog is shown only while the activity is not finishing. The title divider and
		// title text are then recoloured; the title view is reached by reflection through the
		// private mAlert controller's mTitleView field. A missing or inaccessible field only
		// prints a stack trace and leaves the default colour.
		if (!isFinishing() && !loginDialog.isShowing()) {
			loginDialog.show();
			setDividerColor(loginDialog, Color.parseColor("#f18e1d"));
			try {
				Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				Object mAlertController = mAlert.get(loginDialog);
				Field mTitle = mAlertController.getClass().getDeclaredField(
						"mTitleView");
				mTitle.setAccessible(true);
				TextView mTitleView = (TextView) mTitle.get(mAlertController);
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
	 * Follows the same flow as showRepeatLoginDialog, but stores the given status (0 or 3 from
	 * onResume) and uses the relogin message and ReloginListener.
	 */
	protected void showReloginDialog(int loginStatus) {
		if (application.getCurrentUser() != null) {
			User user = application.getCurrentUser();
			user.setLogin_status(loginStatus);
			application.setCurrentUser(user);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.wowo_login_out_notice));
		builder.setMessage(getString(R.string.wowo_relogin_tip));
		builder.setNegativeButton(getString(R.string.wowo_again_login),
				new ReloginListener(this));
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
		loginDialog = builder.create();
		loginDialog.setCanceledOnTouchOutside(false);
		loginDialog.setCancelable(false);
		if (!isFinishing() && !loginDialog.isShowing()) {
			loginDialog.show();
			setDividerColor(loginDialog, Color.parseColor("#f18e1d"));
			try {
				Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				Object mAlertController = mAlert.get(loginDialog);
				Field mTitle = mAlertController.getClass().getDeclaredField(
						"mTitleView");
				mTitle.setAccessible(true);
				TextView mTitleView = (TextView) mTitle.get(mAlertController);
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

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginReceiver = new LoginConflictReceiver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the registration made in onResume, so the receiver listens only while the screen
		// is in the foreground.
		unregisterReceiver(loginReceiver);
		if (connectTask != null) {
			connectTask.cancel(true);
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorvofen.wemeet.login.conflict");
		filter.addAction("com.lorvofen.wemeet.login.error");
		filter.addAction("com.lorvofen.wemeet.msg.notify");

		// From API 33 the receiver is registered as not exported, so other apps cannot deliver
		// these actions to it; older releases use the two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(loginReceiver, filter);
		}
		// A status outside 0, 2 and 3 shows no dialog; for example, a user with status 1 passes
		// through untouched.
		if (application.getCurrentUser() != null) {
			if (application.getCurrentUser().getLoginStatus() == 2) {
				showRepeatLoginDialog();
			} else if (application.getCurrentUser().getLoginStatus() == 0) {
				showReloginDialog(0);
			} else if (application.getCurrentUser().getLoginStatus() == 3) {
				showReloginDialog(3);
			}
		} else {
			showReloginDialog(0);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
