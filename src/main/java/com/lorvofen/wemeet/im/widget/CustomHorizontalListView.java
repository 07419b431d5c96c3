package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of adapter views that scrolls sideways (the story page's channel and recommendation
 * strips). The rows are rebuilt when the adapter's data changes, reusing the views already shown;
 * a tap on one reaches the item click listener with its position (the AdapterView argument is
 * null: this is no AdapterView).
 */
public class CustomHorizontalListView extends HorizontalScrollView {

	private final LinearLayout container;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;

	/**
	 * Both changed and invalidated rebuild the row from the adapter as it is now.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public CustomHorizontalListView(Context context) {
		this(context, null);
	}

	public CustomHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		// Wrap width lets the row grow wider than this view, which is what makes it scroll.
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void attachAdapter(ListAdapter adapter) {
		// Unregisters the old adapter so its data changes no longer rebuild this row.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		// Clears the old adapter's views so they are never handed to the new adapter as convert
		// views.
		container.removeAllViews();
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		populate();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	private void populate() {
		if (adapter == null) {
			container.removeAllViews();
			return;
		}
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// The child at the same index is offered back to the adapter for reuse.
			View old = i < container.getChildCount() ? container.getChildAt(i) : null;
			View view = adapter.getView(i, old, container);
			// A new view replaces the old one at the same index, so each child index always equals
			// its adapter position.
			if (view != old) {
				if (old != null) {
					container.removeViewAt(i);
				}
				container.addView(view, i);
			}
			final int position = i;
			// The listener is set again on every pass. It calls the adapter at tap time.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
					}
				}
			});
		}
		// When the count shrank, surplus views are dropped from the end.
		while (container.getChildCount() > count) {
			container.removeViewAt(container.getChildCount() - 1);
		}
	}
}
