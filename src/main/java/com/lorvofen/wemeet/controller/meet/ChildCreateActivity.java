/*
 * Screen for creating a child profile in a group: nickname, sex, birthday and an avatar. The
 * avatar flow chains activity results through request codes 1 (gallery pick), 2 (camera) and 3
 * (crop). A picked image is copied into tempFile, a camera shot is written there directly, and
 * either path is then cropped and the result shown in avatarView. createTempAvatarFile must set
 * tempFile before that chain starts. Click listeners and the birthday date listener receive this
 * activity and work on its package-visible fields. onPause cancels any running create task.
 */
package com.lorvofen.wemeet.controller.meet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.utils.StorageUtils;
import com.lorvofen.wemeet.widget.ToastUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChildCreateActivity extends AbstractGroupActivity { 
	
	/** 头像镜像临时文件名  */
	public static String tempAvatarName;
	
	Handler handler;
	private Button submitButton;
	EditText nicknameInput;
	private ImageView avatarView;
	TextView sexView;
	TextView birthdayView;
	private RelativeLayout sexLayout;
	private RelativeLayout birthdayLayout;
	
	
	Dialog headImgDialog;
	private View headImgDialogView;
	
	int gender;
	File tempFile;
	
	protected Calendar calendar;
	DateFormat dateFormat;
	DatePickerDialog.OnDateSetListener dateSetListener;
	
	CreateChildTask createTask;
	
	
    public ChildCreateActivity() {
    	super();
    	// The Handler is created in the constructor, so it binds to the looper of the thread that
    	// builds the activity.
    	this.handler = new Handler();
    	// Gender starts as 1 until the user picks another value.
    	this.gender = 1;
    	dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateSetListener = new BirthdayDateSetListener(this);
	}


	/**
	 * Copies until read returns -1, writing only the count actually read each time; a 2500-byte
	 * stream is written as 1024, 1024, then 452 bytes. Neither stream is closed here; the caller
	 * closes them.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size=1024;
		byte[] bytes=new byte[buffer_size];
		for(;;){
          int count=is.read(bytes);
          if(count==-1)
              break;
          os.write(bytes, 0, count);
        }
	}


	private void setDefaultBirthday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 9);
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// Runs from onResume only while no birthday is shown, so a chosen one is kept when the
		// activity comes back.
		birthdayView.setText(df.format(new Date()));
	}


	/**
	 * Checks the trimmed nickname: empty gives one toast, a length outside 2 to 16 gives another,
	 * and only then is the result true. For example, " a " trims to "a", length 1, and fails.
	 */
	final boolean validateName() {
		boolean result = false;
		if(this.nicknameInput.getText().toString().trim().length() == 0) {
			ToastUtils.makeText(this, getString(R.string.meet_child_have_no_name), Toast.LENGTH_SHORT).show();
		} else {
			if(this.nicknameInput.getText().toString().trim().length() < 2 || this.nicknameInput.getText().toString().trim().length() > 16) {
				ToastUtils.makeText(this, getString(R.string.meet_child_name_lesstwo), Toast.LENGTH_SHORT).show();
			} else {
				result = true;
			}
		}
		return result;
	}


	private void bindClickListeners() {
		this.avatarView.setOnClickListener(new AvatarClickListener(this));
		this.submitButton.setOnClickListener(new SubmitClickListener(this));
		this.birthdayLayout.setOnClickListener(new BirthdayClickListener(this));
		this.sexLayout.setOnClickListener(new SexClickListener(this));
	}


	final void takePhoto() {
		// With no camera app, startActivityForResult throws ActivityNotFoundException; it is only
		// logged, so nothing happens on screen.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// When external storage is mounted the camera writes into tempFile, which case 2 of
			// onActivityResult then crops; otherwise the output goes to the app's content provider
			// URI.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Environment.MEDIA_MOUNTED
					.equals(Environment.getExternalStorageState()) ?
					Uri.fromFile(tempFile) :
					Uri.parse("content://com.lorvofen.wemeet.core.provider/"));
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}


	/**
	 * The result arrives as request code 1, where the chosen content is copied into tempFile.
	 */
	final void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}


	/**
	 * tempFile must already be set, since its path is dereferenced here; the cropped result
	 * returns as request code 3 with an "image-path" extra.
	 */
	private void cropPhoto() {
		Intent intent=new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, 3);
	}


	/**
	 * show update head image options dialog
	 */
	public void showHeadImgDialog() {
		// show() runs before setContentView because an AlertDialog builds its own window content
		// when first shown, which would replace a view set earlier.
		headImgDialog = new AlertDialog.Builder(this).create(); //创建AlertDialog对象
		headImgDialog.show();//显示对话框
		headImgDialogView = View.inflate(getApplicationContext(), R.layout.layout_headimg_dialog, null);
		
		headImgDialog.getWindow().setContentView(headImgDialogView);
		
		Display display = getWindowManager().getDefaultDisplay();  //得到当前屏幕的尺寸信息
		WindowManager.LayoutParams params = headImgDialog.getWindow().getAttributes();
		// Widens the dialog window to the full display width.
		params.width = display.getWidth();
		headImgDialog.getWindow().setAttributes(params);
		
		TextView takePic = (TextView) headImgDialogView.findViewById(R.id.iv_userinfo_takepic);
		TextView choosePic = (TextView) headImgDialogView.findViewById(R.id.iv_userinfo_choosepic);
		TextView cancle = (TextView) headImgDialogView.findViewById(R.id.iv_userinfo_cancle);
		
		takePic.setOnClickListener(new TakePhotoListener2(this));
		choosePic.setOnClickListener(new ChoosePhotoListener2(this));
		cancle.setOnClickListener(new CancelPhotoDialogListener(this));
	}


	public void createTempAvatarFile() {
		// The millisecond prefix gives each call a new file name; the name is static, so it is
		// shared by every instance of this activity.
		tempAvatarName = System.currentTimeMillis() + "temp_user_reg_info_avatar_.png";
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The external location is keyed by the current user's uid, so a signed-in user is
			// required when storage is mounted.
			tempFile = new File(StorageUtils.getUserDir(this.application.getCurrentUser().getUid()), tempAvatarName);
		} else {
			tempFile = new File(getFilesDir(), tempAvatarName);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return early and skip the super call.
		if (resultCode != Activity.RESULT_OK) {
            return;
        }
		switch (requestCode) {
            case 1:
                try {
                	// The picked item is copied into tempFile because the crop activity is given a
                	// file path, not a content URI.
                	InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();
                    cropPhoto();
                } catch (Exception e) {
                	Log.e(getClass().getSimpleName(), "Error while creating temp file", e);
                }
                break;
            case 2:
                // The camera already wrote to tempFile, so the crop can start at once.
                cropPhoto();
                break;
          	case 3:
	            final String path = data.getStringExtra("image-path");
	            if (path != null) {
	            	ImageLoader.displayFile(path, avatarView);
	            } else {
	            	// A crop result without a path returns here, also skipping the super call.
	            	return;
	            }
	            break;
          }
          super.onActivityResult(requestCode, resultCode, data);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_set_baby_info);
		super.onCreate(savedInstanceState);
		this.calendar = Calendar.getInstance();
		this.setTitleText(this.getString(R.string.meet_create_child_title));
		this.application = (WeMeetApplication) this.getApplication();
		
		avatarView = (ImageView) findViewById(R.id.meet_set_child_avater);
		birthdayView = (TextView) findViewById(R.id.meet_child_birthday);
		sexView = (TextView) findViewById(R.id.meet_child_sex);
		nicknameInput = (EditText) findViewById(R.id.meet_child_nickname);
		sexLayout = (RelativeLayout) findViewById(R.id.meet_set_childsex);
		this.birthdayLayout = (RelativeLayout) findViewById(R.id.meet_set_childbirthday);
		this.submitButton = (Button) findViewById(R.id.meet_set_submit);
		
		// Without the extra, groupId is 0; the inherited broadcast handling compares notices
		// against this value.
		this.groupId = this.getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);
		this.bindClickListeners();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(this.createTask != null) {
			// The task is cancelled with interruption whenever the screen leaves the foreground;
			// its result is not awaited.
			this.createTask.cancel(true);
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// length() is the length of the text shown, so 0 means no birthday has been filled in yet.
		if (this.birthdayView.length() == 0)
			this.setDefaultBirthday();
	}

}
