/*
 * A ListView with a pull-down header. The header is inflated, measured and hidden by a negative
 * top padding equal to its height, then revealed as the user drags down from the top. onTouchEvent
 * sets canPull and startY on down and uses them on move, switching state between idle and ready as
 * the padding crosses zero. On release it either calls the refresh listener or hides the header
 * again.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;

public class PullListView extends ListView {
	private final int stateIdle = 0;
	private final int stateReady = 1;
	private int state;

	private View headerView;
	private TextView statusText;

	private int startY;
	private int headerHeight;

	private boolean canPull;

	private RefreshListener refreshListener;

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		state = stateIdle;
		initHeader();
	}

	private void initHeader() {
		headerView = View.inflate(getContext(),
				R.layout.meet_burn_camera_header, null);
		statusText = (TextView) headerView.findViewById(R.id.tv);

		// Zero specs are UNSPECIFIED, so the header reports its natural height before any layout;
		// that height sets the hiding padding.
		headerView.measure(0, 0);
		headerHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(headerView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			canPull = isAtTop();
			startY = (int) ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			if (canPull) {
				int curY = (int) ev.getY();
				// The header follows at half the finger distance. With a 100 px header, a 150 px
				// drag gives 75 - 100 = -25 (idle); a 260 px drag gives 130 - 100 = 30 (ready).
				int padding = (curY - startY) / 2 + (-headerHeight);
				// Moves that would push the padding to -headerHeight or below are ignored, so
				// dragging upward never hides the header further.
				if ((-headerHeight < padding)) {
					if (padding > 0 && state == stateIdle) {
						state = stateReady;
					} else if (padding < 0 && state == stateReady) {
						state = stateIdle;
					}
					headerView.setPadding(0, padding, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// In the ready state the padding is left as dragged, and nothing here resets it.
			if (state == stateReady) {
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == stateIdle) {
				headerView.setPadding(0, -headerHeight, 0, 0);
			}
			break;
		}

		return super.onTouchEvent(ev);
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	private boolean isAtTop() {
		boolean ret = true;

		if (getCount() == 0) {
			// An empty list counts as being at the top.
		} else if (getFirstVisiblePosition() == 0) {
			// A first row whose top sits above the list's top padding means the list is partly
			// scrolled.
			if (getChildAt(0).getTop() < getPaddingTop()) {
				ret = false;
			}
		} else {
			ret = false;
		}

		return ret;
	}

	public interface RefreshListener {

		public void onRefresh();

	}
}
