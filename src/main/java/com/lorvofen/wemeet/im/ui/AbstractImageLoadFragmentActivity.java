/*
 * Fragment-activity counterpart that stops all pending image loads when the screen is destroyed.
 */
package com.lorvofen.wemeet.im.ui;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AbstractImageLoadFragmentActivity extends AbstractMyFragmentActivity{
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstance().stop();
	}
	
}
