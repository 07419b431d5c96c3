/*
 * Lets the user pick up to nine device images from MediaStore, grouped by album, and returns them
 * to the caller. Loading is a chain of cursor loaders: the mini-thumbnail query fills a map from
 * image id to thumbnail path, and its result starts the all-images query, which builds the album
 * list and the grid. Choosing an album restarts a filtered query that refreshes only the grid.
 * Selection is kept in the grid adapter as AlbumPhoto objects matched by original path. Toggles,
 * preview taps and results from the full-screen viewer all pass through the Handler, which updates
 * the preview strip and the send button count.
 */
package com.lorvofen.wemeet.im.ui.im.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.widget.SquareImageView;
import com.lorvofen.wemeet.widget.CachedToast;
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
 * 相册图片展示
 */

public class AlbumChooserActivity extends AbstractMyFragmentActivity implements LoaderCallbacks<Cursor> {

	private TextView sendButton; // 发送按钮
	private TextView bucketNameView; // 相册名字
	private GridView gridView;
	private BucketAdapter bucketAdapter;// 相册列表适配器
	private ListView bucketListView;// 相册列表
	private PopupWindow bucketPopup; // 相册列表
	private LinearLayout previewLayout;
	private HorizontalScrollView previewScrollView;

	/**
	 * Caches the two child views of a grid cell; it is stored as the cell's tag so recycled cells
	 * skip findViewById.
	 */
	public static class ViewHolder {
		public SquareImageView imageView;
		public ToggleButton toggleButton;
	}

	private AlbumGridAdapter gridAdapter;

	private boolean bucketPopupShowing = false; // 相册选择列表是否正在显示
	/**
	 * Remembered so that the bucket adapter rebuilt by loadBuckets keeps highlighting the album
	 * the user picked.
	 */
	private String selectedBucketId;

	/**
	 * Album id to PhotoBucket, where "0" is the default all-photos entry; loadBuckets removes that
	 * entry again before filling the list.
	 */
	private Map<String, PhotoBucket> buckets = new HashMap<>();
	/**
	 * Image id to mini-thumbnail path, filled once by readMiniThumbs; loadBuckets and the grid use
	 * it to show a small thumbnail instead of the full file when one exists.
	 */
	private Map<Long, ThumbItem> thumbItems = new TreeMap<Long, ThumbItem>();
	/**
	 * Image id to item for every listed photo whose file exists on disk. It is added to on each
	 * grid load and never cleared, so onActivityResult can resolve ids from earlier albums too.
	 */
	private Map<Long, ThumbItem> existingItems = new TreeMap<Long, ThumbItem>();

	/**
	 * Columns read by loadBuckets and loadPhotoFiles; both look them up by name, so their order
	 * does not matter.
	 */
	private static final String[] IMAGE_PROJECTION = { Media.DATA, Media._ID, Media.BUCKET_DISPLAY_NAME, Media.BUCKET_ID };

	/**
	 * Last cursor delivered by loader 8193 or 8195; loadPhotoFiles reads it and onLoaderReset
	 * closes it.
	 */
	private Cursor cursor;

