/*
 * After the base teardown, onDestroy cancels the pending image display tasks tied to this screen's
 * decor view.
 */
package com.lorvofen.wemeet.controller;

public class AbstractImageLoadFragmentActivity extends
		AbstractMyFragmentActivity {
	@Override
	protected void onDestroy() {
		super.onDestroy();

		com.lorvofen.wemeet.im.ui.AbstractImageLoadActivity.cancelDisplayTasks(getWindow().getDecorView());

	}

}
