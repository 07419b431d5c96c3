/*
 * Collects a new event's cover, title, description, start and end times, location and member
 * limit, checks them, and hands the built event to one of two publish screens. Click listeners are
 * static nested classes that hold a reference back to the activity; they open pickers and child
 * screens. Those screens answer through onActivityResult by request code: 1 for the location
 * chooser or an album pick, 2 for the camera, 3 for the cropper, and 4 for the cover store. A
 * camera or album photo goes into a temp file that createTempImageFile must create first; it is
 * then cropped at 3:2 and shown through UploadCoverTask. Times stay as "yyyy-MM-dd HH:mm" text
 * until checkEventInfo turns them into seconds, and location and times are carried across
 * recreation in the saved instance state.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.os.Environment;
import android.provider.MediaStore;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The base class provides the application field, which supplies the logged-in user, and
 * setTitleText, which sets the header text.
 */
public class CustomEventActivity extends AbstractMyActivity {
	
	/**
	 * Set to the most recently created activity in onCreate.
	 */
	public static CustomEventActivity instance = null;
	/**
	 * Static, so it is shared by every instance; each createTempImageFile call replaces it with a
	 * name built from the current time in milliseconds.
	 */
	public static String tempFileName;

	/**
	 * Serves as the camera's output file, the copy target for an album pick and the cropper's
	 * input. It stays null until createTempImageFile runs or a saved state restores it, and
	 * startCropImage does nothing while it is null.
	 */
	private File photoFile;
	/**
	 * Static text last returned by the location chooser or restored from saved state;
	 * checkEventInfo copies it into the event.
	 */
	private static String address;
	/**
	 * Both are reset to 0 whenever the location chooser returns an address, so the event then gets
	 * "0.0" for each through String.valueOf.
	 */
	private double latitude, longitude;
	
	private DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Only one task is kept: a new crop result cancels the previous one, and onPause cancels it
	 * too.
	 */
	private UploadCoverTask uploadTask;

	private TextView publishView;
	
	/**
	 * Written by checkEventInfo as each of its checks passes or fails.
	 */
	boolean started = false;
	Dialog publishDialog, coverDialog;
	private View  coverDialogView;
	private View publishDialogView;
	boolean coverSet = false;
	boolean titleSet = false;
	boolean locationSet = false;
	boolean maxMembersSet = false;
	
	
	ImageView coverView;
	private EditText titleEdit;
	private EditText infoEdit;
	EditText numbersEdit;
	TextView startTimeView, endTimeView, locationView;
	private RelativeLayout locationLayout, messageLayout;

	/**
	 * The category from the launching intent, or 0 when the extra is missing; it is copied into
	 * every event that checkEventInfo builds.
	 */
	private int categoryId=0;
	
	/**
	 * Set only by a cover store pick (request 4); checkEventInfo refuses the event while it is
	 * null or empty.
	 */
	String coverId;
	/**
	 * Path of the last cropped photo, set by UploadCoverTask and stored as the cover's local URI.
	 */
	String coverLocalUri;
	/**
	 * Picked times in the picker's "yyyy-MM-dd HH:mm" text; each stays null until it is picked or
	 * restored.
	 */
	String startTime;
	String endTime;
	/**
	 * Rebuilt on every checkEventInfo call; the publish listeners send whichever event was checked
	 * last.
	 */
	Event newEvent;
	ImageView deleteNumberView;
	
