/*
 * Shows every image in the device's external media store in a swipeable, zoomable pager, opening
 * on the photo whose id came in the "photoID" extra, and lets the user mark or unmark the shown
 * photo. onCreate reads the extras and the already-selected ids into selectedPhotos, then starts a
 * cursor loader. refreshPhotoList turns that loader's cursor into PhotoItem rows, feeds them to
 * PhotoAdapter and jumps the pager to the requested photo. currentPhotoId, selectedPhotos and the
 * toggle button are shared state, kept in step by the page listener, the click handlers and the
 * refresh. A select or deselect tap ends the activity at once, returning the photo id and its new
 * state.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.ui.AbstractImageLoadFragmentActivity;
import com.lorvofen.wemeet.widget.CachedToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pages through the device's images and lets the user select or deselect the shown photo.
 */
public class BurnAlbumShowActivity extends AbstractImageLoadFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Column order matters: refreshPhotoList looks up the path by element 0 and the id by element
     * 1, and only these two are read.
     */
    private static final String[] imageProjection = {Images.Media.DATA, Images.Media._ID, Images.Media.BUCKET_DISPLAY_NAME, Images.Media.BUCKET_ID};

    private ViewPager pager;

    private PhotoAdapter adapter;

    private ToggleButton selectButton;

    private Cursor cursor;

    /**
     * Id of the photo on screen; every select tap and every refresh keys selectedPhotos by this
     * value. It starts as the "photoID" extra, or 0 when that is absent, which matches no media
     * row, so the first image is shown.
     */
    private long currentPhotoId;

    private int currentIndex;

    private long initialPhotoId;

    /**
     * Count of photos the caller has already chosen, read once from the "number" extra. A new
     * selection is refused when it is above 8, so at 8 one more is allowed and at 9 none.
     */
    private int photoNumber;

    /**
     * Maps a photo id to its selection state; a deselected photo stays in the map as false, so a
     * null and a false value both mean unselected.
     */
    private Map<Long, Boolean> selectedPhotos = new HashMap<Long, Boolean>();

    private PhotoItem currentItem;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Static and rebuilt in each onCreate; in-memory and disk caching are both off, so each page
     * reloads its file from storage.
     */
    private static DisplayImageOptions displayOptions;

    private static ImageLoadingListener defaultLoadingListener = new FadeInImageListener();

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    /**
     * Builds the options used by every pager image: a placeholder while loading or for an empty
     * URI, a separate failure drawable, and power-of-two downsampling so large photos are decoded
     * at a smaller size.
     */
    private void initDisplayOptions() {
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.dark_default).showImageForEmptyUri(R.drawable.dark_default)
                .showImageOnFail(R.drawable.dark_default_loading_fail).cacheInMemory(false).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).cacheOnDisk(false)
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate runs and the views are looked up after it, so
        // the content view exists for both.
        super.setContentView(R.layout.meet_chat_activity_album_show);
        super.onCreate(savedInstanceState);
        initDisplayOptions();
        pager = (ViewPager) findViewById(R.id.viewPager);
        selectButton = (ToggleButton) findViewById(R.id.select_button);
        selectText = (TextView) findViewById(R.id.select);
        initialPhotoId = getIntent().getLongExtra("photoID", 0);
        this.currentPhotoId = initialPhotoId;
        photoNumber = getIntent().getIntExtra("number", 0);
        // Each id in the array becomes a true entry, and if one equals the starting photo the
        // button starts checked.
        long[] ids = getIntent().getLongArrayExtra("selectedPhotos");
        Logger.logInfo("--->" + ids);
        if (ids != null) {
            for (long id : ids) {
                selectedPhotos.put(id, true);
                if (initialPhotoId == id) {
                    selectButton.setChecked(true);
                }
            }
        }
        Logger.logInfo("---> hit photo id:" + initialPhotoId);
        bindSelectListeners();
        // initPager attaches the adapter before it starts the loader, since refreshPhotoList
        // writes its rows into that adapter.
        initPager();
    }

    private void initPager() {
        adapter = new PhotoAdapter();
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Recomputes the button from the map for the newly shown page: it is cleared
                // first, then set only when the entry is true.
                currentIndex = position;
                currentItem = adapter.getPhoto(position);
                currentPhotoId = currentItem.photoId;
                selectButton.setChecked(false);
                if (selectedPhotos.get(currentPhotoId) != null && selectedPhotos.get(currentPhotoId)) {
                    selectButton.setChecked(true);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Keeps three pages alive on each side of the current one, so up to seven PhotoViews with
        // loaded bitmaps can exist at once.
        pager.setOffscreenPageLimit(3);
        // onCreateLoader and onCursorLoaded must use this same loader id; they ignore any other.
        getSupportLoaderManager().initLoader(8321, null, this);
    }

    private TextView selectText;

    /**
     * The toggle button and the select text run identical handlers.
     */
    public void bindSelectListeners() {
        selectButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A selected photo is set to false. An unselected one is set to true unless
                // photoNumber exceeds 8; in that case the button is reset, a toast about the
                // nine-photo limit is shown, and the activity stays open without a result.
                if (selectedPhotos.get(currentPhotoId) != null && selectedPhotos.get(currentPhotoId)) {
                    selectButton.setChecked(false);
                    selectedPhotos.put(currentPhotoId, false);
                } else {
                    selectButton.setChecked(true);
                    if (photoNumber > 8) {
                        selectButton.setChecked(false);
                        CachedToast.showToastText(BurnAlbumShowActivity.this, "只能选择9张图片", 100).show();
                        return;
                    }
                    selectedPhotos.put(currentPhotoId, true);
                }

                // Both branches store an entry before this point, so is_checked is simply the map
                // value, for example false right after a deselect. Result code 10 carries the id
                // and that state, and the activity then finishes.
                Intent intent = new Intent();
                intent.putExtra("is_checked",
                        selectedPhotos.get(currentPhotoId) == null || selectedPhotos.get(currentPhotoId));
                intent.putExtra("select_photo_id", currentPhotoId);
                setResult(10, intent);
                finish();
            }
        });

        selectText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same flow as the button handler; a change to either one needs the same change in
                // the other.
                if (selectedPhotos.get(currentPhotoId) != null && selectedPhotos.get(currentPhotoId)) {
                    selectButton.setChecked(false);
                    selectedPhotos.put(currentPhotoId, false);
                } else {
                    selectButton.setChecked(true);
                    if (photoNumber > 8) {
                        selectButton.setChecked(false);
                        CachedToast.showToastText(BurnAlbumShowActivity.this, "只能选择9张图片", 100).show();
                        return;
                    }
                    selectedPhotos.put(currentPhotoId, true);
                }

                Intent intent = new Intent();
                intent.putExtra("is_checked",
                        selectedPhotos.get(currentPhotoId) == null || selectedPhotos.get(currentPhotoId));
                intent.putExtra("select_photo_id", currentPhotoId);
                setResult(10, intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the selection map and the adapter's rows, and detaches the adapter so the pager
        // holds no pages through it.
        if (selectedPhotos != null) {
            selectedPhotos = null;
        }
        if (adapter != null) {
            adapter.clearPhotos();
            adapter = null;
        }
        if (pager != null) {
            pager.setAdapter(null);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Any other id returns null.
        if (loaderId == 8321) {
            return new PhotoCursorLoader(this, loaderId);
        }
        return null;
    }

    /**
     * Rebuilds the adapter from the whole cursor and places the pager on currentPhotoId. Example:
     * if the rows, newest first, have ids 50, 42 and 37 and currentPhotoId is 42, hitIndex becomes
     * 1, the button reflects selectedPhotos.get(42), and the pager jumps to page 1. An empty
     * cursor leaves the adapter and the pager unchanged.
     */
    private void refreshPhotoList() {
        List<PhotoItem> items = new ArrayList<PhotoItem>();
        if (cursor.moveToFirst()) {
            int index = 0;
            int hitIndex = 0;
            do {
                // Column indexes are looked up by name for each row.
                String path = cursor.getString(cursor.getColumnIndex(imageProjection[0]));
                long photoId = cursor.getLong(cursor.getColumnIndex(imageProjection[1]));
                PhotoItem item = new PhotoItem(photoId, path);
                // If the current id appears more than once, the last matching row wins; if it
                // never appears, the first (newest) image is shown.
                if (currentPhotoId == photoId) {
                    hitIndex = index;
                }
                items.add(item);
                index++;
            } while (cursor.moveToNext());
            // The adapter's rows are replaced, so a second delivery of the cursor shows only its
            // own rows.
            adapter.clearPhotos();
            adapter.addPhotos(items);
            adapter.notifyDataSetChanged();
            currentIndex = hitIndex;
            // currentPhotoId is reread from the adapter so that it names a row that exists, even
            // when the requested id was not found.
            currentItem = adapter.getPhoto(currentIndex);
            currentPhotoId = currentItem.photoId;
            selectButton.setChecked(selectedPhotos.get(currentPhotoId) != null && selectedPhotos.get(currentPhotoId));
            // Jumps there without animation; setCurrentItem may not call onPageSelected for
            // position 0, so the state for that page is set above.
            pager.setCurrentItem(currentIndex, false);
        }
    }

    /**
     * Keeps a single cursor: a new one replaces the previous one and closes it, while the same
     * cursor delivered again stays open and is simply re-read. A null cursor or another loader id
     * is ignored.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            if (loader.getId() == 8321) {
                Cursor oldCursor = this.cursor;
                if (oldCursor != cursor) {
                    this.cursor = cursor;
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
                refreshPhotoList();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Closes the held cursor unless it is already closed. The field is not cleared, so a later
        // delivery still compares against it.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Loads all images on external storage with no selection filter, ordered newest first by
     * DATE_ADDED.
     */
    private static class PhotoCursorLoader extends CursorLoader {

        private int loaderId;

        private String bucketId;

        private Context context;

        public PhotoCursorLoader(Context context, int loaderId) {
            super(context);
            this.loaderId = loaderId;
            this.context = context;
        }

        /**
         * Returns the id passed at construction, which onCursorLoaded checks before using the
         * cursor.
         */
        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Logger.logInfo("-->load bucket id:" + bucketId);
            Cursor cur = MediaStore.Images.Media.query(context.getContentResolver(), Images.Media.EXTERNAL_CONTENT_URI,
                    imageProjection, null, null, Images.Media.DATE_ADDED + " DESC");
            return cur;
        }
    }

    /**
     * Data for one page: the media row id, used as the selection key, and the file path the image
     * is loaded from.
     */
    private static class PhotoItem {
        public PhotoItem(long photoId, String path) {
            this.photoId = photoId;
            this.path = path;
        }

        public long photoId;

        public String path;
    }

    /**
     * Builds pages from an in-memory list of PhotoItem that refreshPhotoList fills. Each page is a
     * RelativeLayout holding a PhotoView and a progress spinner.
     */
    public class PhotoAdapter extends PagerAdapter {

        private List<PhotoItem> photos = new ArrayList<PhotoItem>();

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the same RelativeLayout it adds to the pager, so an identity
            // check identifies the page.
            return view == object;
        }

        public PhotoItem getPhoto(int position) {
            return photos.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View view, int position) {

            // For any position below getCount the modulo returns the position itself.
            PhotoItem photo = photos.get(position % photos.size());

            final PhotoView photoView = new PhotoView(BurnAlbumShowActivity.this);
            // Tapping the image closes the activity without calling setResult, so the selection is
            // left unchanged.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    BurnAlbumShowActivity.this.finish();
                }
            });
            RelativeLayout parent = new RelativeLayout(BurnAlbumShowActivity.this);
            parent.addView(photoView);
            // The PhotoView is sized to its content and centred while loading, then switched to
            // fill the parent once the bitmap arrives.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            photoView.setLayoutParams(params);

            final ProgressBar progressBar = new ProgressBar(BurnAlbumShowActivity.this);
            // The spinner is a square whose side comes from an existing dimension resource.
            int dimen = getResources().getDimensionPixelSize(R.dimen.meet_about_logo_top);
            RelativeLayout.LayoutParams loadParams = new RelativeLayout.LayoutParams(dimen, dimen);
            loadParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            progressBar.setLayoutParams(loadParams);
            parent.addView(progressBar);
            // The path becomes a file URI for the image loader. This anonymous listener overrides
            // onLoadingComplete without calling super, so FadeInImageListener's fade-in does not
            // run for these pages; the listener only toggles the spinner and resizes the view.
            imageLoader.displayImage("file://" + photo.path, photoView, displayOptions, new FadeInImageListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    photoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    photoView.setLayoutParams(photoParams);
                }
            });
            ((ViewPager) view).addView(parent, 0);

            return parent;
        }

        /**
         * Appends to the list; refreshPhotoList clears it first, so the list matches the latest
         * cursor.
         */
        public void addPhotos(List<PhotoItem> photos) {
            this.photos.addAll(photos);
        }

        public void clearPhotos() {
            this.photos.clear();
        }

    }

    /**
     * Fades an image in over 100 ms the first time its URI finishes loading, then records the URI
     * in a static synchronized list shared by all instances. Later loads of the same URI appear
     * without animation. The list only grows, and the target view must be an ImageView for the
     * cast.
     */
    private static class FadeInImageListener extends SimpleImageLoadingListener {

        static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUrls.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 100);
                    loadedUrls.add(imageUri);
                }
            }
        }
    }
}
