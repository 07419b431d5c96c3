/*
 * Collects a new child's name, sex, birthday and optional photo for a group, creates the child on
 * the server and opens its detail screen. Listeners set in setupListeners drive three flows: a sex
 * picker dialog, a bounded date picker that writes into birthdayView, and an avatar chain. The
 * avatar chain goes through gallery (request 1) or camera (2), then crop (3), all through the
 * single avatarFile. Submit validates the name, builds a Child from the group id, trimmed name,
 * sex and birthday in seconds, and runs CreateChildTask. That task either opens
 * MyChildInfoActivity and queues the avatar upload, or shows an error toast.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.ChildApi;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.WeMeetSyncService;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.widget.RangeDatePickerDialog;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChildCreateActivity extends AbstractGroupActivity {
	/**
	 * Holds the last date chosen in the picker; only dateSetListener writes it, and submit reads
	 * the date back from birthdayView's text, not from here.
	 */
	protected Calendar birthdayCalendar;
    private Handler handler = new Handler();
    private EditText nameView;
    private ImageView avatarView;
    private TextView sexView, birthdayView;
    private RelativeLayout sexRow, birthdayRow;
    /**
     * 1 and 2 are the only values the sex dialog sets and reads back; 1 is the starting value.
     */
    private int sex=1;
    private Button submitButton;
    /**
     * At most one create request is kept; a new submit or onPause cancels the previous one.
     */
    private CreateChildTask createTask;
    private View dialogView;
    private Dialog dialog;
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Static, so the last generated temp name is shared by every instance of this screen.
     */
    public static String avatarFileName;
    /**
     * Target for both camera and gallery images and the source for cropping and uploading; stays
     * null until the user picks a photo source.
     */
    private File avatarFile;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_chat_activity_set_baby_info);
		super.onCreate(savedInstanceState);
		birthdayCalendar = Calendar.getInstance();
		setTitleText(getString(R.string.meet_chat_create_child_title));
		application = (WeMeetApplication)getApplication();
		avatarView = (ImageView) findViewById(R.id.meet_set_child_avater);
		birthdayView = (TextView) findViewById(R.id.meet_child_birthday);
		sexView = (TextView) findViewById(R.id.meet_child_sex);
		nameView = (EditText) findViewById(R.id.meet_child_nickname);
		sexRow = (RelativeLayout) findViewById(R.id.meet_set_childsex);
		birthdayRow = (RelativeLayout) findViewById(R.id.meet_set_childbirthday);
		submitButton = (Button) findViewById(R.id.meet_set_submit);
		// Defaults to 0 when the extra is absent; groupId drives both the inherited removal check
		// and the new child's family id.
		groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
		setupListeners();
	}

	@Override
	protected void onPause() {
		// Leaving the screen cancels any pending create request, with interruption allowed.
		super.onPause();
		if (createTask != null){
			createTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only an empty birthday gets today's date, so a picked one survives the return from the
		// camera, gallery or crop screen.
		if (birthdayView.length() == 0) {
			setDefaultBirthday();
		}
	}
	private void setDefaultBirthday() {
		Calendar sdcal = Calendar.getInstance();
		sdcal.set(Calendar.YEAR, (sdcal.get(Calendar.YEAR) - 9));
		sdcal.set(Calendar.MONTH, Calendar.JANUARY);
		sdcal.set(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		birthdayView.setText(dateFormat.format(new Date()));
	}
	/**
	 * Returns true only for a trimmed name of 2 to 16 characters. For example, "  A  " trims to
	 * "A", whose length 1 gets the too-short toast. An empty name gets its own toast.
	 */
	private boolean validateName() {
		String name = nameView.getText().toString().trim();
		boolean result = false;
		if (name.length() == 0) {
			CachedToast.showToastText(this,getString(R.string.meet_chat_child_have_no_name),Toast.LENGTH_SHORT).show();
		} else {
			if (nameView.getText().toString().trim().length() < 2
					|| nameView.getText().toString().trim().length() > 16) {
				CachedToast.showToastText(this, getString(R.string.meet_chat_child_name_lesstwo), Toast.LENGTH_SHORT).show();
			} else {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Copies the picked date into birthdayCalendar and shows it as yyyy-MM-dd. The month arrives
	 * 0-based from the picker, so picking March sets MONTH to 2 and prints "03".
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			birthdayCalendar.set(Calendar.YEAR, year);
			birthdayCalendar.set(Calendar.MONTH, month);
			birthdayCalendar.set(Calendar.DAY_OF_MONTH, day);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			birthdayView.setText(dateFormat.format(birthdayCalendar.getTime()));
		}
	};

	private void setupListeners() {
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// pick photo
				showAvatarDialog();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(validateName()){
					// Without a network only a toast is shown and nothing is sent.
					if (NetUtils.isNetworkAvailable(ChildCreateActivity.this)) {
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						long time = 0;
						// The birthday text is read back as midnight of that day in the default
						// time zone; if parsing fails, time stays 0 and the child is sent with
						// birthday 0.
						try {
							time = dateFormat.parse(birthdayView.getText()
									.toString()).getTime();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Milliseconds become seconds: 2020-01-01 parsed in a UTC zone is
						// 1577836800000 ms, giving 1577836800.
						long birthday = time / 1000;
						Child child = new Child();
						// The long group id is narrowed through its decimal string, so a value
						// outside int range makes parseInt throw NumberFormatException.
						child.setFamily_id(Integer.parseInt(String.valueOf(groupId)));
						child.setName(nameView.getText().toString().trim());
						child.setSex(sex);
						child.setBirthday(birthday);
						// invoke api
						if (createTask != null) {
							createTask.cancel(true);
						}
						createTask = new CreateChildTask(ChildCreateActivity.this, handler);
						createTask.execute(new Request().addChildParam("child", child));
					}else{
						CachedToast.showToastResId(ChildCreateActivity.this, R.string.meet_net_error, Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		});
		birthdayRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Calendar nowCalendar = Calendar.getInstance();
				RangeDatePickerDialog datePickerDialog;
				int year = nowCalendar.get(Calendar.YEAR);
				int month = nowCalendar.get(Calendar.MONTH);
				int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
				// earliest selectable date is January 1st nine years ago, latest is today
				datePickerDialog = new RangeDatePickerDialog(ChildCreateActivity.this, dateSetListener,getString(R.string.meet_chat_child_choosebirth),(year-9),Calendar.JANUARY,1,year,month,day);
				datePickerDialog.show();
				datePickerDialog.setCanceledOnTouchOutside(true);
			}
		});
		sexRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh dialog is built on each tap, and its radio group is pre-checked from the
				// current sex value.
				final Dialog dialog = new Dialog(ChildCreateActivity.this);
				dialog.setTitle(getString(R.string.meet_chat_create_child_sex));
				dialog.setContentView(R.layout.meet_layout_sex_radio);
				final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.sex);
				if (sex == 1) {
					group.check(R.id.sex_man);
				} else if (sex == 2) {
					group.check(R.id.sex_woman);
				}
				group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
						int id = radioGroup.getCheckedRadioButtonId();
						// The choice is applied only while the network is reachable; offline, a
						// toast appears and sex keeps its old value, but the dialog still closes
						// below.
						if(NetUtils.isNetworkAvailable(ChildCreateActivity.this)){
							switch (id) {
							case R.id.sex_man:
								sex = 1;
								sexView.setText(getString(R.string.meet_man));
								break;

							case R.id.sex_woman:
								sex = 2;
								sexView.setText(getString(R.string.meet_woman));
								break;
							default:
								break;
							}
						}else{
							CachedToast.showToastText(ChildCreateActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();;
						}
						// Dismissal is skipped when the activity is finishing.
						if (!ChildCreateActivity.this.isFinishing()) {
							if (null != dialog && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					}
				});
				if (!ChildCreateActivity.this.isFinishing()) {
					dialog.show();
				}

			}
		});
	}
    public void showAvatarDialog() {
        // The dialog is shown first and its window content replaced afterwards, because an
        // AlertDialog builds its own layout when shown and would override content set earlier.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialogView = View.inflate(getApplicationContext(), R.layout.meet_layout_img_dialog, null);
        dialog.getWindow().setContentView(dialogView);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Full display width and bottom gravity make the chooser sit along the bottom edge of the
        // screen.
        layoutParams.width = display.getWidth();
        layoutParams.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(layoutParams);
        TextView takePic = (TextView) dialogView.findViewById(R.id.iv_userinfo_takepic);
        TextView choicePic = (TextView) dialogView.findViewById(R.id.iv_userinfo_choosepic);
        TextView cancle = (TextView) dialogView.findViewById(R.id.iv_userinfo_cancle);
        takePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each photo source first gets a new timestamped avatarFile, so every attempt
                // writes to a distinct file.
                createAvatarFile();
                takePhoto();
                dialog.dismiss();
            }
        });
        choicePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ChildCreateActivity.this.isFinishing()) {
                    if ((null != dialog) && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                createAvatarFile();
                pickPhoto();
                dialog.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!ChildCreateActivity.this.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The name is the current time in milliseconds followed by a fixed suffix. With external
     * storage mounted, the file goes into the login user's cache directory, which needs a
     * logged-in user because getLoginUser().getUid() is called; otherwise it goes into the app's
     * internal files directory.
     */
    public void createAvatarFile() {
        avatarFileName = System.currentTimeMillis() + "temp_user_reg_info_avatar_.png";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String cachePath = FileUtils.getCacheDir(application.getLoginUser().getUid());
            avatarFile = new File(cachePath, avatarFileName);
        } else {
            avatarFile = new File(getFilesDir(), avatarFileName);
        }
    }
    private void takePhoto() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // output image path
            Uri fileUri;
            // The camera writes into avatarFile only when external storage is mounted; otherwise
            // the output is a fixed content URI.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                fileUri = Uri.fromFile(avatarFile);
            } else {
                fileUri = Uri.parse("content://com.lorvofen.wemeet.core.provider/");
            }
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            openCameraIntent.putExtra("return-data", true);
            // Request code 2 routes the result to cropImage in onActivityResult; without a camera
            // app, the exception is printed and nothing else happens.
            startActivityForResult(openCameraIntent, 2);
        }catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void pickPhoto() {
        // Request code 1 makes onActivityResult copy the picked image into avatarFile before
        // cropping.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped entirely, including the call to super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                try {
                    // copy file at first
                    InputStream is = getContentResolver().openInputStream(data.getData());
                    // Gallery content is copied into avatarFile so the cropper works on a local
                    // path rather than the picker's URI; any failure to open, copy or close is
                    // logged, and the crop step never starts.
                    FileOutputStream fos = new FileOutputStream(avatarFile);
                    ChildCreateActivity.copyStream(is, fos);
                    fos.close();
                    is.close();
                    cropImage();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error while creating temp file", e);
                }
                break;
            case 2: // camera has written the photo into avatarFile
            	cropImage();
                break;
            case 3: // display the image
                String imagePath = data.getStringExtra("image-path");
                // Without a path, the method returns before super.onActivityResult is reached.
                if (imagePath != null) {
                    ImageDisplayHelper.displayLocalUserHead(imagePath, avatarView);
                } else{
                    return;
                }
                break;
            default:
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so callers
     * close both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

    }
	 
    /**
     * Asks for a scaled 1:1 crop of avatarFile; request code 3 sends the cropped image's path back
     * to onActivityResult for display in avatarView.
     */
    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", avatarFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, 3);
    }
	/**
	 * Sends one Child create request and reacts to the result code it carries back.
	 */
	private class CreateChildTask extends RequestDialogTask {

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		public CreateChildTask(Context context, Handler handler) {
			super(context, handler);
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			// On code 0 the created child is also stored through the local child DAO; if that save
			// fails, the code becomes -9999, which onResponse treats as a generic error. A null
			// child passes through unchanged.
			Child child = request.getChildParam("child");
			child = new ChildApi(ChildCreateActivity.this).createChild(child);
			if (child!=null && child.getCode()==0 && !application.getCoreClient().getChildDao().saveChild(child)) {
				child.setCode(-9999);
			}
			return new Response.Builder().getResponse().addParam("child", child);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			Child child = (Child) response.getObjectParam("child");
			// Only code 0 proceeds. -4005 gets the too-many-children message and -2006 the name
			// error; -1002, any unlisted code and a null child all get the generic creation error.
			if (child != null) {
				if (child.getCode() == 0) {

					// The detail screen opens for the new child id within the same group.
					Intent intent = new IntentHelper.IntentBuilder(ChildCreateActivity.this, MyChildInfoActivity.class)
							.withChildId(child.getChildId())
							.withGroupId(groupId)
							.build();
					startActivity(intent);
                    // An avatar upload is queued only if a photo source was chosen and its file
                    // exists. The service receives the child id as owner, the group id taken from
                    // the child, type "4" and the file path as data.
                    if (avatarFile!=null) {
                        File f = new File(avatarFile.getPath());
                        if (f.exists()) {
                            Intent avatarSyncIntent = new Intent(ChildCreateActivity.this, WeMeetSyncService.class);
                            avatarSyncIntent.setAction("com.lorvofen.wemeet.service.sync.upload.avatar");
                            avatarSyncIntent.putExtra("owner", String.valueOf(child.getChildId()));
                            avatarSyncIntent.putExtra("group_id", child.getGroup().getGid());
                            avatarSyncIntent.putExtra("type", "4");
                            avatarSyncIntent.setData(Uri.parse(f.getPath()));
                            startService(avatarSyncIntent);
                        }
                    }
					// Finishes only on success, so on any error the form stays open for another
					// try.
					finish();
				}else if (child.getCode()== -1002){
					CachedToast.showToastText(ChildCreateActivity.this, getString(R.string.meet_chat_create_child_error), Toast.LENGTH_SHORT).show();
				}else if (child.getCode()== -4005){
					CachedToast.showToastText(ChildCreateActivity.this, getString(R.string.meet_chat_child_tooomuch), Toast.LENGTH_SHORT).show();
				}else if (child.getCode()== -2006){
					CachedToast.showToastText(ChildCreateActivity.this, getString(R.string.meet_chat_create_child_name_err), Toast.LENGTH_SHORT).show();
				}else{
				    CachedToast.showToastText(ChildCreateActivity.this, getString(R.string.meet_chat_create_child_error), Toast.LENGTH_SHORT).show();
				}
			} else {
                CachedToast.showToastText(ChildCreateActivity.this, getString(R.string.meet_chat_create_child_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
