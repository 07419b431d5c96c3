package com.lorvofen.wemeet.im.ui;

public class AbstractImageLoadFragmentActivity extends AbstractMyFragmentActivity{
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only this screen's image loads are cancelled, as in AbstractImageLoadActivity.
		AbstractImageLoadActivity.cancelDisplayTasks(getWindow().getDecorView());
	}
	
}
