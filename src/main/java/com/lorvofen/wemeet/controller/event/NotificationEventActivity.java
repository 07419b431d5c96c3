/*
 * Builds a notification event from a cover, a title, optional content and start and end times,
 * then hands it to a publish screen. A cover tap prepares a temp file and offers the cover store
 * (request 4), the camera (request 2), the album (request 1) or cancel. Camera and album images
 * are copied into that file and cropped at 3:2 (request 3), after which CoverUploadTask shows the
 * crop. A store pick sets coverImageId. validateInput reads these fields and the picked times, and
 * only a valid Event opens the publish dialog. photoFile and both times are carried across
 * recreation through the saved state.
 */
package com.lorvofen.wemeet.controller.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.FileHelper;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.utils.NumberFormatter;
import com.lorvofen.wemeet.utils.StorageUtils;
import com.lorvofen.wemeet.widget.ToastUtils;
import com.lorvofen.wemeet.widget.datetimepicker.DateTimePickerDialog;
import com.lorvofen.wemeet.widget.datetimepicker.DateTimePickerFactory;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class NotificationEventActivity extends AbstractMyActivity {
	public static NotificationEventActivity instance = null;
	Event event;

	boolean coverPicked = false;
	/**
	 * Set by prepareTempFile; being static, it is shared by every instance of this screen.
	 */
	public static String tempFileName;

	TextView endTimeView;

	String startTime;

	private RelativeLayout messageLayout;
	private TextView publishButton;
	boolean coverSet = false;
	boolean titleSet = false;
	TextView startTimeView;
	String endTime;
	private EditText titleInput;
	Dialog publishDialog;
	Dialog coverDialog;
	private View coverDialogView;
	private View publishDialogView;
	/**
	 * Set only by a store pick (request 4); validateInput rejects the event while this is null or
	 * empty.
	 */
	String coverImageId;
	ImageView coverView;
	private String nowTime;
	/**
	 * Replaced in onCreate by the category extra, or 0 when the extra is absent.
	 */
	private int category = 0;
	private CoverUploadTask coverTask;
	/**
	 * Target of the camera, the album copy and the crop. A new one is made on each cover tap, and
	 * it is kept across recreation.
	 */
	private File photoFile;
	private EditText contentInput;

	/**
	 * Copies in 1024-byte chunks until read returns -1. Both streams are left open, so the caller
	 * closes them.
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
	 * Builds a fresh Event on each call and checks, in order, the cover id, title, start time and
	 * end time. The first failure shows its toast, skips the later checks and returns false. On
	 * success the address is empty and the creator is the logged-in user. coverSet and titleSet
	 * show how far the checks got.
	 */
	final boolean validateInput() {
		boolean valid = false;
		event = new Event();
		event.setCategory(category);
		if (coverImageId == null || coverImageId.equals("")) {
			ToastUtils.makeText(this, getString(R.string.meet_event_cover_empty),
					Toast.LENGTH_SHORT).show();
			coverSet = false;
		} else {
			Cover cover = new Cover(coverImageId);
			// The cover carries the store id plus the local path of the last crop, which is null
			// if no crop was made.
			cover.setLocalUri(this.coverLocalUri);
			event.setCover(cover);
			coverSet = true;
			if (null == titleInput.getText().toString().trim()
					|| !(titleInput.getText().toString().trim().length() > 0)) {
				ToastUtils.makeText(this, getString(R.string.meet_event_title_empty),
						Toast.LENGTH_SHORT).show();
				titleSet = false;
			} else {
				// The title is stored untrimmed; only the emptiness check trims it.
				event.setTitle(titleInput.getText().toString());
				titleSet = true;
				if (null == contentInput.getText().toString().trim()
						|| !(contentInput.getText().toString().trim().length() > 0)) {
					// Content is optional. Blank content becomes an empty string; otherwise the
					// trimmed text is stored and written back to the field.
					event.setContent("");
				} else {
					event.setContent(contentInput.getText().toString().trim());
					contentInput.setText(contentInput.getText().toString()
							.trim());
				}
				if (coverImageId == null || coverImageId.equals("")) {
				} else {
					Cover cover1 = new Cover(coverImageId);
					cover1.setLocalUri(this.coverLocalUri);
					event.setCover(cover1);
				}

				if (startTime == null) {
					ToastUtils
							.makeText(this,
									getString(R.string.meet_event_start_time_empty),
									Toast.LENGTH_SHORT).show();
				} else if (endTime == null) {
					ToastUtils
							.makeText(this,
									getString(R.string.meet_event_end_time_empty),
									Toast.LENGTH_SHORT).show();
				} else {
					// The yyyy-MM-dd HH:mm picker strings are parsed to milliseconds and stored as
					// seconds.
					event.setBegin_time(DateUtils.parseMillis(startTime, "yyyy-MM-dd HH:mm") / 1000);
					event.setEnd_time(DateUtils.parseMillis(endTime, "yyyy-MM-dd HH:mm") / 1000);
					// This screen has no location field, so the address is always the empty
					// string.
					event.setAddress("");
					User u = application.getLoginUser();
					event.setCreateUser(u);
					valid = true;
				}
			}
		}
		return valid;

	}

	/**
	 * Path of the last cropped photo, set by CoverUploadTask; it stays null until a crop succeeds.
	 */
	String coverLocalUri;

	/**
	 * Asks a camera app for a photo, and the result arrives as request 2. photoFile must already
	 * be set, which the cover tap does by calling prepareTempFile first.
	 */
	final void captureCover() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// With external storage mounted, the camera is told to write into photoFile; otherwise it
		// gets the app's provider URI.
		boolean externalMediaMounted = "mounted"
				.equals(Environment.getExternalStorageState());
		try {

			if (externalMediaMounted) {
				intent.putExtra("output", Uri.fromFile(photoFile));
			} else {
				intent.putExtra("output",
						Uri.parse("content://com.lorvofen.wemeet.core.provider/"));

			}
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 2);

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens an image picker; the chosen content URI comes back as request 1 and is copied into
	 * photoFile there.
	 */
	final void pickCover() {
		Intent intent = new Intent("android.intent.action.PICK");
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}

	/**
	 * Sends photoFile's path to CropImage with scaling on and a 3:2 aspect, and the result arrives
	 * as request 3. It does nothing if no temp file has been prepared.
	 */
	private void cropPhoto() {
		if (photoFile != null) {
			FileHelper.prepareFile(photoFile.getPath());
			Intent intent = new Intent(this, CropImage.class);
			intent.putExtra("image-path", photoFile.getPath());
			intent.putExtra("scale", true);
			intent.putExtra("aspectX", 3);
			intent.putExtra("aspectY", 2);
			startActivityForResult(intent, 3);

		}
	}

	/**
	 * Names the file temp_user_reg_info_avatar_<millis>.png from the current time, so each cover
	 * tap gets a new name. The file goes in the logged-in user's directory when external storage
	 * is mounted, and in the app's private files directory otherwise.
	 */
	public void prepareTempFile() {
		String name = System.currentTimeMillis() + ".png";
		NotificationEventActivity.tempFileName = ("temp_user_reg_info_avatar_" + name);
		if ("mounted".equals(Environment.getExternalStorageState())) {
			photoFile = new File(StorageUtils.getUserDirectory(application
					.getLoginUser().getUid()),
					NotificationEventActivity.tempFileName);
		} else {
			photoFile = new File(getFilesDir(),
					NotificationEventActivity.tempFileName);
		}
	}

	public void bindInputListeners() {
		contentInput.setOnClickListener(new NotificationPhotoClickListener(this));
		titleInput.setOnClickListener(new TitleClickListener(this));
		titleInput.setOnFocusChangeListener(new TitleFocusChangeListener(this));

	}

	public void bindTimeViews() {
		startTimeView.setOnClickListener(new StartTimeViewClickListener(this));
		endTimeView.setOnClickListener(new EndTimeViewClickListener(this));

	}

	/**
	 * Key codes 23 and 66 (KeyEvent DPAD_CENTER and ENTER) are consumed on press and release, so
	 * the fields never receive them. Every other key dispatches normally.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent keyevent) {
		boolean handled;
		switch (keyevent.getKeyCode()) {
		default:
			handled = super.dispatchKeyEvent(keyevent);
			break;
		case 23:
		case 66:
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Reopens at the chosen start, or at a default one hour ahead, and caps the range at any
	 * chosen end.
	 */
	public void showStartTimePicker() {
		DateTimePickerDialog dateTimePickerDialog = DateTimePickerFactory
				.create(R.string.meet_event_start_time, this);
		if (startTime != null) {
			dateTimePickerDialog.setCurrentTime(startTime);
		} else {
			// Default start time is the next hour
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence the + 1. At 14:05 the time part becomes 15:05,
			// padded by twoDigits.
			nowTime = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
					+ "-" + c.get(Calendar.DAY_OF_MONTH) + " "
					+ NumberFormatter.twoDigits(c.get(Calendar.HOUR_OF_DAY) + 1) + ":"
					+ NumberFormatter.twoDigits(c.get(Calendar.MINUTE));
			dateTimePickerDialog.setCurrentTime(nowTime);

		}
		if (endTime != null) {
			dateTimePickerDialog.setMaxTime(endTime);
		}

		dateTimePickerDialog.show();
		dateTimePickerDialog.setOnTimeSetListener(new NotificationStartTimeSetListener(this));
	}

	/**
	 * Opens at the chosen end, or else at the chosen start, and sets the earliest allowed time to
	 * the start.
	 */
	public void showEndTimePicker() {
		DateTimePickerDialog dateTimePickerDialog = DateTimePickerFactory
				.create(R.string.meet_event_end_time, this);
		if (endTime != null) {
			dateTimePickerDialog.setCurrentTime(endTime);
		} else {
			dateTimePickerDialog.setCurrentTime(startTime);
		}
		if (startTime != null) {
			dateTimePickerDialog.setMinTime(startTime);
		}

		dateTimePickerDialog.show();
		dateTimePickerDialog.setOnTimeSetListener(new NotificationEndTimeSetListener(this));
	}

	/**
	 * Called from onCreate after coverView and publishButton are found.
	 */
	public void bindCoverView() {
		publishButton.setOnClickListener(new PublishButtonClickListener(this));
		coverView.setOnClickListener(new CoverViewClickListener(this));
	}

	public void showPublishDialog() {
		// The window content and width are set after show(); bindPublishDialog looks its buttons
		// up in publishDialogView, so it comes last.
		publishDialog = new AlertDialog.Builder(this).create();
		publishDialog.show();
		publishDialogView = View.inflate(this.getApplicationContext(),
				R.layout.layout_publish_dialog, null);
		publishDialog.getWindow().setContentView(publishDialogView);
		Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		WindowManager.LayoutParams p = publishDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = d.getWidth(); // 宽度设置为全屏
		publishDialog.getWindow().setAttributes(p); // 设置生效
		bindPublishDialog();

	}

	public void bindPublishDialog() {
		final TextView PublishFriendsView = (TextView) publishDialogView
				.findViewById(R.id.event_publish_friends);
		final TextView PublishGroupView = (TextView) publishDialogView
				.findViewById(R.id.event_publish_group);
		final TextView PublishCancleView = (TextView) publishDialogView
				.findViewById(R.id.iv_userinfo_cancle);
		PublishFriendsView
				.setOnClickListener(new PublishFriendsClickListener(this));
		PublishGroupView
				.setOnClickListener(new PublishGroupClickListener(this));
		PublishCancleView
				.setOnClickListener(new PublishCancelClickListener(this));

	}

	public void showCoverDialog() {
		// Uses the same full-width set-up as the publish dialog, here with the cover choices;
		// bindCoverDialog looks them up in coverDialogView, so it runs last.
		coverDialog = new AlertDialog.Builder(this).create();
		coverDialog.show();
		coverDialogView = View.inflate(this.getApplicationContext(),
				R.layout.layout_event_titleimg_dialog, null);
		coverDialog.getWindow().setContentView(coverDialogView);
		Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		WindowManager.LayoutParams p = coverDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = d.getWidth(); // 宽度设置为全屏
		coverDialog.getWindow().setAttributes(p); // 设置生效
		bindCoverDialog();

	}

	public void bindCoverDialog() {
		final TextView MapView = (TextView) coverDialogView
				.findViewById(R.id.event_wemeet_map);
		final TextView cameraView = (TextView) coverDialogView
				.findViewById(R.id.event_camera_photo);
		final TextView localPhotoView = (TextView) coverDialogView
				.findViewById(R.id.event_local_photo);
		final TextView PhotoCancleView = (TextView) coverDialogView
				.findViewById(R.id.event_photo_cancle);
		MapView.setOnClickListener(new CoverMapClickListener(this));
		cameraView.setOnClickListener(new CoverCameraClickListener(this));
		localPhotoView.setOnClickListener(new CoverLocalClickListener(this));
		PhotoCancleView.setOnClickListener(new CoverCancelClickListener(this));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Routes the cover flow by request code. Camera (2) and album (1) both end in cropPhoto,
		// the crop result (3) starts CoverUploadTask, and a store pick (4) sets the cover id and
		// image. super is called after the switch unless a null intent returned first.
		switch (requestCode) {
		case 2: {
			// The camera output is already in photoFile, so it goes straight to cropping.
			cropPhoto();
			break;

		}
		case (1): {
			if (intent == null || intent.getData() == null) {
				return;
			}

			// The picked content is copied into photoFile because the cropper takes a file path.
			// Any failure is only logged, and no crop starts.
			try {
				InputStream inputStream = getContentResolver()
						.openInputStream(intent.getData());
				FileOutputStream tempFileOutputStream = new FileOutputStream(
						this.photoFile);
				copyStream(inputStream, tempFileOutputStream);
				tempFileOutputStream.close();
				inputStream.close();

				cropPhoto();

			} catch (Exception e) {
				Log.e(getClass().getSimpleName(),
						"Error while creating temp file", e);
			}

			break;
		}
		case 4: {
			if (intent == null) {
				return;
			} else {
				Cover cover = (Cover) intent.getSerializableExtra("cover");
				// A store pick is the only source of coverImageId; its image loads from the
				// cover's URL.
				coverImageId = cover.getImageId();
				ImageLoader.displayImage(cover.getImageUrl(application), coverView);
				break;
			}
		}
		case (3): {
			// A cancelled crop leaves the current cover as it was.
			if (resultCode == RESULT_CANCELED)
				break;
			else {
				if (NetUtils.isNetworkAvailable(this)) {
					// Any earlier task is cancelled, so only the newest crop updates the cover.
					if (coverTask != null)
						coverTask.cancel(true);

					coverTask = new CoverUploadTask(this, this);
					// The request carries the cropped file's path and cid as the string "2".
					coverTask
							.execute(new Request[] { new Request()
									.addParam("path", photoFile.getPath())
									.addParam("cid", 2 + "") });
				} else {
					// When offline the crop is not taken on, and a toast says so.
					ToastUtils.makeText(this, R.string.wowo_toast_stored_offline,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
		}
		super.onActivityResult(requestCode, resultCode, intent);
		return;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_notification_event);
		// The layout is set before super.onCreate, so the base class already has it during its own
		// onCreate.
		super.onCreate(savedInstanceState);
		instance = this;
		setTitleResource(R.string.meet_event_notification);
		startTimeView = (TextView) findViewById(R.id.meet_event_start_time);
		endTimeView = (TextView) findViewById(R.id.meet_event_end_time);
		publishButton = (TextView) findViewById(R.id.meet_publish_event);
		coverView = (ImageView) findViewById(R.id.meet_notification_title_img);
		messageLayout = (RelativeLayout) findViewById(R.id.wemeet_event_meesge);
		titleInput = (EditText) findViewById(R.id.meet_event_title);
		contentInput = (EditText) findViewById(R.id.meet_event_info);
		bindTimeViews();
		bindInputListeners();
		bindCoverView();
		Intent intent = getIntent();
		// The category comes from the caller's extra; without the extra it stays 0.
		category = intent
				.getIntExtra("com.lorvofen.wemeet.extra.event_category_id", 0);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled task skips onPostExecute, so a paused screen gets no late cover update.
		if (coverTask != null)
			coverTask.cancel(true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate, so the views already exist. Null entries are skipped so that
		// the fields keep their defaults.
		if (savedInstanceState != null) {
			if (savedInstanceState.getSerializable("photo_file") != null) {
				// Restoring photoFile lets a camera or album result that arrives after recreation
				// still find its file.
				photoFile = (File) savedInstanceState.getSerializable("photo_file");
			}
			
			if (savedInstanceState.getString("start_time") != null) {
				startTime = savedInstanceState.getString("start_time");
				startTimeView.setText(startTime);
			}
			if (savedInstanceState.getString("end_time") != null) {
				endTime = savedInstanceState.getString("end_time");
				endTimeView.setText(endTime);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// File is Serializable, so it fits in the bundle. Null values are stored too and skipped
		// on restore.
		outState.putSerializable("photo_file", photoFile);
		outState.putString("start_time", startTime);
		outState.putString("end_time", endTime);

		super.onSaveInstanceState(outState);

	}


	/**
	 * Takes the cropped cover (form fields "path" and "cid"). The app's API has no cover upload
	 * call, so no cover id comes back: the cropped photo is shown and its path kept as the local
	 * cover, and only a cover picked from the cover store (request 4) gives the event its cover id.
	 */
	static class CoverUploadTask extends AsyncTask<Request, Void, String> {
		private final Context context;
		private final NotificationEventActivity activity;

		CoverUploadTask(Context context, NotificationEventActivity activity) {
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		@Override
		protected String doInBackground(Request... params) {
			String path = (String) params[0].getObjParam("path");
			// The path is kept only when it names an existing regular file; otherwise the result
			// is null.
			return path != null && new File(path).isFile() ? path : null;
		}

		@Override
		protected void onPostExecute(String path) {
			// A null path or a closing screen leaves the cover untouched.
			if (path != null && !activity.isFinishing()) {
				activity.coverLocalUri = path;
				ImageLoader.displayImage("file://" + path, activity.coverView);
			}
		}
	}

	/** A tap on the text shows its cursor again. */
	static class NotificationPhotoClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		NotificationPhotoClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.contentInput.setCursorVisible(true);
		}
	}

	static class TitleClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		TitleClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Works with TitleFocusChangeListener, which hides the cursor again when the title
			// loses focus.
			activity.titleInput.setCursorVisible(true);
		}
	}

	/** The title shows its cursor only while it has the focus. */
	static class TitleFocusChangeListener implements View.OnFocusChangeListener {
		private final NotificationEventActivity activity;

		TitleFocusChangeListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			activity.titleInput.setCursorVisible(hasFocus);
		}
	}

	static class StartTimeViewClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		StartTimeViewClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showStartTimePicker();
		}
	}

	static class EndTimeViewClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		EndTimeViewClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showEndTimePicker();
		}
	}

	static class NotificationStartTimeSetListener implements DateTimePickerDialog.OnDateTimeSetListener {
		private final NotificationEventActivity activity;

		NotificationStartTimeSetListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDateTimeSet(String dateTime) {
			// The stored string is what validateInput parses and what the pickers reopen at.
			activity.startTime = dateTime;
			activity.startTimeView.setText(dateTime);
		}
	}

	static class NotificationEndTimeSetListener implements DateTimePickerDialog.OnDateTimeSetListener {
		private final NotificationEventActivity activity;

		NotificationEndTimeSetListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDateTimeSet(String dateTime) {
			activity.endTime = dateTime;
			activity.endTimeView.setText(dateTime);
		}
	}

	/** Publishing asks where to: only a fully valid event opens the choice. */
	static class PublishButtonClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		PublishButtonClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (activity.validateInput()) {
				activity.showPublishDialog();
			}
		}
	}

	/** The cover is chosen from the store, the camera or the album; each needs the temp file. */
	static class CoverViewClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		CoverViewClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The temp file is prepared before the dialog opens, so the camera and album choices
			// have a target.
			activity.prepareTempFile();
			activity.showCoverDialog();
		}
	}

	/** Hands the checked event to the WeMeet friends publish screen. */
	static class PublishFriendsClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		PublishFriendsClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// activity.event is the Event built by the last validateInput that succeeded.
			activity.publishDialog.dismiss();
			activity.startActivity(new Intent(activity, PublishToWeMeetFriendsActivity.class)
					.putExtra("com.lorvofen.wemeet.extra.event", activity.event));
		}
	}

	/** Hands the checked event to the phone contacts publish screen (an SMS invite). */
	static class PublishGroupClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		PublishGroupClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.publishDialog.dismiss();
			activity.startActivity(new Intent(activity, PublishToPhoneContacts.class)
					.putExtra("com.lorvofen.wemeet.extra.event", activity.event));
		}
	}

	static class PublishCancelClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		PublishCancelClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Cancelling keeps the built Event; the next publish tap validates again and replaces
			// it.
			activity.publishDialog.dismiss();
		}
	}

	/** Picks a stored notification cover; it comes back as request 4 with a "cover" extra. */
	static class CoverMapClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		CoverMapClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.coverDialog.dismiss();
			activity.startActivityForResult(new Intent(activity, EventNotificationCoverStoreActivity.class), 4);
		}
	}

	static class CoverCameraClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		CoverCameraClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.coverDialog.dismiss();
			// Closes the choices and starts the camera; the result arrives as request 2.
			activity.captureCover();
		}
	}

	static class CoverLocalClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		CoverLocalClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.coverDialog.dismiss();
			// Closes the choices and opens the album; the result arrives as request 1.
			activity.pickCover();
		}
	}

	static class CoverCancelClickListener implements View.OnClickListener {
		private final NotificationEventActivity activity;

		CoverCancelClickListener(NotificationEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Closes the choices; the File prepared by this tap is simply not used.
			activity.coverDialog.dismiss();
		}
	}
}
