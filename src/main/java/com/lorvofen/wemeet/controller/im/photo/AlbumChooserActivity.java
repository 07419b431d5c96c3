/*
 * Lets the user pick photos from the device's image store, grouped into folders shown in a popup
 * list. Loading runs as a chain of loaders. initAdapters starts the thumbnail loader, whose result
 * fills thumbMap and only then starts the bucket loader. loadBuckets groups the bucket loader's
 * rows into bucketMap, using thumbMap to find a cover for each bucket, and the same cursor also
 * feeds the photo grid. A later per-bucket load only replaces the grid's cursor. Results returned
 * from the preview screen update the adapter's selection and post add or remove messages to
 * previewHandler.
 */
package com.lorvofen.wemeet.controller.im.photo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.utils.FileHelper;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AlbumChooserActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {

	/**
	 * Loader ids; handleLoadResult and onCreateLoader both branch on them.
	 */
	private final static int LOADER_BUCKET_ID = 0x2001;
	private final static int LOADER_THUMB_ID = 0x2002;
	private final static int LOADER_PHOTO_ID = 0x2003;

	/**
	 * Static and shared across instances, but rebuilt by initDisplayOptions on every onCreate.
	 */
	static DisplayImageOptions displayOptions;
	static com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new ChooserLoadingListener();

	static final String[] PROJECTION = {
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
		MediaStore.Images.ImageColumns.BUCKET_ID,
	};

	private GridView photoGridView;
	private ListView bucketListView;
	TextView sendButton;
	HorizontalScrollView previewScrollView;
	LinearLayout previewLayout;
	TextView bucketNameView;
	PopupWindow bucketPopup;
	boolean bucketShowing = false;
	
	PhotoGridAdapter photoAdapter;
	BucketAdapter bucketAdapter;
	/**
	 * Maps a bucket id to its PhotoBucket. The key "0" is reserved for the default bucket that
	 * initDefaultBucket seeds.
	 */
	private Map bucketMap = new HashMap();
	/**
	 * Maps an image id (as a boxed long) to its ThumbItem, so loadBuckets can look up a cover
	 * thumbnail by image id.
	 */
	Map thumbMap = new TreeMap();
	
	/**
	 * Reads the image id and path from each row. A later row with the same image id overwrites the
	 * earlier entry.
	 */
	private void loadThumbs(Cursor cursor){
		if (cursor.moveToFirst()){
			do {
				long image_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
				String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				
				if (imgPath == null || imgPath.equals("")){
					// Inside do-while, continue jumps to the moveToNext condition, so skipping a
					// row with no path still advances the cursor.
					continue;
				}
				
				ThumbItem item = new ThumbItem();
				item.setImageId(image_id);
				item.setImageUri(imgPath);
				
				thumbMap.put(image_id, item);
			} while (cursor.moveToNext());
		}
		
		// The bucket loader starts only after thumbMap is filled, because loadBuckets uses the map
		// to pick cover thumbnails.
		getSupportLoaderManager().initLoader(LOADER_BUCKET_ID, null, this);
	}

	/**
	 * Clears and reseeds the map on every load, so photo counts start again from zero instead of
	 * adding to the previous load.
	 */
	private void loadBuckets(Cursor cursor){
		bucketMap.clear();
		initDefaultBucket();
		// On an empty cursor the bucket adapter is not rebuilt, and bucketMap holds only the
		// default bucket.
		if (cursor.moveToFirst()){
			// getColumnIndexOrThrow throws IllegalArgumentException if the loader's cursor lacks
			// one of these columns.
			int imgIdCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
			int pathCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
			int bucketNameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			int bucketIdCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
			do {
				long image_id = cursor.getLong(imgIdCol);
				String imgPath = cursor.getString(pathCol);
				String bucketName = cursor.getString(bucketNameCol);
				String bucketId = cursor.getString(bucketIdCol);
				
				// The first row of a bucket creates it with a count of 1; later rows only add to
				// the count. For example, rows in buckets A, A, B give A=2 and B=1. The cover is
				// the thumbnail path if thumbMap has one, otherwise the full image path.
				if (!bucketMap.containsKey(bucketId)){
					String thumbPath = thumbMap.containsKey(image_id) ? ((ThumbItem)thumbMap.get(image_id)).getImageUri() : imgPath;

					PhotoBucket bucket = new PhotoBucket();
					bucket.setImageId(image_id);
					bucket.setImageUri(thumbPath);
					bucket.setBucketName(bucketName);
					bucket.setBucketId(bucketId);
					bucket.setPhotoNum(1);
					
					bucketMap.put(bucketId, bucket);
				} else {
					((PhotoBucket)bucketMap.get(bucketId)).setPhotoNum(((PhotoBucket)bucketMap.get(bucketId)).getPhotoNum() + 1);
				}
				
				// the default bucket takes the first photo as its cover
				if (((PhotoBucket)bucketMap.get("0")).getImageId() == 0){
					((PhotoBucket)bucketMap.get("0")).setImageId(image_id);
					((PhotoBucket)bucketMap.get("0")).setImageUri(imgPath);
				}
			} while (cursor.moveToNext());
			
			// The default bucket is taken out so it can be added first and does not come back
			// through values(). The other buckets follow in HashMap order, which is unspecified.
			PhotoBucket bucket = (PhotoBucket) bucketMap.remove("0");
			// Replaces the adapter made in initAdapters. The item click listener stays, because it
			// is attached to the list view.
			bucketAdapter = new BucketAdapter(this);
			bucketListView.setAdapter(bucketAdapter);
			bucketAdapter.addBucket(bucket);
			bucketAdapter.addBuckets(bucketMap.values());
			bucketAdapter.notifyDataSetChanged();
		}
	}

	private void addPreviewView(AlbumPhoto photo){
		ImageView img = (ImageView) LayoutInflater.from(this).inflate(R.layout.choose_imageview, previewLayout, false);
		// Tagging the view with the thumbnail path lets removePreviewView find it again later.
		img.setTag(photo.getThumbPath());
		previewLayout.addView(img);
		
		// PreviewScrollRunnable runs 100 ms later, after the new view has been added to the
		// layout.
		img.postDelayed(new PreviewScrollRunnable(this), 100);
		img.setOnClickListener(new PreviewClickListener(this, photo));
		
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + photo.getThumbPath(), img, displayOptions, imageLoadingListener);
	}

	private void removePreviewView(AlbumPhoto photo){
		// findViewWithTag compares tags with equals and returns the first match, so only one view
		// with a given thumbnail path is removed.
		View removeView = previewLayout.findViewWithTag(photo.getThumbPath());
		previewLayout.removeView(removeView);
	}

	/**
	 * An image id of 0 marks the default bucket as having no cover yet. loadBuckets then gives it
	 * the first photo it reads. The label is reset to this bucket's name each time.
	 */
	private void initDefaultBucket(){
		PhotoBucket bucket = new PhotoBucket();
		bucket.setBucketId("0");
		bucket.setBucketName(getString(R.string.meet_photo_choose_bucket_default));
		bucket.setImageId(0);
		bucket.setImageUri("");
		
		bucketMap.put(bucket.getBucketId(), bucket);
		
		bucketNameView.setText(bucket.getBucketName());
	}

	private void bindListeners(){
		titleView.setOnClickListener(new TitleClickListener(this));
		bucketNameView.setOnClickListener(new BucketNameClickListener(this));
		bucketPopup.setOnDismissListener(new BucketPopupDismissListener(this));
		sendButton.setOnClickListener(new SendClickListener(this));
	}
	
	/**
	 * Loading starts here with the thumbnail loader; the bucket loader follows from loadThumbs.
	 */
	private void initAdapters(){
		photoAdapter = new PhotoGridAdapter(this, this, null);
		photoGridView.setAdapter(photoAdapter);
		
		bucketAdapter = new BucketAdapter(this);
		bucketListView.setAdapter(bucketAdapter);
		bucketListView.setOnItemClickListener(new BucketItemClickListener(this));
		
		getSupportLoaderManager().initLoader(LOADER_THUMB_ID, null, this);
	}

	/**
	 * Images are decoded as RGB_565 and downsampled by powers of two. They are cached in memory
	 * only, never on disk, and loading waits 100 ms first.
	 */
	private void initDisplayOptions(){
		displayOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.delayBeforeLoading(100)
			.showImageOnLoading(R.drawable.imgdefault)
			.showImageForEmptyUri(R.drawable.imgdefault)
			.showImageOnFail(R.drawable.imgdefault)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.decodingOptions(FileHelper.createBitmapOptions(Bitmap.Config.RGB_565))
			.cacheOnDisk(false)
			.build();
	}
	
	/**
	 * Gets what=1 (photo added) and what=2 (photo removed) messages from onActivityResult, with
	 * the AlbumPhoto as obj.
	 */
	Handler previewHandler = new PreviewHandler(this);

	/**
	 * The bucket loader's cursor feeds both the bucket list and the photo grid. A per-bucket load
	 * replaces only the grid's cursor. Null cursors are ignored.
	 */
	public void handleLoadResult(Loader loader, Cursor cursor) {
		if (cursor != null){
			if (loader.getId() == LOADER_BUCKET_ID){
				loadBuckets(cursor);
				photoAdapter.swapCursor(cursor);
			}
			else if (loader.getId() == LOADER_THUMB_ID){
				loadThumbs(cursor);
			}
			else if (loader.getId() == LOADER_PHOTO_ID){
				photoAdapter.swapCursor(cursor);
			}
		}
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Only request code 1 with result data is handled. The extras give the thumbnail path, the
		// original path and whether the photo is now checked.
		if (arg0 == 1 && arg2 != null){
			AlbumPhoto photo = new AlbumPhoto(arg2.getStringExtra("thumb_photo"), arg2.getStringExtra("origin_photo"));
			Message msg = new Message();
			msg.obj = photo;
			
			if (arg2.getBooleanExtra("is_checked", false)){
				photoAdapter.addSelectedPhoto(photo);
				msg.what = 1;
				previewHandler.sendMessage(msg);
			}
			else {
				photoAdapter.removeSelectedPhoto(photo);
				msg.what = 2;
				previewHandler.sendMessage(msg);
			}
			
			// Redraws the grid so each cell's checked state matches the adapter's updated
			// selection.
			photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		setContentView(R.layout.activity_album_chooser);
		super.onCreate(arg0);
		
		setTitleText(R.string.wowo_photo_album);
		sendButton = (TextView) findViewById(R.id.send_button);

		photoGridView = (GridView) findViewById(R.id.wemeet_photo_gridview);
		previewLayout = (LinearLayout) findViewById(R.id.wemeet_preview_layout);
		previewScrollView = (HorizontalScrollView) findViewById(R.id.wemeet_preview_scrollview);
		bucketNameView = (TextView) findViewById(R.id.wemeet_buck_name);

		View contentView = LayoutInflater.from(this).inflate(R.layout.activity_album_bucket, null);
		bucketListView = (ListView) contentView.findViewById(R.id.wemeet_bucket_listview);
		// The popup's height is the screen height minus a dimension resource, and the popup is
		// focusable.
		bucketPopup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, application.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.meet_margin_two_hundred), true);
		bucketPopup.setOutsideTouchable(true);
		// On older platform versions, a PopupWindow only dismisses on an outside touch if it has a
		// background, so an empty drawable is set.
		bucketPopup.setBackgroundDrawable(new BitmapDrawable());
		bucketPopup.setAnimationStyle(R.style.BucketAnimBottom);

		// Needs bucketNameView, which is found above. It also seeds bucketMap before any loader
		// result arrives.
		initDefaultBucket();
		initDisplayOptions();
		initAdapters();
		bindListeners();
	}

	@Override
	public Loader onCreateLoader(int arg0, Bundle arg1) {
		// The photo loader needs an args bundle carrying "bucket_id". Unknown ids return null.
		if (arg0 == LOADER_BUCKET_ID)
			return new PhotoLoader(this, LOADER_BUCKET_ID);
		else if (arg0 == LOADER_THUMB_ID)
			return new ThumbnailLoader(this, LOADER_THUMB_ID);
		else if (arg0 == LOADER_PHOTO_ID)
			return new PhotoLoader(this, LOADER_PHOTO_ID, arg1.getString("bucket_id"));
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the bucket popup if it is showing, otherwise it finishes the activity. Both
		// branches return false.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (bucketShowing){
				if (!isFinishing()){
					bucketPopup.dismiss();
					bucketShowing = false;
				}
			} else {
				finish();
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadResult(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Clears the grid's cursor whichever loader was reset.
		photoAdapter.swapCursor((Cursor)null);
	}
}
