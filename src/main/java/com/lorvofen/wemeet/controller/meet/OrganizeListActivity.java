package com.lorvofen.wemeet.controller.meet;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;

/**
 * Hosts OrganizeListFragment as the whole content view.
 */
public class OrganizeListActivity extends AbstractMyFragmentActivity {
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        FragmentManager localFragmentManager = getSupportFragmentManager();
        // Skip adding the fragment when it is restored after recreation, so it is never added
        // twice.
        if (localFragmentManager.findFragmentById(android.R.id.content) == null) {
            OrganizeListFragment localOrganizeListFragment = new OrganizeListFragment();
            localFragmentManager.beginTransaction().add(android.R.id.content, localOrganizeListFragment).commit();
        }
    }
}
