/*
 * Supplies a list of titled sections, each drawn as a heading above a nested GridView of images.
 * Every item is a map whose "title" key holds the heading text and whose "data" key holds that
 * section's message list. getView reads both values and gives the grid a new AlbumGridAdapter
 * bound to the same chatId and Context, which then handles the thumbnails and taps.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.chat.GroupMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupAlbumAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each map must hold a String under "title" and a message list under "data"; a value of
     * another type fails with ClassCastException in getView.
     */
    private ArrayList<HashMap<String, Object>> groups;
    private long chatId;

    public GroupAlbumAdapter(long chatId, ArrayList<HashMap<String, Object>> groups,  Context context) {

        this.chatId = chatId;
        this.groups = groups;
        this.context = context;
    }

    @Override
    public int getCount() {
         // A null list counts as zero sections.
         return this.groups == null ? 0 : this.groups.size();
    }

    @Override
    public Object getItem(int position) {
        return this.groups == null ? null : this.groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GroupAlbumAdapter.ViewHolder holder;
        // Only a new row is inflated and searched; recycled rows take both views from the holder
        // in their tag.
        if (convertView == null) {
            holder = new GroupAlbumAdapter.ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.meet_chat_layout_group_listview_item, null, false);
            holder.title = (TextView) convertView.findViewById(R.id.listview_item_imageview);
            holder.gridView = (GridView) convertView.findViewById(R.id.listview_item_gridview);

            convertView.setTag(holder);
        } else {
            holder = (GroupAlbumAdapter.ViewHolder) convertView.getTag();
        }

        HashMap<String, Object> hashMap = this.groups.get(position);
        if (hashMap != null) {
            holder.title.setText((String) hashMap.get("title"));
            // The generic cast is unchecked, so nothing is verified here. Elements are cast to
            // GroupMessage only when the child adapter reads them.
            ArrayList<GroupMessage> messages = (ArrayList<GroupMessage>) hashMap.get("data");

            // 子适配器
            AlbumGridAdapter messageAdapter = new AlbumGridAdapter(context, chatId, messages);
            // A new child adapter is made on every bind, including for recycled rows, so the grid
            // always shows this position's list.
            holder.gridView.setAdapter(messageAdapter);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        GridView gridView;
    }
}
