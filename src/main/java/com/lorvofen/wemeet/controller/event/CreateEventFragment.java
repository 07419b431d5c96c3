/*
 * Selects events whose uid is mine, latest start first, with ties broken by higher event id first.
 */
package com.lorvofen.wemeet.controller.event;

import com.lorvofen.wemeet.R;

/**
 * The events I created.
 */
public class CreateEventFragment extends EventListFragment {

	@Override
	String eventQuery() {
		return "SELECT * FROM wowo_event WHERE uid = ? ORDER BY start_time DESC, event_id DESC";
	}

	@Override
	int emptyText() {
		return R.string.meet_empty_create_event;
	}
}
