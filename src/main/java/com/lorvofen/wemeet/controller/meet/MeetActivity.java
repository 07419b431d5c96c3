/*
 * Hosts a MeetMainFragment that fills the content view. onCreate adds it only when nothing
 * occupies android.R.id.content, so after a recreation the fragment the FragmentManager restored
 * is reused and no second one is stacked.
 */
package com.lorvofen.wemeet.controller.meet;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lorvofen.wemeet.base.ui.MeetMainFragment;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;

public class MeetActivity extends AbstractMyFragmentActivity {
    private MeetMainFragment meetFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            this.meetFragment = new MeetMainFragment();
            fragmentManager.beginTransaction().add(android.R.id.content, this.meetFragment).commit();
        }
    }
}
