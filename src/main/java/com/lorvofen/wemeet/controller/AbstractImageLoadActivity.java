package com.lorvofen.wemeet.controller;

public class AbstractImageLoadActivity extends AbstractMyActivity {

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Runs on every onDestroy through the image loader library's singleton, which is shared:
		// only this screen's image loads are cancelled, as the screen opened next may have queued
		// its own loads already.
		com.lorvofen.wemeet.im.ui.AbstractImageLoadActivity.cancelDisplayTasks(getWindow().getDecorView());

	}
}
