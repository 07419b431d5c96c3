/*
 * Shows a group's photo messages as a list of monthly sections. onCreate reads the group id,
 * onStart loads the group, and both finish the activity on a missing id or group; each onResume
 * rebuilds the sections from the message DAO and binds them to the list. Each section is a map
 * with a "title" (the month string) and "data" (that month's messages).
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
import java.util.TreeMap;

/**
 *
 * 组内相册
 */
public class GroupAlbumActivity extends AbstractMyActivity {

    private int groupId;
    private Group group;

    private ListView listView;
    private AlbumAdapter albumAdapter;
    /**
     * Each item is a HashMap with "title" for the month string and "data" for that month's list of
     * messages.
     */
    private ArrayList albumSections;

    private ImageView emptyView;

    private void bindList(){
        listView = (ListView)findViewById(R.id.listView);

        // With no photos, the empty image is shown and no adapter is set.
        if(albumSections.size()==0){
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
            albumAdapter = new AlbumAdapter(groupId, albumSections, this);
            listView.setAdapter(albumAdapter);
        }
    }

    private void loadAlbums(){
        // Group type 0 gets the family album title; any other type gets the organisation title.
        setTitleText(group.getType()==0?R.string.wowo_family_photo:R.string.wowo_organize_photo);

        List messages = application.getDataManager().getMessageDao().getGroupPhotos(application.getCurrentUser().getUid(), groupId);

        albumSections = new ArrayList();

        TreeMap datas = new TreeMap();

        // group the photo messages by month
        for(int i=0;i<messages.size();i++) {
            AbstractMessage message = (AbstractMessage)messages.get(i);
            // The string timestamp is parsed as a long and formatted as year and month, so every
            // message from the same month gets the same key.
            String date = DateUtils.format(Long.parseLong(message.getTimestamp()), "yyy年MM月");

            // An existing month's list gets the message appended; a new month starts a new list.
            if (datas.containsKey(date)) {
                ArrayList albumPhotos = (ArrayList) datas.get(date);
                albumPhotos.add(message);
                datas.put(date, albumPhotos);
            } else {
                ArrayList albumPhotos = new ArrayList();
                albumPhotos.add(message);
                datas.put(date, albumPhotos);
            }
        }

        ArrayList photos = new ArrayList();
        DateUtils.formatNow("yyy年MM月");

        // TreeMap iterates its year-month keys in sorted order, so the months appear chronologically.
        Iterator iterator = datas.keySet().iterator();

        String cd = String.valueOf(DateUtils.getCurrentTime());
        while(iterator.hasNext()){
            // One map per month is added to albumSections in key order.
            HashMap albumDatas = new HashMap();

            String key = (String)iterator.next();
            ArrayList albumPhotos = (ArrayList)datas.get(key);

            albumDatas.put("title", key);
            albumDatas.put("data", albumPhotos);

            albumSections.add(albumDatas);
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        setContentView(R.layout.activity_bubble_picture);
        super.onCreate(arg0);

        emptyView = (ImageView)findViewById(R.id.wowo_no_picture);

        // A missing extra gives 0, which finishes the activity.
        groupId = this.getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);
        if(groupId<=0) finish();
    }

    @Override
    protected  void onPause(){
        super.onPause();
    }

    @Override
    protected  void onResume(){
        super.onResume();

        // Rebuilt on every resume, so photos that arrived while the screen was hidden are
        // included.
        loadAlbums();
        bindList();
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Looked up on each start; loadAlbums needs the group's type for the title.
        group = application.getDataManager().getGroupDao().findGroup(groupId);
        if(group==null)finish();
    }

    protected void onStop(){
        super.onStop();
    }
}
