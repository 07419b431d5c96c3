/*
 * Launch screen that stores a device id in the application if none exists yet, then starts
 * LaunchTask with no requests. openMain and openLogin each start their screen with flag 67108864
 * and finish this one, so the launch screen does not stay behind it.
 */
package com.lorvofen.wemeet.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.DateUtils;

public class LaunchActivity extends Activity
{
  private LaunchTask launchTask;
  WeMeetApplication app = null;
  static Handler handler = new Handler();

  final void openMain()
  {
    Intent intent = new Intent(this, MainActivity.class);
    intent.setFlags(67108864);
    startActivity(intent);
    finish();
  }
  final void openLogin() {
	    Intent intent = new Intent(this, UserLoginActivity.class);
	    intent.setFlags(67108864);
	    startActivity(intent);
	    finish();
	  }
  	//确保存在deviceid
	public void ensureDeviceId() {
	    String deviceId = this.app.getDeviceId();
	    if ((deviceId == null) || (deviceId.equals("")))
	    {
	      String postfix = DateUtils.generateDeviceId(this);
	      this.app.setDeviceId(postfix);
	    }
	  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.layout_launch);
    this.app = ((WeMeetApplication)getApplication());
    this.app.setCurrentActivity(this);
    ensureDeviceId();
    this.launchTask = new LaunchTask(this, this);
    this.launchTask.execute(new Request[0]);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Key code 4 is consumed here, so pressing it on this screen does nothing. All other keys get
    // the default handling.
    return (keyCode == 4) ? true : super.onKeyDown(keyCode, event);
  }

  protected void onPause() {
    super.onPause();
  }

  protected void onResume() {
    super.onResume();
  }
}
