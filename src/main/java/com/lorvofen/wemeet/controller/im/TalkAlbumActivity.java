/*
 * Shows a group's photo messages as an album grouped by month. The group id comes from an intent
 * extra, and onStart finishes the screen when no group with that id is stored. Each onResume
 * reloads photo messages for the current user and group, buckets them into a TreeMap keyed by a
 * formatted year-month, and turns each bucket into a map with "title" and "data" entries for
 * AlbumAdapter. An empty result shows the empty-state image instead of filling the list.
 */
package com.lorvofen.wemeet.controller.im;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TalkAlbumActivity extends AbstractMyActivity {

	
	private int groupId;
	private Group group;
	
	private ListView photoList;
	private AlbumAdapter adapter;
	private ArrayList albumGroups;
	private ImageView emptyView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_bubble_picture);
        super.onCreate(savedInstanceState);
        emptyView = (ImageView) findViewById(R.id.wowo_no_picture);
        
        // Defaults to 0 when the extra is missing, which the check below treats as invalid.
        groupId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);
		
		if (groupId <= 0) {
			
			finish();
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadPhotoGroups();
		refreshAlbum();
	}
	
	private void refreshAlbum() {
		photoList = (ListView) findViewById(R.id.listView);
		
		// Depends on loadPhotoGroups having run first, which onResume guarantees; before that
		// albumGroups is null.
		if (albumGroups.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			adapter = new AlbumAdapter(groupId, albumGroups, this);
			photoList.setAdapter(adapter);
		}
	}
	
	private void loadPhotoGroups() {
		setTitleText(R.string.wowo_talk_photo);
		
		// Photo messages are looked up for the current user within this group.
		List<AbstractMessage> messages = application.getDaoManager().getMessageDao().getPhotoMessages(application.getUser().getUid(), groupId);
		albumGroups = new ArrayList();
		Map<String, Object> chatMessage;
		Map<String, ArrayList<AbstractMessage>> messageMap = new TreeMap<String, ArrayList<AbstractMessage>>();
	
		// group the photos by month
		for (AbstractMessage message : messages) {
			// The key is year plus month, so two messages from the same month share one list, and
			// a message from the following month starts a new one.
			String dateStr = DateUtils.formatDate(Long.valueOf(message.getTimestamp()), "yyy年MM月");
			ArrayList<AbstractMessage> messageList;
		
			if (messageMap.containsKey(dateStr)) {
				messageList = messageMap.get(dateStr);
				messageList.add(message);
				messageMap.put(dateStr, messageList);
				
			} else {
					messageList = new ArrayList<AbstractMessage>();
					messageList.add(message);
					messageMap.put(dateStr, messageList);
			}	
		}

		new ArrayList<String>();
		DateUtils.formatNow("yyy年MM月");
		// TreeMap iterates its year-month keys in sorted order, so the months appear chronologically.
		Iterator iterator = messageMap.keySet().iterator();
		String.valueOf(DateUtils.currentTime());
		
		for (; iterator.hasNext();) {
		
			chatMessage = new HashMap();
			ArrayList<AbstractMessage> items ;
			String groupKey = (String) iterator.next();
			items = messageMap.get(groupKey);
			// Each album entry pairs the month label with that month's messages under the keys
			// "title" and "data".
			chatMessage.put("title", groupKey);
			chatMessage.put("data", items);
			albumGroups.add(chatMessage);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		group = application.getDaoManager().getGroupDao().getGroup(groupId);
		
		if (group == null) {
			finish();
		}
	}
}
