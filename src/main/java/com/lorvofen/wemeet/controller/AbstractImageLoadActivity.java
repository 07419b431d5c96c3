package com.lorvofen.wemeet.controller;

public class AbstractImageLoadActivity extends AbstractMyActivity {

	@Override
	protected void onStop() {
		super.onStop();

		// Runs on every onStop through the image loader library's singleton.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().stop();

	}
}
