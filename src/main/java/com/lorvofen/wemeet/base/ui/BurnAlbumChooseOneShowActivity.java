/*
 * Shows the device's photos full screen in a swipeable pager, opening on the photo whose id came
 * in the launching intent, and lets the user send the visible photo on to the scrawl screen.
 * Loading runs in two stages: the thumbnail loader fills a map from image id to thumbnail path,
 * and only after that cursor is read does the image loader start, whose rows become the pager's
 * items. The page-change listener keeps originUri and thumbUri pointing at the visible photo, and
 * the send button forwards originUri. Each page loads the full image file into a zoomable view
 * with a spinner over it.
 */
package com.lorvofen.wemeet.base.ui;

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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.scrawl.ScrawlPicActivity;
import com.lorvofen.wemeet.im.ui.AbstractImageLoadFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.photo.ThumbItem;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 阅后即焚图片选中单一图片
 *
 */
public class BurnAlbumChooseOneShowActivity extends AbstractImageLoadFragmentActivity  implements LoaderManager.LoaderCallbacks {

    /**
     * Static and rebuilt by buildDisplayOptions on every onCreate, so all pages of every instance
     * share the latest options.
     */
    private static DisplayImageOptions displayOptions;

    /**
     * Columns of the media query; populateAdapter reads only DATA and _ID from them.
     */
    private static final String[] IMAGE_PROJECTION = new String[] {
            MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID
    };

    /**
     * Loader ids: onCreateLoader and dispatchCursor branch on them, and both loader classes return
     * them from getId.
     */
    private static final int IMAGE_ID = 8833;
    private static final int THUMB_ID = 8834;

    private PhotoAdapter adapter;
    private ViewPager viewPager;
    /**
     * Image id from the intent, 0 when absent; if no row matches it, the pager opens on the first
     * photo.
     */
    private long photoId;
    private int currentPosition;
    private TextView sendButton;
    /**
     * File path handed to ScrawlPicActivity; it starts as the intent's "origin" extra and is
     * replaced whenever a page is selected.
     */
    private String originUri;
    private String thumbUri;
    /**
     * The image cursor behind the current items; dispatchCursor swaps it and closes the old one,
     * onLoaderReset closes it.
     */
    private Cursor cursor;
    /**
     * Thumbnail per image id, filled by readThumbnails before the image loader starts so
     * populateAdapter can look each row up.
     */
    private Map<Long, ThumbItem> thumbItems = new TreeMap<Long, ThumbItem>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private static ImageLoadingListener fadeInListener = new FadeInImageListener();

