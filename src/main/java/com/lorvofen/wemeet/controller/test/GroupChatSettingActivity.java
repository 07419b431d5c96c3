/*
 * Test screen that shows the group system-message item layout as its whole content view, then runs
 * AbstractActivity's onCreate.
 */
package com.lorvofen.wemeet.controller.test;

import android.os.Bundle;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractActivity;

public class GroupChatSettingActivity extends AbstractActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.layout_group_systemmessages_item);
		
		super.onCreate(savedInstanceState);
	}
	
}
