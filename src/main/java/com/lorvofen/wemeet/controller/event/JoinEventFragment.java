package com.lorvofen.wemeet.controller.event;

import com.lorvofen.wemeet.R;

/**
 * The events I joined (the event store links me to them).
 */
public class JoinEventFragment extends EventListFragment {

	@Override
	String eventQuery() {
		// The join keeps only events that wowo_event_rel links to me; a.* keeps wowo_event's
		// column layout for cursorToEvent.
		return "SELECT a.* FROM wowo_event AS a INNER JOIN wowo_event_rel AS b ON a.event_id = b.event_id"
				+ " WHERE b.uid = ? ORDER BY a.start_time DESC, a.event_id DESC";
	}

	@Override
	int emptyText() {
		return R.string.meet_empty_join_event;
	}
}
