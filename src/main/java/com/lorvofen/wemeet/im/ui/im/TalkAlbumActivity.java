/*
 * Shows a group chat's messages arranged in month sections, each drawn by GroupAlbumAdapter as a
 * heading over an image grid. The group id comes from the launching Intent. onCreate closes the
 * screen for a non-positive id, and onStart closes it when the group DAO has no such group. Every
 * onResume reads the logged-in user's messages for that group in ascending order, buckets them by
 * formatted month into albumGroups, and builds a new list adapter, or shows the no-picture view
 * when there are no messages.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.content.Intent;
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
 * 类说明：会话图片视图
 */
public class TalkAlbumActivity extends AbstractMyActivity {

    private long groupId;
    private Group group;

    private GroupAlbumAdapter adapter;
    private ListView listView;
    private ArrayList<HashMap<String, Object>> albumGroups;
    private ImageView noPictureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout is already in place when
        // the base class runs.
        setContentView(R.layout.meet_chat_activity_bubble_picture);
        super.onCreate(savedInstanceState);

        // 无图片提示视图
        noPictureView = (ImageView) findViewById(R.id.wowo_no_picture);

        Intent intent = getIntent();
        groupId = intent.getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
        // A missing extra defaults to 0 and is rejected here like any other non-positive id.
        if (groupId <= 0) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up on every start, so a group that vanished while the screen was stopped closes
        // it on return.
        group = application.getCoreClient().getGroupDao().getGroup(groupId);
        if (group == null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the photo detail screen rebuilds the sections
        // from fresh database data; loadAlbumGroups must come first because updateListView reads
        // albumGroups.
        loadAlbumGroups();
        updateListView();
    }

    private void updateListView() {
        listView = (ListView) findViewById(R.id.listView);
        // An empty result shows the placeholder image instead of setting an adapter.
        if (albumGroups.size() == 0) {
            noPictureView.setVisibility(View.VISIBLE);
        } else {
            noPictureView.setVisibility(View.GONE);
            // A new adapter is made on each resume rather than updating the previous one.
            adapter = new GroupAlbumAdapter(this.groupId, albumGroups, this);
            listView.setAdapter(adapter);
        }
    }

    private void loadAlbumGroups() {
        // 查数据库
        setTitleResource(R.string.meet_chat_talk_photo);

        this.setTitleColor(R.drawable.text_back_selector_green);
        this.setBackButtonIcon(R.drawable.back_selector_green);

        // No filter by message type is applied here; AlbumGridAdapter later skips items whose body
        // does not parse into a MediaMessage.
        List<AbstractMessage> messages = application.getCoreClient().getMessageDao().getChatMessagesAsc(application.getLoginUser().getUid(), groupId);
        //查出消息以后开始分组
        albumGroups = new ArrayList<HashMap<String, Object>>();
        HashMap<String, ArrayList<AbstractMessage>> messagesByMonth = new LinkedHashMap<String, ArrayList<AbstractMessage>>();
        for (AbstractMessage message : messages) {
            // The timestamp is stored as a numeric string; a non-numeric value throws
            // NumberFormatException and ends the whole load.
            Long timestamp = Long.parseLong(message.getTimestamp());
            // Month key: messages from 12 March and 30 March of the same year share one key and
            // one section, and a 2 April message opens the next section.
            String dateString = CommonUtils.formatMillis(timestamp, "yyy年MM月");
            if (messagesByMonth.containsKey(dateString)) {
                ArrayList<AbstractMessage> dateList = messagesByMonth.get(dateString);
                dateList.add(message);
                messagesByMonth.put(dateString, dateList);
            } else {
                ArrayList<AbstractMessage> dateList = new ArrayList<AbstractMessage>();
                dateList.add(message);
                messagesByMonth.put(dateString, dateList);
            }
        }
        ArrayList<String> dateStrings = new ArrayList<String>();
        String current = CommonUtils.formatNow("yyy年MM月");
        // The map keeps insertion order and messages are read ascending, so the month sections
        // come out sorted by date.
        Iterator<String> iterator = messagesByMonth.keySet().iterator();
        String currentWeek = String.valueOf(CommonUtils.getCurrentWeekOfYear());
        while (iterator.hasNext()) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            String month = iterator.next();
            ArrayList<AbstractMessage> monthMessages = messagesByMonth.get(month);
            // The keys "title" and "data" must match the ones GroupAlbumAdapter.getView reads.
            hashMap.put("title", month);
            hashMap.put("data", monthMessages);
            albumGroups.add(hashMap);
        }
    }

}