    @Override
    public void onLoadFinished(Loader loader,Object data) {
        // The callbacks are declared without a type argument, so the data arrives as Object and is
        // cast to Cursor here.
        dispatchCursor(loader, (Cursor) data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            // Detaching the adapter makes the pager hand its live pages back through destroyItem,
            // which recycles their views.
            viewPager.setAdapter(null);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_chat_activity_groupshow_album);
        super.onCreate(savedInstanceState);
        buildDisplayOptions();
        // 实例化ViewPager
        viewPager = (ViewPager) this.findViewById(R.id.viewPager);
        sendButton = (TextView) this.findViewById(R.id.send_button);

        photoId = getIntent().getLongExtra("photoID", 0);
        originUri = getIntent().getStringExtra("origin");
        thumbUri = getIntent().getStringExtra("thumb");
        // Opens the scrawl screen on the current file path, then finishes so this screen leaves
        // the back stack.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new IntentHelper.IntentBuilder(
                        BurnAlbumChooseOneShowActivity.this, ScrawlPicActivity.class).withTakePhotosPath(originUri).build();
                startActivity(intent);
                finish();
            }
        });
        setupPager();
    }

    /**
     * 初始化下方的View
     */
    private void setupPager() {
        adapter = new PhotoAdapter();
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the position and both paths in step with the visible page, so the send
                // button always forwards the photo on screen.
                currentPosition = position;
                PhotoItem photoItem = adapter.getItem(position);
                originUri = photoItem.filePath;
                thumbUri = photoItem.imageUri;
            }
        });
        // Keeps three pages alive on each side of the current one, so up to seven pages can hold
        // decoded images at once.
        viewPager.setOffscreenPageLimit(3);

        // Only the thumbnail loader starts here; readThumbnails starts the image loader once the
        // thumbnail map is filled.
        this.getSupportLoaderManager().initLoader(THUMB_ID, null, this);

    }

    private void buildDisplayOptions() {
        // Placeholder while loading or with no uri, a separate drawable on failure, memory cache
        // only, downsampling by powers of two, and an RGB_565 config passed through
        // ImageUtils.toSafeConfig.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.dark_default)
                .showImageForEmptyUri(R.drawable.dark_default)
                .showImageOnFail(R.drawable.dark_default_loading_fail)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
                .cacheOnDisk(false).build();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        if (i == IMAGE_ID) {
            return new MediaCursorLoader(this, i);
        } else if (i == THUMB_ID) {
            return new ThumbnailCursorLoader(this, i);
        }
        // Any other id gets no loader.
        return null;
    }

    /**
     *    绑定适配器
     */
    private void populateAdapter() {
        List<PhotoItem> images = new ArrayList<PhotoItem>();
        int index = 0;
        int originIndex = 0;
        // An empty cursor leaves the adapter and pager as they were.
        if (cursor.moveToFirst()) {
            do {
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                // Uses the thumbnail path when one was cached for this id, otherwise falls back to
                // the full file path.
                String imageUri = (thumbItems.get(imageId) != null) ? thumbItems.get(imageId).getImageUri() : filePath;
                PhotoItem item = new PhotoItem(imageId, imageUri, filePath);
                images.add(item);
                // Example: rows with ids 40, 37, 12 (newest first) and photoId 37 give originIndex
                // 1, so the pager opens on the second page.
                if (photoId == imageId) {
                    originIndex = index;
                }
                index ++;
            } while (cursor.moveToNext());
            // setItems replaces the previous list, so a second delivery of the image cursor
            // shows each photo once.
            adapter.setItems(images);
            adapter.notifyDataSetChanged();
            currentPosition = originIndex;
            // Jumps straight to the requested photo without a smooth scroll.
            viewPager.setCurrentItem(currentPosition, false);
        }
    }

    /**
     * 缓存图片缩略图
     * @param cursor
     */
    private void readThumbnails(Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                // The id is read as an int and widened to long so it matches the map keys used in
                // populateAdapter.
                long imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                // Rows with a null or empty path are skipped; a later row for the same id replaces
                // the earlier entry.
                if (filePath != null && !filePath.equals("")) {
                    ThumbItem thumbItem = new ThumbItem();
                    thumbItem.setImageId(imageId);
                    thumbItem.setImageUri(filePath);
                    thumbItems.put(imageId, thumbItem);
                }
            } while (cursor.moveToNext());
        }
        // initLoader reuses an existing loader with this id, so a repeated thumbnail delivery does
        // not create a second image loader.
        this.getSupportLoaderManager().initLoader(IMAGE_ID, null, this);
    }
    public void dispatchCursor(Loader<Cursor> loader, Cursor newCursor) {
        // A null cursor is ignored for both loaders.
        if (newCursor != null) {
            if (loader.getId() == IMAGE_ID) {
                Cursor  oldCursor = cursor;
                // The old cursor is closed only when a different one replaces it; the thumbnail
                // cursor is read in place and never stored.
                if (oldCursor != newCursor) {
                    cursor = newCursor;
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
                // Rebuilds the items on every image delivery, even when the same cursor comes
                // back.
                populateAdapter();
            } else if (loader.getId() == THUMB_ID) {
                readThumbnails(newCursor);
            }
        }
    }
    @Override
    public void onLoaderReset(Loader loader) {
        // Runs for a reset of either loader, but closes only the held image cursor.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
    /**
     * One page: imageUri is the thumbnail path or the file path, while filePath is what the page
     * displays and the send button forwards.
     */
    private static class PhotoItem {
        public long imageId;
        public String filePath;
        public String imageUri;

        public PhotoItem(long imageId, String imageUri, String filePath) {
            this.imageId = imageId;
            this.filePath = filePath;
            this.imageUri = imageUri;
        }
    }
    public class PhotoAdapter extends PagerAdapter {
        private List<PhotoItem> items = new ArrayList<PhotoItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        public PhotoItem getItem(int index) {
            return items.get(index);
        }

        /**
         * 释放内存
         * @param view
         */
        protected void recycleViews(View view) {
            // Clears the background drawable's callback, recurses depth first into every child,
            // then removes the children; the loop must run before removeAllViews because it reads
            // the children.
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View recyclev = ((ViewGroup) view).getChildAt(i);
                    recycleViews(recyclev);
                }
                ((ViewGroup) view).removeAllViews();
            }
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
            Logger.logInfo("-->destroyItem");
            recycleViews((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Pager positions stay below getCount, so the modulo maps each position to itself.
            final PhotoItem item = items.get(position % items.size());
            final PhotoView photoView = new PhotoView(
                    BurnAlbumChooseOneShowActivity.this);
            // A tap anywhere on the photo closes the screen.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    finish();
                }
            });

            // Page layout: a RelativeLayout holding the photo, centred at wrap size, with a
            // spinner centred on top of it.
            final RelativeLayout contentView = new RelativeLayout(BurnAlbumChooseOneShowActivity.this);
            contentView.addView(photoView);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            photoView.setLayoutParams(lp);

            final ProgressBar speedLoadingView = new ProgressBar(
                    BurnAlbumChooseOneShowActivity.this);
            // The spinner is a square whose side comes from the meet_about_logo_top dimension.
            int defaultSize = getResources().getDimensionPixelSize(
                    R.dimen.meet_about_logo_top);
            RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                    defaultSize, defaultSize);
            loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            speedLoadingView.setLayoutParams(loadingParams);
            contentView.addView(speedLoadingView);
            // 加载图片
            String url = "file://" + item.filePath;
            // These overrides do not call the parent listener, so each callback only drives the
            // spinner and, on success, the photo's layout.
            imageLoader.displayImage(url, photoView, displayOptions, new FadeInImageListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    speedLoadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                              FailReason failReason) {
                    speedLoadingView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                              Bitmap loadedImage) {
                    speedLoadingView.setVisibility(View.GONE);
                    // Once the bitmap is in, the photo view is stretched to fill the page so zoom
                    // and pan have the whole page to work in.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    photoView.setLayoutParams(lp);
                }
            });
                ((ViewPager) container).addView(contentView, 0);

            return contentView;
        }

        public void setItems(List<PhotoItem> items) {
            // Copies into the adapter's own list, replacing whatever was there before.
            this.items.clear();
            this.items.addAll(items);
        }

    }

    /**
     * 用于查询图片缩略图的loader
     */
    private static class ThumbnailCursorLoader extends CursorLoader {
        private int loaderId;
        private Context context;

        public ThumbnailCursorLoader(Context context, int id) {
            super(context);
            this.loaderId = id;
            this.context = context;
        }

        /**
         * getId is overridden to return the id given at construction, which dispatchCursor uses to
         * tell the two loaders apart.
         */
        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            // Asks only for path and image id of MINI_KIND thumbnails on external storage.
            String[] projection = new String[] {
                    MediaStore.Images.Thumbnails.DATA,
                    MediaStore.Images.Thumbnails.IMAGE_ID
            };
            // 查询缩略图
            return MediaStore.Images.Thumbnails.queryMiniThumbnails(context.getContentResolver(),
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Thumbnails.MINI_KIND, projection);
        }
    }

    /**
     * 用于查询相册图片的loader
     */
    private static class MediaCursorLoader extends CursorLoader {
        private int loaderId;
        private Context context;
        private String bucketId;

        public MediaCursorLoader(Context context,int id) {
            super(context);
            this.loaderId = id;
            this.context = context;
        }

        @Override
        public int getId() {
            return loaderId;
        }

        @Override
        public Cursor loadInBackground() {
            Logger.logInfo("-->load bucket id:" + bucketId);

            // All external images with no selection, newest first by DATE_ADDED.
            return MediaStore.Images.Media.query(context.getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        }

    }
    /**
     * Fades in an image view the first time its uri loads; the list is static and synchronized,
     * shared by all instances in the process, and entries are only ever added.
     */
    private static class FadeInImageListener extends SimpleImageLoadingListener {
        static final List<String> shownUris = Collections.synchronizedList(
                new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !shownUris.contains(imageUri);
                if (firstDisplay) {
                    // A 100 ms fade.
                    FadeInBitmapDisplayer.animate(imageView, 100);
                    shownUris.add(imageUri);
                }
            }
        }
    }
}
