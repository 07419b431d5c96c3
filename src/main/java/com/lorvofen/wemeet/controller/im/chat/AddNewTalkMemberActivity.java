/*
 * Hosts a single TalkMemberFragment as the screen's content.
 */
package com.lorvofen.wemeet.controller.im.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;

public class AddNewTalkMemberActivity extends AbstractMyFragmentActivity {

	
	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        FragmentManager fm = getSupportFragmentManager();
	        Fragment fragment = fm.findFragmentById(android.R.id.content);
	        // After recreation the FragmentManager restores the fragment, so adding only when none
	        // exists avoids a second copy.
	        if(fragment == null) {
	          
	            fragment = new TalkMemberFragment();
	            fm.beginTransaction()
	                    .add(android.R.id.content, fragment)
	                    .commit();
	        }
	    }
}
