/*
 * Lets the user pick one image from the device's MediaStore and passes its path to
 * ScrawlPicActivity. Two CursorLoaders feed handleLoadResult: one maps image ids to mini-thumbnail
 * files, and the other lists every image newest first. loadBuckets groups that list into albums
 * for the popup, and populateGrid turns it into grid cells. Wherever an image id has a thumbnail
 * file, that file is displayed instead of the full image, so the bucket result is handed over
 * again once thumbnails arrive. A Handler keeps a strip of preview thumbnails and the count on the
 * send button in step with the adapter's selected photos.
 */
package com.lorvofen.wemeet.base.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.scrawl.ScrawlPicActivity;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.ui.im.photo.BucketAdapter;
import com.lorvofen.wemeet.im.ui.im.photo.PhotoBucket;
import com.lorvofen.wemeet.im.ui.im.photo.ThumbItem;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.widget.SquareImageView;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 基于Native的相册实现
 */
public class BurnAlbumChooseOneActivity extends AbstractMyFragmentActivity
        implements LoaderManager.LoaderCallbacks {

    /**
     * loadBuckets reads all four of these columns with getColumnIndexOrThrow, so removing one
     * makes the bucket result throw.
     */
    private static final String[] projection = new String[]{MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID,};

    // 差别在于imageId(bucket_id)和thumbId(iamge_id)是不同的,所以要根据实际情况进行加载thumb.
    private Cursor cursor;

    // 显示图片以及buckets
    private GridView gridView;
    /**
     * Feeds the grid; also holds the selected photos whose count the send button shows.
     */
    private AlbumAdapter gridAdapter;
    private TextView sendButton;
    private TextView bucketNameView;

    // native thumbs预览控制
    private LinearLayout previewLayout;

    private HorizontalScrollView previewScroll;

    // 分组列表布局
    private PopupWindow bucketPopup;
    private ListView bucketListView;
    private BucketAdapter bucketAdapter;
    /**
     * Mirrors whether bucketPopup is on screen, because the name click and the back key both
     * toggle on it; the dismiss listener resets it when an outside touch closes the popup.
     */
    private boolean bucketPopupShowing = false;

    /**
     * Bucket id to album, with the key "0" reserved for the all-photos entry built in
     * initDefaultBucket; loadBuckets relies on that entry being present.
     */
    private Map<String, PhotoBucket> buckets = new HashMap<>();
    /**
     * Image id to its mini-thumbnail file, filled by loadThumbs and read by loadBuckets and
     * getView to show a small file in place of the full image.
     */
    private Map<Long, ThumbItem> thumbItems = new TreeMap<>();

    /**
     * Static, so its memory of already-faded URIs is shared by every instance of this screen.
     */
    private static ImageLoadingListener displayListener = new FadeInImageListener();
    /**
     * Static, but rebuilt in each onCreate before any image is requested.
     */
    private static DisplayImageOptions displayOptions;

    /**
     * Runs on the main thread, so the preview strip and grid views are only changed there.
     */
    private Handler handler = new Handler() {

        // Shows the number of selected photos against a fixed limit of 9.
        private void changeSendNumber() {
            sendButton.setText(getString(R.string.meet_chat_choose_photo_num,
                    gridAdapter.getPhotos().size(), 9));
        }

        @Override
        public void handleMessage(Message msg) {
            // 0x201 adds a preview thumbnail, 0x202 removes one, and 0x203 removes one and also
            // clears the matching grid selection; any other code only refreshes the count.
            switch (msg.what) {
                case 0x201:
                    addPreviewThumb((AlbumPhoto) msg.obj);
                    break;
                case 0x202:
                    removePreviewThumb((AlbumPhoto) msg.obj);
                    break;
                case 0x203:
                    AlbumPhoto removePhoto = (AlbumPhoto) msg.obj;

                    // 移除预览图
                    removePreviewThumb(removePhoto);

                    // 移除完成Grid选择状态
                    if (gridAdapter != null) {
                        // Removing the photo from the selection list and redrawing is what clears
                        // its selected state in the grid.
                        gridAdapter.removePhoto(removePhoto);
                        gridAdapter.notifyDataSetChanged();
                    }
                    break;
            }

            // Runs after every message, so the send button count always matches
            // gridAdapter.getPhotos() after a change.
            changeSendNumber();
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every loader here produces a Cursor, so the cast holds for all ids created in
        // onCreateLoader.
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_meet_burn_album_chooseone);
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.meet_chat_photo_album);

        // widgets
        sendButton = (TextView) findViewById(R.id.send_button);
        gridView = (GridView) findViewById(R.id.wemeet_photo_gridview);
        previewLayout = (LinearLayout) findViewById(R.id.wemeet_preview_layout);
        previewScroll = (HorizontalScrollView) findViewById(R.id.wemeet_preview_scrollview);
        bucketNameView = (TextView) findViewById(R.id.wemeet_buck_name);

        // init bucket popup
        View bucketView = LayoutInflater.from(this).inflate(
                R.layout.meet_chat_activity_album_bucket, null);
        bucketListView = (ListView) bucketView.findViewById(R.id.wemeet_bucket_listview);
        // The popup spans the full width, and its height is the screen height minus a fixed margin
        // dimension.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = app.getScreenHeight()
                - getResources().getDimensionPixelSize(R.dimen.meet_margin_two_hundred);
        // Passing true makes the popup focusable, so it takes key events while it is shown.
        bucketPopup = new PopupWindow(bucketView, width, height, true);
        bucketPopup.setOutsideTouchable(true);
        // An empty background drawable is set because PopupWindow ignores outside touches without
        // a background on older platform versions.
        bucketPopup.setBackgroundDrawable(new BitmapDrawable());
        bucketPopup.setAnimationStyle(R.style.BucketAnimBottom);

        // 初始化
        initDefaultBucket();
        initImageOptions();
        initAdapters();
        setListeners();
    }

    /**
     * The all-photos entry uses id "0", which BucketCursorLoader treats the same as no filter, and
     * starts with no cover (image id 0, empty uri) so loadBuckets fills it from the first row.
     */
    private void initDefaultBucket() {
        PhotoBucket defualtBucket = new PhotoBucket();
        defualtBucket.setBucketId("0");
        defualtBucket.setBucketName(getString(R.string.meet_chat_photo_choose_bucket_default));
        defualtBucket.setImageId(0);
        defualtBucket.setImageUri("");
        buckets.put(defualtBucket.getBucketId(), defualtBucket);

        bucketNameView.setText(defualtBucket.getBucketName());
    }

    private void setListeners() {
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        bucketNameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The isFinishing checks keep the popup from being shown or dismissed on a window
                // that is going away.
                if (bucketPopupShowing) {
                    if (!isFinishing()) {
                        bucketPopup.dismiss();
                        bucketPopupShowing = false;
                    }
                } else {
                    if (!isFinishing()) {
                        bucketPopup.showAtLocation((View) findViewById(R.id.wemeet_photo_gridview),
                                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                                getResources().getDimensionPixelSize(R.dimen.padding_ten));
                        bucketPopupShowing = true;
                    }
                }
            }
        });

        // Covers dismissals that bypass the click handler, such as a touch outside the popup.
        bucketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                bucketPopupShowing = false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key the method returns false whether it closes the popup or finishes the
        // activity; other keys go to the default handling.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bucketPopupShowing) {
                if (!isFinishing()) {
                    bucketPopup.dismiss();
                    bucketPopupShowing = false;
                }
            } else {
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void initAdapters() {
        // grid view
        gridAdapter = new AlbumAdapter(this);
        gridView.setAdapter(gridAdapter);

        // bucket list view
        bucketAdapter = new BucketAdapter(this);
        bucketListView.setAdapter(bucketAdapter);

        // 开始加载
        getSupportLoaderManager().initLoader(0x2002, null, this);
        // The thumbnail loader is started first, but loaders finish in no fixed order, so
        // loadThumbs asks for the bucket result again to cover the case where buckets arrived
        // earlier.
        getSupportLoaderManager().initLoader(0x2001, null, this);
    }

    private void removePreviewThumb(AlbumPhoto item) {
        // Preview views are tagged with the photo's thumb path in addPreviewThumb, so this lookup
        // finds the view added for the same photo; if none is found, removeView gets null.
        View preview = previewLayout.findViewWithTag(item.getThumbPath());
        previewLayout.removeView(preview);
    }

    private void addPreviewThumb(final AlbumPhoto photo) {
        ImageView preview = (ImageView) LayoutInflater.from(this).inflate(
                R.layout.meet_choose_imageview, previewLayout, false);
        // This tag is the key removePreviewThumb later searches by.
        preview.setTag(photo.getThumbPath());
        previewLayout.addView(preview);

        // 控制定位best position
        preview.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Waiting 100 ms gives the layout time to measure the new child. The scroll offset
                // is the strip width minus the visible width, e.g. 900 - 600 = 300, which brings
                // the newest thumbnail to the right edge; nothing scrolls when the strip still
                // fits.
                int count = previewLayout.getMeasuredWidth();
                int dx = count - previewScroll.getWidth();
                if (dx > 0) {
                    previewScroll.smoothScrollTo(dx, 0);
                }
            }
        }, 100);

        // Tapping a preview sends 0x203, which removes both the preview and the grid selection.
        preview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.obj = photo;
                msg.what = 0x203;
                handler.sendMessage(msg);
            }
        });

        // 设置预览图标
        ImageLoader.getInstance().displayImage("file://" + photo.getThumbPath(), preview,
                displayOptions, displayListener);
    }

    private void initImageOptions() {
        // These images come from local files, so there is no disk cache; RGB_565 and power-of-two
        // sampling keep full-size images in the grid small in memory.
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(100)
                .showImageOnLoading(R.drawable.dark_default)
                .showImageForEmptyUri(R.drawable.dark_default)
                .showImageOnFail(R.drawable.dark_default)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).cacheOnDisk(false)
                .build();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // 0x2001 loads all images, 0x2002 loads thumbnails, and 0x2003 loads one bucket whose id
        // must be supplied in args under "bucket_id"; any other id yields null.
        switch (id) {
            case 0x2001:
                return new BucketCursorLoader(this, id);
            case 0x2002:
                return new ThumbnailCursorLoader(this, id);
            case 0x2003:
                return new BucketCursorLoader(this, id, args.getString("bucket_id"));
        }

        return null;
    }

    /**
     * Rows with a null or empty DATA path are skipped. A repeated image id overwrites the earlier
     * entry, so the last row for that id wins.
     */
    private void loadThumbs(Cursor thumbCursor) {
        // 缩略图加载
        if (thumbCursor.moveToFirst()) {
            do {
                long thumbId = thumbCursor.getInt(thumbCursor
                        .getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                String thumbUri = thumbCursor.getString(thumbCursor
                        .getColumnIndex(MediaStore.Images.Thumbnails.DATA));

                // 注意可能出现data为空的现象
                if (thumbUri != null && !thumbUri.equals("")) {
                    ThumbItem item = new ThumbItem();
                    item.setImageId(thumbId);
                    item.setImageUri(thumbUri);
                    thumbItems.put(thumbId, item);
                }
            } while (thumbCursor.moveToNext());
        }

        // Both loaders are started in initAdapters. initLoader with an id that already exists
        // reuses that loader and hands its images again, so the buckets take the thumbnails.
        getSupportLoaderManager().initLoader(0x2001, null, this);
        // Redrawing the grid lets cells that are already visible switch to the thumbnail file now
        // present in thumbItems.
        gridAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    private void loadBuckets(Cursor bucketCursor) {
        // An empty cursor leaves buckets and the popup list unchanged.
        if (bucketCursor.moveToFirst()) {
            // The all-photos entry is kept across clear() and its cover is reset, so each delivery
            // rebuilds every album from scratch.
            PhotoBucket allBucket = buckets.get("0");
            buckets.clear();
            allBucket.setImageId(0L);
            allBucket.setImageUri("");
            buckets.put("0", allBucket);
            int columnIndexID = bucketCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int columnIndexData = bucketCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int columnIndexBucketDisplayName = bucketCursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int columnIndexBucketIDName = bucketCursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);

            do {
                long imageId = bucketCursor.getLong(columnIndexID);
                String bucketUri = bucketCursor.getString(columnIndexData);
                String bucketName = bucketCursor.getString(columnIndexBucketDisplayName);
                String bucketIDName = bucketCursor.getString(columnIndexBucketIDName);

                // Rows arrive newest first, so the first row seen for a bucket becomes its cover
                // and count starts at 1; each later row only adds 1. For example, three images in
                // one bucket give a count of 3 and the newest as its cover.
                if (!buckets.containsKey(bucketIDName)) {
                    String thumbUri = bucketUri;
                    // The cover uses the thumbnail file when one is known for that image,
                    // otherwise the full image path.
                    if (thumbItems.containsKey(imageId)) {
                        thumbUri = thumbItems.get(imageId).getImageUri();
                    }
                    PhotoBucket bucket = new PhotoBucket();
                    bucket.setImageId(imageId);
                    bucket.setImageUri(thumbUri);
                    bucket.setBucketName(bucketName);
                    bucket.setBucketId(bucketIDName);
                    bucket.setPhotoNum(1);
                    buckets.put(bucketIDName, bucket);
                } else {
                    buckets.get(bucketIDName).setPhotoNum(buckets.get(bucketIDName).getPhotoNum() + 1);
                }

                // The all-photos cover is taken from the first row only, and it always uses the
                // full image path, not a thumbnail.
                if (buckets.get("0").getImageId() == 0) {
                    buckets.get("0").setImageId(imageId);
                    buckets.get("0").setImageUri(bucketUri);
                }

            } while (bucketCursor.moveToNext());

            // 处理默认分组
            PhotoBucket defaultBucket = buckets.remove("0");
            // A new adapter is built on every delivery so repeated results do not append buckets
            // twice.
            bucketAdapter = new BucketAdapter(this);
            bucketListView.setAdapter(bucketAdapter);
            bucketAdapter.addBucket(defaultBucket);
            // The all-photos entry is added first; the others follow in HashMap iteration order,
            // which is not sorted.
            bucketAdapter.addBuckets(new ArrayList<PhotoBucket>(buckets.values()));
            // Put back so the next call to loadBuckets finds the "0" entry it depends on.
            buckets.put("0", defaultBucket);
            bucketAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the current cursor, which must be set before this is called; handleLoadResult does
     * that.
     */
    private void populateGrid() {
        long startTime = System.currentTimeMillis();
        List<ThumbItem> newList = new ArrayList<ThumbItem>();
        // An empty cursor leaves the grid showing its previous items.
        if (cursor.moveToFirst()) {
			do {
				String imageUri = cursor
						.getString(cursor
								.getColumnIndex(MediaStore.MediaColumns.DATA));
				long imageId = cursor
						.getLong(cursor
								.getColumnIndex(MediaStore.Images.Media._ID));
				File file = new File(imageUri);
				// Rows whose file no longer exists on disk are dropped; this check runs for each
				// row on the calling thread, which is why the loop time is logged.
				if (file.exists()) {
					ThumbItem item = new ThumbItem();
					item.setImageId(imageId);
					item.setImageUri(imageUri);
					newList.add(item);
				}
			} while (cursor.moveToNext());
			Logger.logInfo("---> loop photo file diff time:"
					+ (System.currentTimeMillis() - startTime));
			// The adapter copies the list into its own, so the grid shows only existing files in
			// cursor order.
			gridAdapter.setThumbs(newList);
			gridAdapter.notifyDataSetChanged();
		}
    }

    // ----------------------- Cursor操作结束 ---------------------------//
    public void handleLoadResult(Loader<Cursor> loader, Cursor result) {
        // A null cursor, which onCreateLoader returns for unknown ids, is ignored.
        if (result == null)
            return;

        if (loader.getId() == 0x2001) {
            // 处理同一bucket完成,则同时更新默认和分组选择
            loadBuckets(result);

            // The activity owns the grid cursor; the previous one is closed only when a different
            // cursor replaces it, so a repeated delivery of the same cursor stays open.
            Cursor oldCursor = cursor;
            if (oldCursor != result) {
                this.cursor = result;
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }

            // The grid always shows the cursor just stored, whether it holds all images or one
            // bucket.
            populateGrid();
        } else if (loader.getId() == 0x2002) {
            // 处理缩略图返回
            loadThumbs(result);
        } else if (loader.getId() == 0x2003) {
            // Same ownership rule as for 0x2001, but here the bucket list is left as it is.
            Cursor oldCursor = cursor;
            if (oldCursor != result) {
                this.cursor = result;
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }

            populateGrid();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only the cursor held for the grid is closed here, and only if it is still open.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Adapters are detached before recycleViews so the grid does not ask a cleared adapter for
        // views.
        if (gridAdapter != null) {
            gridAdapter.clear();
            gridAdapter = null;
        }
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        if (bucketListView != null) {
            bucketListView.setAdapter(null);
        }

        // recycleViews walks the grid's view tree recursively.
        recycleViews(gridView);
        thumbItems = null;
        buckets = null;
        gridView = null;
    }

    /**
     * Detaching each background's callback keeps the drawables from holding on to their views. v
     * must be non-null, and child views are handled by recursion.
     */
    protected void recycleViews(View v) {
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }

        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                recycleViews(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Grid adapter over the loaded images; its photos list is the current selection that the
     * handler edits and counts.
     */
    private class AlbumAdapter extends BaseAdapter {

        /**
         * Loaded images in display order, replaced as a whole by setThumbs.
         */
        private List<ThumbItem> thumbs = new ArrayList<>();
        /**
         * Selected photos, used by removePhoto and the send button count.
         */
        private ArrayList<AlbumPhoto> photos = new ArrayList<>();
        private Context context;

        public AlbumAdapter(Context context) {
            this.context = context;
        }

        public ArrayList<AlbumPhoto> getPhotos() {
            return photos;
        }

        /**
         * Both lists become null here, so any later getCount or getView call would throw; it is
         * meant only for onDestroy.
         */
        public void clear() {
            thumbs = null;
            photos = null;
        }

        public void removePhoto(AlbumPhoto photo) {
            photos.remove(photo);
        }

        /**
         * Copies the given items into the adapter's own list, so later changes to the caller's
         * list do not reach the grid.
         */
        public void setThumbs(List<ThumbItem> thumbs) {
            this.thumbs.clear();
            this.thumbs.addAll(thumbs);
        }

        @Override
        public int getCount() {
            return thumbs.size();
        }

        @Override
        public Object getItem(int position) {
            return getThumb(position);
        }

        public ThumbItem getThumb(int position) {
            return thumbs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, so callers cannot use ids to tell rows apart.
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.meet_chat_layout_groupshow_album_item, null, false);
                holder.imageView = (SquareImageView) convertView.findViewById(R.id.image_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.imageView.setClickable(false);

            final ThumbItem thumbItem = getThumb(position);
            String useThumbUri = thumbItem.getImageUri();
            // Displays the mini-thumbnail file when one is known for this image id, falling back
            // to the full image scaled down by displayOptions.
            if (thumbItems.containsKey(thumbItem.getImageId())) {
                useThumbUri = thumbItems.get(thumbItem.getImageId()).getImageUri();
            }

            holder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the full image path, not the thumbnail, and finishes this screen, so
                    // at most one image is chosen per visit.
                    Intent jumpIntent = new IntentBuilder(BurnAlbumChooseOneActivity.this, ScrawlPicActivity.class)
                            .withTakePhotosPath(thumbItem.getImageUri()).withAlbum(true).build();
                    startActivity(jumpIntent);
                    finish();
                }
            });

            // 设置缩略图
            ImageLoader.getInstance().displayImage("file://" + useThumbUri, holder.imageView,
                    displayOptions, displayListener);
            return convertView;
        }

    }

    /**
     * Cached in each recycled grid cell's tag so getView skips repeated findViewById calls.
     */
    public static class ViewHolder {
        public SquareImageView imageView;
    }

    // ---------------------- 缩略图Cursor loader -----------------------//
    private static class ThumbnailCursorLoader extends CursorLoader {

        /**
         * Loads MediaStore mini thumbnails; only DATA and IMAGE_ID are requested, which loadThumbs
         * reads.
         */
        private int loaderId;
        private Context context;

        public ThumbnailCursorLoader(Context context, int loaderId) {
            super(context);
            this.loaderId = loaderId;
            this.context = context;
        }

        /**
         * Returns the id given at construction, which handleLoadResult uses to route the cursor.
         */
        public int getId() {
            return loaderId;
        }

        public Cursor loadInBackground() {
            // 获取缩略图
            Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnails(
                    context.getContentResolver(), MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Thumbnails.MINI_KIND, new String[]{
                            MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID});
            return cursor;
        }
    }

    // ---------------------- 带分组ID的Cursor loader -----------------------//
    private static class BucketCursorLoader extends CursorLoader {

        /**
         * bucketId stays null for the two-argument constructor, which makes loadInBackground
         * return every image.
         */
        private int loaderId;
        private Context context;
        private String bucketId;

        public BucketCursorLoader(Context context, int loaderId) {
            super(context);
            this.loaderId = loaderId;
            this.context = context;
        }

        public BucketCursorLoader(Context context, int loaderId, String bucketId) {
            super(context);
            this.loaderId = loaderId;
            this.context = context;
            this.bucketId = bucketId;
        }

        /**
         * Reports the same id that onCreateLoader was called with, so handleLoadResult can tell
         * all-images results from single-bucket results.
         */
        public int getId() {
            return loaderId;
        }

        /**
         * A null, empty, or "0" bucket id loads all images; any other value filters on BUCKET_ID.
         * Both queries sort by DATE_ADDED descending, which the cover choice in loadBuckets relies
         * on.
         */
        public Cursor loadInBackground() {
            Cursor c = null;

            Logger.logInfo("-->load bucket id:" + bucketId);
            // 根据指定bucketID加载指定分组图片
            if (bucketId != null && !bucketId.equals("") && !bucketId.equals("0")) {
                c = MediaStore.Images.Media.query(context.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{String.valueOf(bucketId)},
                        MediaStore.Images.Media.DATE_ADDED + " DESC");

            } else {
                // 加载全部图片
                String order = MediaStore.Images.Media.DATE_ADDED + " DESC";
                c = MediaStore.Images.Media.query(context.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, order);
            }

            return c;
        }
    }

    /**
     * Fades an image in only the first time its URI finishes loading in this process; later loads
     * of the same URI appear without animation.
     */
    private static class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * Grows by one entry per distinct URI and is never cleared; it is synchronized because
         * load callbacks may come from more than one thread.
         */
        static final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A linear search of the list; adding the URI after the animation makes any later
                // load of the same URI skip the fade.
                boolean firstDisplay = !shownUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    shownUris.add(imageUri);
                }
            }
        }
    }

}
