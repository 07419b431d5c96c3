/*
 * Adds to AbstractFragmentActivity the same login-state handling the plain base gets, using
 * fragment-side receiver, listener and task types. The receiver is created in onCreate, registered
 * for three app actions in onResume and unregistered in onPause, where any FragmentConnectTask is
 * also cancelled. After registering, onResume maps the current user's status to a dialog: status 2
 * opens the repeat-login prompt, status 0 or 3 opens the relogin prompt, and with no user the
 * relogin prompt opens with status 0. Both prompts store the status on the user and replace any
 * prompt already showing.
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

public class AbstractMyFragmentActivity extends AbstractFragmentActivity {

	protected AlertDialog loginDialog;
	protected BroadcastReceiver loginReceiver;
	protected FragmentConnectTask connectTask;

	/**
	 * Status 2 is saved on the user before the prompt is built, so resuming any screen of this
	 * kind opens the prompt again until the status changes.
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
				new FragmentRepeatLoginListener(this));
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
		loginDialog = builder.create();

		loginDialog.setCanceledOnTouchOutside(false);
		loginDialog.setCancelable(false);
		// The prompt is skipped while the activity is finishing. Once it is shown, the divider is
		// tinted through setDividerColor, which here tolerates a missing divider. The title colour
		// is set by reading AlertDialog's private mAlert and its mTitleView by reflection; if
		// either field is missing or inaccessible, the stack trace is printed and the title keeps
		// its default colour.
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

	protected void onBroadcast(Broadcast message) {

	}

	/**
	 * The same prompt flow, but it stores the passed status and uses the relogin message with
	 * FragmentReloginListener.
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
				new FragmentReloginListener(this));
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
		loginReceiver = new FragmentLoginConflictReceiver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances the registerReceiver call in onResume, so the receiver is active only between
		// resume and pause.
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
		// On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, which keeps
		// broadcasts from other apps out; earlier releases lack that flag.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(loginReceiver, filter);
		}
		// Only statuses 0, 2 and 3 open a prompt; any other value leaves the screen without one.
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
