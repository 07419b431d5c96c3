/*
 * Lets the user pick up to nine gallery photos, browse them by bucket, choose a burn time in
 * seconds and send them as burn photo messages to the chat named by the friend id extra. Three
 * cursor loaders run as a chain: the mini-thumbnail query (8194) fills thumbsById, then the
 * all-images query (8193) builds the bucket list and photo grid, and picking a bucket restarts a
 * per-bucket query (8195) that refills the grid. The grid adapter owns the selection, and each
 * change posts to the handler, which swaps the burn time views and updates the send button text. A
 * messaging service is bound in onResume and unbound in onPause, and sending goes through it.
 * While the activity is open it replaces the global ImageLoader setup, and onDestroy restores the
 * app's one.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumShowActivity;
import com.lorvofen.wemeet.im.ui.im.photo.BucketAdapter;
import com.lorvofen.wemeet.im.ui.im.photo.PhotoBucket;
import com.lorvofen.wemeet.im.ui.im.photo.ThumbItem;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.im.widget.SquareImageView;
import com.lorvofen.wemeet.im.widget.datatime.TimePickerPopup;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.widget.CachedToast;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the raw LoaderCallbacks type, so loaded data arrives as Object and onLoadFinished
 * casts it to Cursor.
 */
public class ChatBurnAlbumChooserActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Columns read by loadBuckets and loadPhotoFiles from every ImageCursorLoader query;
     * getColumnIndexOrThrow there throws if one of them is removed.
     */
    private static final String[] PROJECTION = new String[] {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID
    };

    /**
     * Read from the intent extra, 0 when missing; used as the chat id both for sending and for the
     * ChatActivity that opens afterwards.
     */
    private long friendId;
    private SelectPhotoAdapter photoAdapter;
    private BucketAdapter bucketAdapter;
    private PopupWindow bucketPopup;
    private ListView bucketListView;
    private GridView photoGrid;
    private TextView sendButton;
    /**
     * The gray view is shown while nothing is selected and the active one, which opens the picker,
     * while at least one photo is; the handler swaps them, and sending reads the number from the
     * active one.
     */
    private TextView burnTimePicker,burnTimePickerGray;
    private TimePickerPopup timePicker;
    private TextView bucketNameView;
    /**
     * Mirrors whether bucketPopup is showing; it is also reset in onDismiss because outside
     * touches close the popup without going through the toggle.
     */
    private boolean bucketListShown = false;
    /**
     * Keyed by MediaStore bucket id; the "0" key is the all-photos entry, which loadBuckets
     * removes after each pass and recreates before the next.
     */
    private Map<String, PhotoBucket> buckets = new HashMap<String, PhotoBucket>();
    /**
     * Image id to mini-thumbnail file path, filled once by loadThumbs; getView and loadBuckets
     * prefer these paths to the full image path.
     */
    private Map<Long, ThumbItem> thumbsById = new TreeMap<Long, ThumbItem>();
    /**
     * Image id to full image path for files that exist on disk; it only grows across bucket
     * switches until onDestroy, and onActivityResult needs an entry here to act on a result.
     */
    private Map<Long, ThumbItem> thumbsWithFiles = new TreeMap<Long, ThumbItem>();

    private String burnTime;
    /**
     * Static but rebuilt in every initImageLoader call, so each new instance overwrites it.
     */
    private static DisplayImageOptions displayOptions;
    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener fadeInListener = new FadeInDisplayListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_chat_burn_albumchoose_activity);
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.meet_chat_photo_album);
        sendButton = (TextView) findViewById(R.id.send_button);
        photoGrid = (GridView) findViewById(R.id.wemeet_photo_gridview);
        bucketNameView = (TextView) findViewById(R.id.wemeet_buck_name);
        burnTimePicker = (TextView) findViewById(R.id.burn_time_picker);
        burnTimePickerGray = (TextView) findViewById(R.id.burn_time_picker_gray);
        View bucketListView = LayoutInflater.from(this).inflate(R.layout.meet_chat_activity_album_bucket, null);
        this.bucketListView = (ListView) bucketListView.findViewById(R.id.wemeet_bucket_listview);

        // A missing extra leaves friendId at 0, which is then used as the chat id as-is.
        friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);

        // The popup height is the screen height less a fixed margin, so the list never covers the
        // whole screen.
        int height = app.getScreenHeight() - (getResources().getDimensionPixelSize(R.dimen.meet_margin_two_hundred));
        bucketPopup = new PopupWindow(bucketListView, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
        bucketPopup.setOutsideTouchable(true);
        // A non-null background is what lets outside touches and the back key dismiss a
        // PopupWindow on older Android versions.
        bucketPopup.setBackgroundDrawable(new BitmapDrawable());
        bucketPopup.setAnimationStyle(R.style.BucketAnimBottom);

        // initImageLoader runs before setupAdapters, so displayOptions and the replacement loader
        // are ready before the loader chain started in setupAdapters delivers rows to the grid.
        setupDefaultBucket();
        initImageLoader();
        setupAdapters();
        setupListeners();
        initService();
    }

    /**
     * Creates the all-photos entry under id "0" with no cover (image id 0, empty uri) and shows
     * the gray burn time view with the saved "BurnTimer" value, "3" if none is stored.
     */
    private void setupDefaultBucket() {

        PhotoBucket defaultBucket = new PhotoBucket();
        defaultBucket.setBucketId("0");
        defaultBucket.setBucketName(getString(R.string.meet_chat_photo_choose_bucket_default));
        defaultBucket.setImageId(0);
        defaultBucket.setImageUri("");
        burnTimePickerGray.setVisibility(View.VISIBLE);
        burnTimePickerGray.setText((String) PreferenceUtils.loadBurnTimeValue(this,"BurnTimer","3"));
        burnTimePicker.setText((String) PreferenceUtils.loadBurnTimeValue(this,"BurnTimer","3"));
        burnTimePicker.setVisibility(View.GONE);
        buckets.put(defaultBucket.getBucketId(),defaultBucket);

        //init default bucket name
        bucketNameView.setText(defaultBucket.getBucketName());
    }

    private void setupListeners() {
        timePicker = new TimePickerPopup(this);
        burnTimePickerGray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        burnTimePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            }
        });
        // onTimeChanged writes the chosen seconds into the active view; getTimeValue reads that
        // text, saves it under "BurnTimer" and returns it minus one, so "3" gives 2. Text that is
        // not an integer makes Integer.valueOf throw.
        timePicker.setTimePickerListener(new TimePickerPopup.TimePickerListener() {
            @Override
            public void onTimeChanged(int time) {
                burnTimePicker.setText(String.valueOf(time));
            }
            @Override
            public int getTimeValue() {
                burnTime = burnTimePicker.getText().toString().trim();
                PreferenceUtils.saveBurnTimeValue(ChatBurnAlbumChooserActivity.this, "BurnTimer",burnTime);
                return Integer.valueOf(burnTime) - 1;
            }
        });
        // titleView comes from the base activity; tapping it closes this screen with the same
        // slide animation as the back key.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        });

        // Toggles the bucket popup; the isFinishing checks keep window operations off an activity
        // that is already going away.
        bucketNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("--> show bucket list");
                if (bucketListShown) {
                    if (!ChatBurnAlbumChooserActivity.this.isFinishing()) {
                        bucketPopup.dismiss();
                        bucketListShown = false;
                    }
                } else {
                    if (!ChatBurnAlbumChooserActivity.this.isFinishing()) {
                        // Anchored to the grid at bottom center and raised by padding_ten from the
                        // bottom edge.
                        bucketPopup.showAtLocation((View) findViewById(R.id.wemeet_photo_gridview),
                                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                                getResources().getDimensionPixelSize(
                                        R.dimen.padding_ten));
                        bucketListShown = true;
                    }
                }
            }
        });

        bucketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bucketListShown = false;
            }
        });

        // Sends only with at least one selected photo, then replaces the camera screen and this
        // one with the chat screen.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // 发送图片
                if (photoAdapter.getSelectedPhotos().size() > 0)
                {
                    // sendPhotos does nothing when the service is not yet connected and only shows
                    // a toast when offline; the navigation below runs in every case.
                    sendPhotos(photoAdapter.getSelectedPhotos().toArray(new AlbumPhoto[photoAdapter.getSelectedPhotos().size()]), friendId);
                    app.getActivityStack().finishActivity(ChatBurnCameraActivity.class);
                    Intent intent = new IntentBuilder(ChatBurnAlbumChooserActivity.this, ChatActivity.class).withChatId(friendId)
                            .build();
                    // The chat intent also carries the friend id as its data uri text, so id 42
                    // gives the uri "42".
                    intent.setData(Uri.parse(String.valueOf(friendId)));
                    startActivity(intent);
                    finish();
                    app.getActivityStack().finishActivity(ChatBurnCameraActivity.class);
                } else
                {
                    CachedToast.showToastText(ChatBurnAlbumChooserActivity.this, getString(R.string.meet_moment_photo_not_empty),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Back closes the bucket popup if it is open and otherwise finishes with the slide animation;
     * in both cases handled stays false. Other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bucketListShown) {
                if (!isFinishing()) {
                    bucketPopup.dismiss();
                    bucketListShown = false;
                }
            } else {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Builds both adapters and starts the thumbnail loader, the first step of the loader chain.
     */
    private void setupAdapters() {
        photoAdapter = new SelectPhotoAdapter(this);
        photoGrid.setAdapter(photoAdapter);

        bucketAdapter = new BucketAdapter(this);
        this.bucketListView.setAdapter(bucketAdapter);
        this.bucketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row's PhotoBucket is read from the view tag under tag_photo_bucket_selector,
                // not from the adapter position.
                PhotoBucket bucket = (PhotoBucket) view.getTag(R.id.tag_photo_bucket_selector);
                bucketNameView.setText(bucket.getBucketName());
                bucketAdapter.setSelectedBucketId(bucket.getBucketId());
                bucketAdapter.notifyDataSetChanged();

                Bundle bundle = new Bundle();
                bundle.putString("bucket_id", bucket.getBucketId());
                // restartLoader drops any earlier per-bucket query and runs a new one; the id "0"
                // makes ImageCursorLoader query all images.
                getSupportLoaderManager().restartLoader(8195, bundle, ChatBurnAlbumChooserActivity.this);

                if (bucketListShown && !isFinishing()) {
                    bucketPopup.dismiss();
                    bucketListShown = false;
                }
            }
        });
        // Only the thumbnail loader is started here; loadThumbs starts the all-images loader once
        // thumbsById is filled.
        getSupportLoaderManager().initLoader(8194, null, this);
    }

    /**
     * Handles results from AlbumShowActivity (request 10): "select_photo_id" names the photo and
     * "is_checked" says whether it ends up selected. An id of 0 or less, a photo without an entry
     * in thumbsWithFiles, or maps nulled by onDestroy make it return without changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && null != data) {
            long photoId = data.getLongExtra("select_photo_id", 0);

            if (photoId > 0 && thumbsById != null && thumbsWithFiles != null) {

                Logger.logInfo("--->" + photoId + "--->" + thumbsById);
                ThumbItem thumb = thumbsById.get(photoId);
                ThumbItem originPhoto = thumbsWithFiles.get(photoId);

                if (originPhoto!= null) {
                    String originPath = originPhoto.getImageUri();
                    String thumbPath = originPhoto.getImageUri();
                    if (thumb != null) {
                        thumbPath = thumb.getImageUri();
                    }
                    AlbumPhoto photo = new AlbumPhoto(photoId, originPath, originPhoto.getImageUri());
                    Message message = new Message();
                    message.obj = photo;
                    // selectPhoto adds nothing if the photo is already in the list; this path has
                    // no nine-photo cap.
                    if (data.getBooleanExtra("is_checked", false))
                    {
                        photoAdapter.selectPhoto(photo);
                    } else
                    {
                        photoAdapter.deselectPhoto(photo);
                    }
                    // The message keeps what at 0, so the handler skips its switch and only
                    // refreshes the burn time views and send button.
                    handler.sendMessage(message);
                    photoAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Detaches background drawables from v and all its descendants by clearing their callbacks, so
     * the drawables stop holding the views.
     */
    protected void recycleViews(View v) {
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v instanceof  ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                recycleViews(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Builds the grid's display options (RGB_565, memory cache on, disk cache off) and
     * reinitialises the shared ImageLoader singleton for this screen.
     */
    private void initImageLoader() {
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .showImageOnLoading(R.drawable.dark_default)
                .showImageForEmptyUri(R.drawable.dark_default)
                .showImageOnFail(R.drawable.dark_default_loading_fail)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
                .cacheOnDisk(false)
                .build();

        // ImageLoader.init ignores a second call on an already initialised instance, so destroy
        // must come first for the new configuration to take effect.
        ImageLoader.getInstance().destroy();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        // One loader thread at priority MIN_PRIORITY + 3 (4), FIFO order and a 2 * 1024 * 1024 =
        // 2,097,152 byte FIFO memory cache; only one size per uri is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(1).threadPriority(Thread.MIN_PRIORITY + 3)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache(2 * 1024 * 1024))
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .defaultDisplayImageOptions(builder.build())
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Puts the app's own ImageLoader configuration back, again destroying first so init takes
     * effect, then drops the adapters and maps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(app.getImageLoaderConfig());
        if (photoAdapter != null) {
            photoAdapter.clearThumbs();
            photoAdapter = null;
        }
        if (photoGrid != null) {
            photoGrid.setAdapter(null);
        }
        if (bucketListView != null) {
            bucketListView.setAdapter(null);
        }
        // Runs after the grid's adapter is detached, so only the views still attached to the grid
        // are walked.
        recycleViews(photoGrid);
        thumbsById = null;
        thumbsWithFiles = null;
        buckets = null;
        photoGrid = null;
    }

    /**
     * 8194 is the mini-thumbnail query, 8193 all images and 8195 one bucket, whose id comes from
     * the "bucket_id" bundle entry; any other id gets a null loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> loader = null;
        if (loaderId == 8194) {
            loader =  new ThumbnailCursorLoader(this, loaderId);
        } else if (loaderId == 8193) {
            loader = new ImageCursorLoader(this, loaderId);
        } else if (loaderId == 8195) {
            String bucketId = bundle.getString("bucket_id");
            loader = new ImageCursorLoader(this, loaderId, bucketId);
        }
        return loader;
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Closes this.cursor, the last image cursor kept by onCursorLoaded, whichever loader is reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Maps each image id to its mini-thumbnail path, skipping rows with a null or empty path, then
     * starts the all-images loader.
     */
    private void loadThumbs(Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                // The id is read as int and widened to long to key thumbsById.
                long imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                if (null == filePath || filePath.equals("")) continue;
                ThumbItem thumbItem = new ThumbItem();
                thumbItem.setImageId(imageId);
                thumbItem.setImageUri(filePath);
                thumbsById.put(imageId, thumbItem);
            } while (cursor.moveToNext());
        }
        Logger.logInfo("--->" + thumbsById);
        // Started only after thumbsById is filled, so bucket covers and grid cells can use
        // thumbnail paths; initLoader reuses a loader that already exists under 8193.
        getSupportLoaderManager().initLoader(8193, null, this);
    }

    /**
     * Counts images per bucket and picks covers, then rebuilds the bucket adapter with the
     * all-photos entry first. It does nothing past the reset when the cursor is empty, leaving the
     * earlier adapter in place.
     */
    private void loadBuckets(Cursor cursor) {
        if (!buckets.containsKey("0")) {
            buckets.clear();
            PhotoBucket allBucket = new PhotoBucket();
            allBucket.setBucketId("0");
            allBucket.setBucketName(getString(R.string.meet_chat_photo_choose_bucket_default));
            allBucket.setImageId(0);
            allBucket.setImageUri("");
            buckets.put(allBucket.getBucketId(), allBucket);
        }
        if (cursor.moveToFirst()) {
            int columnID = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            int columnPath = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            int columnBucketName = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int columnBucketId = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
            do {
                long id = cursor.getLong(columnID);
                String path = cursor.getString(columnPath);
                String bucketName = cursor.getString(columnBucketName);
                String bucketId = cursor.getString(columnBucketId);

                // The first row seen for a bucket creates it with count 1 and that image as cover;
                // later rows only raise the count, so three rows in one bucket give a count of 3.
                // Rows come newest first, so the cover is the newest image, drawn from its mini
                // thumbnail when one exists.
                if (!buckets.containsKey(bucketId)) {
                    String thumbPath = bucketId;
                    if (thumbsById.containsKey(id)) {
                        thumbPath = thumbsById.get(id).getImageUri();
                    } else {
                        thumbPath = path;
                    }
                    PhotoBucket bucket = new PhotoBucket();
                    bucket.setImageId(id);
                    bucket.setImageUri(thumbPath);
                    bucket.setBucketName(bucketName);
                    bucket.setBucketId(bucketId);
                    bucket.setPhotoNum(1);
                    buckets.put(bucketId, bucket);
                } else {
                    buckets.get(bucketId).setPhotoNum(buckets.get(bucketId).getPhotoNum() + 1);
                }
                // Image id 0 marks the all-photos cover as unset, so it takes the first row, which
                // is the newest image, using its full path.
                if (buckets.get("0").getImageId() == 0) {
                    buckets.get("0").setImageId(id);
                    buckets.get("0").setImageUri(path);
                }
            } while (cursor.moveToNext());

            // The default bucket is taken out of the map so it is added to the adapter first and
            // not again with the rest. After this, buckets no longer holds "0", so a second pass
            // rebuilds the map with a fresh default bucket first.
            PhotoBucket defaultBucket = buckets.remove("0");
            // A new adapter replaces the one from setupAdapters; the item click listener reads the
            // bucketAdapter field, so it acts on this new one. Buckets after the first follow
            // HashMap iteration order, not date or name.
            bucketAdapter = new BucketAdapter(this);
            this.bucketListView.setAdapter(bucketAdapter);
            bucketAdapter.addBucket(defaultBucket);
            bucketAdapter.addBuckets(buckets.values());
            bucketAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The latest image cursor from loader 8193 or 8195, read by loadPhotoFiles and closed in
     * onLoaderReset.
     */
    private Cursor cursor;

    /**
     * Turns this.cursor into grid items, keeping only rows whose file exists on disk and recording
     * each in thumbsWithFiles. With an empty cursor the adapter is not touched and the grid keeps
     * its earlier photos.
     */
    private void loadPhotoFiles() {
        long start = System.currentTimeMillis();
        List<ThumbItem> thumbs = new ArrayList<ThumbItem>();
        if (cursor.moveToFirst()) {
            do {
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                File file = new File(filePath);
                if (file.exists()) {
                    ThumbItem thumbItem = new ThumbItem();
                    thumbItem.setImageId(imageId);
                    thumbItem.setImageUri(filePath);
                    thumbs.add(thumbItem);
                    thumbsWithFiles.put(imageId, thumbItem);
                }
            } while (cursor.moveToNext());
            long end = System.currentTimeMillis();
            Logger.logInfo("---> loop photo file diff time:" + (end - start));

            photoAdapter.setThumbs(thumbs);
            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Routes each finished cursor by loader id: 8194 to loadThumbs, 8193 to the bucket list and
     * the grid, 8195 to the grid only.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (null != cursor) {
            if (loader.getId() == 8193) {
                loadBuckets(cursor);
                // The newest image cursor is kept in this.cursor for loadPhotoFiles and
                // onLoaderReset; the previous one is not closed here: each loader closes the
                // cursor it replaces, and keeps its last one to deliver again after a rotation.
                this.cursor = cursor;
                loadPhotoFiles();
            } else if (loader.getId() == 8194) {
                loadThumbs(cursor);
            } else if (loader.getId() == 8195) {
                this.cursor = cursor;
                loadPhotoFiles();
            }
        }
    }

    /**
     * getId returns the id given to the constructor, which matches the id the activity passed to
     * the LoaderManager.
     */
    private static class ThumbnailCursorLoader extends CursorLoader {

        private int loaderId;
        private Context context;

        public ThumbnailCursorLoader(Context context, int loaderId) {
            super(context);
            this.loaderId = loaderId;
            this.context = context;
        }

        @Override
        public int getId() {
            return this.loaderId;
        }

        /**
         * Queries MINI_KIND thumbnails on external storage, returning only the path and source
         * image id columns that loadThumbs reads.
         */
        @Override
        public Cursor loadInBackground() {
            return MediaStore.Images.Thumbnails.queryMiniThumbnails(context.getContentResolver(),
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    new String[]{MediaStore.Images.Thumbnails.DATA,
                            MediaStore.Images.Thumbnails.IMAGE_ID
                    });
        }
    }

    /**
     * The two-argument form leaves bucketId null, which loads all images.
     */
    private static class ImageCursorLoader extends CursorLoader {
        private int loaderId;
        private Context context;
        private String bucketId;

        public ImageCursorLoader(Context context, int loaderId) {
            super(context);
            this.loaderId = loaderId;
            this.context = context;
        }

        public ImageCursorLoader(Context context, int loaderId, String bucketId) {
            super(context);
            this.loaderId = loaderId;
            this.context = context;
            this.bucketId = bucketId;
        }

        @Override
        public int getId() {
            return this.loaderId;
        }

        /**
         * A null, empty or "0" bucket id queries every external image; any other id limits rows to
         * that bucket. Both return rows newest first by date_added.
         */
        @Override
        public Cursor loadInBackground() {
            Logger.logInfo("-->load bucket id:" + bucketId);
            if (bucketId != null && !bucketId.equals("") && !bucketId.equals("0")) {
                return MediaStore.Images.Media.query(context.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        PROJECTION,
                        "bucket_id = ?",
                        new String[] {String.valueOf(bucketId)},
                        "date_added DESC");
            } else {
                return MediaStore.Images.Media.query(context.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        PROJECTION,
                        null,
                        null,
                        "date_added DESC");
            }
        }
    }

    /**
     * Fades a loaded image in over 500 ms only the first time its uri is seen; the shared
     * synchronized list is only added to, so each uri fades once while the process lives.
     */
    private static class FadeInDisplayListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        static final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView display = (ImageView) view;
                boolean hasPlayed = true;
                if (!shownUris.contains(imageUri)) {
                    hasPlayed = false;
                }
                if (!hasPlayed) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(display, 500);
                    shownUris.add(imageUri);
                }
            }
        }
    }

    /**
     * Inner class, so it reads the activity's thumbsById and handler and starts AlbumShowActivity
     * for a result.
     */
    private class SelectPhotoAdapter extends  BaseAdapter {

        private Context context;
        private List<ThumbItem> thumbs = new ArrayList<ThumbItem>();
        /**
         * Selected photos in the order picked; the nine-photo cap is applied only in the toggle
         * click handler. Membership checks use AlbumPhoto's equals.
         */
        private ArrayList<AlbumPhoto> selectedPhotos = new ArrayList<AlbumPhoto>();

        @Override
        public Object getItem(int position) {
            return getThumb(position);
        }

        public SelectPhotoAdapter(Context context) {
            this.context = context;
        }

        public void clearThumbs() {
            thumbs.clear();
            selectedPhotos.clear();
        }

        public ArrayList<AlbumPhoto> getSelectedPhotos() {
            return selectedPhotos;
        }

        public void selectPhoto(AlbumPhoto photo) {
            if (!selectedPhotos.contains(photo)) {
                selectedPhotos.add(photo);
            }
        }

        public void deselectPhoto(AlbumPhoto photo) {
            selectedPhotos.remove(photo);
        }

        public void setThumbs(List<ThumbItem> thumbs) {
            this.thumbs.clear();
            this.thumbs.addAll(thumbs);
        }

        @Override
        public int getCount() {
            return thumbs.size();
        }

        public ThumbItem getThumb(int position) {
            return thumbs.get(position);
        }

        /**
         * Every item reports id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rebinds a recycled or new cell: the picture, the toggle state from selectedPhotos and
         * fresh click listeners for this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.meet_select_imageview, null, false);
                holder.imageView = (SquareImageView) convertView.findViewById(R.id.image_view);
                holder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggle_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imageView.setClickable(false);
            final ThumbItem thumb = getThumb(position);
            String originPath = thumb.getImageUri();
            // When the image has a mini thumbnail, originPath is switched to the thumbnail file,
            // which is then what the cell draws and what the AlbumPhoto records.
            if (thumbsById.containsKey(thumb.getImageId())) {
                originPath = thumbsById.get(thumb.getImageId()).getImageUri();
            }
            // A new AlbumPhoto is built per bind; its selected flag is set from the list so the
            // toggle listener below knows which way to switch.
            final AlbumPhoto photo = new AlbumPhoto(thumb.getImageId(), originPath, thumb.getImageUri());

            if (selectedPhotos.contains(photo)) {
                photo.setSelected(true);
                holder.toggleButton.setChecked(true);
            } else {
                photo.setSelected(false);
                holder.toggleButton.setChecked(false);
            }

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the preview with the ids of all selected photos, their count and the
                    // tapped photo id; the result comes back through onActivityResult with request
                    // code 10.
                    Intent intent = new Intent(ChatBurnAlbumChooserActivity.this, AlbumShowActivity.class);

                    long[] array = new long[getSelectedPhotos().size()];
                    int i = 0;
                    for(AlbumPhoto photo :getSelectedPhotos() )
                    {
                        array[i] = photo.getImageId();
                        ++i;
                    }
                    intent.putExtra("selectedPhotos", array);
                    intent.putExtra("number", getSelectedPhotos().size());
                    Logger.logInfo("---> start hit photo id:" + thumb.getImageId());
                    intent.putExtra("photoID", thumb.getImageId());
                    startActivityForResult(intent, 10);
                }
            });

            final ViewHolder finalHolder = holder;
            holder.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message message = new Message();
                    message.obj = photo;

                    if (!photo.isSelected()) {
                        // A ToggleButton flips itself before this listener runs, so with nine
                        // already selected the tap on a tenth shows a toast and setChecked(false)
                        // turns it back off.
                        if (selectedPhotos.size() >= 9) {
                            CachedToast.showToastText(ChatBurnAlbumChooserActivity.this,
                                    getString(R.string.meet_photo_choice_only) + "9" + getString(R.string.meet_photo_choice_num), 100)
                                    .show();
                            finalHolder.toggleButton.setChecked(false);
                            return;
                        }
                        photo.setSelected(true);
                        selectedPhotos.add(photo);
                    } else {
                        photo.setSelected(false);
                        selectedPhotos.remove(photo);
                    }
                    // Sent with what 0, so the handler only refreshes the burn time views and the
                    // send button count.
                    handler.sendMessage(message);
                }
            });

            ImageLoader.getInstance().displayImage("file://" + originPath, holder.imageView, displayOptions, fadeInListener);
            return convertView;
        }
    }

    /**
     * Caches a cell's image and toggle views in the cell's tag so recycled cells skip
     * findViewById.
     */
    public static class ViewHolder
    {
        public SquareImageView imageView;
        public ToggleButton toggleButton;
    }

    /**
     * Created during field setup on the main thread, so it runs on the main looper. What 515
     * deselects the AlbumPhoto in obj; every message then refreshes the burn time views and the
     * send button label.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 515:
                    AlbumPhoto photo_deselected = (AlbumPhoto) msg.obj;
                    if (photoAdapter != null)
                    {
                        photoAdapter.deselectPhoto(photo_deselected);
                        photoAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            if (photoAdapter.getSelectedPhotos().size() > 0)
            {
                burnTimePickerGray.setVisibility(View.GONE);
                burnTimePicker.setVisibility(View.VISIBLE);
            }else
            {
                burnTimePickerGray.setVisibility(View.VISIBLE);
                burnTimePickerGray.setText((String) PreferenceUtils.loadBurnTimeValue(ChatBurnAlbumChooserActivity.this, "BurnTimer", "3"));
                    burnTimePicker.setVisibility(View.GONE);
            }
            // The label is formatted with the selected count and the cap, so three selected photos
            // give the arguments 3 and 9.
            sendButton.setText(getString(R.string.meet_chat_choose_photo_num,
                    photoAdapter.getSelectedPhotos().size(), 9));
        }
    };
    
    /**
     * Set once the service connects; until then sendSelectedPhotos does nothing.
     * onServiceDisconnected leaves it as it is.
     */
    private RosterAdapter imService;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;


    /**
     * Only builds the service intent and connection; binding happens in onResume and unbinding in
     * onPause.
     */
    protected void initService() {
        Logger.logInfoTag("BurnToRecentContactsactivity", "called Chat startXMPPService()");
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder rawBinder) {
                Logger.logInfoTag("BurnToRecentContactsactivity", "called chat onServiceConnected()");
                // Wraps the raw binder through the MessageService AIDL stub before use.
                imService = new RosterAdapter(MessageService.Stub.asInterface(rawBinder));
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Logger.logInfoTag("BurnToRecentContactsactivity", "called onServiceDisconnected()");
            }
        };
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound; that case is
     * logged instead of crashing.
     */
    protected void releaseService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Logger.logErrorTag("BurnToRecentContactsactivity", "Service wasn't bound!");
        }
    }

    protected void bindCoreService() {
        bindService(this.serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseService();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindCoreService();
    }

    public void sendPhotos(AlbumPhoto[] photos, long chatId)
    {
        sendSelectedPhotos(photos, chatId);
    }

    /**
     * Sends nothing when photos is null or the service is not connected, and only shows a toast
     * when offline. Each photo becomes "thumbPath:originPath", so "/a/t.jpg" and "/a/o.jpg" give
     * "/a/t.jpg:/a/o.jpg". The seconds come from the active picker text, so "5" sends 5, and text
     * that is not an integer makes Integer.valueOf throw.
     */
    private void sendSelectedPhotos(AlbumPhoto[] photos, long chatId) {
        if (photos != null && imService != null)
        {
            if (!imService.isOnline()) {
                CachedToast.showToastResId(this, R.string.meet_net_error, Toast.LENGTH_SHORT).show();
            } else {
                String[] array = new String[photos.length];
                int i = 0;
                for (AlbumPhoto photo : photos) {
                    String infoPath = photo.getThumbPath() + ":" + photo.getOriginPath();
                    array[i] = infoPath;
                    ++i;
                }
                burnTime = burnTimePicker.getText().toString().trim();
                int seconds = Integer.valueOf(burnTime);
                imService.sendBurnPhotoMessage(chatId, array, seconds);
            }
        }
    }


}
