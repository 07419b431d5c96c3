/*
 * Hosts FamilyListFragment as the whole content of the activity, adding it only when no fragment
 * already fills the content area.
 */
package com.lorvofen.wemeet.controller.meet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;

public class FamilyListActivity extends AbstractMyFragmentActivity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager mgr = this.getSupportFragmentManager();
        Fragment fragment = mgr.findFragmentById(android.R.id.content);
        // On recreation the fragment manager restores the earlier fragment in
        // android.R.id.content, so adding only when none is found avoids stacking a second copy.
        if (fragment == null) {
        	fragment = new FamilyListFragment();
            FragmentTransaction fragTran = mgr.beginTransaction();
            fragTran.add(android.R.id.content, fragment);
            fragTran.commit();
        }
	}

}
