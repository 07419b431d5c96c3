/*
 * Shows and edits the logged-in user's profile: avatar, nickname, sex, district, signature,
 * account name and QR card. onResume fills the views from the application's login user. Row
 * listeners either open an editing screen or, for sex, send the change straight away. A new avatar
 * passes through request codes in onActivityResult: the gallery (1) or camera (2) fills
 * avatarFile, cropping (3) starts the upload, and a district choice (4) starts a district update.
 * On result code 0, each background task updates the login user, logs it in again and calls
 * refreshUserInfo.
 */
package com.lorvofen.wemeet.controller.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.account.ModifyNickNameActivity;
import com.lorvofen.wemeet.base.ui.account.ModifyUserSignActivity;
import com.lorvofen.wemeet.base.ui.account.MyQRCardActivity;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.api.MediaApi;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.net.MeetFile;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.ui.UserSetAccountActivity;
import com.lorvofen.wemeet.support.DistrictChooserActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.FileHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.utils.PathUtils;
import com.lorvofen.wemeet.widget.ToastUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人信息
 */
public class MyInfoActivity extends AbstractMyActivity {
	private RelativeLayout avatarRow;
	private RelativeLayout nicknameRow;
	private RelativeLayout sexRow;
	private RelativeLayout addressRow;
	private RelativeLayout signRow;
	private RelativeLayout accountRow;
	private RelativeLayout qrCardRow;

	private TextView headerNameText;
	private TextView userNameText;
	private TextView sexText;
	private TextView addressText;
	private TextView signText;
	private ImageView headImage;
	private TextView juweimiAccountText;

	/**
	 * The one temporary file shared by camera capture, the gallery copy, cropping and the upload.
	 * onCreate puts it in the user's directory when external storage is mounted, else in the
	 * internal files directory.
	 */
	private File avatarFile;
	/**
	 * Static, so every instance of this screen shares it. onSaveInstanceState stores it under
	 * "user_avatar".
	 */
	public static String avatarFileName;

	/**
	 * Set from the district chooser's result; 0 means no district was chosen, and then nothing is
	 * sent.
	 */
	private int districtId = 0;
	private String province;
	private String city;
	private View dialogView;
	/**
	 * Each showAvatarDialog creates it again, and the three dialog listeners dismiss whatever it
	 * holds at the time.
	 */
	Dialog avatarDialog;

	private DistrictUpdateTask districtTask;

	UserInfoRefreshTask refreshTask;

	private AvatarUploadTask avatarUploadTask;
	
	// 刷新用户信息
	final void refreshUserInfo() {
		// 头像
		ImageUtils.displayAvatar(this, application.getLoginUser().getAvatarUrl(application), headImage);
		// With no nickname the header shows the telephone number, and userNameText keeps whatever
		// it showed before.
		if (!(application.getLoginUser().getNickname() == null || application
				.getLoginUser().getNickname().equals(""))) {
			headerNameText.setText(application.getLoginUser().getNickname());
			userNameText.setText(application.getLoginUser().getNickname());
		} else {
			headerNameText.setText(application.getLoginUser().getTelephone());
		}
		// 性别
		if (application.getLoginUser().getSex() > 0) {
			// Inside this branch sex is positive: 1 shows man and any other value shows woman. The
			// else branch shows man for 0 or below, for example an unset sex.
			sexText.setText(application.getLoginUser().getSex() == 1 ? getString(R.string.wowo_man)
					: getString(R.string.wowo_woman));
		} else {
			sexText.setText(getString(R.string.wowo_man));
		}
		// 微米
		if (application.getLoginUser().getUsername() != null
				&& !"".equals(application.getLoginUser().getUsername())) {
			// The account text is left unchanged when the username is null or empty.
			juweimiAccountText.setText(application.getLoginUser().getUsername());
		}
		// 设置签名
		if (application.getLoginUser().getStatusMessage() != null
				&& !application.getLoginUser().getStatusMessage().equals("")) {
			signText.setText(application.getLoginUser().getStatusMessage());
		} else {
			signText.setText(getString(R.string.wowo_my_not_set_sign));
		}
		// 设置地区
		String address = User.getDisplayDistrict(application.getLoginUser());
		// User.getDisplayDistrict builds the text from the login user; an empty result shows the
		// not-set-area string instead.
		if (!address.equals("") && address != null) {
			addressText.setText(address);
		} else {
			addressText.setText(R.string.wowo_my_not_set_area);
		}
	}

