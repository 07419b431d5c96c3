/*
 * Lets the user pick one photo from the device's image library, either from all images or from one
 * folder (bucket), and then opens ChatCameraScrawlPhotoShowActivity on that photo. The loaders run
 * in a fixed order: the mini-thumbnail query runs first and fills a map from image id to thumbnail
 * path. Only then does the all-images query run, and it builds the bucket list and the grid, using
 * thumbnails for covers and cells where they exist. Picking a bucket in the popup re-runs a
 * filtered query into the same grid. A handler keeps a horizontal strip of preview thumbnails and
 * the selected-count label in step.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.ui.im.photo.BucketAdapter;
import com.lorvofen.wemeet.im.ui.im.photo.PhotoBucket;
import com.lorvofen.wemeet.im.ui.im.photo.ThumbItem;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.widget.SquareImageView;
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

public class ChatBurnAlbumChooseOneActivity extends AbstractMyFragmentActivity implements
        LoaderCallbacks<Cursor> {
    /**
     * Shows the current bucket's name and toggles the bucket popup when clicked.
     */
    private TextView bucketNameText;
    private PopupWindow bucketPopup;
    /**
     * Tracks whether the popup is open, so that a click or the back key knows to dismiss it; the
     * dismiss listener resets it when the popup closes by any route.
     */
    private boolean bucketPopupShowing = false;
    private AlbumAdapter imageAdapter;
    private BucketAdapter bucketAdapter;
    private HorizontalScrollView previewScrollView;
    private LinearLayout previewLayout;
    /**
     * Static, so every instance shares one set of image-loader options, rebuilt on each onCreate
     * by buildDisplayOptions.
     */
    private static DisplayImageOptions displayOptions;
    private GridView photoGridView;

    private ListView bucketListView;
    private TextView photoCountText;

    private String takePhotosPath;

    /**
     * The cursor the grid was last built from, from loader 8193 or 8195; loadPhotoFiles reads it
     * and onLoaderReset closes it.
     */
    private Cursor cursor;
    /**
     * Friend id from the launching intent, 0 when the extra is missing, passed on to the photo
     * screen.
     */
    private long friendId;
    /**
     * Columns read by readBuckets (all four) and loadPhotoFiles (path and id) from both image
     * queries.
     */
    private static final String[] IMAGE_PROJECTION = new String[] {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID,
    };

    /**
     * Buckets keyed by bucket id; the key "0" always holds the synthetic all-photos bucket created
     * in initDefaultBucket.
     */
    private Map<String, PhotoBucket> buckets = new HashMap<String, PhotoBucket>();
    /**
     * Image id to mini-thumbnail path, filled by readThumbs and used for lookups in readBuckets
     * and the grid adapter.
     */
    private Map<Long, ThumbItem> thumbs = new TreeMap<Long, ThumbItem>();
    private static ImageLoadingListener displayListener = new FadeInDisplayListener();
    /**
     * Created with the no-argument constructor during activity construction, so it is bound to the
     * main thread's looper and its messages touch views there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 513 adds a preview thumbnail, 514 removes one, and 515 (posted by a preview click)
            // also drops the photo from the adapter's selection and refreshes the grid; any other
            // code only refreshes the count.
            switch (msg.what) {
                case 513:
                    addThumb((AlbumPhoto) msg.obj);
                    break;

                case 514:
                    removeThumb((AlbumPhoto) msg.obj);
                    break;

                case 515:
                    AlbumPhoto photo = (AlbumPhoto) msg.obj;
                    removeThumb(photo);
                    if (imageAdapter != null) {
                        imageAdapter.removePhoto(photo);
                        imageAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            // Show the selected count out of the maximum of 9
            photoCountText.setText(getString(R.string.meet_chat_choose_photo_num,
                    imageAdapter.getSelectedPhotos().size(), 9));
        }
    };

    /**
     * Caches the image view of a recycled grid cell, stored as the cell's tag, so getView skips
     * findViewById on reuse.
     */
    public static class ViewHolder {
        public SquareImageView imageView;
    }

    /**
     * Queries the external image store newest first, either over all images or over one bucket;
     * getId is overridden so the activity can tell loaders apart by the id passed in.
     */
    private static class BucketCursorLoader extends CursorLoader {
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

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Logger.logInfo("-->load bucket id:" + bucketId);
            // With no bucket id, or the all-photos bucket "0", no selection is applied; otherwise
            // rows are filtered by BUCKET_ID, so both 8193 and 8195 for "0" yield the same rows.
            if (bucketId == null || bucketId.equals("") || bucketId.equals("0")) {
                return Media.query(context.getContentResolver(),
                        Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null,
                        null, Media.DATE_ADDED + " DESC");
            } else {
                return Media.query(context.getContentResolver(),
                        Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, Media.BUCKET_ID + " = ?", new String[] {
                                String.valueOf(bucketId)
                        }, Media.DATE_ADDED + " DESC");
            }
        }
    }

    /**
     * Loads mini-kind thumbnails with only their file path and source image id, which readThumbs
     * needs.
     */
    private static class MiniThumbLoader extends CursorLoader {

        private int loaderId;
        private Context context;

        public MiniThumbLoader(Context context, int loaderId) {
            super(context);
            this.loaderId = loaderId;
            this.context = context;
        }

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            return Thumbnails.queryMiniThumbnails(context.getContentResolver(),
                    Thumbnails.EXTERNAL_CONTENT_URI, Thumbnails.MINI_KIND, new String[] {
                            Thumbnails.DATA, Thumbnails.IMAGE_ID
                    });
        }
    }

    /**
     * Fades a bitmap in for 500 ms only the first time a given URI is shown; later loads of the
     * same URI, for example when a grid cell is recycled, appear at once.
     */
    private static class FadeInDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the set of already-faded URIs lasts for the whole process, not just one
         * activity; it is a synchronized list and grows by one entry per distinct URI.
         */
        static final List<String> displayedImageUris = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                boolean firtDisplay = !displayedImageUris.contains(imageUri);
                if (firtDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImageUris.add(imageUri);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_meet_burn_album_chooseone);
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.meet_chat_photo_album);

        // The label with id send_button is used here as the selected-count text updated by the
        // handler.
        photoCountText = (TextView) findViewById(R.id.send_button);

        photoGridView = (GridView) findViewById(R.id.wemeet_photo_gridview);
        previewLayout = (LinearLayout) findViewById(R.id.wemeet_preview_layout);
        previewScrollView = (HorizontalScrollView) findViewById(R.id.wemeet_preview_scrollview);
        bucketNameText = (TextView) findViewById(R.id.wemeet_buck_name);

        View popLayout = LayoutInflater.from(this).inflate(R.layout.meet_chat_activity_album_bucket,
                null);
        bucketListView = (ListView) popLayout.findViewById(R.id.wemeet_bucket_listview);
        takePhotosPath = getIntent().getStringExtra("com.lorvofen.wemeet.extra.take_photos_path");
        friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
        // The popup spans the full width and the screen height minus a fixed margin; the last
        // argument makes it focusable so it gets key events while shown.
        bucketPopup = new PopupWindow(popLayout, LayoutParams.FILL_PARENT, app.getScreenHeight()
                -  getResources().getDimensionPixelSize(R.dimen.meet_margin_two_hundred),
                true);
        bucketPopup.setOutsideTouchable(true);
        // A background drawable is set because on older platform versions a PopupWindow only
        // dismisses on an outside touch when it has one.
        bucketPopup.setBackgroundDrawable(new BitmapDrawable());
        bucketPopup.setAnimationStyle(R.style.BucketAnimBottom);
        // The default bucket must exist before any loader result arrives, since readBuckets
        // fetches it by key "0" and reads its fields.
        initDefaultBucket();
        buildDisplayOptions();
        initAdapters();
        bindListeners();
    }

    /**
     * Creates the all-photos bucket with id "0"; its image id 0 marks "no cover yet", which
     * readBuckets checks to take the first row as cover.
     */
    private void initDefaultBucket() {
        PhotoBucket bucket = new PhotoBucket();
        bucket.setBucketId("0");
        bucket.setBucketName(getString(R.string.meet_chat_photo_choose_bucket_default));
        bucket.setImageId(0);
        bucket.setImageUri("");
        buckets.put(bucket.getBucketId(), bucket);
        bucketNameText.setText(bucket.getBucketName());
    }

    /**
     * Wires the title to close the screen, the bucket name to toggle the popup, and the popup's
     * dismissal to reset the showing flag.
     */
    private void bindListeners() {
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bucketNameText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // isFinishing guards both branches, so no window is shown or dismissed on an
                // activity that is closing.
                if (bucketPopupShowing) {
                    if (!isFinishing()) {
                        bucketPopup.dismiss();
                        bucketPopupShowing = false;
                    }
                } else {
                    if (!isFinishing()) {
                        // The popup is placed at the bottom centre of the grid's window, raised by
                        // the padding_ten dimension.
                        bucketPopup.showAtLocation((View) findViewById(R.id.wemeet_photo_gridview),
                                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                                getResources().getDimensionPixelSize(R.dimen.padding_ten));
                        bucketPopupShowing = true;
                    }
                }

            }
        });

        bucketPopup.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                bucketPopupShowing = false;
            }
        });
    }

    /**
     * Back closes the popup when it is open and otherwise finishes the activity; in both cases it
     * returns false, while other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 如果弹出窗口显示，则拦截回退事件
            if (bucketPopupShowing) {
                if (!isFinishing()) {
                    bucketPopup.dismiss();
                    bucketPopupShowing = false;
                }
            } else
                finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Sets up both adapters and the bucket click handling, then starts the loader chain with the
     * thumbnail query.
     */
    private void initAdapters() {
        imageAdapter = new AlbumAdapter(this);
        photoGridView.setAdapter(imageAdapter);

        bucketAdapter = new BucketAdapter(this);
        bucketListView.setAdapter(bucketAdapter);

        // Uses the bucketAdapter field, not a captured local, so it reaches the adapter that
        // readBuckets creates later.
        bucketListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's bucket is read from a view tag that BucketAdapter is expected
                // to set under tag_photo_bucket_selector.
                PhotoBucket bucket = (PhotoBucket) view
                        .getTag(R.id.tag_photo_bucket_selector);
                bucketNameText.setText(bucket.getBucketName());
                bucketAdapter.setSelectedBucketId(bucket.getBucketId());
                bucketAdapter.notifyDataSetChanged();
                Bundle args = new Bundle();
                args.putString("bucket_id", bucket.getBucketId());
                // restartLoader drops any earlier bucket query and runs a new one, so the grid
                // always follows the most recent choice; the result arrives as id 8195.
                getSupportLoaderManager().restartLoader(
                        8195,
                        args, ChatBurnAlbumChooseOneActivity.this);
                if (bucketPopupShowing) {
                    if (!isFinishing()) {
                        bucketPopup.dismiss();
                        bucketPopupShowing = false;
                    }
                }

            }
        });

        // Only the thumbnail query starts here. The all-photos query comes later, from readThumbs,
        // so bucket covers are chosen once the thumbnail map exists.
        getSupportLoaderManager().initLoader(
                8194,
                null, this);

    }

    /**
     * Finds the preview view by the thumb path tag that addThumb set; with two photos sharing one
     * path, only the first match is removed.
     */
    private void removeThumb(AlbumPhoto photo) {
        previewLayout.removeView(previewLayout.findViewWithTag(photo
                .getThumbPath()));
    }

    /**
     * Adds a preview thumbnail to the end of the strip, tagged with its path so removeThumb can
     * find it, and scrolls the strip to the end.
     */
    private void addThumb(final AlbumPhoto photo) {
        ImageView thumb = (ImageView) LayoutInflater.from(this).inflate(R.layout.meet_choose_imageview,
                previewLayout, false);
        thumb.setTag(photo.getThumbPath());
        previewLayout.addView(thumb);
        // 每次增加等滚动条到达下限
        thumb.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms later so the new child has been measured; for example, a 900 px
                // strip in a 600 px scroll view scrolls to 300, while a strip no wider than the
                // view does not scroll.
                int scrollTo = previewLayout.getMeasuredWidth()
                        - previewScrollView.getWidth();
                if (scrollTo > 0) {
                    // 后续添加缩略图，需要滚动
                    previewScrollView.smoothScrollTo(scrollTo, 0);
                }
            }
        }, 100);
        // Clicking a preview goes through the handler as message 515, so removal and the count
        // update share one path.
        thumb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.obj = photo;
                msg.what = 515;
                handler.sendMessage(msg);
            }
        });
        ImageLoader.getInstance().displayImage(
                "file://" + photo.getThumbPath(),
                thumb, displayOptions, displayListener);
    }

    /**
     * Loads from memory cache only, without disk cache, downsampled by powers of two, with the
     * same dark placeholder for loading, empty and failed images.
     */
    private void buildDisplayOptions() {
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(100)
                .showImageOnLoading(R.drawable.dark_default)
                .showImageForEmptyUri(R.drawable.dark_default)
                .showImageOnFail(R.drawable.dark_default).cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.getBitmapConfig(Bitmap.Config.RGB_565)).cacheOnDisk(false)
                .build();
    }

    /**
     * 8193 loads all images for the buckets and first grid, 8194 loads thumbnails, and 8195 loads
     * one bucket chosen by the bundle's bucket_id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        if (loaderId == 8193) {
            return new BucketCursorLoader(this, loaderId);
        } else if (loaderId == 8194) {
            return new MiniThumbLoader(this, loaderId);
        } else if (loaderId == 8195) {
            return new BucketCursorLoader(this, loaderId, bundle.getString("bucket_id"));
        } else {
            return null;
        }
    }

    /**
     * Maps image id to mini-thumbnail path. Rows with an empty or null path are skipped, and a
     * later row with the same id replaces an earlier one. It then starts loader 8193. initLoader
     * on an id that already exists reuses that loader and does not start a new query.
     */
    private void readThumbs(Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                long imageId = cursor.getInt(cursor.getColumnIndex(Thumbnails.IMAGE_ID));
                String file = cursor.getString(cursor
                        .getColumnIndex(Thumbnails.DATA));
                if (file != null && !file.equals("")) {
                    ThumbItem item = new ThumbItem();
                    item.setImageId(imageId);
                    item.setImageUri(file);
                    thumbs.put(imageId, item);
                }
            } while (cursor.moveToNext());
        }
        getSupportLoaderManager().initLoader(
                8193,
                null, this);
    }

    /**
     * Rebuilds buckets from the all-images cursor: each bucket gets a photo count and, as cover,
     * its first and so newest row, using the mini-thumbnail path when one exists; an empty cursor
     * leaves the buckets and adapter as they were.
     */
    private void readBuckets(Cursor cursor) {
        if (cursor.moveToFirst()) {
            // The default bucket is kept but its cover is reset, so it is chosen again from this
            // cursor's first row.
            PhotoBucket defaultBucket = buckets.get("0");
            buckets.clear();
            defaultBucket.setImageId(0L);
            defaultBucket.setImageUri("");
            buckets.put("0", defaultBucket);
            int idColumn = cursor.getColumnIndexOrThrow(Media._ID);
            int dataColumn = cursor.getColumnIndexOrThrow(Media.DATA);
            int bucketName = cursor.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);

            int bucketIdColumn = cursor.getColumnIndexOrThrow(Media.BUCKET_ID);
            do {
                long imageId = cursor.getLong(idColumn);
                String imageUri = cursor.getString(dataColumn);
                String bucketNameValue = cursor.getString(bucketName);
                String bucketId = cursor.getString(bucketIdColumn);

                // Example with rows (id 7, A), (id 5, B), (id 3, A): A gets cover 7 and count 2, B
                // gets cover 5 and count 1, and the default bucket gets cover 7.
                if (!buckets.containsKey(bucketId)) {
                    String coverUri = imageUri;
                    if (thumbs.containsKey(imageId)) {
                        coverUri = thumbs.get(imageId).getImageUri();
                    }
                    PhotoBucket bucket = new PhotoBucket();
                    bucket.setImageId(imageId);
                    bucket.setImageUri(coverUri);
                    bucket.setBucketName(bucketNameValue);
                    bucket.setBucketId(bucketId);
                    bucket.setPhotoNum(1);
                    buckets.put(bucketId, bucket);
                } else {
                    // The default bucket's photo count is not changed in this loop; only real
                    // buckets are counted.
                    buckets.get(bucketId).setPhotoNum(
                            buckets.get(bucketId).getPhotoNum() + 1);
                }
                // 更新所有照片
                if (buckets.get("0").getImageId() == 0) {
                    // The default cover uses the full image path, not the thumbnail lookup used
                    // for the other buckets.
                    buckets.get("0").setImageId(imageId);
                    buckets.get("0").setImageUri(imageUri);
                }
            } while (cursor.moveToNext());
            // The default bucket is taken out of the map before the others are added, so it goes
            // into the adapter first and is not added twice. It is put back afterwards so that a
            // later call still finds it.
            PhotoBucket all = buckets.remove("0");
            // A new adapter is made each time, so a repeated result does not add buckets on top of
            // the old ones; the other buckets follow in HashMap iteration order.
            bucketAdapter = new BucketAdapter(this);
            bucketListView.setAdapter(bucketAdapter);
            bucketAdapter.addBucket(all);
            bucketAdapter.addBuckets(buckets.values());
            buckets.put("0", all);
            bucketAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the grid from the current cursor, skipping rows whose file no longer exists on disk;
     * it runs on the main thread from onLoadFinished.
     */
    private void loadPhotoFiles() {
        long s = System.currentTimeMillis();
        List<ThumbItem> list = new ArrayList<ThumbItem>();
        // With an empty cursor the adapter is not touched, so the grid keeps the items it showed
        // before.
        if (this.cursor.moveToFirst()) {
            do {
                String filePath = this.cursor.getString(this.cursor
                        .getColumnIndex(Media.DATA));
                long photoId = this.cursor.getLong(this.cursor
                        .getColumnIndex(Media._ID));
                // Each row costs a file-system check; the log below reports the elapsed
                // milliseconds for the loop.
                if (new File(filePath).exists()) {
                    ThumbItem item = new ThumbItem();
                    item.setImageId(photoId);
                    item.setImageUri(filePath);
                    list.add(item);
                }
            } while (this.cursor.moveToNext());
            Logger.logInfo("---> loop photo file diff time:"
                    + (System.currentTimeMillis() - s));
            imageAdapter.setItems(list);
            imageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        handleLoadResult(loader, data);
    }

    /**
     * Dispatches each loader result by id: 8194 fills thumbnails and starts 8193, 8193 builds
     * buckets and the grid, 8195 rebuilds the grid only; a null cursor is ignored.
     */
    public void handleLoadResult(Loader<Cursor> mLoader, Cursor data) {
        if (data != null) {
            if (mLoader.getId() == 8193) {
                readBuckets(data);
                // The old cursor is not closed here: each loader closes the cursor it replaces,
                // and keeps its last one to deliver again to the activity made after a rotation.
                this.cursor = data;
                loadPhotoFiles();
            } else if (mLoader.getId() == 8194) {
                // This call is what starts the all-images loader, so buckets and covers are never
                // built before the thumbnail map.
                readThumbs(data);
            } else if (mLoader.getId() == 8195) {
                this.cursor = data;
                loadPhotoFiles();
            }
        }
    }

    /**
     * Closes the cursor the grid was last built from, if it is still open.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
    }

    /**
     * Releases adapter lists, detaches adapters, clears drawable callbacks through the grid's
     * views and drops the maps, so destroyed views and data are not kept reachable from here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (imageAdapter != null) {
            imageAdapter.release();
            imageAdapter = null;
        }
        if (photoGridView != null) {
            photoGridView.setAdapter(null);
        }
        if (bucketListView != null) {
            bucketListView.setAdapter(null);
        }
        recycleViews(photoGridView);
        thumbs = null;
        buckets = null;
        photoGridView = null;
    }

    /**
     * Walks a view tree depth first and clears each background drawable's callback, so no drawable
     * keeps a reference back to its view.
     */
    protected void recycleViews(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                recycleViews(((ViewGroup) view).getChildAt(index));
            }
        }
    }

    /**
     * Grid adapter: one cell per existing photo file, drawn from the mini-thumbnail when one
     * exists; a tap opens the photo screen and closes this one.
     */
    private class AlbumAdapter extends BaseAdapter {
        private List<ThumbItem> thumbItems = new ArrayList<ThumbItem>();
        /**
         * Selected photos; in the shown code they are only removed and counted, and release sets
         * this to null.
         */
        private ArrayList<AlbumPhoto> selectedPhotos = new ArrayList<AlbumPhoto>();
        private Context context;

        @Override
        public Object getItem(int position) {
            return getThumbItem(position);
        }

        public AlbumAdapter(Context context) {
            this.context = context;
        }

        public ArrayList<AlbumPhoto> getSelectedPhotos() {
            return this.selectedPhotos;
        }

        /**
         * Sets both lists to null, so calls on the adapter after this would fail; onDestroy nulls
         * its reference right after.
         */
        public void release() {
            this.thumbItems = null;
            this.selectedPhotos = null;
        }

        public void removePhoto(AlbumPhoto photo) {
            this.selectedPhotos.remove(photo);
        }

        public void setItems(List<ThumbItem> items) {
            this.thumbItems.clear();
            this.thumbItems.addAll(items);
        }

        @Override
        public int getCount() {
            return this.thumbItems.size();
        }

        public ThumbItem getThumbItem(int position) {
            return this.thumbItems.get(position);
        }

        /**
         * Every item reports id 0, so the grid has no stable ids to rely on.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(this.context).inflate(R.layout.meet_chat_layout_groupshow_album_item, null, false);
                viewHolder.imageView = (SquareImageView) view.findViewById(R.id.image_view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // setOnClickListener below makes the view clickable again, so the listener still
            // receives taps.
            viewHolder.imageView.setClickable(false);
            final ThumbItem thumb = getThumbItem(position);

            String imageUri = thumb.getImageUri();
            // The cell shows the mini-thumbnail when the map has one for this image id, otherwise
            // the full file.
            final String thumbUri = thumbs.containsKey(thumb.getImageId()) ? thumbs.get(
                    thumb.getImageId()).getImageUri() : imageUri;

            viewHolder.imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The full image path is passed on, not the thumbnail path shown in the cell.
                    Intent intent = new IntentBuilder(ChatBurnAlbumChooseOneActivity.this,
                            ChatCameraScrawlPhotoShowActivity.class)
                            .withTakePhotosPath(thumb.getImageUri())
                            .withFriendInfoId(friendId)
                            .withAlbum(true)
                            .build();
                    startActivity(intent);
                    // This screen finishes right after starting the next, so back from the photo
                    // screen does not return here.
                    ChatBurnAlbumChooseOneActivity.this.finish();
                }
            });

            // The image loader reuses the recycled view, so a cell's old picture is replaced by
            // the placeholder and then by this URI.
            ImageLoader.getInstance().displayImage(
                    "file://" + thumbUri,
                    viewHolder.imageView, displayOptions, displayListener);
            return view;
        }
    }

}
