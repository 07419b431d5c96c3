/*
 * Shows every image in the device's external media store in a swipeable pager, newest first,
 * opening on the photo whose id came in the launching intent, and lets the user mark that photo as
 * selected or not. onCreate reads the intent extras into checkedMap and starts loader 8321. Its
 * cursor passes through onLoadFinished and swapCursor into buildPhotoItems, which fills
 * PhotoAdapter and moves the pager to the requested photo. Page changes update currentPhotoId and
 * the toggle from checkedMap. A tap on the toggle or its label flips that photo's entry, returns
 * result code 10 with the id and new state, and finishes the activity; tapping the photo itself
 * also finishes.
 */
package com.lorvofen.wemeet.im.ui.im.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractImageLoadFragmentActivity;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.CachedToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class AlbumShowActivity extends AbstractImageLoadFragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of the photo on screen and the key into checkedMap; it starts as the "photoID" extra and
     * is replaced on each page selection.
     */
    private long currentPhotoId;
    /**
     * Static, so all instances share it, and each onCreate rebuilds it. Images are neither memory-
     * nor disk-cached and are decoded with power-of-two sampling.
     */
    private static DisplayImageOptions displayOptions;
    private PhotoAdapter photoAdapter;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ViewPager pager;
    private Cursor cursor;
    /**
     * Read only in onCreate, to check the toggle when the opening photo is already selected.
     */
    private long initialPhotoId;
    private int position;
    private PhotoItem currentItem;
    /**
     * Only _data and _id are read back, in buildPhotoItems.
     */
    private static final String[] projection = {"_data", "_id",
            "bucket_display_name", "bucket_id"};
    private TextView selectText;
    private ToggleButton selectButton;
    private static ImageLoadingListener fadeInListener = new FadeInListener();

    /**
     * Photo id to selection state. A missing entry counts as unselected, so lookups check for null
     * before unboxing.
     */
    private Map<Long, Boolean> checkedMap = new HashMap<Long, Boolean>();
    /**
     * The "number" extra, 0 when absent. Any value above 8 blocks new selections, and this class
     * never changes it.
     */
    private int number;

    /**
     * Placeholders show while loading, for an empty URI and on failure. The config is passed
     * through ImageUtils.toSafeConfig before use.
     */
    private void initDisplayOptions() {
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.dark_default)
                .showImageForEmptyUri(R.drawable.dark_default)
                .showImageOnFail(R.drawable.dark_default_loading_fail)
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).cacheOnDisk(false).build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_chat_activity_album_show);
        super.onCreate(savedInstanceState);
        this.initDisplayOptions();
        pager = (ViewPager) findViewById(R.id.viewPager);
        selectButton = (ToggleButton) findViewById(R.id.select_button);
        selectText = (TextView) findViewById(R.id.select);

        // With no "photoID" extra the id is 0, and buildPhotoItems then opens at position 0 unless
        // a row has id 0.
        this.currentPhotoId = initialPhotoId = getIntent().getLongExtra("photoID", 0);
        this.number = getIntent().getIntExtra("number", 0);
        long[] selectedIds = getIntent().getLongArrayExtra("selectedPhotos");
        Logger.logInfo("--->" + selectedIds);
        // The extra may be absent. Each id is marked true; for example, with ids {5, 9} and
        // photoID 9, the toggle starts checked.
        if (null != selectedIds) {
            for (long id : selectedIds) {
                checkedMap.put(id, true);
                if (initialPhotoId == id) {
                    selectButton.setChecked(true);
                }
            }
        }
        Logger.logInfo("---> hit photo id:" + initialPhotoId);
        bindClickListeners();
        initPager();
    }

    private void initPager() {
        this.photoAdapter = new PhotoAdapter();
        pager.setAdapter(photoAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Looks up the newly shown item and sets the toggle from its checkedMap entry. A
            // missing or false entry leaves it unchecked, because of the reset on the next line.
            public void onPageSelected(int position) {
                AlbumShowActivity.this.position = position;
                currentItem = photoAdapter.getPhotoItem(position);
                currentPhotoId = currentItem.id;
                selectButton.setChecked(false);
                if (checkedMap.get(currentPhotoId) != null && checkedMap.get(currentPhotoId)) {
                    selectButton.setChecked(true);
                }
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps three pages on each side of the current one alive, so nearby PhotoViews are not
        // rebuilt on every swipe.
        pager.setOffscreenPageLimit(3);
        // onCreateLoader builds a loader only for id 8321; the cursor comes back through
        // onLoadFinished.
        getSupportLoaderManager().initLoader(8321, null, this);
    }

    public void bindClickListeners() {
        // The toggle and its label run the same logic, so a change here must be copied to the
        // other handler.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected photo is always deselected; selecting is refused when number exceeds
                // 8. For example, number 9 refuses every new selection, while number 8 allows one.
                if (checkedMap.get(currentPhotoId) != null && checkedMap.get(currentPhotoId)) {
                    selectButton.setChecked(false);
                    checkedMap.put(currentPhotoId, false);
                } else {
                    selectButton.setChecked(true);
                    // The toggle is checked first and then unchecked again, so a refused tap
                    // leaves it unchecked and checkedMap unchanged, with no result set.
                    if (number > 8) {
                        selectButton.setChecked(false);
                        CachedToast.showToastText(AlbumShowActivity.this, "只能选择9张图片",
                                100).show();
                        return;
                    }
                    checkedMap.put(currentPhotoId, true);
                }
                Intent data = new Intent();
                // Both branches above store an entry, so is_checked carries the new state. The
                // activity closes after each accepted tap, so one change is reported per visit.
                data.putExtra("is_checked", checkedMap.get(currentPhotoId) == null || checkedMap.get(currentPhotoId));
                data.putExtra("select_photo_id", currentPhotoId);
                AlbumShowActivity.this.setResult(10, data);
                finish();
            }
        });

        selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the toggle's handler, for taps on the label text.
                if (checkedMap.get(currentPhotoId) != null && checkedMap.get(currentPhotoId)) {
                    selectButton.setChecked(false);
                    checkedMap.put(currentPhotoId, false);
                } else {
                    selectButton.setChecked(true);
                    if (number > 8) {
                        selectButton.setChecked(false);
                        CachedToast.showToastText(AlbumShowActivity.this, "只能选择9张图片",
                                100).show();
                        return;
                    }
                    checkedMap.put(currentPhotoId, true);
                }
                Intent data = new Intent();
                data.putExtra("is_checked", checkedMap.get(currentPhotoId) == null || checkedMap.get(currentPhotoId));
                data.putExtra("select_photo_id", currentPhotoId);
                AlbumShowActivity.this.setResult(10, data);
                finish();
            }
        });
    }

    /**
     * Drops the adapter's items and detaches it from the pager; the loader's cursor is closed
     * separately in onLoaderReset.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (null != checkedMap) {
            checkedMap = null;
        }

        if (null != photoAdapter) {
            photoAdapter.clearItems();
            photoAdapter = null;
        }

        if (null != pager) {
            pager.setAdapter(null);
        }
    }

    /**
     * Returns null for any id other than 8321.
     */
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Loader<Cursor> loader = null;
        if (i == 8321) {
            loader = new AlbumCursorLoader(this, i);
        }
        return loader;
    }

    /**
     * Replaces the adapter's rows with every cursor row and jumps to the row matching
     * currentPhotoId, or to 0. An empty cursor leaves the adapter unchanged.
     */
    private void buildPhotoItems() {
        List<PhotoItem> photoItems = new ArrayList<PhotoItem>();
        // Rows are read in the loader's order, newest added first.
        if (cursor.moveToFirst()) {
            int currentPhotoPos = 0, i = 0;
            do {
                String photoUri = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                long photoId = cursor
                        .getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                PhotoItem item = new PhotoItem(photoId, photoUri);
                // For example, with rows whose ids are 50, 42 and 37 and currentPhotoId 42,
                // currentPhotoPos ends as 1, so the pager opens on page 1.
                if (currentPhotoId == photoId) {
                    currentPhotoPos = i;
                }
                photoItems.add(item);
                i++;
            } while (cursor.moveToNext());
            // Clearing first makes a reload replace the pages instead of appending to them. The
            // adapter is notified before setCurrentItem so the pager knows the new count.
            photoAdapter.clearItems();
            photoAdapter.addItems(photoItems);
            photoAdapter.notifyDataSetChanged();
            position = currentPhotoPos;
            // Jumps without the scroll animation.
            pager.setCurrentItem(position, false);
        }
    }

    /**
     * Ignores null cursors and other loader ids. The previous cursor is closed only when a
     * different one replaces it. Items are rebuilt even when the same cursor comes again.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor newCursor) {
        if (newCursor != null
                && loader.getId() == 8321) {
            final Cursor oldCursor = this.cursor;
            if (oldCursor != newCursor) {
                this.cursor = newCursor;
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
            buildPhotoItems();
        }
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursor(loader, cursor);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Closes the held cursor if it is still open; the adapter keeps its items.
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
    }

    /**
     * Overrides getId to return the id given to it, and replaces the normal CursorLoader query
     * with a direct media-store query.
     */
    private static class AlbumCursorLoader extends CursorLoader {

        private int loaderId;
        private String bucketId;

        public AlbumCursorLoader(Context context, int loaderId) {
            super(context);
            this.loaderId = loaderId;
            this.context = context;
        }

        private Context context;

        public int getId() {
            return this.loaderId;
        }

        /**
         * Runs off the main thread as part of CursorLoader. It queries all external images with
         * the shared projection and no filter, ordered by date_added descending.
         */
        public Cursor loadInBackground() {
            Logger.logInfo("-->load bucket id:" + this.bucketId);
            Cursor cursor = MediaStore.Images.Media
                    .query(this.context.getContentResolver(),
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, null, null, "date_added DESC");
            return cursor;
        }

    }

    /**
     * One page per PhotoItem. Each page is a RelativeLayout holding a PhotoView, with a progress
     * bar centred over it while the image loads.
     */
    public class PhotoAdapter extends PagerAdapter {

        private List<PhotoItem> items = new ArrayList<PhotoItem>();

        public PhotoAdapter() {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page layout itself, so identity comparison matches a
            // view to its page.
            return view == object;
        }

        public PhotoItem getPhotoItem(int position) {
            return items.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View view, int position) {
            // Positions below getCount are left unchanged by the modulo.
            final PhotoItem item = items.get(position % items.size());
            final PhotoView photoView = new PhotoView(
                    AlbumShowActivity.this);
            // A tap on the photo closes the activity.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    finish();
                }
            });

            //设置contentview
            RelativeLayout photoFlipperLayout = new RelativeLayout(AlbumShowActivity.this);
            photoFlipperLayout.addView(photoView);

            // Wrap-content while loading keeps the placeholder centred; onLoadingComplete switches
            // to match-parent so the PhotoView fills the page.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            photoView.setLayoutParams(layoutParams);

            //在大图上方显示一个进度条
            final ProgressBar progressBar = new ProgressBar(AlbumShowActivity.this);
            // A square progress bar, sized from the meet_about_logo_top dimension.
            int size = getResources().getDimensionPixelSize(R.dimen.meet_about_logo_top);
            RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(size, size);
            progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            progressBar.setLayoutParams(progressLayoutParams);

            photoFlipperLayout.addView(progressBar);

            //设置圖片
            imageLoader.displayImage("file://" + item.path, photoView, displayOptions, new FadeInListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    photoView.setLayoutParams(layoutParams);
                }
            });
            ((ViewPager) view).addView(photoFlipperLayout, 0);
            return photoFlipperLayout;
        }

        /**
         * Appends only. The caller clears first and calls notifyDataSetChanged afterwards, as
         * buildPhotoItems does.
         */
        public void addItems(List<PhotoItem> photoItems) {
            this.items.addAll(photoItems);
        }

        public void clearItems() {
            items.clear();
        }
    }

    /**
     * One media-store row: id from _id and file path from _data.
     */
    private static class PhotoItem {
        public long id;
        public String path;

        public PhotoItem(long photoId, String photoUri) {
            this.id = photoId;
            this.path = photoUri;
        }
    }

    // Fades an image in only the first time its URI is displayed.
    private static class FadeInListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so every listener in every activity shares it. The contains
         * check is a linear scan.
         */
        static final List<String> animatedUris = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            // A null bitmap skips the fade and leaves the URI unrecorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !animatedUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer
                            .animate(imageView, 100);
                    animatedUris.add(imageUri);
                }
            }
        }
    }
}