	/**
	 * The head image and avatar row open the avatar dialog, and the nickname row opens
	 * ModifyNickNameActivity. The sex row shows a radio dialog, and the address row opens
	 * DistrictChooserActivity for result 4. The QR, sign and account rows open MyQRCardActivity,
	 * ModifyUserSignActivity and UserSetAccountActivity.
	 */
	private void bindClickListeners() {
		headImage.setOnClickListener(new AvatarClickListener(this));
		avatarRow.setOnClickListener(new NicknameClickListener(this));
		nicknameRow.setOnClickListener(new SexClickListener(this));
		sexRow.setOnClickListener(new AddressClickListener(this));
		qrCardRow.setOnClickListener(new QRCardClickListener(this));
		addressRow.setOnClickListener(new SignClickListener(this));
		signRow.setOnClickListener(new AccountClickListener(this));
		accountRow.setOnClickListener(new JuweimiClickListener(this));
	}

	/**
	 * With storage mounted the camera is told to write into avatarFile. Otherwise it gets a
	 * content URI of the app's provider. If no camera activity exists, startActivityForResult
	 * throws, the exception is printed and nothing starts.
	 */
	final void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			Uri mImageCaptureUri = null;
			String state = android.os.Environment.getExternalStorageState();
			if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(avatarFile);
			} else {
				mImageCaptureUri = Uri.parse("content://com.lorvofen.wemeet.core.provider/");
			}
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					mImageCaptureUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request code 1 makes onActivityResult copy the picked image into avatarFile before cropping
	 * it.
	 */
	final void openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. It closes neither stream, so the caller
	 * must close both.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * 裁切头像
	 */
	private void cropImage() {
		// prepareImageFile runs on avatarFile's path before CropImage is pointed at that same
		// path.
		FileHelper.prepareImageFile(avatarFile.getPath());
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", avatarFile.getPath());
		intent.putExtra("scale", true);

		// Equal aspect values of 1 ask for a square crop. Request code 3 sends the result to the
		// upload branch of onActivityResult, which uploads avatarFile's path.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, 3);
	}

	/**
	 * The dialog is shown before its content view is set. Its width is then stretched to the
	 * display width, and bindDialogClicks reads dialogView, so it must run after the inflate.
	 */
	public void showAvatarDialog() {
		avatarDialog = new AlertDialog.Builder(this).create();
		avatarDialog.show();
		dialogView = View.inflate(getApplicationContext(),
				R.layout.layout_headimg_dialog, null);
		avatarDialog.getWindow().setContentView(dialogView);
		Display d = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = avatarDialog.getWindow().getAttributes();
		p.width = d.getWidth();
		avatarDialog.getWindow().setAttributes(p);
		bindDialogClicks();
	}

	public void bindDialogClicks() {
		TextView takePicTextView = (TextView) dialogView
				.findViewById(R.id.iv_userinfo_takepic);
		TextView choosePicTextView = (TextView) dialogView
				.findViewById(R.id.iv_userinfo_choosepic);
		TextView cancleTextView = (TextView) dialogView
				.findViewById(R.id.iv_userinfo_cancle);

		takePicTextView.setOnClickListener(new TakePictureListener(this));
		choosePicTextView.setOnClickListener(new ChooseAvatarListener(this));
		cancleTextView.setOnClickListener(new CancelAvatarListener(this));
	}

	/**
	 * Any result other than RESULT_OK returns at once, so super.onActivityResult is then not
	 * called either.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case 1:// 相册
			// Any failure while opening, copying or closing is only logged, and cropping then does
			// not start.
			try {
				InputStream inputStream = getContentResolver().openInputStream(
						imageReturnedIntent.getData());
				OutputStream fileOutputStream = new FileOutputStream(avatarFile);
				copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				cropImage();
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error while creating temp file",
						e);
			}
			break;
		case 2:// 相机
			// The camera was given avatarFile through EXTRA_OUTPUT, so the only step left is
			// cropping that file.
			cropImage();
			break;
		case 3:// 裁切
			if (NetUtils.isNetworkAvailable(this)) {
				// An upload still running is cancelled before a new task starts on the newly
				// cropped file.
				if (avatarUploadTask != null) {
					avatarUploadTask.cancel(true);
				}
				avatarUploadTask = new AvatarUploadTask(this, this);
				avatarUploadTask.execute(new Request().addParam("avatar_path",
						avatarFile.getPath()).addParam("uid",
						application.getLoginUser().getUid()));
			} else {
				// Offline, the cropped file stays on disk but is not uploaded, and a toast says
				// so.
				ToastUtils.makeText(this, R.string.wowo_toast_stored_offline,
						Toast.LENGTH_SHORT).show();
			}

			break;
		// 地址选择
		case 4:
			// A missing extra also gives 0, which skips the update. Province and city are passed
			// along in the request so that DistrictUpdateTask can store them after the server
			// accepts the id.
			districtId = imageReturnedIntent.getIntExtra("district_id", 0);
			if (districtId != 0) {
				province = imageReturnedIntent.getStringExtra("province");
				city = imageReturnedIntent.getStringExtra("city");
				if (NetUtils.isNetworkAvailable(this)) {
					if (districtTask != null) {
						districtTask.cancel(true);
					}
					districtTask = new DistrictUpdateTask(this, this);
					districtTask.execute(new Request().addParam("district_id",
							districtId).addParam("province", province)
							.addParam("city", city));
				} else {
					ToastUtils.makeText(this, getString(R.string.wowo_toast_stored_offline),
							Toast.LENGTH_SHORT).show();
				}

			}
			break;

		}
		// Reached for every OK result, including request codes not handled above.
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.setContentView(R.layout.activity_myinfo);
		super.onCreate(bundle);
		setTitleText(getString(R.string.wowo_user_info));

		avatarRow = (RelativeLayout) findViewById(R.id.wowo_set_user_avatar);
		nicknameRow = (RelativeLayout) findViewById(R.id.wowo_set_user_nickname);
		sexRow = (RelativeLayout) findViewById(R.id.wowo_set_user_sex);
		addressRow = (RelativeLayout) findViewById(R.id.wowo_set_user_address);
		signRow = (RelativeLayout) findViewById(R.id.wowo_set_user_sign);
		qrCardRow = (RelativeLayout) findViewById(R.id.wowo_set_user_qrcard);
		accountRow = (RelativeLayout) findViewById(R.id.wowo_set_user_juweimi);

		headerNameText = (TextView) findViewById(R.id.wowo_about_back);
		userNameText = (TextView) findViewById(R.id.wowo_user_name);
		sexText = (TextView) findViewById(R.id.wowo_user_sex);
		addressText = (TextView) findViewById(R.id.wowo_user_address);
		signText = (TextView) findViewById(R.id.wowo_user_sign);

		headImage = (ImageView) findViewById(R.id.wowo_user_headimg);
		juweimiAccountText = (TextView) findViewById(R.id.wowo_userinfo_juweimi_account);

		// The file name depends only on the uid, so both branches give the same result; for
		// example, uid 42 gives temp_user_avater_42.png.
		if (bundle != null && bundle.getString("user_avatar") != null) {
			avatarFileName = "temp_user_avater_" + application.getLoginUser().getUid()
					+ ".png";
		} else {
			avatarFileName = "temp_user_avater_" + application.getLoginUser().getUid()
					+ ".png";
		}
		// This mounted check matches the one in openCamera. When it fails, the file lives in
		// internal storage and the camera gets the provider URI instead.
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File cache = new File(PathUtils.getUserDir(
					application.getLoginUser().getUid()));
			avatarFile = new File(cache, avatarFileName);
		} else {
			avatarFile = new File(getFilesDir(), avatarFileName);
		}
		bindClickListeners();
	}

	/**
	 * Cancelling all three tasks keeps their onPostExecute from running after a pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (avatarUploadTask != null)
			avatarUploadTask.cancel(true);
		if (districtTask != null)
			districtTask.cancel(true);
		if (refreshTask != null)
			refreshTask.cancel(true);
	}

	/**
	 * Refreshing on every resume shows changes saved by the editing screens opened from here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshUserInfo();
	}

	/**
	 * Only the file name is saved, and onCreate rebuilds the same name from the uid anyway.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("user_avatar", avatarFileName);
		super.onSaveInstanceState(outState);
	}

	/** The head picture and the avatar row (NicknameClickListener extends this): take or choose a new avatar. */
	private static class AvatarClickListener implements OnClickListener {
		private final MyInfoActivity activity;

		AvatarClickListener(MyInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showAvatarDialog();
		}
	}

	/**
	 * Adds nothing to AvatarClickListener; the avatar row uses it to open the same avatar dialog.
	 */
	private static class NicknameClickListener extends AvatarClickListener {
		NicknameClickListener(MyInfoActivity activity) {
			super(activity);
		}
	}

	/**
	 * Opens the editing screen of a row; a request code above 0 brings its result back.
	 */
	private static class ScreenClickListener implements OnClickListener {
		private final MyInfoActivity activity;
		private final Class screen;
		private final int requestCode;

		ScreenClickListener(MyInfoActivity activity, Class screen, int requestCode) {
			this.activity = activity;
			this.screen = screen;
			this.requestCode = requestCode;
		}

		@Override
		public void onClick(View v) {
			// Only the address row passes a positive code, 4, whose result onActivityResult
			// handles; the rows that pass 0 expect no result.
			if (requestCode > 0) {
				activity.startActivityForResult(new Intent(activity, screen), requestCode);
			} else {
				activity.startActivity(new Intent(activity, screen));
			}
		}
	}

	/** The nickname row. */
	private static class SexClickListener extends ScreenClickListener {
		SexClickListener(MyInfoActivity activity) {
			super(activity, ModifyNickNameActivity.class, 0);
		}
	}

	/** The sex row: a man / woman choice, sent at once. */
	private static class AddressClickListener implements OnClickListener {
		private final MyInfoActivity activity;

		AddressClickListener(MyInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Each click builds a new dialog from the sex radio layout.
			final Dialog dialog = new Dialog(activity);
			dialog.setContentView(R.layout.meet_layout_sex_radio);
			RadioGroup sexGroup = (RadioGroup) dialog.findViewById(R.id.sex);
			sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					dialog.dismiss();
					// A refresh task still running is cancelled before the new one starts.
					if (activity.refreshTask != null) {
						activity.refreshTask.cancel(true);
					}
					activity.refreshTask = new UserInfoRefreshTask(activity, activity);
					// The woman button maps to 2 and any other checked id to 1, the same codes
					// that refreshUserInfo reads.
					activity.refreshTask.execute(new Request().addParam("sex", checkedId == R.id.sex_woman ? 2 : 1));
				}
			});
			dialog.show();
		}
	}

	/** The QR card row. */
	private static class QRCardClickListener extends ScreenClickListener {
		QRCardClickListener(MyInfoActivity activity) {
			super(activity, MyQRCardActivity.class, 0);
		}
	}

	/** The address row. */
	private static class SignClickListener extends ScreenClickListener {
		SignClickListener(MyInfoActivity activity) {
			super(activity, DistrictChooserActivity.class, 4);
		}
	}

	/** The sign row. */
	private static class AccountClickListener extends ScreenClickListener {
		AccountClickListener(MyInfoActivity activity) {
			super(activity, ModifyUserSignActivity.class, 0);
		}
	}

	/** The account name row. */
	private static class JuweimiClickListener extends ScreenClickListener {
		JuweimiClickListener(MyInfoActivity activity) {
			super(activity, UserSetAccountActivity.class, 0);
		}
	}

	/**
	 * Dismisses the avatar dialog, then opens the camera; avatarDialog must already have been
	 * created by showAvatarDialog.
	 */
	private static class TakePictureListener implements OnClickListener {
		private final MyInfoActivity activity;

		TakePictureListener(MyInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.avatarDialog.dismiss();
			activity.openCamera();
		}
	}

	/**
	 * Dismisses the avatar dialog, then opens the gallery picker.
	 */
	private static class ChooseAvatarListener implements OnClickListener {
		private final MyInfoActivity activity;

		ChooseAvatarListener(MyInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.avatarDialog.dismiss();
			activity.openGallery();
		}
	}

	/**
	 * Only dismisses the avatar dialog, leaving avatarFile and any running task untouched.
	 */
	private static class CancelAvatarListener implements OnClickListener {
		private final MyInfoActivity activity;

		CancelAvatarListener(MyInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.avatarDialog.dismiss();
		}
	}

	/**
	 * Sends the changed fields of my info (here the sex) and, once the server took them, keeps
	 * them on the logged-in user and shows them.
	 */
	private static class UserInfoRefreshTask extends AsyncTask<Request, Void, Result> {
		private final MyInfoActivity activity;
		/**
		 * Set in doInBackground and read again in onPostExecute, so the sex stored locally is the
		 * one that was sent.
		 */
		private int sex;

		UserInfoRefreshTask(Context context, MyInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Result doInBackground(Request... params) {
			// The sex goes to the server as its string form, for example "2" for woman.
			sex = params[0].getIntParam("sex");
			Map<String, String> map = new HashMap<String, String>();
			map.put("sex", String.valueOf(sex));
			return new UserApi(activity).updateUserInfo(map);
		}

		@Override
		protected void onPostExecute(Result result) {
			// Only a non-null result with code 0 changes the login user; a failure leaves the
			// screen as it was, with no message.
			if (result != null && result.getCode() == 0) {
				User user = activity.application.getLoginUser();
				user.setSex(sex);
				activity.application.login(user);
				activity.refreshUserInfo();
			}
		}
	}

	/**
	 * Sends the chosen district; once taken, its province and city are kept on the logged-in user.
	 */
	private static class DistrictUpdateTask extends AsyncTask<Request, Void, Result> {
		private final MyInfoActivity activity;
		/**
		 * Kept from doInBackground so that onPostExecute reads province and city from the same
		 * request.
		 */
		private Request request;

		DistrictUpdateTask(Context context, MyInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Result doInBackground(Request... params) {
			request = params[0];
			Map<String, String> map = new HashMap<String, String>();
			// Only the district id goes to the server; province and city are set on the local user
			// after success.
			map.put("district_id", request.getStringParam("district_id"));
			return new UserApi(activity).updateUserInfo(map);
		}

		@Override
		protected void onPostExecute(Result result) {
			if (result != null && result.getCode() == 0) {
				User user = activity.application.getLoginUser();
				user.setProvince(request.getStringParam("province"));
				user.setCity(request.getStringParam("city"));
				activity.application.login(user);
				activity.refreshUserInfo();
			}
		}
	}

	/**
	 * Uploads the cropped avatar as my new one; the new file key is kept on the logged-in user.
	 */
	private static class AvatarUploadTask extends AsyncTask<Request, Void, MeetFile> {
		private final MyInfoActivity activity;

		AvatarUploadTask(Context context, MyInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		protected MeetFile doInBackground(Request... params) {
			Map<String, String> map = new HashMap<String, String>();
			// The owner is the uid and the type is "1"; changeAvatar sends the file found at
			// avatar_path.
			map.put("owner", params[0].getStringParam("uid"));
			map.put("type", "1");
			MeetFile result = new MediaApi(activity).changeAvatar(params[0].getStringParam("avatar_path"), map);
			// On success the login user gets the new file key, is logged in again and is saved
			// through the roster dao. All of this happens here in the background, before
			// onPostExecute runs.
			if (result != null && result.getCode() == 0) {
				User user = activity.application.getLoginUser();
				user.setAvatar(result.getFileKey());
				activity.application.login(user);
				activity.application.getCoreClient().getRosterDao().saveUser(user);
			}
			return result;
		}

		@Override
		protected void onPostExecute(MeetFile result) {
			// A null result or any non-zero code shows the upload error toast.
			if (result != null && result.getCode() == 0) {
				activity.refreshUserInfo();
			} else {
				ToastUtils.makeText(activity, R.string.meet_upload_avater_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
