/*
 * Registration screen that collects a nickname, a sex choice and an optional avatar, alongside the
 * username, password, telephone and verification code taken from the launching intent. The avatar
 * goes through startActivityForResult with request code 1 for a gallery pick, 2 for the camera and
 * 3 for a square crop. A pick and a photo both end up in avatarFile, which is then cropped, shown
 * in avatarView, and flagged with avatarChanged. avatarFile must be set by createAvatarFile before
 * a pick or photo returns. Back shows an exit confirmation, and a pending upload task is cancelled
 * on pause.
 */
package com.lorvofen.wemeet.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.utils.FileHelper;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.utils.StorageUtils;
import com.lorvofen.wemeet.widget.ToastUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UserRegInfoActivity extends AbstractActivity {

	EditText nicknameInput;
	private EditText fixInput;
	private Button finishButton;
	String username;
	String password;
	String telephone;
	String verifyCode;
	private ImageView avatarView;

	private static String avatarFileName;
	private RadioGroup sexGroup;
	int selectedSex = 1;

	/**
	 * Static, so the file is shared by every instance of this activity and outlives any single
	 * one.
	 */
	static File avatarFile;
	public boolean avatarChanged = false;
	AvatarUploadTask uploadTask;

	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1. Neither stream is flushed or
	 * closed here, so the caller must close both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException 
	{
		byte[] buffer = new byte[1024]; // Adjust if you want  
		int bytesRead; 
		while ((bytesRead = input.read(buffer)) != -1) 
		{  
			output.write(buffer, 0, bytesRead);  
		}  
	}

	Dialog avatarDialog;

	private void bindListeners() {
		titleView.setOnClickListener(new TitleClickListener(this));

		sexGroup.setOnCheckedChangeListener(new SexCheckedChangeListener(this));

		avatarView.setOnClickListener(new AvatarClickListener(this));

		finishButton.setOnClickListener(new FinishClickListener(this));
	}

	/**
	 * Only a blank or whitespace-only nickname fails, with a toast. No length or character rule is
	 * applied.
	 */
	final boolean validateNickname() 
	{
		boolean result = true;

		// 验证昵称。

		if (nicknameInput.getText().toString().trim().length() == 0) 
		{
			ToastUtils.makeText(this, getString(R.string.wemeet_reg_nickname_null),
					Toast.LENGTH_SHORT).show();

			result = false;
		}

		return result;
	}
	/**
	 * 调用系统相机界面
	 * 拍完照后在 onActivityResult 中调用 cropAvatar
	 * 
	 * */
	final void takePicture() 
	{
		Intent it = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		try 
		{
			// The camera writes to avatarFile when external storage is mounted; otherwise its
			// output points at the app's content provider URI.
			it.putExtra(MediaStore.EXTRA_OUTPUT, Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
					Uri.fromFile(avatarFile) : Uri.parse("content://com.lorvofen.wemeet.core.provider/"));
			it.putExtra("return-data", true);

			// Without a camera app, the ActivityNotFoundException is swallowed and nothing
			// happens.
			startActivityForResult(it, 2);
		} 
		catch (ActivityNotFoundException e) {
		}
	}
	/**
	 * 调用系统相册进行选择图片
	 * 
	 * 选择完图片后会返回到onActivityResult
	 * 
	 * requestCode等于1时，复制到 avatarFile 后调用 cropAvatar
	 * */
	final void pickImage() 
	{
		Intent intent = new Intent(Intent.ACTION_PICK);

		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}


	/**
	 * Opens CropImage on avatarFile's path with scaling and a 1:1 aspect, so the crop is square.
	 * Request code 3 returns the result to onActivityResult.
	 */
	private void cropAvatar() {
		if (avatarFile.getPath() != null) {
			FileHelper.prepareImageFile(avatarFile.getPath());
			final Intent intent = new Intent(this, CropImage.class);
			intent.putExtra("image-path", avatarFile.getPath());
			intent.putExtra("scale", true);

			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);

			startActivityForResult(intent, 3);

		}
	}
	final void showExitDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Listeners follow the labels: cancel is on the positive button and sure is on the
		// negative one.
		builder.setPositiveButton(getString(R.string.wowo_reg_cancel), new ExitDialogCancelListener(this));
		builder.setNegativeButton(getString(R.string.wowo_dialog_sure), new ExitDialogSureListener(this));
		builder.setMessage(getString(R.string.wowo_dialog_reg_back));
		builder.show();
	}
	View avatarDialogView;

	public void showAvatarDialog()
	{
		// The dialog is shown before its window content is replaced by the inflated layout. Its
		// width is then stretched to the full display width.
		avatarDialog = new AlertDialog.Builder(this).create();
		avatarDialog.show();
		avatarDialogView = View.inflate(getApplicationContext(), R.layout.layout_headimg_dialog, null);
		avatarDialog.getWindow().setContentView(avatarDialogView);
		Display d = this.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = avatarDialog.getWindow().getAttributes(); //获取对话框当前的参数值
		p.width = d.getWidth();
		avatarDialog.getWindow().setAttributes(p);
		bindAvatarDialogListeners();

	}
	/**
	 * Needs avatarDialogView from showAvatarDialog, because all three buttons are looked up inside
	 * it.
	 */
	public void bindAvatarDialogListeners() {

		TextView takePictureButton = (TextView) avatarDialogView.findViewById(R.id.iv_userinfo_takepic);
		TextView chooseButton = (TextView) avatarDialogView.findViewById(R.id.iv_userinfo_choosepic);
		TextView cancelButton = (TextView) avatarDialogView.findViewById(R.id.iv_userinfo_cancle);
		takePictureButton.setOnClickListener(new TakePictureClickListener(this));
		chooseButton.setOnClickListener(new ChoosePictureClickListener(this));
		cancelButton.setOnClickListener(new CancelAvatarDialogClickListener(this));
	}
	public void createAvatarFile() {
		// The current time in milliseconds makes each name distinct, so every call names a new
		// file rather than reusing an earlier one.
		avatarFileName = new StringBuilder("temp_user_reg_info_avatar_")
		.append(System.currentTimeMillis()).append(".png").toString();

		// External storage is used when it is mounted; otherwise the file goes in the app's
		// private files directory.
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			avatarFile = new File(StorageUtils.getStorageDir(), avatarFileName);
		} else {
			avatarFile = new File(getFilesDir(), avatarFileName);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{

		// Focus moves to fixInput on every result, whatever its codes.
		fixInput.requestFocus();

		// Results other than RESULT_OK are ignored entirely, and only successful ones reach
		// super.onActivityResult.
		if (resultCode == RESULT_OK) 
		{
			switch (requestCode) 
			{
			case 1: 
			{	
				try 
				{
					// The picked content is copied into avatarFile so the cropper works on a local
					// file. Any error is logged and the crop is skipped.
					InputStream input = getContentResolver().openInputStream(data.getData());  
					FileOutputStream fos = new FileOutputStream(avatarFile); 
					copyStream(input, fos);
					fos.close();  
					input.close();
					cropAvatar();
				}
				catch (Exception e) 
				{
					Log.e(getClass().getSimpleName(), "Error while creating temp file", e); 
				} 

				break;	
			}
			case 2: 
			{
				cropAvatar();
				break;
			}
			case 3: 
			{

				if (resultCode != RESULT_CANCELED) 
				{
					// Shows the image at avatarFile's path, and avatarChanged records that an
					// avatar has now been chosen.
					ImageLoader.loadImage(avatarFile.getPath(), avatarView);
					avatarChanged = true;
				}

				break;
			}
			default: 
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);  
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.activity_reg_user_info);
		super.onCreate(savedInstanceState);  

		setTitleText(getString(R.string.wowo_reg_login));

		nicknameInput = (EditText) findViewById(R.id.wemeet_reg_user_nickname);
		avatarView = (ImageView) findViewById(R.id.wowo_reg_user_avater);
		finishButton = (Button) findViewById(R.id.wemeet_reg_finish);
		fixInput = (EditText) findViewById(R.id.wowo_fix_input);
		sexGroup = (RadioGroup) findViewById(R.id.wemeet_reg_sex);
		// Any missing extra leaves its field null.
		username = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_username");
		password = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_vpassword");
		telephone = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_telephone");
		verifyCode = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_vcode");
		bindListeners();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_BACK: 
		{
			showExitDialog();
			return true;
		}
		default:
			break;
		}
		// Other keys still go to the default handling; Back is consumed once the exit dialog is shown.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		// uploadTask stays null until an upload has been started.
		if (uploadTask != null)
			uploadTask.cancel(true);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();


	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);


	}
}
