package com.lorvofen.wemeet.controller.event;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

/**
 * The letter bar beside the event invite screens' lists: the letter under the finger scrolls the
 * list to that letter's header and shows it large while the bar is touched.
 */
class LetterIndexTouchListener implements OnTouchListener {

	private final ListView list;
	private final LinearLayout bar;
	private final TextView hint;
	/** Letter -> header index in the rows plus one, as the screens record it. */
	private final Map letterPositions;

	LetterIndexTouchListener(ListView list, LinearLayout bar, TextView hint, Map letterPositions) {
		this.list = list;
		this.bar = bar;
		this.hint = hint;
		this.letterPositions = letterPositions;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int y = (int) event.getY();
		for (int i = 0; i < bar.getChildCount(); i++) {
			View letterView = bar.getChildAt(i);
			// A touch between letters or outside every letter matches nothing and leaves the list
			// where it is.
			if (letterView.getTop() <= y && letterView.getBottom() >= y) {
				Object letter = letterView.getTag();
				Integer position = (Integer) letterPositions.get(letter);
				if (position != null) {
					// The stored position is one more than the row index, hence the minus one;
					// list header views come before the rows. E.g. stored 5 with one header view
					// selects list position 5.
					list.setSelectionFromTop(position.intValue() - 1 + list.getHeaderViewsCount(), 0);
					hint.setText((CharSequence) letter);
					hint.setVisibility(View.VISIBLE);
				}
				// Only the first letter view under the finger counts.
				break;
			}
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			bar.setBackgroundColor(Color.parseColor("#606060"));
			break;
		case MotionEvent.ACTION_UP:
			bar.setBackgroundColor(Color.parseColor("#00ffffff"));
			hint.setVisibility(View.INVISIBLE);
			break;
		}
		// Returning true keeps the move and up events of the gesture coming to this listener.
		return true;
	}
}
