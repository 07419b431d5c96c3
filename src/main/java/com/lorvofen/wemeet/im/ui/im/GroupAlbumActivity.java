/*
 * Shows a group's chat messages as an album split into month sections, or an empty-state image
 * when there are none. The group id comes from the intent, and the group is read from the core
 * client in onStart. Each onResume reloads messages in ascending order, buckets them by month
 * label, builds a list of title/data maps and sets a new GroupAlbumAdapter. onDestroy detaches the
 * adapter from the list.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This activity shows the group album, with the pictures grouped by month.
 */
public class GroupAlbumActivity extends AbstractMyActivity {

	/**
	 * Group id from the intent extra; a value of zero or less finishes the activity.
	 */
	private long groupId;
	private Group group;
	private ListView listView;
	private ImageView emptyPicture;
	private GroupAlbumAdapter adapter;

	/** The album items */
	private ArrayList<HashMap<String, Object>> albumItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_chat_activity_bubble_picture);
		super.onCreate(savedInstanceState);
		emptyPicture = (ImageView) findViewById(R.id.wowo_no_picture);
		groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0L);
		if(groupId <= 0L){
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Looked up again on every start.
		group = application.getCoreClient().getGroupDao().getGroup(groupId);
		if (group == null) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume shows messages stored since the last resume, and a fresh
		// adapter is set each time.
		loadAlbumItems();
		showAlbum();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Show the album.
	 */
	private void showAlbum() {
		listView = (ListView) findViewById(R.id.listView);
		// With no sections the empty image shows and the list's adapter is left as it was.
		if (albumItems.size() == 0) {
			emptyPicture.setVisibility(View.VISIBLE);
		} else {
			emptyPicture.setVisibility(View.GONE);
			adapter = new GroupAlbumAdapter(groupId, albumItems, this);
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (listView != null) {
			// Detaches the adapter so the list no longer holds it.
			listView.setAdapter(null);
		}
	}

	/**
	 * Load the album items.
	 */
	private void loadAlbumItems() {
		// Group type 0 gets one title string and every other type gets the other.
		setTitleResource(group.getType() == 0 ? R.string.meet_chat_family_photo : R.string.meet_chat_organize_photo);
		setTitleColor(R.drawable.text_back_selector_green);
		setBackButtonIcon(R.drawable.back_selector_green);

		// Messages for the logged-in user's chat with this group, in ascending order.
		List<AbstractMessage> messages = application.getCoreClient().getMessageDao()
				.getChatMessagesAsc(application.getLoginUser().getUid(), groupId);
		albumItems = new ArrayList<HashMap<String, Object>>();
		HashMap<String, ArrayList<AbstractMessage>> dateImageGroup = new LinkedHashMap<String, ArrayList<AbstractMessage>>();
		// group the messages by month
		for (AbstractMessage message : messages) {
			// The timestamp is a string of milliseconds; it is parsed and formatted into the month
			// label used as the bucket key. A non-numeric timestamp throws NumberFormatException.
			String createTime = CommonUtils.formatMillis(Long.parseLong(message.getTimestamp()), "yyy年MM月");
			// Messages with the same label share one list, and each new label starts a list in
			// first-seen order.
			if (dateImageGroup.containsKey(createTime)) {
				ArrayList<AbstractMessage> msgs = dateImageGroup.get(createTime);
				msgs.add(message);
				dateImageGroup.put(createTime, msgs);
			} else {
				ArrayList<AbstractMessage> msgs = new ArrayList<AbstractMessage>();
				msgs.add(message);
				dateImageGroup.put(createTime, msgs);
			}
		}

		ArrayList<String> groupByWeeks = new ArrayList<String>();
		String nowDate = CommonUtils.formatNow("yyy年MM月");
		Iterator<String> iterator = dateImageGroup.keySet().iterator();
		String currentWeek = String.valueOf(CommonUtils.getCurrentWeekOfYear());
		// The map keeps insertion order and messages are read ascending, so the sections come out
		// sorted by date. Each section holds its title under "title" and its message list under "data".
		while (iterator.hasNext()) {
			HashMap<String, Object> one = new HashMap<String, Object>();
			String key = iterator.next();
			ArrayList<AbstractMessage> imageList = dateImageGroup.get(key);
			one.put("title", key);
			one.put("data", imageList);
			albumItems.add(one);
		}
	}
}
