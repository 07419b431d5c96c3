/*
 * Shows three notification switches for new messages, sound and vibration. Each change is saved as
 * a "1" or "0" global preference of type 0 for the logged-in user. The switches are registered
 * with ids 0, 1 and 2, and onSwitchChanged keeps them consistent, with the message switch acting
 * as a master over the other two. onCreate reads the stored values back to set the starting
 * positions.
 */
package com.lorvofen.wemeet.controller;

import android.os.Bundle;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.widget.SlipButton;
import com.lorvofen.wemeet.widget.SlipListener;

import java.util.Map;

public class PushNotificationActivity extends AbstractMyActivity implements
		SlipListener {

	  private SlipButton messageSwitch;
	  private SlipButton soundSwitch;
	  private SlipButton shakeSwitch;
	  /**
	   * Preferences of type 0 for the logged-in user, keyed by names such as set_new_msg, with
	   * string values.
	   */
	  private Map userSettings;

	  /**
	   * Turning 0 on saves all three keys as "1" and checks both other switches. Turning 1 or 2 on
	   * saves its own key plus set_new_msg as "1" and checks the message switch. Turning 0 off
	   * saves all three as "0" and unchecks the others, while turning 1 or 2 off saves only its
	   * own key.
	   */
	  public void onSwitchChanged(int id, boolean checked)
	  {
	    if (checked)
	      switch (id) {
	      case 0:
	    	this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_new_msg","1", 0);
	        this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_sound_msg", "1", 0);
	        this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_vibrator_msg", "1", 0);
	        this.soundSwitch.setChecked(true);
	        this.shakeSwitch.setChecked(true);
	        break;
	      case 1:
	    	  this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_new_msg","1", 0);
	    	  this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_sound_msg", "1", 0);
	          this.messageSwitch.setChecked(true);
	          break;
	      case 2:
	    	  this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_new_msg","1", 0);
	    	  this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_vibrator_msg", "1", 0);
	        this.messageSwitch.setChecked(true);
	        break;
	      }
	    else
	      switch (id) {
	      case 0:
	    	this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_new_msg","0", 0);
	    	this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_sound_msg","0", 0);
		  	this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_vibrator_msg", "0", 0);
	        this.soundSwitch.setChecked(false);
	        this.shakeSwitch.setChecked(false);
	        break;
	      case 1:
	    	  this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_sound_msg", "0", 0);
	        break;
	      case 2:
	    	  this.application.getCoreClient().getNotifyStore().saveGlobalPref(this.application.getLoginUser().getUid(), "set_vibrator_msg", "0", 0);
	        break;
	      }
	  }
	  
	  protected void onCreate(Bundle savedInstanceState)
	  {
	    super.setContentView(R.layout.activity_push_notification);
	    super.onCreate(savedInstanceState);
	    setTitleText(getString(R.string.notifiction_title));
	    this.messageSwitch = ((SlipButton)findViewById(R.id.set_message));
	    this.soundSwitch = ((SlipButton)findViewById(R.id.set_sound));
	    this.shakeSwitch = ((SlipButton)findViewById(R.id.set_shake));
	    // Every switch starts on, so a key missing from the stored map, or a null map, leaves that
	    // switch on.
	    boolean msgIsOpen=true;
	    boolean soundIsOpen=true;
	    boolean shakeIsOpen=true;
	    this.userSettings = this.application.getCoreClient().getNotifyStore().loadPrefsByType(this.application.getLoginUser().getUid(), 0);
	    if(this.userSettings != null && this.userSettings.get("set_new_msg")!=null){
	    	// Any nonzero integer counts as on: "0" gives false, while "1" or "2" gives true.
	    	msgIsOpen = Integer.valueOf((String)this.userSettings.get("set_new_msg")).intValue()==0?false:true;
	    }
	    if(this.userSettings != null && this.userSettings.get("set_sound_msg")!=null){
	    	soundIsOpen = Integer.valueOf((String)this.userSettings.get("set_sound_msg")).intValue()==0?false:true;
	    }
	    if(this.userSettings != null && this.userSettings.get("set_vibrator_msg")!=null){
	    	shakeIsOpen = Integer.valueOf((String)this.userSettings.get("set_vibrator_msg")).intValue()==0?false:true;
	    }
	    // The ids given here are the ones the cases in onSwitchChanged match.
	    this.messageSwitch.setListener(0, this);
	    this.soundSwitch.setListener(1, this);
	    this.shakeSwitch.setListener(2, this);
	    this.messageSwitch.setChecked(msgIsOpen);
	    // With the message switch off, sound and vibration are shown off whatever is stored. For
	    // example, set_new_msg "0" with set_sound_msg "1" still shows sound unchecked.
	    if(msgIsOpen){
	    	this.soundSwitch.setChecked(soundIsOpen);
	    	this.shakeSwitch.setChecked(shakeIsOpen);
	    }else{
	    	this.soundSwitch.setChecked(false);
	    	this.shakeSwitch.setChecked(false);
	    }
	  }
}
