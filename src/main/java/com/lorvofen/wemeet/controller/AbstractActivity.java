/*
 * Base activity for plain screens. onCreate registers the screen with the application's activity
 * manager and, when the layout has the view with id wowo_about_back, wires it to click and touch
 * listeners. It also posts a DelayedInitRunnable to run 500 ms later. Pause and resume are
 * reported to the Umeng analytics agent, and a touch the screen does not handle hides the soft
 * keyboard. Subclasses set their layout before calling this onCreate, otherwise titleView stays
 * null.
 */
package com.lorvofen.wemeet.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.umeng.analytics.MobclickAgent;

public class AbstractActivity extends Activity {

	public WeMeetApplication application;

	protected TextView titleView;

	Dialog dialog = null;

	Handler handler = new ActivityHandler(this);

	/**
	 * Both setTitleText overloads need a non-null titleView, so they work only after onCreate, on
	 * a layout that contains the back title view.
	 */
	public void setTitleText(int resId) {
		titleView.setText(resId);
	}

	public void setTitleText(String value) {
		titleView.setText(value);
	}

	/**
	 * Returns false without calling the input manager when the view is missing or has no window
	 * token, since the keyboard is hidden by that token.
	 */
	public boolean hideKeyboard(View view) {
		if (view == null || view.getWindowToken() == null)
			return false;
		InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		return inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	protected void setDividerColor(Dialog dialog, int color) {
		View divider = dialog.findViewById(dialog.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null));
		divider.setBackgroundColor(color);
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
			titleView.setOnClickListener(new TitleBackClickListener(this));
			titleView.setOnTouchListener(new BackTouchListener(this));
		}

		handler.postDelayed(new DelayedInitRunnable(this), 500);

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
		return hideKeyboard(getWindow().peekDecorView());
	}

}
