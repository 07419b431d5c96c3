/*
 * Gives support FragmentActivity screens the same base as AbstractActivity. onCreate registers the
 * screen with the activity manager and wires the back title view when the layout has one. It posts
 * a FragmentDelayedInitRunnable after 500 ms, and pause and resume are reported to the analytics
 * agent. Here the title setters and the divider colouring check for null, so they do nothing when
 * their view is absent.
 */
package com.lorvofen.wemeet.controller;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.umeng.analytics.MobclickAgent;

public class AbstractFragmentActivity extends FragmentActivity {

	public WeMeetApplication application;

	protected TextView titleView;

	Dialog dialog = null;

	Handler handler = new FragmentActivityHandler(this);

	public void setTitleText(int resId) {

		// A layout without the title view leaves titleView null, and the title text is then
		// skipped without error.
		if (titleView != null) {
			titleView.setText(resId);
		}
	}

	/**
	 * Does nothing if the dialog has no view named android:id/titleDivider.
	 */
	protected void setDividerColor(Dialog dialog, int color) {
		View divider = dialog.findViewById(dialog.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null));
		if (divider != null) {
			divider.setBackgroundColor(color);
		}
	}

	public void setTitleText(String value) {
		if (titleView != null) {
			titleView.setText(value);
		}
	}

	// //////////////////////////////////////////////////////////////
	// Android Lifecycle
	// //////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (WeMeetApplication) getApplicationContext();
		application.getActivityManager().addActivity(this);

		titleView = (TextView) findViewById(R.id.wowo_about_back);
		if (titleView != null) {
			titleView.setOnClickListener(new FragmentBackClickListener(this));
			titleView.setOnTouchListener(new FragmentBackTouchListener(this));
		}

		handler.postDelayed(new FragmentDelayedInitRunnable(this), 500);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// peekDecorView returns null before the window's decor exists; in that case, or when there
		// is no window token, the touch is reported as not handled.
		View view = getWindow().peekDecorView();
		if (view != null && view.getWindowToken() != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			return inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		return false;
	}

}
