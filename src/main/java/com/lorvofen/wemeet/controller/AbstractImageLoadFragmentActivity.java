package com.lorvofen.wemeet.controller;

public class AbstractImageLoadFragmentActivity extends
		AbstractMyFragmentActivity {
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Same image loader call as AbstractImageLoadActivity, for fragment screens.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().stop();

	}

}
