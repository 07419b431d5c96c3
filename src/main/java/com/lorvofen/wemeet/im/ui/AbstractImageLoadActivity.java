package com.lorvofen.wemeet.im.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AbstractImageLoadActivity extends AbstractMyActivity {
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only this screen's image loads are cancelled: the loader is shared, and the screen
		// opened next may have queued its own loads already.
		cancelDisplayTasks(getWindow().getDecorView());
	}

	/** Cancels the image loads bound for the image views in the given view's tree. */
	public static void cancelDisplayTasks(View view) {
		if (view instanceof ImageView) {
			ImageLoader.getInstance().cancelDisplayTask((ImageView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				cancelDisplayTasks(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
