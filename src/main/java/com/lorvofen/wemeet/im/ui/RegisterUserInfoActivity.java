/*
 * Collects the nickname, gender and optional avatar that finish a phone registration, then
 * registers the account through UserApi inside a RegisterUserTask. The avatar path runs from the
 * bottom dialog to a fresh temp file, then to the camera (request 2) or a content picker (request
 * 1, copied into the temp file), then to CropImage (request 3), and finally to the avatar view
 * with edit_flag set. The static tempAvatarFile is the state shared by every step and is also
 * saved in the instance state. After a successful registration the avatar upload service is
 * started for the new uid, the user is passed to application.login, and the login screen opens
 * with an auto-login action.
 */
package com.lorvofen.wemeet.im.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.WeMeetSyncService;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
*register user info
*/

public class RegisterUserInfoActivity extends AbstractActivity {
	private EditText nicknameInput;
	private ImageView avatarImage;
	private Button finishButton;
	private RadioGroup sexGroup;

	private Dialog avatarDialog;
	private View mview;
	private String password;
	private String telephone;
	private String vcode;
	private RegisterUserTask registerTask;
	private ImageView nameDeleteIcon;
	/**
	 * Stays at this default unless the radio group reports a change; it is sent as the "sex"
	 * request param and copied onto the registered user.
	 */
	private int genderCode = 2;// 1：man ，2：woman
	/**
	 * Becomes true only after a crop result comes back; RegisterUserTask reads it to decide on the
	 * avatar upload and resets it after a successful registration.
	 */
	public boolean edit_flag = false;
	private static String tempAvatarName;
	/**
	 * Static, so the path survives this activity being recreated while the camera, picker or crop
	 * screen is in front; onSaveInstanceState also stores it for the case where the process itself
	 * is restarted.
	 */
	private static File tempAvatarFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_register_user_info);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.meet_reg_user_info_title));
		
		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		nicknameInput = (EditText)findViewById(R.id.wemeet_reg_user_nickname);
		avatarImage = (ImageView)findViewById(R.id.wowo_reg_user_avater);
		finishButton = (Button)findViewById(R.id.wemeet_reg_finish);
		sexGroup = (RadioGroup)findViewById(R.id.wemeet_reg_sex);

		nameDeleteIcon = (ImageView)findViewById(R.id.wemeet_name_delete);
		Intent intent = getIntent();
		// These extras come from the previous registration step; the password stays in plain form
		// here and is hashed only in sendRequest.
		password = intent.getStringExtra("com.lorvofen.wemeet.extra.reg_vpassword");
		telephone = intent.getStringExtra("com.lorvofen.wemeet.extra.reg_telephone");
		vcode = intent.getStringExtra("com.lorvofen.wemeet.extra.reg_vcode");
		
		bindListeners();
		// The saved path is used only when the static field is empty, as after a process restart;
		// a live static value wins over the bundle.
		if (savedInstanceState != null && tempAvatarFile == null) {
			String avatarPath = savedInstanceState.getString("temp_avatar_path");
			if (avatarPath != null)
				tempAvatarFile = new File(avatarPath);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tempAvatarFile != null)
			outState.putString("temp_avatar_path", tempAvatarFile.getPath());
	}

	private void bindListeners() {
		// Tapping the title asks for confirmation, just as the back key does in onKeyDown.
		titleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});

		nicknameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The length is measured after trimming, so a nickname of only spaces counts as
				// empty; INVISIBLE keeps the icon's layout space.
				if (nicknameInput.getText().toString().trim().length() > 0) {
					nameDeleteIcon.setVisibility(View.VISIBLE);
					nicknameInput.setBackgroundResource(R.drawable.wemeet_user_input_blue);
				} else {
					nameDeleteIcon.setVisibility(View.INVISIBLE);
					nicknameInput.setBackgroundResource(R.drawable.wemeet_user_input);
				}
			}
		});

		nameDeleteIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nicknameInput.setText("");
				
			}
		});

		sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's current checked id rather than checkedId; any other id leaves
				// genderCode unchanged.
				switch (group.getCheckedRadioButtonId()) {
					case R.id.wemeet_reg_sex_boy:{
						genderCode = 1;
						break;
					}
					case R.id.wemeet_reg_sex_girl: {
						genderCode = 2;
						break;
					}
					default:
						break;
				}
			}
		});

		avatarImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatarDialog();
			}
		});

		finishButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetUtils.isNetworkAvailable(RegisterUserInfoActivity.this)) {
					if (validateNickname()) {
						// Cancelling the previous task keeps at most one registration in flight;
						// "sex" is added as an int and read back with getIntParam.
						if (registerTask != null)
							registerTask.cancel(true);
						registerTask = new RegisterUserTask(RegisterUserInfoActivity.this);
						registerTask.execute(new Request()
								.addParam("password",
										password)
								.addParam("telephone",
										telephone)
								.addParam("vcode", vcode
								).addParam("nickname",
									nicknameInput.getText().toString().trim()
							).addParam("sex",
									genderCode));
					}
				} else {
					CachedToast.showToastText(RegisterUserInfoActivity.this, getString(R.string.meet_net_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private boolean validateNickname() {
		// A nickname of only whitespace is rejected with a toast, and no request is sent.
		if (nicknameInput.getText().toString().trim().length() == 0) {
			CachedToast.showToastText(this, getString(R.string.meet_reg_nickname_null),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A registration still running when the screen pauses is cancelled, so its onResponse
		// navigation and toasts never happen.
		if (registerTask != null)
			registerTask.cancel(true);
	}

	public void showAvatarDialog() {

		// The dialog is shown before its window content is replaced; the window is then widened to
		// the full display width and anchored to the bottom. bindAvatarDialogItems depends on
		// mview, so it must run after the inflate.
		avatarDialog = new AlertDialog.Builder(this).create();

		avatarDialog.show();
		mview = View.inflate(getApplicationContext(),
				R.layout.meet_layout_img_dialog, null);
		avatarDialog.getWindow().setContentView(mview);
		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = avatarDialog.getWindow().getAttributes();
		lp.width = display.getWidth();
		lp.gravity = Gravity.BOTTOM;
		avatarDialog.getWindow().setAttributes(lp);
		bindAvatarDialogItems();
	}

	/**
	 * 底部dialog 设置相关的按钮的功能
	 */
	public void bindAvatarDialogItems() {
		TextView takepicTv = (TextView) mview.findViewById(R.id.iv_userinfo_takepic);
		TextView choosepicTv = (TextView) mview.findViewById(R.id.iv_userinfo_choosepic);
		TextView cancleBtn = (TextView) mview.findViewById(R.id.iv_userinfo_cancle);
		takepicTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each choice builds a new temp file name before its intent is launched, so a
				// later result never overwrites an earlier file.
				prepareTempAvatarFile();
				takePhoto();
				avatarDialog.dismiss();

			}
		});
		choosepicTv.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				prepareTempAvatarFile();
				pickPhoto();
				avatarDialog.dismiss();
			}
		});
		cancleBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isFinishing()) {
					avatarDialog.dismiss();
				}
			}
		});
	}

	public void prepareTempAvatarFile() {
		tempAvatarName = "temp_user_reg_info_avatar_"
				+ System.currentTimeMillis() + ".png";
		// With external storage mounted the file goes in FileUtils.getTmpDir(), otherwise in the
		// app's files dir; takePhoto repeats the same mount check to choose its output URI.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			tempAvatarFile = new File(FileUtils.getTmpDir(), tempAvatarName);
		} else {
			tempAvatarFile = new File(this.getFilesDir(), tempAvatarName);
		}
	}

	private void takePhoto() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		try {
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// When storage is mounted the camera writes straight into the temp file, so
				// request 2 can go on to cropAvatar without a copy step.
				mImageCaptureUri = Uri.fromFile(tempAvatarFile);
			} else {
				mImageCaptureUri = Uri.parse("content://com.lorvofen.wemeet.core.provider/");
			}

			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			// Request codes are 1 for the picker, 2 for the camera and 3 for the crop, and
			// onActivityResult dispatches on these.
			startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException e) {
			// no camera app available, ignore
		}

	}

	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// setAction replaces ACTION_PICK, so the intent is sent as GET_CONTENT with the image MIME
		// type.
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; a cancel from the picker, camera or crop leaves the
		// current avatar and edit_flag unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1: {
				if (data == null || data.getData() == null) {
					break;
				}
				try {
					// The picker returns a content URI, so its bytes are copied into the temp
					// file, giving cropAvatar a plain file path to work on.
					InputStream inputStream = this.getContentResolver().openInputStream(data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(tempAvatarFile);
					copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					cropAvatar();
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "Error while creating temp file", e);
				}				
				break;
			}
			case 2: {
				cropAvatar();
				break;
			}
			case 3: {
				if (resultCode == RESULT_CANCELED)
					return;
				// Shows the image at the temp path after cropping and marks it for upload once
				// registration succeeds.
				ImageDisplayHelper.displayLocalUserHead(tempAvatarFile.getPath(), avatarImage);
				edit_flag = true;
				break;
			}
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time; it
	 * closes neither stream, so callers must close them.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	private void cropAvatar() {
		if (tempAvatarFile.getPath() == null)
			return;
		
		// The file is passed to ImageUtils.recompressInPlace before CropImage opens it; aspectX
		// and aspectY of 1 request a square crop.
		ImageUtils.recompressInPlace(tempAvatarFile.getPath());
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", tempAvatarFile.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, 3);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity finishes only through the confirm
		// dialog.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void confirmExit() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		// The positive button carries the cancel label and only dismisses; the negative button
		// carries the confirm label and finishes the activity.
		ab.setPositiveButton(getString(R.string.meet_reg_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {//取消按钮事件
				if (!isFinishing()) {
					dialog.dismiss();
				}

			}
		});
		ab.setNegativeButton(getString(R.string.meet_dialog_sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						RegisterUserInfoActivity.this.finish();
					}
				});
		ab.setMessage(getString(R.string.meet_dialog_reg_back));
		ab.show();

	}

	/**
	 * The request carries the plain form values; sendRequest calls UserApi and fills in the
	 * returned user, and onPostExecute hands the Response to onResponse.
	 */
	private class RegisterUserTask extends RequestDialogTask {
		public RegisterUserTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_reg_loading));
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			User registedUser = null;
			UserApi userApi = new UserApi(RegisterUserInfoActivity.this);
			// The password is MD5-hashed before register; that same hash is stored on the user and
			// later passed to the login screen.
			String pass = CommonUtils.md5(request.getStringParam("password"));
			registedUser = userApi.register(
					request.getStringParam("telephone"),
					pass,
					request.getStringParam("vcode"),
					request.getStringParam("nickname"),
					request.getIntParam("sex"));
			// A code of 0 means success; only then is the avatar upload started, with the new uid
			// as "owner", type "1", and the temp file path as the intent data.
			if (registedUser != null && registedUser.getCode() == 0) {
				if (edit_flag){
					Intent intent = new Intent(RegisterUserInfoActivity.this,WeMeetSyncService.class);
					intent.setAction("com.lorvofen.wemeet.service.sync.upload.avatar");
					intent.putExtra("owner", String.valueOf(registedUser.getUid()));
					intent.putExtra("type", "1");
					intent.setData(Uri.parse(tempAvatarFile.getPath()));
					startService(intent);
				}
				edit_flag = false;
				// A non-empty token sets loginType 1 and login_status 1; an empty or missing token
				// leaves login_status 0.
				if (registedUser.getToken() != null && !registedUser.getToken().equals(""))
				{
					registedUser.setLoginType(1);
					registedUser.setLogin_status(1);
				} else{
					registedUser.setLogin_status(0);
				}
				// The form values overwrite whatever the server returned in these fields before
				// the user is passed to application.login.
				registedUser.setPassword(pass);
				registedUser.setSex(request.getIntParam("sex"));
				registedUser.setTelephone(request.getStringParam("telephone"));
				registedUser.setNickname(request.getStringParam("nickname"));
				application.login(registedUser);
			}
			// The Response is always returned, and "user" may be null when register gives nothing;
			// onResponse handles that case.
			return new Response.Builder().getResponse()
					.addParam("user", registedUser);

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);

			User user = (User) response.getObjectParam("user");
			if (user!=null){
				// Code 0 opens the login screen with the "wemeet.autologin" action, -2001 shows
				// the verification error, and any other code shows the generic registration error.
				if (user.getCode() == 0) {
					Intent toUserLoginActivity = new Intent(
							RegisterUserInfoActivity.this,
							UserLoginActivity.class);
					toUserLoginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					toUserLoginActivity.setAction("wemeet.autologin");
					toUserLoginActivity.putExtra("telephone", user.getTelephone());
					toUserLoginActivity.putExtra("password", user.getPassword());
					startActivity(toUserLoginActivity);
					overridePendingTransition(R.anim.zoomin,
							R.anim.zoomout);
					finish();
				}else if (user.getCode() == -2001) {
					CachedToast.showToastText(RegisterUserInfoActivity.this,
							getString(R.string.meet_verify_error),
							Toast.LENGTH_SHORT).show();
				}  else {
					CachedToast.showToastText(RegisterUserInfoActivity.this,
							getString(R.string.meet_reg_error),
							Toast.LENGTH_SHORT).show();
				}
		}  else {
				CachedToast.showToastText(
						RegisterUserInfoActivity.this,
						getString(R.string.meet_system_error_tip),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
