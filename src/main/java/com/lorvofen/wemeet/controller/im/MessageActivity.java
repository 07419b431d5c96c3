/*
 * Hosts the message list as a single MessageFragment placed in the content view.
 */
package com.lorvofen.wemeet.controller.im;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lorvofen.wemeet.base.ui.MessageFragment;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;

public class MessageActivity extends AbstractMyFragmentActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager mFragmentManager = getSupportFragmentManager();

		Fragment fragment = mFragmentManager.findFragmentById(android.R.id.content);

		// A fragment restored after recreation is reused, so a new one is added only when none is
		// found.
		if(fragment == null) {
			fragment = new MessageFragment();
			mFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
