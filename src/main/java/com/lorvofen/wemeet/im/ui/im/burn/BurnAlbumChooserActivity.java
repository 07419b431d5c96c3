/*
 * Lets the user pick up to nine images from the device's external media store, browse them by
 * folder (bucket), and set a burn time before opening BurnToRecentContactsActivity with the
 * selection. Loading is chained: initAdapters starts loader 8194 for mini thumbnails,
 * loadMiniThumbnails then starts 8193 for all images, and that result feeds loadBuckets and
 * loadExistingPhotos; choosing a bucket restarts loader 8195 with that bucket's id. The selection
 * lives in the grid adapter's selectedPhotos, and every change posts a message to messageHandler,
 * which refreshes the burn-time views and the send button count. The burn time is kept in
 * PreferenceUtils under "BurnTimer", defaulting to "3".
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

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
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
import com.lorvofen.wemeet.widget.CachedToast;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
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
 * Implements the raw LoaderCallbacks type so that one set of callbacks serves all three loader
 * ids; onCreateLoader maps each id to a loader and onCursorLoaded dispatches each result on the
 * loader's getId.
 */
public class BurnAlbumChooserActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Columns read by BucketCursorLoader; loadBuckets uses all four, while loadExistingPhotos uses
     * only DATA and _ID.
     */
    private static final String[] projection = new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID};

    private GridView photoGrid;
    private BurnAlbumChooserActivity.PhotoGridAdapter gridAdapter;
    private Cursor cursor;

    private TextView burnTimeView;
    private TextView burnTimeGrayView;
    private TextView bucketNameView;
    private ListView bucketListView;
    private BucketAdapter bucketAdapter;
    private PopupWindow bucketPopup;
    private TextView sendButton;

    /**
     * Static, and rebuilt by initImageLoader on each onCreate before the grid adapter exists, so
     * getView always finds it set.
     */
    private static DisplayImageOptions displayOptions;
    /**
     * Shared by all instances, so an image URI that has faded in once does not fade in again, even
     * in a later instance of this activity.
     */
    private static ImageLoadingListener imageLoadingListener = new BurnAlbumChooserActivity.FadeInImageListener();
    /**
     * Mirrors whether bucketPopup is on screen; the dismiss listener also clears it, so a
     * dismissal by an outside touch keeps it correct.
     */
    private boolean bucketListShowing = false;

    /**
     * Bucket id to bucket; the entry "0" is the all-images bucket made in initDefaultBucket, and
     * loadBuckets assumes it is present.
     */
    private Map<String, PhotoBucket> buckets = new HashMap<String, PhotoBucket>();
    /**
     * Image id to mini-thumbnail path, filled by loadMiniThumbnails; grid cells and bucket covers
     * prefer these smaller files over the full image.
     */
    private Map<Long, ThumbItem> thumbnailsById = new TreeMap<Long, ThumbItem>();
    /**
     * Image id to full-file item for each image whose file exists; entries accumulate across
     * bucket loads and onActivityResult uses them to rebuild a selected photo.
     */
    private Map<Long, ThumbItem> existingThumbs = new TreeMap<Long, ThumbItem>();
    private TimePickerPopup timePicker;
    /**
     * Last trimmed text of burnTimeView, read when the picker asks for its value and when send is
     * pressed.
     */
    private String burnTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, because the base class's onCreate looks
        // up titleView in it, which is used in bindListeners.
        super.setContentView(R.layout.meet_burn_activity_album_chooser);
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.meet_chat_photo_album);

        sendButton = (TextView) findViewById(R.id.send_button);
        photoGrid = (GridView) findViewById(R.id.wemeet_photo_gridview);
        bucketNameView = (TextView) findViewById(R.id.wemeet_buck_name);
        burnTimeView = (TextView) findViewById(R.id.burn_time_picker);
        burnTimeGrayView = (TextView) findViewById(R.id.burn_time_picker_gray);
        // Inflated with no parent because it becomes the popup's content rather than part of the
        // activity layout.
        View view = LayoutInflater.from(this).inflate(R.layout.meet_chat_activity_album_bucket, null);
        bucketListView = (ListView) view.findViewById(R.id.wemeet_bucket_listview);
        // Width -1 is MATCH_PARENT; the height is the screen height less a fixed dimension,
        // leaving room above the popup.
        bucketPopup = new PopupWindow(view, -1, app.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.meet_margin_two_hundred), true);
        bucketPopup.setOutsideTouchable(true);
        // A background drawable is set because on older platforms setOutsideTouchable only
        // dismisses the popup when the popup has a background.
        bucketPopup.setBackgroundDrawable(new BitmapDrawable());
        bucketPopup.setAnimationStyle(R.style.BucketAnimBottom);
        timePicker = new TimePickerPopup(this);

        // initDefaultBucket must run before any loader result arrives, because loadBuckets calls
        // methods on buckets.get("0") and would fail on a null entry.
        initDefaultBucket();
        initImageLoader();
        initAdapters();
        bindListeners();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data){
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Bucket id "0" is what BucketCursorLoader treats as no filter, so choosing this bucket lists
     * every image; both burn-time views show the saved value, but only the gray one is visible
     * while nothing is selected.
     */
    private void initDefaultBucket() {
        PhotoBucket defaultBucket = new PhotoBucket();
        defaultBucket.setBucketId("0");
        defaultBucket.setBucketName(getString(R.string.meet_chat_photo_choose_bucket_default));
        defaultBucket.setImageId(0L);
        defaultBucket.setImageUri("");
        burnTimeGrayView.setVisibility(View.VISIBLE);
        // loadBurnTimeValue returns an Object, cast here to String; "3" is used when nothing has
        // been saved yet.
        burnTimeGrayView.setText((String) PreferenceUtils.loadBurnTimeValue(this, "BurnTimer","3"));
        burnTimeView.setText((String) PreferenceUtils.loadBurnTimeValue(this, "BurnTimer","3"));
        burnTimeView.setVisibility(View.GONE);
        buckets.put(defaultBucket.getBucketId(), defaultBucket);
        bucketNameView.setText(defaultBucket.getBucketName());
    }

    private void bindListeners() {
        // The gray view is the one shown while no photo is selected; its click does nothing, so
        // the picker opens only once a photo is selected.
        burnTimeGrayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        burnTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.showAtLocation(v , Gravity.BOTTOM , 0 , 0);
            }
        });

        // The picker writes each chosen value into burnTimeView, and reads its starting value back
        // through getTimeValue.
        timePicker.setTimePickerListener(new TimePickerPopup.TimePickerListener() {
            @Override
            public void onTimeChanged(int value) {
                burnTimeView.setText(String.valueOf(value));
            }

            @Override
            public int getTimeValue() {
                // Reading the value also saves it, so the next visit starts from the same burn
                // time.
                burnTime = burnTimeView.getText().toString().trim();
                PreferenceUtils.saveBurnTimeValue(BurnAlbumChooserActivity.this,"BurnTimer",burnTime);
                // Returns the shown value less one, e.g. text "3" gives 2; a non-numeric text
                // would make Integer.valueOf throw NumberFormatException.
                return Integer.valueOf(burnTime) - 1;
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to MainActivity with main page 1 selected; FLAG_ACTIVITY_CLEAR_TOP
                // finishes activities above an existing MainActivity instead of stacking a new
                // one, which is the same path the back key takes.
                Intent intent = new IntentHelper.IntentBuilder(BurnAlbumChooserActivity.this, MainActivity.class).withSelectedMainPage(1).build();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                BurnAlbumChooserActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        });

        bucketNameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.logInfo("--> show bucket list");
                // Toggles the bucket popup; both branches are skipped while the activity is
                // finishing, so no window is shown or dismissed for an activity that is going
                // away.
                if (bucketListShowing) {
                    if (!isFinishing()) {
                        bucketPopup.dismiss();
                        bucketListShowing = false;
                    }
                } else {
                    if (!isFinishing()) {
                        // Anchored to the grid, at the bottom, centered, raised by the padding_ten
                        // dimension.
                        bucketPopup.showAtLocation((View) BurnAlbumChooserActivity.this.findViewById(R.id.wemeet_photo_gridview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                                BurnAlbumChooserActivity.this.getResources().getDimensionPixelSize(R.dimen.padding_ten));
                        bucketListShowing = true;
                    }
                }
            }
        });

        bucketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                bucketListShowing = false;
            }
        });

        // With at least one photo selected, passes the live selection list as a Serializable under
        // "dataList" and the burn-time text under "burn_time"; this activity stays open
        // underneath. With none selected only a toast is shown.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                burnTime = burnTimeView.getText().toString().trim();
                if (gridAdapter.getSelectedPhotos().size() > 0) {
                    Intent intent = new Intent(BurnAlbumChooserActivity.this, BurnToRecentContactsActivity.class);
                    Bundle args = new Bundle();
                    args.putSerializable("dataList", gridAdapter.getSelectedPhotos());
                    intent.putExtras(args);
                    intent.putExtra("burn_time",burnTime);
                    startActivity(intent);
                }else {
                    CachedToast.showToastText(BurnAlbumChooserActivity.this, getString(R.string.meet_moment_photo_not_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, the first press closes the bucket popup if it is open; otherwise it
        // leaves for MainActivity as the title click does. Other keys go to the base class.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bucketListShowing) {
                if (!isFinishing()) {
                    bucketPopup.dismiss();
                    bucketListShowing = false;
                }
            } else {
                Intent intent = new IntentHelper.IntentBuilder(BurnAlbumChooserActivity.this, MainActivity.class).withSelectedMainPage(1).build();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void initAdapters() {
        gridAdapter = new BurnAlbumChooserActivity.PhotoGridAdapter(this);
        photoGrid.setAdapter(gridAdapter);

        // This adapter is replaced by a new one each time loadBuckets runs, but the item click
        // listener stays on the ListView and so keeps working.
        bucketAdapter = new BucketAdapter(this);
        bucketListView.setAdapter(bucketAdapter);

        bucketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked bucket is taken from the row view's tag under
                // tag_photo_bucket_selector rather than from the position.
                PhotoBucket selectedBucket = (PhotoBucket) view.getTag(R.id.tag_photo_bucket_selector);
                bucketNameView.setText(selectedBucket.getBucketName());
                bucketAdapter.setSelectedBucketId(selectedBucket.getBucketId());
                bucketAdapter.notifyDataSetChanged();
                Bundle args = new Bundle();
                args.putString("bucket_id", selectedBucket.getBucketId());
                // restartLoader, not initLoader, so each bucket choice discards the previous 8195
                // query and runs a new one with the new bucket_id.
                getSupportLoaderManager().restartLoader(8195, args, BurnAlbumChooserActivity.this);
                if (bucketListShowing) {
                    if (!isFinishing()) {
                        bucketPopup.dismiss();
                        bucketListShowing = false;
                    }
                }
            }
        });

        // Only the thumbnail loader starts here; loadMiniThumbnails starts 8193 once
        // thumbnailsById is filled, so buckets and grid cells can use the thumbnail paths.
        getSupportLoaderManager().initLoader(8194, null, this); // miniThumbnails
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 0xA is the one used when a grid image opens AlbumShowActivity; the result
        // carries "select_photo_id" and "is_checked".
        if (requestCode == 0xA) {
            if (data != null) {
                long selectedPhotoId = data.getLongExtra("select_photo_id", 0);
                // Ids of zero or less, including a missing extra that defaults to 0, are ignored.
                if (selectedPhotoId > 0) {
                    if (thumbnailsById != null && existingThumbs != null) {
                        Logger.logInfo("--->" + selectedPhotoId + "--->" + thumbnailsById);
                        ThumbItem item = thumbnailsById.get(selectedPhotoId);
                        ThumbItem thumbItem = existingThumbs.get(selectedPhotoId);
                        if (thumbItem != null) {
                            String imageUri = thumbItem.getImageUri();
                            if(item != null){
                                item.getImageUri();
                            }
                            // Built from existingThumbs, so both the display and the full URI are
                            // the full file path, not the mini thumbnail.
                            AlbumPhoto photo = new AlbumPhoto(selectedPhotoId, imageUri, thumbItem.getImageUri());
                            Message msg = new Message();
                            msg.obj = photo;
                            boolean isChecked = data.getBooleanExtra("is_checked", false);
                            // addSelectedPhoto skips a photo that the list already contains, so a
                            // repeated checked result does not add it twice.
                            if (isChecked) {
                                gridAdapter.addSelectedPhoto(photo);
                            } else {
                                gridAdapter.removeSelectedPhoto(photo);
                            }
                            // The message's what stays 0, so handleMessage only runs its view
                            // refresh for it.
                            messageHandler.sendMessage(msg);
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the shared ImageLoader's memory cache and passes init the app-wide configuration,
        // the counterpart of the setup in initImageLoader.
        super.onDestroy();
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().init(app.getImageLoaderConfig());
        if (gridAdapter != null) {
            gridAdapter.clear();
            gridAdapter = null;
        }
        if (photoGrid != null) {
            photoGrid.setAdapter(null);
        }
        if (bucketListView != null) {
            bucketListView.setAdapter(null);
        }
        // Walks the grid's view tree before photoGrid is nulled just below, since recycleViews
        // needs the view.
        recycleViews(photoGrid);
        thumbnailsById = null;
        existingThumbs = null;
        buckets = null;
        photoGrid = null;
    }

    /**
     * Holds the cell's views in the convert view's tag, so a recycled cell skips findViewById.
     */
    public static class ViewHolder {
        public SquareImageView imageView;
        public ToggleButton toggleButton;
    }

    /**
     * Created as a field during construction on the main thread, so handleMessage runs on the main
     * thread where the views can be touched.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x203:
                    AlbumPhoto photo = (AlbumPhoto) msg.obj;
                    if (gridAdapter != null) {
                        gridAdapter.removeSelectedPhoto(photo);
                        gridAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            // The active burn-time view is shown only while at least one photo is selected;
            // otherwise the gray view is shown again with the saved value.
            if(gridAdapter.getSelectedPhotos().size() > 0){
                burnTimeGrayView.setVisibility(View.GONE);
                burnTimeView.setVisibility(View.VISIBLE);
            }else{
                burnTimeGrayView.setVisibility(View.VISIBLE);
                burnTimeGrayView.setText((String) PreferenceUtils.loadBurnTimeValue(BurnAlbumChooserActivity.this, "BurnTimer","3"));
                burnTimeView.setVisibility(View.GONE);
            }
            // Formats the send label with the current count and the limit of 9.
            sendButton.setText(getString(R.string.meet_chat_choose_photo_num, gridAdapter.getSelectedPhotos().size() , 9));
        }
    };

    /**
     * thumbItems holds the images of the current bucket, while selectedPhotos survives bucket
     * changes, since setThumbItems replaces only thumbItems.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        private List<ThumbItem> thumbItems = new ArrayList();
        private Context context;
        private ArrayList<AlbumPhoto> selectedPhotos = new ArrayList();

        public PhotoGridAdapter(Context context) {
            this.context = context;
        }

        public void clear() {
            thumbItems.clear();
            selectedPhotos.clear();
        }

        /**
         * Returns the live list, not a copy, so callers see and make changes to the adapter's
         * selection.
         */
        public ArrayList<AlbumPhoto> getSelectedPhotos() {
            return selectedPhotos;
        }

        public void addSelectedPhoto(AlbumPhoto photo) {
            if (!selectedPhotos.contains(photo)) {
                selectedPhotos.add(photo);
            }
        }

        public void removeSelectedPhoto(AlbumPhoto photo) {
            selectedPhotos.remove(photo);
        }

        /**
         * Copies the given items into this adapter's own list instead of keeping the caller's
         * list.
         */
        public void setThumbItems(List<ThumbItem> thumbItems) {
            this.thumbItems.clear();
            this.thumbItems.addAll(thumbItems);
        }

        public int getCount() {
            return thumbItems.size();
        }

        public Object getItem(int position) {
            return getThumbItem(position);
        }

        public ThumbItem getThumbItem(int position) {
            return thumbItems.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Cells are recycled through ViewHolder, and each bind creates a fresh AlbumPhoto whose
         * checked state comes from whether selectedPhotos contains it.
         */
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            if (v == null) {
                holder = new ViewHolder();
                v = LayoutInflater.from(context).inflate(R.layout.meet_select_imageview, null, false);
                holder.imageView = (SquareImageView) v.findViewById(R.id.image_view);
                holder.toggleButton = (ToggleButton) v.findViewById(R.id.toggle_button);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.imageView.setClickable(false);
            final ThumbItem thumbItem = getThumbItem(position);
            String thumbUri = thumbItem.getImageUri();
            // Prefers the mini-thumbnail path when one exists for this image id, else falls back
            // to the full file path.
            if (thumbnailsById.containsKey(thumbItem.getImageId())) {
                thumbUri = thumbnailsById.get(thumbItem.getImageId()).getImageUri();
            }
            final AlbumPhoto photo = new AlbumPhoto(thumbItem.getImageId(), thumbUri, thumbItem.getImageUri());
            if (selectedPhotos.contains(photo)) {
                photo.setSelected(true);
                holder.toggleButton.setChecked(true);
            } else {
                photo.setSelected(false);
                holder.toggleButton.setChecked(false);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Opens the preview with the ids of all selected photos, their count and the
                    // tapped image's id; the answer comes back in onActivityResult under 0xA.
                    Intent intent = new Intent(BurnAlbumChooserActivity.this, AlbumShowActivity.class);
                    long[] ids = new long[getSelectedPhotos().size()];
                    int i = 0;
                    for (AlbumPhoto photo : getSelectedPhotos()) {
                        ids[i++] = photo.getImageId();
                    }
                    intent.putExtra("selectedPhotos", ids);
                    intent.putExtra("number", getSelectedPhotos().size());
                    Logger.logInfo("---> start hit photo id:" + thumbItem.getImageId());
                    intent.putExtra("photoID", thumbItem.getImageId());
                    startActivityForResult(intent,0xA);
                }
                
            });
           

            // Selection limit is 9: with 9 already selected, tapping an unselected cell shows a
            // toast and unchecks the button again, since ToggleButton has already flipped itself
            // on the click.
            holder.toggleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    msg.obj = photo;
                    // Otherwise flips both the photo's selected flag and its membership in
                    // selectedPhotos, then posts a message so the burn time and send label
                    // refresh.
                    if (!photo.isSelected()) {
                        if (selectedPhotos.size() >= 9) {
                            CachedToast.showToastText(
                                    BurnAlbumChooserActivity.this,
                                    getString(R.string.meet_photo_choice_only) + "9"
                                            + getString(R.string.meet_photo_choice_num), 100).show();
                            holder.toggleButton.setChecked(false);
                            return;
                        }

                        photo.setSelected(true);
                        selectedPhotos.add(photo);
                    } else {
                        photo.setSelected(false);
                        selectedPhotos.remove(photo);
                    }
                    messageHandler.sendMessage(msg);

                }
            });

            ImageLoader.getInstance().displayImage("file://" + thumbUri, holder.imageView, displayOptions, imageLoadingListener);
            return v;
        }
    }

    /**
     * Recursively detaches each background drawable's callback, so drawables no longer hold
     * references to the views after destroy.
     */
    protected void recycleViews(View v) {
        if (v.getBackground() != null) v.getBackground().setCallback(null);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                recycleViews(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Grid images skip the memory cache but use the disk cache, downsample by powers of two and
     * decode as RGB_565 at 2 bytes per pixel instead of 4 for ARGB_8888.
     */
    private void initImageLoader() {
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(false).showImageOnLoading(R.drawable.dark_default)
                .showImageForEmptyUri(R.drawable.dark_default).showImageOnFail(R.drawable.dark_default_loading_fail).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).resetViewBeforeLoading(false)
                .build();
        ImageLoader.getInstance().clearMemoryCache();
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        b.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));
        // Global setup: one lower-priority worker thread processing tasks in FIFO order, a 2 *
        // 1024 * 1024 = 2,097,152 byte memory cache that evicts oldest first, and MD5-named disk
        // cache files.
        ImageLoader.getInstance().init(
                new ImageLoaderConfiguration.Builder(this).threadPoolSize(1).threadPriority(Thread.NORM_PRIORITY - 1).denyCacheImageMultipleSizesInMemory()
                        .tasksProcessingOrder(QueueProcessingType.FIFO).memoryCache(new FIFOLimitedMemoryCache(2 * 1024 * 1024)).diskCacheFileNameGenerator(new Md5FileNameGenerator())
                        .defaultDisplayImageOptions(b.build()).build());
    }

    /**
     * 8193 loads all images, 8194 loads mini thumbnails and 8195 loads one bucket; only 8195 is
     * started with args, via restartLoader, so args is read only for it. Other ids get null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        if (loaderId == 8193) {
            return new BurnAlbumChooserActivity.BucketCursorLoader(this, loaderId);
        } else if (loaderId == 8194) {
            return new BurnAlbumChooserActivity.ThumbnailCursorLoader(this, loaderId);
        } else if (loaderId == 8195) {
            return new BurnAlbumChooserActivity.BucketCursorLoader(this, loaderId, args.getString("bucket_id"));
        }
        return null;
    }

    private static class ThumbnailCursorLoader extends CursorLoader {
        private Context context;
        private int loaderId;

        public ThumbnailCursorLoader(Context context, int loaderId) {
            super(context);
            this.loaderId = loaderId;
            this.context = context;
        }

        /**
         * Returns the id given at construction, which onCursorLoaded uses to tell the loaders
         * apart.
         */
        @Override
        public int getId() {
            return this.loaderId;
        }

        @SuppressWarnings("deprecation")
        @Override
        public Cursor loadInBackground() {
            // Kind 1 is the MINI_KIND thumbnail size; only the thumbnail path and its source image
            // id are read.
            return MediaStore.Images.Thumbnails
                    .queryMiniThumbnails(context.getContentResolver(), MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, 1, new String[] {
                            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Thumbnails.IMAGE_ID});
        }
    }

    /**
     * Built without a bucket id for loader 8193 and with one for 8195.
     */
    private static class BucketCursorLoader extends CursorLoader {

        private Context context;
        private int loaderId;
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
            return this.loaderId;
        }

        @SuppressWarnings("deprecation")
        @Override
        public Cursor loadInBackground() {
            Logger.logInfo("-->load bucket id:" + bucketId);
            // A null, empty or "0" bucket id lists all images; otherwise the id is bound as a
            // query argument to BUCKET_ID. Both orders are newest DATE_ADDED first.
            if (bucketId != null && !bucketId.equals("") && !bucketId.equals("0")) {
                return MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        BurnAlbumChooserActivity.projection, MediaStore.Images.ImageColumns.BUCKET_ID + " = ?", new String[] {String.valueOf(bucketId)},
                        MediaStore.Images.Media.DATE_ADDED + " DESC");
            }
            return MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    BurnAlbumChooserActivity.projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        }
    }

    private static class FadeInImageListener extends SimpleImageLoadingListener {
        /**
         * Static and shared by every load, hence a synchronized list; it records each URI that has
         * already faded in.
         */
        static final List<String> displayedImageUris = Collections.synchronizedList(new LinkedList());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                if (!displayedImageUris.contains(imageUri)) {
                    // Each URI fades in over 500 ms only the first time it finishes loading; later
                    // loads of it are shown without the animation.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImageUris.add(imageUri);
                }
            }
        }
    }

    /**
     * Maps each source image id to its mini-thumbnail path, skipping rows with a null or empty
     * path.
     */
    private void loadMiniThumbnails(Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                if (path != null && !path.equals("")) {
                    ThumbItem item = new ThumbItem();
                    item.setImageId(id);
                    item.setImageUri(path);
                    thumbnailsById.put(id, item);
                }
            } while (cursor.moveToNext());
        }
        Logger.logInfo("--->" + thumbnailsById);
        // initLoader reuses an existing 8193 loader rather than creating another, so only the
        // first pass starts the image query.
        getSupportLoaderManager().initLoader(8193, null, this);
    }

    /**
     * Runs only when the cursor has rows. The map is rebuilt around the same "0" object, whose
     * cover is reset so the first row can set it again.
     */
    private void loadBuckets(Cursor cursor) {
        if (cursor.moveToFirst()) {
            PhotoBucket defaultBucket = buckets.get("0");
            buckets.clear();
            defaultBucket.setImageId(0L);
            defaultBucket.setImageUri("");
            buckets.put("0", defaultBucket);
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            do {
                long id = cursor.getLong(idColumn);
                String path = cursor.getString(dataColumn);
                String bucketName = cursor.getString(bucketNameColumn);
                String bucketId = cursor.getString(bucketIdColumn);
                // Rows are newest first, so a bucket's first row sets its cover; e.g. rows A and B
                // in bucket x then C in bucket y give x a count of 2 with cover A, and y a count
                // of 1 with cover C.
                if (!buckets.containsKey(bucketId)) {
                    String displayUri = path;
                    if (thumbnailsById.containsKey(id)) {
                        displayUri = thumbnailsById.get(id).getImageUri();
                    }
                    PhotoBucket bucket = new PhotoBucket();
                    bucket.setImageId(id);
                    bucket.setImageUri(displayUri);
                    bucket.setBucketName(bucketName);
                    bucket.setBucketId(bucketId);
                    bucket.setPhotoNum(1);
                    buckets.put(bucketId, bucket);
                } else {
                    PhotoBucket bucket = buckets.get(bucketId);
                    bucket.setPhotoNum(bucket.getPhotoNum() + 1);
                }
                // Only the first row sets the all-images cover, since its image id is 0 until
                // then; it uses the full path, not the thumbnail.
                if (buckets.get("0").getImageId() == 0) {
                    buckets.get("0").setImageId(id);
                    buckets.get("0").setImageUri(path);
                }
            } while (cursor.moveToNext());
            // Bucket "0" is taken out of the map and added first, so it always heads the list.
            // It is put back afterwards so that a later call of loadBuckets still finds it.
            PhotoBucket bucket = buckets.remove("0");
            // Each run builds a new adapter, so the bucket list shows this result alone instead of
            // adding to the old one.
            bucketAdapter = new BucketAdapter(this);
            bucketListView.setAdapter(bucketAdapter);
            bucketAdapter.addBucket(bucket);
            bucketAdapter.addBuckets(new ArrayList<PhotoBucket>(buckets.values()));
            buckets.put("0", bucket);
            bucketAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the cursor field, not a parameter; rows whose file is no longer on disk are skipped.
     * If the cursor has no rows, the grid keeps its previous items.
     */
    private void loadExistingPhotos() {
        long start = System.currentTimeMillis();
        List<ThumbItem> items = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                // File.exists is checked for every row on the main thread; the time spent is
                // logged below.
                if (new File(path).exists()) {
                    ThumbItem item = new ThumbItem();
                    item.setImageId(id);
                    item.setImageUri(path);
                    items.add(item);
                    existingThumbs.put(id, item);
                }
            } while (cursor.moveToNext());
            long end = System.currentTimeMillis();
            Logger.logInfo("---> loop photo file diff time:" + (end - start));
            gridAdapter.setThumbItems(items);
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null cursor is ignored; otherwise the result is routed by loader id.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            if (loader.getId() == 8193) {
                // load buckets
                loadBuckets(cursor);
                // The new cursor is kept; the previous one is not closed here: each loader closes
                // the cursor it replaces, and keeps its last one to deliver again after a rotation.
                this.cursor = cursor;
                loadExistingPhotos();
            } else if (loader.getId() == 8194) {
                // load mini thumbnails
                loadMiniThumbnails(cursor);
            } else if (loader.getId() == 8195) {
                // load photos of the selected bucket
                this.cursor = cursor;
                // loadExistingPhotos reads the cursor field, so the field must be assigned before
                // the call.
                loadExistingPhotos();
            }
        }
    }

    /**
     * Closes the cursor held in the field if still open, whichever loader is being reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (this.cursor != null) {
            if (!this.cursor.isClosed()) this.cursor.close();
        }
    }

}
