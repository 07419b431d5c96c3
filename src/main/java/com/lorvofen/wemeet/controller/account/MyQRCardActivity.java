/*
 * Shows the current user's QR business card: the avatar, display name and username, plus a QR
 * image. The image is cached as a PNG under the image loader's cache directory, in a folder named
 * by uid and a file named by the avatar key. onResume shows that file when it exists, and
 * otherwise starts a QRCardLoadTask for the current user. The task is cancelled on pause, and the
 * held bitmap is recycled on destroy.
 */
package com.lorvofen.wemeet.controller.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractActivity;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.im.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 我的二维码名片
 */
public class MyQRCardActivity extends AbstractActivity {
	ImageView qrCardImage;
	private ImageView qrHeadImage;
	private TextView qrNameText;
	private TextView qrIdText;
	TextView loadingText;

	Bitmap qrBitmap;

	/**
	 * Because the name uses the avatar key, a new avatar points to a file that does not exist yet,
	 * so the card is fetched again.
	 */
	private File qrFile;

	private QRCardLoadTask qrTask;

	private void showUserInfo() {
		// With no current user, none of the three views is filled.
		if(AppSession.getCurrentUser()!=null){
			ImageUtils.displayOriginalAvatar(this, AppSession.getCurrentUser()
					.getOriginAvatarUrl(AppSession), qrHeadImage);
			qrNameText.setText(User.getDisplayName(AppSession.getCurrentUser()));
			qrIdText.setText(getString(R.string.wowo_my_username, 
					AppSession.getCurrentUser().getUsername()));
		}
		
	}

	/**
	 * Replaces any existing file by deleting it first. mkdir creates one missing parent level
	 * only. The bitmap is written as a PNG only when createNewFile succeeds; lossless PNG ignores
	 * the quality value of 90. IO failures are printed, not thrown.
	 */
	public void saveBitmap(Bitmap bm) {
		if (qrFile.exists()) {
			qrFile.delete();
		}
		if (!qrFile.getParentFile().exists()) {
			qrFile.getParentFile().mkdir();
		}
		try {
			if (qrFile.createNewFile()) {
				FileOutputStream out = new FileOutputStream(qrFile);
				bm.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the decoded bitmap. A missing file is printed rather than thrown, and the result is
	 * null when nothing can be decoded.
	 */
	public Bitmap loadBitmapFromPath(String path) {
		Bitmap bm = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		bm = BitmapFactory.decodeStream(fis);
		return bm;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.setContentView(R.layout.activity_my_qrcard);
		super.onCreate(bundle);
		super.setTitleText(getString(R.string.meet_my_qrcode));
		qrCardImage = (ImageView) findViewById(R.id.wowo_qrcard);
		qrHeadImage = (ImageView) findViewById(R.id.meet_qr_myhead);
		qrNameText = (TextView) findViewById(R.id.meet_qr_name);
		qrIdText = (TextView) findViewById(R.id.meet_qr_id);
		loadingText = (TextView) findViewById(R.id.wowo_qrcard_loading);

		// The path is the cache directory, then the uid, then the avatar key with .png; for
		// example, uid 7 with avatar key k gives <cache>/7/k.png.
		qrFile = new File(com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(
				this)
				+ "/"
				+ AppSession.getCurrentUser().getUid()
				+ "/" + AppSession.getCurrentUser().getAvatar() + ".png");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (qrBitmap != null && !qrBitmap.isRecycled())
			qrBitmap.recycle();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (qrTask != null)
			qrTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUserInfo();
		// A cached card is shown at once with the loading text hidden, and the decoded bitmap
		// becomes the image view's background.
		if (qrFile.exists()) {
			loadingText.setVisibility(View.GONE);
			Bitmap bitmap = loadBitmapFromPath(qrFile.getAbsolutePath());
			Drawable drawable = new BitmapDrawable(bitmap);
			qrCardImage.setBackground(drawable);
		} else {
			// A task still running from an earlier resume is cancelled before a new one starts.
			if (qrTask != null) {
				qrTask.cancel(true);
			}
			qrTask = new QRCardLoadTask(this);
			qrTask.execute(AppSession.getCurrentUser());
		}
	}

}
