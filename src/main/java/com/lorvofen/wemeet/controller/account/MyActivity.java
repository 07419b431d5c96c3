/*
 * Hosts AccountInfoFragment in the content view. It adds the fragment only when the fragment
 * manager has none there, so a fragment restored after re-creation is not joined by a second copy.
 */
package com.lorvofen.wemeet.controller.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * 我的
 */
public class MyActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new AccountInfoFragment();
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

}
