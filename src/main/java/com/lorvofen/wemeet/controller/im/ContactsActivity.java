/*
 * Hosts ContactsFragment in the root content view, adding it only when no fragment is there yet,
 * so a restored activity does not get a second copy.
 */
package com.lorvofen.wemeet.controller.im;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;

/**
 * 通讯录列表
 */
public class ContactsActivity extends AbstractMyFragmentActivity{

    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.findFragmentById(android.R.id.content)==null) {
            ContactsFragment contactsFragment = new ContactsFragment();
            fragmentManager.beginTransaction().add(android.R.id.content, contactsFragment).commit();
        }
    }
}
