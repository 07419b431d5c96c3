/*
 * Tests the burn chat's one-photo album pickers against a content provider registered under the
 * "media" authority, so MediaStore image and thumbnail queries reach GalleryWithThumbs. Each test
 * creates one picture file, registers the provider, builds a chooser and polls the main looper
 * until its loaders finish or the grid fills. The tests then check the bucket cover taken from the
 * thumbnails table, a bucket choice surviving recreate(), and the grid of the base.ui chooser.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.BurnAlbumChooseOneActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ChatPhotoMediaTest;
import com.lorvofen.wemeet.im.ui.im.photo.BucketAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The burn chat's one-photo album: the device's pictures by bucket, shown by their mini thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ChatBurnAlbumChooseOneActivityTest {

	@Test
	public void bucketCoverIsTheMiniThumbnail() throws Exception {
		galleryWithOnePicture();
		ChatBurnAlbumChooseOneActivity chooser = Robolectric.buildActivity(ChatBurnAlbumChooseOneActivity.class).setup().get();
		GridView grid = (GridView) chooser.findViewById(R.id.wemeet_photo_gridview);
		// The loader runs off the main thread, so the grid is polled for up to 10 s, idling the
		// main looper every 50 ms, until it has an item.
		for (long end = System.currentTimeMillis() + 10000; grid.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, grid.getAdapter().getCount());
		// Tapping the bucket name opens a popup whose list holds the buckets.
		chooser.findViewById(R.id.wemeet_buck_name).performClick();
		ListView buckets = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.wemeet_bucket_listview);
		// Bucket 1 takes its image URI from the thumbnails query ("/thumbs/1.jpg") rather than
		// from the picture's own path.
		assertEquals("/thumbs/1.jpg", ((BucketAdapter) buckets.getAdapter()).getBucket(1).getImageUri());
	}

	@Test
	public void aPickedBucketSurvivesARotation() throws Exception {
		galleryWithOnePicture();
		ActivityController<ChatBurnAlbumChooseOneActivity> controller = Robolectric.buildActivity(ChatBurnAlbumChooseOneActivity.class).setup();
		awaitLoaders(controller.get());
		controller.get().findViewById(R.id.wemeet_buck_name).performClick();
		ListView buckets = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.wemeet_bucket_listview);
		// A row view from the adapter is passed so the click carries a real item view for position
		// 1.
		buckets.performItemClick(buckets.getAdapter().getView(1, null, buckets), 1, 0);
		awaitLoaders(controller.get());
		// recreate() rebuilds the activity as a configuration change does, and loaders are awaited
		// again before the grid is counted.
		controller.recreate();
		awaitLoaders(controller.get());
		assertEquals(1, ((GridView) controller.get().findViewById(R.id.wemeet_photo_gridview)).getAdapter().getCount());
	}

	@Test
	public void theCameraPagesAlbumShowsThePictures() throws Exception {
		galleryWithOnePicture();
		BurnAlbumChooseOneActivity album = Robolectric.buildActivity(BurnAlbumChooseOneActivity.class).setup().get();
		awaitLoaders(album);
		assertEquals(1, ((GridView) album.findViewById(R.id.wemeet_photo_gridview)).getAdapter().getCount());
	}

	/**
	 * Writes an empty file, stores its path in the provider's static picture field and registers
	 * the provider under "media", all before any chooser queries it.
	 */
	private static void galleryWithOnePicture() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		photo.getParentFile().mkdirs();
		photo.createNewFile();
		ChatPhotoMediaTest.Gallery.picture = photo.getPath();
		Robolectric.setupContentProvider(GalleryWithThumbs.class, "media");
	}

	/**
	 * Idles the main looper every 20 ms for up to 10 s while the support loader manager still
	 * reports running loaders.
	 */
	private static void awaitLoaders(FragmentActivity chooser) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; chooser.getSupportLoaderManager().hasRunningLoaders() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
	}

	/** The gallery stand-in, with a mini thumbnail for its one picture. */
	public static class GalleryWithThumbs extends ChatPhotoMediaTest.Gallery {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Like a device's media store, its pictures come in a cursor that can't be read once closed.
			if (uri.getPath().contains("/images/media")) return SQLiteDatabase.create(null).rawQuery(
					"SELECT ? AS _data, 1 AS _id, 'Camera' AS bucket_display_name, '77' AS bucket_id", new String[] {picture});
			if (!uri.getPath().contains("/images/thumbnails")) return super.query(uri, projection, selection, selectionArgs, sortOrder);
			// The row has two values, so the projection it is built on must name exactly two
			// columns or MatrixCursor rejects the row.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"/thumbs/1.jpg", 1L});
			return cursor;
		}
	}
}
