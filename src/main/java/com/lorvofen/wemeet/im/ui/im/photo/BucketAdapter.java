/*
 * Binds a list of PhotoBucket albums to list rows that show a cover image, name, photo count and a
 * mark on the selected album. Buckets are only appended, through addBucket or addBuckets, and the
 * caller must call notifyDataSetChanged. A bucket with id "0" shows no count and is marked by
 * default, since the selection starts as "0".
 */
package com.lorvofen.wemeet.im.ui.im.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BucketAdapter extends BaseAdapter {

    private Context context;
    /**
     * Starts as "0", so the bucket with id "0" is marked until setSelectedBucketId runs. The
     * setter does not refresh rows.
     */
    private String selectedBucketId = "0";
    private List<PhotoBucket> buckets = new ArrayList<PhotoBucket>();

    public BucketAdapter(Context context) {
        this.context = context;
    }

    public Object getItem(int i) {
        return getBucket(i);
    }

    public void setSelectedBucketId(String selectedBucketId) {
        this.selectedBucketId = selectedBucketId;
    }

    public int getCount() {
        return buckets.size();
    }

    public PhotoBucket getBucket(int index) {
        return buckets.get(index);
    }

    /**
     * The row id is the cover image's id, not the bucket id.
     */
    public long getItemId(int i) {
        return getBucket(i).getImageId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        BucketViewHolder holder;
        // Inflates a row once and caches its views in a holder kept in the tag; recycled rows
        // reuse the holder.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.meet_layout_bucket_item, null, false);
            holder = new BucketViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.wemeet_bucket_cover);
            holder.nameText = (TextView) view.findViewById(R.id.wemeet_bucket_name);
            holder.selectedIcon = (ImageView) view.findViewById(R.id.wemeet_bucket_selected);
            holder.countText = (TextView) view.findViewById(R.id.wemeet_bucket_photo_num);
            view.setTag(holder);
        } else {
            holder = (BucketViewHolder) view.getTag();
        }

        final PhotoBucket bucket = getBucket(i);
        if (bucket != null) {
            // Every bucket needs a non-null id, or this equals call throws. The count is formatted
            // into the meet_chat_bucket_photo_num string.
            if (!bucket.getBucketId().equals("0")) {
                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText(context.getString(R.string.meet_chat_bucket_photo_num, bucket.getPhotoNum()));
            } else {
                holder.countText.setVisibility(View.GONE);
            }

            holder.nameText.setText(bucket.getBucketName());
            // selectedBucketId must be non-null for this comparison.
            if (selectedBucketId.equals(bucket.getBucketId())) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIcon.setVisibility(View.GONE);
            }

            // Loads the cover from its file path with the loader's default options.
            ImageLoader.getInstance().displayImage("file://" + bucket.getImageUri(), holder.cover);
        }
        // Stores the bucket under a separate tag key, beside the holder, so code given only the
        // row view can read which bucket it shows.
        view.setTag(R.id.tag_photo_bucket_selector, bucket);
        return view;
    }

    private static class BucketViewHolder {
        public ImageView cover;
        public TextView nameText;
        public ImageView selectedIcon;
        public TextView countText;
    }

    /**
     * Appends without refreshing the list.
     */
    public void addBuckets(Collection<PhotoBucket> items) {
        this.buckets.addAll(items);
    }

    public void addBucket(PhotoBucket bucket) {
        this.buckets.add(bucket);
    }
}