	private static DisplayImageOptions displayOptions; // 图片下载选项工具
	/**
	 * Static, so every grid cell and preview image shares one listener and its record of images
	 * already faded in.
	 */
	private static ImageLoadingListener fadeInListener = new FadeInDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.meet_chat_activity_album_chooser);
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.meet_chat_photo_album);
		sendButton = (TextView) findViewById(R.id.send_button);
		gridView = (GridView) findViewById(R.id.wemeet_photo_gridview);
		previewLayout = (LinearLayout) findViewById(R.id.wemeet_preview_layout);
		previewScrollView = (HorizontalScrollView) findViewById(R.id.wemeet_preview_scrollview);
		bucketNameView = (TextView) findViewById(R.id.wemeet_buck_name);

		View view = LayoutInflater.from(this).inflate(R.layout.meet_chat_activity_album_bucket, null);
		bucketListView = (ListView) view.findViewById(R.id.wemeet_bucket_listview);
		// The popup fills the width and is as tall as the screen minus a fixed margin; the third
		// argument makes it focusable, so it takes the back key and outside touches.
		bucketPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, app.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.meet_margin_two_hundred), true);
		bucketPopup.setOutsideTouchable(true);
		// An empty background drawable is set so that touches outside the popup dismiss it.
		bucketPopup.setBackgroundDrawable(new BitmapDrawable());
		// 设置弹出和退出的动画效果
		bucketPopup.setAnimationStyle(R.style.BucketAnimBottom);

		// The default bucket is created here so its name shows before any loader result arrives;
		// loadBuckets creates it again for every result it reads.
		initDefaultBucket();
		initImageLoader();
		initGridAndBuckets();
		setListeners();
	}

	private void initDefaultBucket() {
		PhotoBucket bucket = new PhotoBucket();
		bucket.setBucketId("0");
		bucket.setBucketName(getString(R.string.meet_chat_photo_choose_bucket_default));
		bucket.setImageId(0);
		bucket.setImageUri("");
		buckets.put(bucket.getBucketId(), bucket);
		bucketNameView.setText(bucket.getBucketName());
	}

	private void setListeners() {
		titleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bucketNameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logInfo("--> show bucket list");
				// The album name works as a toggle: a second tap hides the popup instead of
				// showing it again.
				if (bucketPopupShowing) {
					if (!isFinishing()) {
						bucketPopup.dismiss();
						bucketPopupShowing = false;
					}
					return;
				}
				if (!isFinishing()) {
					// Anchored to the grid, bottom-centred, and raised by a small padding.
					bucketPopup.showAtLocation((View) findViewById(R.id.wemeet_photo_gridview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, getResources().getDimensionPixelSize(R.dimen.padding_ten));
					bucketPopupShowing = true;
				}
			}
		});

		// Outside touches and the back key dismiss the popup without going through the click
		// handler, so the flag is reset here to stay in step.
		bucketPopup.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				bucketPopupShowing = false;
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gridAdapter.getSelectedPhotos().size() > 0) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The whole selected list is returned under "dataList" with result code 1;
					// with nothing selected the screen stays open and shows a toast.
					bundle.putSerializable("dataList", gridAdapter.getSelectedPhotos());
					intent.putExtras(bundle);
					setResult(1, intent);
					finish();
				} else {
					CachedToast.showToastText(AlbumChooserActivity.this, getString(R.string.meet_moment_photo_not_empty), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back closes the album popup if it is showing, and otherwise finishes the screen; in both
		// cases false is returned and super is not called.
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
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 初始化相册相关布局
	 */
	private void initGridAndBuckets() {
		gridAdapter = new AlbumGridAdapter(this);
		gridView.setAdapter(gridAdapter);

		bucketAdapter = new BucketAdapter(this);
		bucketListView.setAdapter(bucketAdapter);
		bucketListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The PhotoBucket comes from the row view's tag, not from the adapter position.
				PhotoBucket bucket = (PhotoBucket) view.getTag(R.id.tag_photo_bucket_selector);
				bucketNameView.setText(bucket.getBucketName());
				bucketAdapter.setSelectedBucketId(bucket.getBucketId());
				selectedBucketId = bucket.getBucketId();
				bucketAdapter.notifyDataSetChanged();

				Bundle b = new Bundle();
				b.putString("bucket_id", bucket.getBucketId());
				// restartLoader is needed because initLoader would reuse a loader 8195 that
				// already exists, together with its old bucket id; restarting delivers a fresh
				// cursor for the chosen album to loadPhotoFiles.
				getSupportLoaderManager().restartLoader(8195, b, AlbumChooserActivity.this);

				if (bucketPopupShowing) {
					if (!isFinishing()) {
						bucketPopup.dismiss();
						bucketPopupShowing = false;
					}
				}

			}
		});

		// Only the thumbnail loader is started here; readMiniThumbs starts loader 8193 once the
		// thumbnail map is filled, so album covers and grid cells can use it.
		getSupportLoaderManager().initLoader(8194, null, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 is the viewer opened from a grid cell; it returns the id of the photo it
		// showed and whether that photo is now checked.
		if (requestCode == 10 && data != null) {
			long photo_id = data.getLongExtra("select_photo_id", 0);
			if (photo_id > 0 && thumbItems != null && existingItems != null) {
				Logger.logInfo("--->" + photo_id + "--->" + thumbItems);
				ThumbItem item = thumbItems.get(photo_id);
				// The photo is resolved through existingItems, so only ids the grid has listed are
				// handled; both paths of the new AlbumPhoto are the full file path, which is
				// enough for equality, since that uses the original path only.
				ThumbItem existingItem = existingItems.get(photo_id);
				if (existingItem != null) {
					String originPath = existingItem.getImageUri();
					if (item != null) {
						item.getImageUri();
					}
					AlbumPhoto photo = new AlbumPhoto(photo_id, originPath, existingItem.getImageUri());
					Message msg = new Message();
					msg.obj = photo;
					boolean isChecked = data.getBooleanExtra("is_checked", false);
					if (isChecked) {
						// addSelected ignores duplicates, so a photo that is already checked is
						// not added twice; the preview is still added by message 513.
						gridAdapter.addSelected(photo);
						msg.what = 513;
						handler.sendMessage(msg);
					} else {
						gridAdapter.removeSelected(photo);
						msg.what = 514;
						handler.sendMessage(msg);
					}
					gridAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Message codes: 513 adds a preview, 514 removes one, and 515 comes from tapping a preview and
	 * also deselects the photo in the grid.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 513:
				addPreview((AlbumPhoto) msg.obj);
				break;
			case 514:
				removePreview((AlbumPhoto) msg.obj);
				break;
			case 515:
				AlbumPhoto photo = (AlbumPhoto) msg.obj;
				removePreview(photo);
				if (gridAdapter != null) {
					gridAdapter.removeSelected(photo);
					gridAdapter.notifyDataSetChanged();
				}
				break;
			}
			// Every message refreshes the send button with the current count against the limit of
			// 9, for example "3" of "9".
			sendButton.setText(getString(R.string.meet_chat_choose_photo_num, gridAdapter.getSelectedPhotos().size(), 9));
		}
	};

	private void removePreview(AlbumPhoto photo) {
		// Previews are tagged with the original path, and findViewWithTag compares tags with
		// equals, so the matching image view is found by its path string.
		previewLayout.removeView(previewLayout.findViewWithTag(photo.getOriginPath()));
	}

	/**
	 * Walks the view tree and detaches each background drawable's callback, so the drawables no
	 * longer refer back to the views of this finished screen.
	 */
	protected void recycleViews(View imageView) {
		if (imageView.getBackground() != null) {
			imageView.getBackground().setCallback(null);
		}
		if (imageView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) imageView).getChildCount(); i++) {
				recycleViews(((ViewGroup) imageView).getChildAt(i));
			}
		}
	}

	private void addPreview(final AlbumPhoto photo) {
		LayoutInflater inflater = LayoutInflater.from(AlbumChooserActivity.this);
		ImageView view = (ImageView) inflater.inflate(R.layout.meet_choose_imageview, previewLayout, false);
		view.setTag(photo.getOriginPath());
		previewLayout.addView(view);
		// Delayed by 100 ms so the new child has been laid out; x is the overflow width, e.g. a
		// 900 px strip in a 600 px scroll view scrolls to 300, which shows the newest preview.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				int x = previewLayout.getMeasuredWidth() - previewScrollView.getWidth();
				if (x > 0) {
					previewScrollView.smoothScrollTo(x, 0);
				}
			}
		}, 100);

		// Tapping a preview deselects that photo through message 515.
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.obj = photo;
				msg.what = 515;
				handler.sendMessage(msg);
			}
		});
		ImageLoader.getInstance().displayImage("file://" + photo.getThumbPath(), view, displayOptions, fadeInListener);
	}

	/**
	 * The display options are static and shared by all instances. The ImageLoader is torn down and
	 * rebuilt with a configuration for this screen, and onDestroy restores the configuration from
	 * the application.
	 */
	private void initImageLoader() {
		// Shared grid and preview options: RGB_565 bitmaps, memory cache only, power-of-two
		// downsampling, and placeholders for loading, empty and failed images.
		displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).showImageOnLoading(R.drawable.dark_default).showImageForEmptyUri(R.drawable.dark_default).showImageOnFail(R.drawable.dark_default_loading_fail).cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).cacheOnDisk(false).build();

		// The global loader is destroyed first, because init on a loader that is already set up
		// keeps its old configuration.
		ImageLoader.getInstance().destroy();
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));
		// One low-priority thread in FIFO order, a memory cache of 2097152 bytes (2 MB), and one
		// cached size per image.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this).threadPoolSize(1).threadPriority(4).denyCacheImageMultipleSizesInMemory().tasksProcessingOrder(QueueProcessingType.FIFO)
				.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache(2097152)).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).defaultDisplayImageOptions(builder.build()).build();
		ImageLoader.getInstance().init(configuration);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstance().destroy();
		// The application's configuration is restored, because the singleton loader is shared with
		// other screens.
		ImageLoader.getInstance().init(app.getImageLoaderConfig());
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
		recycleViews(previewLayout);
		recycleViews(gridView);
		// Cleanup comes after super.onDestroy; the maps are set to null so later code that reads
		// them must check for null, as onActivityResult does.
		thumbItems = null;
		existingItems = null;
		buckets = null;
		gridView = null;
	}

	// 通过Loader异步获取所有相册
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader ids: 8193 lists all images for the albums and grid, 8194 lists mini thumbnails,
		// and 8195 lists one album whose id is taken from args; any other id gets null.
		if (id == 8193) {
			return new BucketImageLoader(this, id);
		} else if (id == 8194) {
			return new MiniThumbnailLoader(this, id);
		} else if (id == 8195) {
			return new BucketImageLoader(this, id, args.getString("bucket_id"));
		}
		return null;
	}

	private static class MiniThumbnailLoader extends CursorLoader {
		private int loaderId;
		private Context context;

		public MiniThumbnailLoader(Context context, int loaderId) {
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
			// Asks only for the thumbnail file path and the id of the image it belongs to.
			return Thumbnails.queryMiniThumbnails(context.getContentResolver(), Thumbnails.EXTERNAL_CONTENT_URI, Thumbnails.MINI_KIND, new String[] { Thumbnails.DATA,
					Thumbnails.IMAGE_ID });
		}
	}

	private static class BucketImageLoader extends CursorLoader {

		private int loaderId;
		private Context context;
		private String bucketId;

		public BucketImageLoader(Context context, int loaderId) {
			super(context);
			this.loaderId = loaderId;
			this.context = context;
		}

		public BucketImageLoader(Context context, int loaderId, String bucketId) {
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
			// An album id of null, empty or "0" (the default album) lists every image; otherwise
			// only that album. Both queries are newest first.
			if (bucketId != null && !bucketId.equals("") && !bucketId.equals("0")) { // 查看一组图片
				return MediaStore.Images.Media.query(context.getContentResolver(), Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, "bucket_id = ?", new String[] { String.valueOf(bucketId) },
						Media.DATE_ADDED + " DESC");
			} else {
				return MediaStore.Images.Media.query(context.getContentResolver(), Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, Media.DATE_ADDED + " DESC");
			}
		}
	}

	private void readMiniThumbs(Cursor cursor) {
		// An empty cursor leaves the map empty but still starts loader 8193 below.
		if (cursor.moveToFirst()) {
			int idIdx = cursor.getColumnIndex(Thumbnails.IMAGE_ID);
			int dataIdx = cursor.getColumnIndex(Thumbnails.DATA);
			do {
				// The id is read with getInt and widened to long to key the map.
				long imageId = cursor.getInt(idIdx);
				String thumbImagePath = cursor.getString(dataIdx);

				if (thumbImagePath == null || thumbImagePath.equals("")) {
					// Inside a do-while, continue jumps to the loop condition, so moveToNext still
					// runs and the loop does not repeat the same row.
					continue;
				}

				ThumbItem images = new ThumbItem();
				images.setImageId(imageId);
				images.setImageUri(thumbImagePath);

				thumbItems.put(imageId, images);
			} while (cursor.moveToNext());
		}
		Logger.logInfo("--->" + thumbItems);
		getSupportLoaderManager().initLoader(8193, null, this);
	}

	// 加载相册
	private void loadBuckets(Cursor cursor) {
		if (cursor.moveToFirst()) {
			int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int bucketColIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int idBucketIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
			// Each result rebuilds the bucket map, including the default bucket, from scratch.
			buckets.clear();
			PhotoBucket defaultBucket = new PhotoBucket();
			defaultBucket.setBucketId("0");
			defaultBucket.setBucketName(getString(R.string.meet_chat_photo_choose_bucket_default));
			defaultBucket.setImageId(0);
			defaultBucket.setImageUri("");
			buckets.put(defaultBucket.getBucketId(), defaultBucket);
			do {
				long imageId = cursor.getLong(idIdx);

				String imagePath = cursor.getString(dataIdx);
				String bucketName = cursor.getString(bucketColIdx);
				String bucketId = cursor.getString(idBucketIdx);
				// The first row seen for an album creates its bucket with count 1; later rows only
				// add to the count. Rows come newest first, so an album's cover is its newest
				// image. For example, rows A(x), B(y), C(x) give x a count of 2 with cover A, y a
				// count of 1 with cover B, and the default cover A.
				if (!buckets.containsKey(bucketId)) {
					String miniImagePath;
					if (thumbItems.containsKey(imageId)) {
						miniImagePath = thumbItems.get(imageId).getImageUri();
					} else {
						miniImagePath = imagePath;
					}
					PhotoBucket photoBucket = new PhotoBucket();
					photoBucket.setImageId(imageId);
					photoBucket.setImageUri(miniImagePath);
					photoBucket.setBucketName(bucketName);
					photoBucket.setBucketId(bucketId);
					photoBucket.setPhotoNum(1);
					buckets.put(bucketId, photoBucket);
				} else {
					PhotoBucket p = buckets.get(bucketId);
					p.setPhotoNum(p.getPhotoNum() + 1);
				}

				PhotoBucket pb = buckets.get("0");
				// The default bucket takes the first row's image, the newest overall, as its
				// cover; its count is not changed.
				if (pb.getImageId() == 0) {
					pb.setImageId(imageId);
					pb.setImageUri(imagePath);
				}

			} while (cursor.moveToNext());

			// The default bucket is taken out of the map so it can be placed first; the other
			// albums follow in HashMap order.
			PhotoBucket pb = buckets.remove("0");
			// A new adapter is made for each result; it is given the remembered selection before
			// it is attached.
			bucketAdapter = new BucketAdapter(this);
			if (selectedBucketId != null) {
				bucketAdapter.setSelectedBucketId(selectedBucketId);
			}
			bucketListView.setAdapter(bucketAdapter);
			bucketAdapter.addBucket(pb);
			bucketAdapter.addBuckets(buckets.values());
			bucketAdapter.notifyDataSetChanged();
		}
	}

	private void loadPhotoFiles() {
		long now = System.currentTimeMillis();
		List<ThumbItem> photos = new ArrayList<ThumbItem>();

		// An empty cursor leaves the grid showing its previous list.
		if (cursor.moveToFirst()) {
			do {
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				File file = new File(path);
				// Rows whose file is no longer on disk are left out of the grid.
				if (file.exists()) {
					ThumbItem item = new ThumbItem();
					item.setImageId(id);
					item.setImageUri(path);
					photos.add(item);
					existingItems.put(id, item);
				}
			} while (cursor.moveToNext());
			Logger.logInfo("---> loop photo file diff time:" + (System.currentTimeMillis() - now));
			gridAdapter.setThumbItems(photos);
			gridAdapter.notifyDataSetChanged();
		}

	}

	public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored.
		if (cursor == null) {
		} else {
			if (loader.getId() == 8193) {
				// The buckets are built from the cursor before it is kept as this.cursor. The
				// previous cursor is not closed here: each loader closes the cursor it replaces,
				// and keeps its last one to deliver again after a rotation.
				loadBuckets(cursor);
				this.cursor = cursor;
				loadPhotoFiles();
			} else if (loader.getId() == 8194) {
				readMiniThumbs(cursor);
			} else if (loader.getId() == 8195) {
				this.cursor = cursor;
				loadPhotoFiles();
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		handleLoadResult(loader, cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Closes only the last cursor kept here, and only if it is still open.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	// GridView适配器
	private class AlbumGridAdapter extends BaseAdapter {
		/**
		 * The adapter's own list of cells, separate from the activity's thumbnail map of the same
		 * name.
		 */
		private List<ThumbItem> thumbItems = new ArrayList<ThumbItem>();// 当前显示的图片列表
		/**
		 * Also the list returned by the send button. Lookups go through AlbumPhoto.equals, so they
		 * match by original path.
		 */
		private ArrayList<AlbumPhoto> selectedPhotos = new ArrayList<AlbumPhoto>(); // 选中的图片列表;
		private Context context;

		@Override
		public Object getItem(int position) {
			return getThumbItem(position);
		}

		public AlbumGridAdapter(Context context) {
			this.context = context;
		}

		public void clear() {
			thumbItems.clear();
			selectedPhotos.clear();
		}

		public ArrayList<AlbumPhoto> getSelectedPhotos() {
			return selectedPhotos;
		}

		public void addSelected(AlbumPhoto photo) {
			// contains matches by original path, so a second AlbumPhoto for the same file is not
			// added.
			if (!selectedPhotos.contains(photo)) {
				selectedPhotos.add(photo);
			}
		}

		public void removeSelected(AlbumPhoto photo) {
			selectedPhotos.remove(photo);
		}

		public void setThumbItems(List<ThumbItem> thumbItems) {
			this.thumbItems.clear();
			this.thumbItems.addAll(thumbItems);
		}

		@Override
		public int getCount() {
			return thumbItems.size();
		}

		public ThumbItem getThumbItem(int position) {
			return thumbItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.meet_select_imageview, null, false);
				holder.imageView = (SquareImageView) convertView.findViewById(R.id.image_view);
				holder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggle_button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.imageView.setClickable(false);

			final ThumbItem thumbItem = getThumbItem(position);
			String thumbPath = thumbItem.getImageUri();

			// The activity's mini-thumbnail map is checked; when the image has a mini thumbnail
			// the cell loads that smaller file, and otherwise it loads the original.
			if (AlbumChooserActivity.this.thumbItems.containsKey(thumbItem.getImageId())) {
				thumbPath = AlbumChooserActivity.this.thumbItems.get(thumbItem.getImageId()).getImageUri();
			}

			// A new AlbumPhoto is built for each bind; its selected flag is set from the list,
			// matched by original path, so recycled cells show the correct check state.
			final AlbumPhoto photo = new AlbumPhoto(thumbItem.getImageId(), thumbPath, thumbItem.getImageUri());

			if (selectedPhotos.contains(photo)) {
				photo.setSelected(true);
				holder.toggleButton.setChecked(true);
			} else {
				photo.setSelected(false);
				holder.toggleButton.setChecked(false);
			}

			// 查看图片
			holder.imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the viewer with the ids of the selected photos, their count and the
					// tapped id; request code 10 sends the result to onActivityResult.
					Intent intent = new Intent(AlbumChooserActivity.this, AlbumShowActivity.class);
					long paths[] = new long[getSelectedPhotos().size()];
					int i = 0;
					for (AlbumPhoto p : getSelectedPhotos()) {
						paths[i] = p.getImageId();
						i++;
					}
					intent.putExtra("selectedPhotos", paths);
					intent.putExtra("number", getSelectedPhotos().size());
					Logger.logInfo("---> start hit photo id:" + thumbItem.getImageId());
					intent.putExtra("photoID", thumbItem.getImageId());
					startActivityForResult(intent, 10);
				}
			});

			holder.toggleButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.obj = photo;
					if (!photo.isSelected()) {
						// At 9 selections a further check is refused with a toast, and the button,
						// which Android has already flipped, is turned back off.
						if (selectedPhotos.size() >= 9) {
							CachedToast.showToastText(AlbumChooserActivity.this, "只能选择9张图片", 100).show();
							holder.toggleButton.setChecked(false);
						} else {
							photo.setSelected(true);
							selectedPhotos.add(photo);
							msg.what = 513;
							handler.sendMessage(msg);
						}
					} else {
						// Unchecking removes the photo by original path and sends 514 to drop its
						// preview.
						photo.setSelected(false);
						selectedPhotos.remove(photo);
						msg.what = 514;
						handler.sendMessage(msg);
					}
				}
			});
			ImageLoader.getInstance().displayImage("file://" + thumbPath, holder.imageView, displayOptions, fadeInListener);
			return convertView;
		}

	}

	private static class FadeInDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Static and synchronized, so the record is shared by all instances; each URI fades in for
		 * 500 ms only on its first display, and later displays show it at once.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
