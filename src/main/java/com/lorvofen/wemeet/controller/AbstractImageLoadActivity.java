package com.lorvofen.wemeet.controller;

public class AbstractImageLoadActivity extends AbstractMyActivity {

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Runs on every onDestroy through the image loader library's singleton.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().stop();

	}
}