	/**
	 * Uses the logged-in user's directory when external storage is mounted and the app's private
	 * files directory otherwise. Each call makes a new name, so a later camera or album result
	 * never lands in an earlier file.
	 */
	public void createTempImageFile() {
		tempFileName = "temp_user_reg_info_avatar_" + System.currentTimeMillis() + ".png";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			photoFile = new File(StorageUtils.getUserDir(application.getLoginUser().getUid()), tempFileName);
		} else {
			photoFile = new File(getFilesDir(), tempFileName);
		}
	}
	
	/** 校验并填充活动信息，全部有效时返回 true */
	final boolean checkEventInfo() {
		// Checks run in a fixed order: cover, title, times, location, then member count. Each
		// failure shows one toast and skips every later check, so the user sees only the first
		// problem, and only the innermost success branch sets valid.
		boolean valid = false;
		newEvent = new Event();
		newEvent.setCategory(categoryId);
		if (coverId != null && !coverId.equals("")) {
			Cover cover = new Cover(coverId);
			cover.setLocalUri(coverLocalUri);
			newEvent.setCover(cover);
			coverSet = true;
			if (titleEdit.getText().toString().trim() != null && titleEdit.getText().toString().trim().length() > 0) {
				newEvent.setTitle(titleEdit.getText().toString());
				titleSet = true;
				if (infoEdit.getText().toString().trim() != null && infoEdit.getText().toString().trim().length() > 0) {
					newEvent.setContent(infoEdit.getText().toString().trim());
					// Writes the trimmed description back into the field, so the field shows
					// exactly what was stored.
					infoEdit.setText(infoEdit.getText().toString().trim());
				} else {
					newEvent.setContent("");
				}
				if (startTime == null) {
					ToastUtils.makeText(this, getString(R.string.meet_event_start_time_empty), Toast.LENGTH_SHORT).show();
				} else if (endTime == null) {
					ToastUtils.makeText(this, getString(R.string.meet_event_end_time_empty), Toast.LENGTH_SHORT).show();
				} else {
					// The parsed time is divided by 1000 with integer division, so any remainder
					// is dropped; for example 123456 becomes 123.
					newEvent.setBegin_time(DateUtils.parseTime(startTime, "yyyy-MM-dd HH:mm") / 1000L);
					newEvent.setEnd_time(DateUtils.parseTime(endTime, "yyyy-MM-dd HH:mm") / 1000L);
					// The location counts as set when the label is not empty; the coordinates are
					// whatever latitude and longitude currently hold.
					if (!locationView.getText().toString().equals("")) {
						newEvent.setLat(String.valueOf(latitude));
						newEvent.setLon(String.valueOf(longitude));
						newEvent.setAddress(address);
						locationSet = true;
						// The member count goes through these cases: empty gives the empty toast
						// and "0" the zero toast. Above 300 gives the limit toast and clears the
						// field, "00" and "000" give the zero toast, and any other text is stored.
						// For example "25" passes and "301" is rejected.
						if (numbersEdit.getText().toString().trim() != null && numbersEdit.getText().toString().trim().length() > 0
								&& !"0".equals(numbersEdit.getText().toString())) {
							if (Integer.valueOf(numbersEdit.getText().toString()).intValue() > 300) {
								maxMembersSet = false;
								ToastUtils.makeText(this, getString(R.string.meet_event_person_max), Toast.LENGTH_SHORT).show();
								numbersEdit.setText("");
							} else if (!"00".equals(numbersEdit.getText().toString()) && !"000".equals(numbersEdit.getText().toString())) {
								newEvent.setMax_members(Integer.valueOf(numbersEdit.getText().toString()));
								maxMembersSet = true;
								// The logged-in user is attached as the creator only when every
								// check has passed.
								User user = application.getLoginUser();
								newEvent.setCreateUser(user);
								valid = true;
							} else {
								maxMembersSet = false;
								ToastUtils.makeText(this, getString(R.string.meet_event_person_zero), Toast.LENGTH_SHORT).show();
							}
						} else if ("0".equals(numbersEdit.getText().toString())) {
							maxMembersSet = false;
							ToastUtils.makeText(this, getString(R.string.meet_event_person_zero), Toast.LENGTH_SHORT).show();
						} else {
							maxMembersSet = false;
							ToastUtils.makeText(this, getString(R.string.meet_event_person_empty), Toast.LENGTH_SHORT).show();
						}
					} else {
						ToastUtils.makeText(this, getString(R.string.meet_event_location_empty), Toast.LENGTH_SHORT).show();
						locationSet = false;
					}
				}
			} else {
				ToastUtils.makeText(this, getString(R.string.meet_event_title_empty), Toast.LENGTH_SHORT).show();
				titleSet = false;
			}
		} else {
			ToastUtils.makeText(this, getString(R.string.meet_event_cover_empty), Toast.LENGTH_SHORT).show();
			coverSet = false;
		}
		return valid;
	}
	
	/*startCameraCapture (): 启动摄像头获取 bitmap */
	final void startCameraCapture() {
		// When external storage is mounted the camera writes into photoFile; otherwise it is given
		// the app's content provider URI. The result comes back as request 2, and a missing camera
		// app is only logged.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// 设定图片保存路径(Uri)
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					? Uri.fromFile(photoFile) : Uri.parse("content://com.lorvofen.wemeet.core.provider/"));
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/*startPickImage (): 启动系统相册获取 bitmap */
	final void startPickImage() {
		// The chosen image's URI comes back as request 1, where onActivityResult copies it into
		// photoFile.
		Intent intent = new Intent(Intent.ACTION_PICK);
		// 只选取图片
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}
	
	private void startCropImage() {
		if (photoFile != null) {
			// The cropper reads the image at this path. Request code 3 returns here once cropping
			// finishes.

			Intent intent = new Intent(this, CropImage.class);
			intent.putExtra(CropImage.IMAGE_PATH, photoFile.getPath());
			intent.putExtra(CropImage.SCALE, true);
			// The crop frame is fixed at 3:2, for example 300 by 200 pixels.
			intent.putExtra(CropImage.ASPECT_X, 3);
			intent.putExtra(CropImage.ASPECT_Y, 2);
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
	 * caller closes both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {

		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 carries both the location chooser's reply (an "address" extra) and an
		// album pick (a data URI), so both checks run on the same result. A chooser reply sets the
		// label and the static address and resets the coordinates to 0.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			String loc = data.getStringExtra("address");
			if (loc != null) {
				latitude = 0d;
				longitude =0d;
				locationView.setText(loc);
				address = loc;
			}
		}
		switch (requestCode) {
		
		case 1:

			if (data != null && data.getData() != null) {

				try {
					// The picked image is copied into photoFile so the cropper can read it by
					// path. Any failure is logged, and then no crop starts.
					InputStream in = getContentResolver().openInputStream(data.getData());
					FileOutputStream out = new FileOutputStream(photoFile);
					copyStream(in, out);
					out.close();
					in.close();

					startCropImage();
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "Error while creating temp file", e);
				}
			}
			break;

		case 2:
			// The camera has already written photoFile, so cropping starts straight away.
			startCropImage();
			break;

		case 3:
			
			// 返回值 0 表示取消
			if (resultCode != RESULT_CANCELED) {
				
				// Without a network connection only a toast appears, and the cropped photo is not
				// shown.
				if(NetUtils.isNetworkAvailable(CustomEventActivity.this)){
		           
					// Cancelling the older task first means only the newest crop result can update
					// the cover.
					if (null != uploadTask) {
						uploadTask.cancel(true);
					}
					uploadTask = new UploadCoverTask(CustomEventActivity.this, this);
					// The request carries the cropped file's path and a cid of 1.
					uploadTask.execute(new Request().addParam("path", photoFile.getPath()).addParam("cid", String.valueOf(1)));
				}else{
					ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 4:
			// A cover store pick sets coverId and loads the cover from its URL; coverLocalUri
			// keeps whatever path it held before.
			if (null != data) {
				Cover cover = (Cover) data.getSerializableExtra("cover");
				if (null != cover) {
					coverId = cover.getImageId();
					String coverUrl = cover.getImageUrl(application);
					ImageLoader.displayImage(coverUrl, coverView);
				}
				
			}

		}
	}

	/**
	 * Besides the location row, wires the title and description cursors and the member-count clear
	 * button. It is called from onCreate after every view is found, since each listener reads the
	 * activity's view fields.
	 */
	public void setupLocationListeners() {
		// 点击获取位置信息
		locationLayout.setOnClickListener(new LocationLayoutClickListener(this));
		
		titleEdit.setOnClickListener(new TitleClickListener(this));
		titleEdit.setOnFocusChangeListener(new TitleFocusListener(this));
		
		infoEdit.setOnClickListener(new InfoClickListener(this));
	
		numbersEdit.addTextChangedListener(new MemberCountWatcher(this));
		
	}

	
	public void setupPublishListeners() {
		
		// Publishing first runs checkEventInfo; a cover tap prepares a temp file and offers the
		// cover sources.
		publishView.setOnClickListener(new PublishButtonClickListener(this));

		coverView.setOnClickListener(new CoverClickListener(this));
		
		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter and D-pad centre are swallowed for both key down and key up, so no field receives
		// a line break from them.
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		// 屏蔽回车与确认键
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	
	public void setupTimeListeners(){
		
		startTimeView.setOnClickListener(new StartTimeViewClickListener(this));
		
		endTimeView.setOnClickListener(new EndTimeViewClickListener(this));
		
		
	}
	/**
	 * Preselects the saved start time, or else a default of now with the hour moved one ahead. The
	 * end time, when set, becomes the latest allowed time.
	 */
	public void showStartTimePicker(){
		DateTimePickerDialog dialog = DateTimePickerFactory.create(
				R.string.meet_event_start_time, this);
		if (startTime!=null) {
			dialog.setSelectedTime(startTime);
		} else {
			Calendar calendar = Calendar.getInstance();
			// Calendar months start at 0, hence the +1. Month and day are not zero-padded, while
			// hour and minute go through twoDigits; at 14:05 the time part becomes "15:05".
			defaultStartTime = calendar.get(Calendar.YEAR) + "-"
					+ (calendar.get(Calendar.MONTH) + 1) + "-"
					+ calendar.get(Calendar.DATE) + " "
					+ NumberFormatter.twoDigits(calendar.get(Calendar.HOUR_OF_DAY) + 1) + ":"
				  	+ NumberFormatter.twoDigits(calendar.get(Calendar.MINUTE));
			dialog.setSelectedTime(defaultStartTime);
		}
		if (endTime!=null) {
			dialog.setMaxTime(endTime);
		}
		dialog.show();
		// The listener is attached after show and stores the pick through StartTimePickedListener.
		dialog.setTimeSetListener(new StartTimePickedListener(this));
	}
	
	/**
	 * Holds the last default text built by showStartTimePicker.
	 */
	private String defaultStartTime;
	
	
	/**
	 * Preselects the end time, falling back to the start time. The start time, when set, becomes
	 * the earliest allowed time.
	 */
	public void showEndTimePicker(){
		DateTimePickerDialog endtimeDialog = DateTimePickerFactory.create(R.string.meet_event_end_time, this);
		if (endTime!=null) {
			endtimeDialog.setSelectedTime(endTime);
		} else {
			endtimeDialog.setSelectedTime(startTime);
		}
		if (startTime!=null) {
			endtimeDialog.setMinTime(startTime);
		}
		endtimeDialog.show();
		endtimeDialog.setTimeSetListener(new EndTimePickedListener(this));
	}
	
	/**
	 * 显示发布方式选择对话框
	 */
	
	public void showPublishDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		publishDialog = builder.create();
		// The dialog is shown before its window content is replaced, so the custom layout takes
		// the place of the one the dialog installs.
		publishDialog.show();
		publishDialogView = View.inflate(getApplicationContext(), R.layout.layout_publish_dialog, null);
		publishDialog.getWindow().setContentView(publishDialogView);
		
		Display display=getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = publishDialog.getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = display.getWidth();    //宽度设置为屏幕宽度
		publishDialog.getWindow().setAttributes(p);     //设置生效
		
		// Listeners are set only after publishDialogView has been inflated, because they look up
		// its children.
		setupPublishDialogListeners();
	}
	
	/**
	 * Each of the three buttons dismisses publishDialog; the two publish buttons also open their
	 * screen with newEvent.
	 */
	public void setupPublishDialogListeners(){
		
		TextView publishToFriends,publishToGroup,cancel;
		publishToFriends = (TextView) publishDialogView.findViewById(R.id.event_publish_friends);
		publishToGroup = (TextView) publishDialogView.findViewById(R.id.event_publish_group);
		cancel = (TextView) publishDialogView.findViewById(R.id.iv_userinfo_cancle);
		
		publishToFriends.setOnClickListener(new PublishFriendsClickListener(this));
		
		publishToGroup.setOnClickListener(new PublishGroupClickListener(this));
				
		cancel.setOnClickListener(new PublishDialogCancelListener(this));
	}
	
	/**
	 * 显示封面来源选择对话框
	 */
	public void showCoverDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		coverDialog = builder.create();
		coverDialog.show();
		coverDialogView = View.inflate(getApplicationContext(), R.layout.layout_event_titleimg_dialog, null);
		coverDialog.getWindow().setContentView(coverDialogView);
		
		Display display=getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = coverDialog.getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = display.getWidth();    //宽度设置为屏幕宽度
		coverDialog.getWindow().setAttributes(p);     //设置生效
		
		// Listeners come after coverDialogView is inflated, since they find its four buttons.
		setupCoverDialogListeners();
	}
	
	/**
	 * The cover store, camera, album and cancel buttons each dismiss coverDialog before starting
	 * their own step.
	 */
	public void setupCoverDialogListeners(){
		
		TextView coverWemeet,coverCamera,coverAlbum,coverCancel;
		coverWemeet = (TextView) coverDialogView.findViewById(R.id.event_wemeet_map);
		coverCamera = (TextView) coverDialogView.findViewById(R.id.event_camera_photo);
		coverAlbum = (TextView) coverDialogView.findViewById(R.id.event_local_photo);
		coverCancel = (TextView) coverDialogView.findViewById(R.id.event_photo_cancle);
		
		coverWemeet.setOnClickListener(new CoverMapClickListener(this));
		
		coverCamera.setOnClickListener(new CoverCameraClickListener(this));
				
		coverAlbum.setOnClickListener(new CoverLocalClickListener(this));
		
		coverCancel.setOnClickListener(new CoverCancelClickListener(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_custom_event);
		super.onCreate(savedInstanceState);

		instance=this;
		setTitleText(getString(R.string.meet_event_custom));
		
		startTimeView =(TextView) findViewById(R.id.meet_event_start_time);
		endTimeView =(TextView) findViewById(R.id.meet_event_end_time);
		publishView =(TextView) findViewById(R.id.meet_publish_event);
	
		locationLayout = (RelativeLayout) findViewById(R.id.wemeet_location_rela);
		locationView = (TextView) findViewById(R.id.wemeet_location);
		coverView = (ImageView) findViewById(R.id.meet_custom_title_img);
		
		titleEdit = (EditText) findViewById(R.id.meet_event_title);
		messageLayout = (RelativeLayout)findViewById(R.id.wemeet_event_meesge);
		infoEdit = (EditText) findViewById(R.id.meet_event_info);
		numbersEdit = (EditText) findViewById(R.id.meet_event_numbers);
		deleteNumberView = (ImageView) findViewById(R.id.wemeet_event_number_delete);
		
		
		// Read from the extra that EventActivity.openCreateScreen puts on the intent.
		categoryId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.event_category_id", 0);
		// The listeners are set last because they read the view fields found above.
		setupLocationListeners();
		setupTimeListeners();
		setupPublishListeners();
	
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Cancels the pending task so it cannot touch the cover once the screen has left the
		// foreground.
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Keeps the photo file, coordinates, address and times so a recreated activity can
		// continue an open capture or crop.
		outState.putSerializable("photo_file", photoFile);
		outState.putDouble("geoLat", latitude);
		outState.putDouble("geoLon", longitude);
		outState.putString("location", address);
		outState.putString("start_time", startTime);
		outState.putString("end_time", endTime);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A coordinate of exactly 0 is treated as absent and leaves the field unchanged; a null
		// string likewise leaves its label as it is.
		if (savedInstanceState != null) {
			if (null != savedInstanceState.getSerializable("photo_file")) {
				photoFile = (File) savedInstanceState.getSerializable("photo_file");
			}

			if (savedInstanceState.getDouble("geoLat") != 0d) {
				latitude = savedInstanceState.getDouble("geoLat");
							}
			if (savedInstanceState.getDouble("geoLon") != 0d) {
				longitude = savedInstanceState.getDouble("geoLon");
							}

			
			if (savedInstanceState.getString("location") != null) {
				address = savedInstanceState.getString("location");
				locationView.setText(address);
			}
			
			if (savedInstanceState.getString("start_time") != null) {
				startTime=savedInstanceState.getString("start_time");
				startTimeView.setText(startTime);
			}
			if (savedInstanceState.getString("end_time") != null) {
				endTime=savedInstanceState.getString("end_time");
				endTimeView.setText(endTime);
			}
		}

		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Takes the cropped cover (form fields "path" and "cid"). The app's API has no cover upload
	 * call, so no cover id comes back: the cropped photo is shown and its path kept as the local
	 * cover, and only a cover picked from the cover store (request 4) gives the event its cover id.
	 */
	static class UploadCoverTask extends AsyncTask<Request, Void, String> {
		private final Context context;
		private final CustomEventActivity activity;

		UploadCoverTask(Context context, CustomEventActivity activity) {
			// Holds the application context rather than the activity as its context; the activity
			// is still kept for posting the result.
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		@Override
		protected String doInBackground(Request... params) {
			String path = (String) params[0].getObjParam("path");
			// Returns the path only when it names an existing regular file, and null otherwise, in
			// which case onPostExecute does nothing.
			return path != null && new File(path).isFile() ? path : null;
		}

		@Override
		protected void onPostExecute(String path) {
			if (path != null && !activity.isFinishing()) {
				activity.coverLocalUri = path;
				ImageLoader.displayImage("file://" + path, activity.coverView);
			}
		}
	}

	/** Opens the saved-location chooser with the current address; its result comes back as request 1. */
	static class LocationLayoutClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		LocationLayoutClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The current label is passed so the chooser can start from it.
			activity.startActivityForResult(new Intent(activity, EventLocationChooserActivity.class)
					.putExtra("address", activity.locationView.getText().toString()), 1);
		}
	}

	/** A tap on a text field shows its cursor again. */
	static class TitleClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		TitleClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.titleEdit.setCursorVisible(true);
		}
	}

	/** The title shows its cursor only while it has the focus. */
	static class TitleFocusListener implements View.OnFocusChangeListener {
		private final CustomEventActivity activity;

		TitleFocusListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			activity.titleEdit.setCursorVisible(hasFocus);
		}
	}

	/**
	 * Like the title click, a tap makes the description's cursor visible.
	 */
	static class InfoClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		InfoClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.infoEdit.setCursorVisible(true);
		}
	}

	/** Shows the clear button beside the member count while it holds text; the button empties it. */
	static class MemberCountWatcher implements TextWatcher, View.OnClickListener {
		private final CustomEventActivity activity;

		MemberCountWatcher(CustomEventActivity activity) {
			this.activity = activity;
			// Built once in setupLocationListeners; it also takes over the clear button's clicks
			// and keeps the button hidden until text appears.
			activity.deleteNumberView.setOnClickListener(this);
			activity.deleteNumberView.setVisibility(View.GONE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			activity.deleteNumberView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onClick(View v) {
			// Clearing the field triggers afterTextChanged, which hides the button again.
			activity.numbersEdit.setText("");
		}
	}

	/** Publishing asks where to: only a fully valid event opens the choice. */
	static class PublishButtonClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		PublishButtonClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// checkEventInfo shows its own toast on failure; on success it has just rebuilt the
			// newEvent that the publish choice sends.
			if (activity.checkEventInfo()) {
				activity.showPublishDialog();
			}
		}
	}

	/** The cover is chosen from the store, the camera or the album; each needs the temp file. */
	static class CoverClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		CoverClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// A new temp file is made before the choice, so the camera or album result lands in a
			// fresh file.
			activity.createTempImageFile();
			activity.showCoverDialog();
		}
	}

	static class StartTimeViewClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		StartTimeViewClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showStartTimePicker();
		}
	}

	static class EndTimeViewClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		EndTimeViewClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showEndTimePicker();
		}
	}

	static class StartTimePickedListener implements DateTimePickerDialog.OnDateTimeSetListener {
		private final CustomEventActivity activity;

		StartTimePickedListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDateTimeSet(String dateTime) {
			// Stored unchanged; checkEventInfo later parses it with "yyyy-MM-dd HH:mm".
			activity.startTime = dateTime;
			activity.startTimeView.setText(dateTime);
		}
	}

	static class EndTimePickedListener implements DateTimePickerDialog.OnDateTimeSetListener {
		private final CustomEventActivity activity;

		EndTimePickedListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDateTimeSet(String dateTime) {
			// Stored unchanged, like the start time, and also shown in its label.
			activity.endTime = dateTime;
			activity.endTimeView.setText(dateTime);
		}
	}

	/** Hands the checked event to the WeMeet friends publish screen. */
	static class PublishFriendsClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		PublishFriendsClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Dismissed first so the dialog is not left showing behind the new screen.
			activity.publishDialog.dismiss();
			activity.startActivity(new Intent(activity, PublishToWeMeetFriendsActivity.class)
					.putExtra("com.lorvofen.wemeet.extra.event", activity.newEvent));
		}
	}

	/** Hands the checked event to the phone contacts publish screen (an SMS invite). */
	static class PublishGroupClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		PublishGroupClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.publishDialog.dismiss();
			// Sends the same newEvent as the friends choice, under the same extra key.
			activity.startActivity(new Intent(activity, PublishToPhoneContacts.class)
					.putExtra("com.lorvofen.wemeet.extra.event", activity.newEvent));
		}
	}

	static class PublishDialogCancelListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		PublishDialogCancelListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.publishDialog.dismiss();
		}
	}

	/** Picks a cover from the WeMeet cover store; it comes back as request 4 with a "cover" extra. */
	static class CoverMapClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		CoverMapClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.coverDialog.dismiss();
			// The cover store's reply comes back as request 4 with a "cover" extra.
			activity.startActivityForResult(new Intent(activity, WeMeetCoverStoreActivity.class), 4);
		}
	}

	static class CoverCameraClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		CoverCameraClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.coverDialog.dismiss();
			// The camera writes into photoFile, and its reply arrives as request 2.
			activity.startCameraCapture();
		}
	}

	static class CoverLocalClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		CoverLocalClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.coverDialog.dismiss();
			// The picked image comes back as request 1.
			activity.startPickImage();
		}
	}

	static class CoverCancelClickListener implements View.OnClickListener {
		private final CustomEventActivity activity;

		CoverCancelClickListener(CustomEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.coverDialog.dismiss();
		}
	}
}
