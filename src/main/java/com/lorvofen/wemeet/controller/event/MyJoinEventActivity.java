/*
 * Shows JoinEventFragment as the whole content of this screen.
 */
package com.lorvofen.wemeet.controller.event;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;

public class MyJoinEventActivity extends AbstractMyFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		// On recreation the FragmentManager restores the fragment itself, so a new one is added
		// only the first time.
		if (fragment == null) {
			JoinEventFragment joinEventFragment = new JoinEventFragment();
			fm.beginTransaction().add(android.R.id.content, joinEventFragment)
					.commit();
		}
	}
}
