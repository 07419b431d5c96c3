/*
 * Feeds a grid of image thumbnails, one cell for each GroupMessage in the given list, and opens
 * ChatPhotoDetailActivity for the tapped message. Each cell parses the message body as a
 * MediaMessage and passes its local URI to the shared Universal Image Loader. The display options
 * and the load listener are static fields, so every instance of the adapter uses the same ones.
 * The listener fades a bitmap in only the first time its URI finishes loading in the process, and
 * remembers those URIs in a static list; later loads of the same URI appear without animation.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.chat.GroupMessage;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AlbumGridAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<GroupMessage> messages;
    private long chatId;
    /**
     * Static, and rebuilt by every constructor call; each build sets the same options, so
     * rebuilding only swaps in an equivalent object.
     */
    private static DisplayImageOptions displayOptions;
    /**
     * One listener is shared by all adapters and cells, so the record of already faded-in URIs
     * covers the whole process.
     */
    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadListener = new ImageLoadListener();

    public AlbumGridAdapter(Context context, long chatId, ArrayList<GroupMessage> messages) {

        this.chatId = chatId;
        this.context = context;
        this.messages = messages;
        initDisplayOptions();
    }

    private void initDisplayOptions() {
        // The placeholder drawable is shown while loading, for an empty URI and on failure. Memory
        // and disk caching are off, so each display decodes the local file again, and the view is
        // not cleared before loading. IN_SAMPLE_POWER_OF_2 decodes at a power-of-two downsample,
        // and RGB_565 is requested to reduce memory per thumbnail.
        displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false)
                .showImageOnLoading(R.drawable.imgdefault).showImageForEmptyUri(R.drawable.imgdefault)
                .showImageOnFail(R.drawable.imgdefault).cacheInMemory(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
                .cacheOnDisk(false).build();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a position in it.
        return this.messages == null ? 0 : this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messages == null ? null : this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder pattern: only a fresh view is inflated and searched, and a recycled view
        // reuses the ImageView cached in its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.meet_chat_layout_album_gridview_item, null, false);
            holder.image = (ImageView) convertView.findViewById(R.id.gridview_item_button);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GroupMessage message = this.messages.get(position);
        if (message != null) {
            // A cell whose message is null, or whose body does not parse into a MediaMessage, gets
            // no click listener and no image load.
            MediaMessage mediaMessage = MediaMessage.getMessage(message.getMessage());
            if (mediaMessage != null) {
                // A new listener is set on every bind, so a recycled cell opens the message it now
                // shows. message is final so the anonymous class can capture it.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ChatPhotoDetailActivity.class);
                        intent.putExtra("msgId", message.getId());
                        intent.putExtra("chatId", chatId);
                        // The chat type is fixed because this adapter only holds GroupMessage
                        // items.
                        intent.putExtra("chatType", "groupchat");
                        context.startActivity(intent);
                    }
                });
                String imagePath = mediaMessage.getLocalUriString();
                ImageLoader.getInstance().displayImage(imagePath, holder.image, displayOptions, loadListener);
            }
        }

        return convertView;
    }

    private static class ImageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap leaves the view as the loader set it, with no fade and no record of
            // the URI.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // The first completion for a URI fades the bitmap in over 500 ms and records the
                // URI. Any later completion of the same URI, from any adapter, shows the bitmap
                // without the fade.
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUris.add(imageUri);
                }
            }
        }
    }

    /**
     * 内部类
     */
    private class ViewHolder {
        ImageView image;
    }
}
