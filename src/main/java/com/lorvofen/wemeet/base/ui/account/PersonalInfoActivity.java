/*
 * Shows the logged-in user's profile and lets them change avatar, nickname, sex, district, status
 * message and account name. Nickname, status message and account edits open other screens and come
 * back through onResume, which rereads the user from the application and redraws every row. Avatar
 * changes run a chain of activity results keyed by request code: an album pick (1) or a camera
 * capture (2) fills a temp file, cropping (3) follows, and the crop result starts an upload task;
 * the district chooser returns through code 4. Sex, district and avatar changes each go through a
 * RequestDialogTask subclass whose sendRequest updates the application's login user on code 0 and
 * whose onResponse redraws the rows. onPause cancels any task still held.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.MediaApi;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.task.LoadTask;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.MeetFile;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.ui.UserSetAccountActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.support.DistrictChooserActivity;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds at most one task of each kind in the fields below; starting a new sex, district or upload
 * request first cancels the one stored before it.
 */
public class PersonalInfoActivity extends AbstractMyActivity {

    private RelativeLayout avatarLayout;//头像bar
    private RelativeLayout nicknameLayout;//昵称bar
    private RelativeLayout sexLayout;//性别bar
    private RelativeLayout addressLayout;//地区bar
    private RelativeLayout accountLayout; //Juweimi Account
    private RelativeLayout signLayout;// 签名bar

    private TextView nameText; //nickname
    private TextView sexText; //sex
    private TextView addressText; //district
    private TextView signText; //status message
    private TextView backText;//返回键
    private TextView accountText;
    private TextView hasAccountText;

    private ImageView avatarImage; // headimg
    private ImageView arrowImage;//accountbar right arrow

    /**
     * Avatar source dialog and its inflated content view; showAvatarDialog sets both, and
     * setAvatarDialogListeners and the button handlers read them.
     */
    private Dialog dialog;
    private View dialogView;
    /**
     * Single temp image shared by every avatar step: the album copy or camera output is written
     * here, recompressed and cropped from here, and its path is what the upload sends.
     */
    private File avatarFile;
    /**
     * Static, so one name is shared by all instances; it embeds the login uid, e.g. uid 42 gives
     * temp_user_avater_42.png, and it is written to the saved state under user_avatar.
     */
    public static String avatarFileName;

    /**
     * Last district id from the chooser; 0 means nothing was chosen and no update is sent.
     * province and city keep the names that came with it.
     */
    private int districtId = 0;
    private String province;
    private String city;

    /**
     * Current task of each kind, or null before the first one; onPause cancels whichever are set.
     */
    private UploadAvatarTask avatarUploadTask;
    private ModifyDistrictTask districtTask;
    private ModifySexTask sexTask;
    private LoadTask pendingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent status bar is only requested on API 19 and up, where the flag exists;
        // the tint manager below then colours the area behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setTranslucentStatus(true);
        }
        super.setContentView(R.layout.meet_activity_personalinfo);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_user_info));

        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // SystemBarTintManager fills the status bar area with the green colour resource, which
        // shows through the translucent bar requested above.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.meet_green_color);

        avatarLayout = (RelativeLayout)findViewById(R.id.wowo_set_user_avatar);
        nicknameLayout = (RelativeLayout)findViewById(R.id.wowo_set_user_nickname);
        sexLayout = (RelativeLayout)findViewById(R.id.wowo_set_user_sex);
        addressLayout = (RelativeLayout)findViewById(R.id.wowo_set_user_address);
        signLayout = (RelativeLayout)findViewById(R.id.wowo_set_user_sign);
        accountLayout = (RelativeLayout)findViewById(R.id.wowo_set_user_juweimi);
        arrowImage = (ImageView)findViewById(R.id.wowo_arrow_six);

        backText= (TextView)findViewById(R.id.wowo_about_back);
        nameText = (TextView)findViewById(R.id.wowo_user_name);
        sexText = (TextView)findViewById(R.id.wowo_user_sex);
        addressText = (TextView)findViewById(R.id.wowo_user_address);
        signText = (TextView)findViewById(R.id.wowo_user_sign);
        avatarImage = (ImageView)findViewById(R.id.wowo_user_headimg);
        accountText = (TextView)findViewById(R.id.wowo_userinfo_juweimi_account);
        hasAccountText = (TextView)findViewById(R.id.wowo_is_has_account);

        if (savedInstanceState != null && savedInstanceState.getString("user_avatar") != null) {
            avatarFileName = "temp_user_avater_" + application.getLoginUser().getUid() + ".png";
        } else {
            avatarFileName = "temp_user_avater_" + application.getLoginUser().getUid() + ".png";
        }

        // With external storage mounted the file goes into the uid's cache directory from
        // FileUtils; otherwise it falls back to the app-private files directory. takePhoto checks
        // the same storage state again to pick its output URI.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            avatarFile = new File(FileUtils.getCacheDir(application.getLoginUser().getUid()),
                    avatarFileName);
        } else {
            avatarFile = new File(getFilesDir(), avatarFileName);
        }

        // 为点击添加监听器
        setClickListeners();

    }

    /** 设置状态栏背景状态 */
    @TargetApi(19) private void setTranslucentStatus(boolean on) {
        // Works on the window attributes: OR sets the translucent-status bit and AND with its
        // complement clears it, leaving every other flag as it was; setAttributes then applies the
        // change.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Redraws every row from application.getLoginUser(), the same object the tasks update through
     * application.login, so calling it after a successful task or on resume shows the latest
     * values.
     */
    private void refreshUserInfo() {
        backText.setText("");
        // The URL comes from the login user, so after an upload stores a new avatar key the
        // refresh shows whatever that user now reports.
        ImageDisplayHelper.displaySampledSmallAvatar(this,
                application.getLoginUser().getAvatarUrl(application), avatarImage);
        // The nickname is only written when non-empty; a null or empty nickname leaves the text
        // view as it was.
        if (application.getLoginUser().getNickname() != null && !application.getLoginUser().getNickname().equals("")) {
            nameText.setText
                    (application.getLoginUser().getNickname());
        }

        // Sex codes: 1 shows the male label, 2 or any other positive value the female label, and 0
        // or below falls back to the male label. Only 1 and 2 set a gender icon; other values
        // leave the icon unchanged.
        if (application.getLoginUser().getSex() > 0) {
            sexText.setText
                    (application.getLoginUser().getSex() == 1 ? getString(R.string.meet_man) : getString(R.string.meet_woman));
        } else {
            sexText.setText(getString(R.string.meet_man));
        }

        if (application.getLoginUser().getSex() == 1) {
            sexText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.meet_group_creator_man, 0, 0, 0);
        } else if (application.getLoginUser().getSex() == 2) {
            sexText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.meet_group_creator_women, 0, 0, 0);
        }

        // A set display username locks the account row: the hint and arrow are hidden and the row
        // is disabled, so its click listener no longer fires. Without one, the row stays enabled
        // and opens UserSetAccountActivity.
        if (application.getLoginUser().getUsernameDisplay() != null && !application.getLoginUser().getUsernameDisplay().equals("")){
            accountText.setText(application.getLoginUser().getUsernameDisplay());
            hasAccountText.setVisibility(View.GONE);
            arrowImage.setVisibility(View.INVISIBLE);
            accountLayout.setEnabled(false);
        } else {
            accountText.setText("");
            hasAccountText.setVisibility(View.VISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            accountLayout.setEnabled(true);
        }

        // A null or empty status message shows the not-set hint instead.
        if (application.getLoginUser().getStatusMessage() != null && !application.getLoginUser().getStatusMessage().equals("")){
            signText.setText(application.getLoginUser().getStatusMessage());
        } else {
            signText.setText(getString(R.string.meet_my_not_set_sign));
        }

        // User.getDisplayDistrict builds the text from the login user; an empty result shows the
        // not-set area hint.
        String district = User.getDisplayDistrict(application.getLoginUser());
        if (!district.equals("") && district != null){
            addressText.setText(district);
        } else {
            addressText.setText(R.string.meet_my_not_set_area);
        }
    }

    /**
     * Cancels every held task when the screen leaves the foreground, so an upload or update
     * started here does not report back into a paused activity; nothing restarts them on resume.
     */
    @Override protected void onPause() {
        super.onPause();
        if (avatarUploadTask != null) {
            avatarUploadTask.cancel(true);
        }
        if (districtTask != null) {
            districtTask.cancel(true);
        }
        if (sexTask != null) {
            sexTask.cancel(true);
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
    }

    /**
     * Saves the temp file name under user_avatar, the key onCreate checks when the activity is
     * recreated.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("user_avatar", avatarFileName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshing here, not only in onCreate, picks up changes made by the nickname, status message
     * and account screens, which return without a result.
     */
    @Override protected void onResume() {
        super.onResume();

        refreshUserInfo();
    }

    private void setClickListeners() {
        avatarImage.setOnClickListener(new View.OnClickListener() {
            // 重写点击事件的处理函数

            @Override public void onClick(View v) {
                showAvatarDialog();
            }
        });

        // Nickname, status message and account rows open their own screens with startActivity; no
        // result comes back, and onResume redraws the row.
        nicknameLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(PersonalInfoActivity.this, ModifyNickNameActivity.class);
                startActivity(intent);
            }
        });

        // Builds a fresh dialog on each click and pre-checks the radio button for the current sex
        // (none for values other than 1 and 2), then acts as soon as the selection changes.
        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                final Dialog dialog = new Dialog(PersonalInfoActivity.this);
                dialog.setTitle(getString(R.string.meet_set_sex));
                dialog.setContentView(R.layout.meet_layout_sex_radio);
                RadioGroup sexGroup = (RadioGroup) dialog.findViewById(R.id.sex);
                if (application.getLoginUser().getSex() == 1) {
                    sexGroup.check(R.id.sex_man);
                }else if (application.getLoginUser().getSex() == 2){
                    sexGroup.check(R.id.sex_woman);
                }
                // Fires on a change only, so tapping the option that is already checked does
                // nothing and the dialog stays open.
                sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        int checkedId = radioGroup.getCheckedRadioButtonId();
                        if (NetUtils.isNetworkAvailable(PersonalInfoActivity.this)) {
                            // Any earlier sex task is cancelled first so only the latest choice
                            // stays in flight. For example, choosing female sends sex=2; on
                            // success ModifySexTask stores 2 on the login user and the row shows
                            // the female label and icon.
                            if (sexTask != null) {
                                sexTask.cancel(true);
                            }
                            sexTask = new ModifySexTask(PersonalInfoActivity.this);
                            switch (checkedId) {
                                case R.id.sex_man:
                                    sexTask.execute(new Request().addParam("sex", 1));
                                    break;
                                case R.id.sex_woman:
                                    sexTask.execute(new Request().addParam("sex", 2));
                                    break;
                            }
                        } else {
                            // Offline, nothing is sent and only a toast is shown; the dialog is
                            // still dismissed below and the stored sex is unchanged.
                            CachedToast.showToastText(PersonalInfoActivity.this,
                                    getString(R.string.meet_toast_stored_offline),
                                    Toast.LENGTH_SHORT)
                                                   .show();
                        }

                        // isFinishing guards against dismissing once the activity has started to
                        // close.
                        if (!isFinishing() && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });

        // The district chooser returns through onActivityResult with request code 4, carrying
        // district_id, province and city extras.
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(PersonalInfoActivity.this, DistrictChooserActivity.class);
                startActivityForResult(intent, 4);
            }
        });

        signLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(PersonalInfoActivity.this, ModifyUserSignActivity.class);
                startActivity(intent);
            }
        });

        accountLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view) {
                Intent intent = new Intent(PersonalInfoActivity.this,UserSetAccountActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Uploads the cropped avatar file; onActivityResult case 3 starts it with avatar_path and uid
     * params.
     */
    private class UploadAvatarTask extends RequestDialogTask {

        /**
         * Forwards the Response built by sendRequest to onResponse, where the toast or refresh is
         * chosen.
         */
        @Override protected void onPostExecute(Response response) {
            onResponse(response);
        }

        public UploadAvatarTask(Context context) {
            super(context);
            setMessage(getString(R.string.meet_moment_change_avatar));
            setShowOnStart(true);
        }

        /**
         * Runs off the UI thread. On code 0, the new file key is saved both on the in-memory user
         * and through the user manager. The raw result, null or failed, is passed on for
         * onResponse to report.
         */
        @Override protected Response sendRequest(Request params) {
            // owner carries the uid, which is passed in as a Long and read back as a string; type
            // is sent as the fixed value 1.
            Map<String, String> map = new HashMap<>();
            map.put("owner",params.getStringParam("uid"));
            map.put("type","1");
            MeetFile result = new MediaApi(PersonalInfoActivity.this).changeAvatar(
                    params.getStringParam("avatar_path"),map);
            // Only a non-null result with code 0 changes local state: the new file key goes on the
            // login user, application.login stores it, and the roster DAO saves the updated user.
            if (result != null && result.getCode() == 0) {
                User loginUser = application.getLoginUser();
                loginUser.setAvatar(result.getFileKey());
                application.login(loginUser);
                application.getCoreClient().getRosterDao().saveUser(application.getLoginUser());
            }
            // The result is wrapped as is, null included, so onResponse decides which toast or
            // refresh to show.
            return (new Response.Builder()).getResponse()
                           .addParam("result", result);
        }

        /**
         * A null result and a non-zero code both show the same upload error toast; only code 0
         * redraws the rows, which reloads the avatar.
         */
        @Override protected void onResponse(Response response) {
            super.onResponse(response);
            MeetFile avatarUploadResult = (MeetFile) response.getObjectParam("result");
            if (avatarUploadResult != null) {
                if (avatarUploadResult.getCode() != 0) {
                    CachedToast.showToastText(PersonalInfoActivity.this, getString(R.string.meet_upload_avater_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    refreshUserInfo();
                }
            } else {
                CachedToast.showToastText(PersonalInfoActivity.this, getString(R.string.meet_upload_avater_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the chosen district id to updateUserInfo; onActivityResult case 4 starts it.
     */
    private class ModifyDistrictTask extends RequestDialogTask {

        @Override protected void onPostExecute(Response response) {
            onResponse(response);
        }

        public ModifyDistrictTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override protected Response sendRequest(Request params) {
            Map<String, String> map = new HashMap<String,String>();
            map.put("district_id",params.getStringParam("district_id"));
            Result result = new UserApi(PersonalInfoActivity.this).updateUserInfo(map);
            // On code 0 only province and city are stored on the login user, taken from the
            // request params rather than the server reply; the district id itself is not set
            // locally.
            if (result != null && result.getCode() == 0) {
                User loginUser = application.getLoginUser();
                loginUser.setProvince(params.getStringParam("province"));
                loginUser.setCity(params.getStringParam("city"));
                application.login(loginUser);
            }
            return (new Response.Builder()).getResponse()
                           .addParam("result", result);
        }

        @Override protected void onResponse(Response response) {
            super.onResponse(response);

            Result result = (Result) response.getObjectParam("result");
            // Failures, including a null result, are silent: there is no toast and the address row
            // keeps its old text.
            if (result != null && result.getCode() == 0) {
                refreshUserInfo();
            }
        }
    }

    /**
     * Sends the selected sex code; the sex dialog's change listener starts it.
     */
    private class ModifySexTask extends RequestDialogTask {

        @Override protected void onPostExecute(Response response) {
            onResponse(response);
        }

        public ModifySexTask(Context context) {
            super(context);
            // Passes false to setShowOnStart, while the upload and district tasks pass true.
            setShowOnStart(false);
        }

        /**
         * The sex value is read as a string for the request map and as an int for the login user;
         * e.g. 1 goes out in the map, and setSex(1) is stored on success.
         */
        @Override protected Response sendRequest(Request params) {
            Map<String, String> map = new HashMap<String,String>();
            map.put("sex",params.getStringParam("sex"));
            Result result = new UserApi(PersonalInfoActivity.this).updateUserInfo(map);
            if (result != null && result.getCode() == 0) {
                User loginUser = application.getLoginUser();
                loginUser.setSex(params.getIntParam("sex"));
                application.login(loginUser);
            }
            return (new Response.Builder()).getResponse()
                           .addParam("result", result);
        }

        @Override protected void onResponse(Response response) {
            super.onResponse(response);

            Result result = (Result) response.getObjectParam("result");
            // On failure the sex row keeps its old value; only code 0 refreshes.
            if (result != null && result.getCode() == 0) {
                refreshUserInfo();
            }
        }
    }

    /**
     * Opens a bottom-aligned, full-width chooser; setAvatarDialogListeners runs after it because
     * it looks up buttons in the dialogView set here.
     */
    public void showAvatarDialog(){
        dialog = new AlertDialog.Builder(this).create();
        // show() comes before setContentView on the window because AlertDialog installs its own
        // layout when first shown, which would replace content set earlier.
        dialog.show();
        dialogView = View.inflate(getApplicationContext(), R.layout.meet_layout_img_dialog, null);
        dialog.getWindow().setContentView(dialogView);

        Display display = this.getWindowManager().getDefaultDisplay();
		/*
		 * 获取Window的LayoutParams
		 */
        WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();


        // display.getWidth() is the full screen width in pixels, so the dialog spans the screen.
        dialogParams.width = display.getWidth();// 宽度为屏幕宽度
        dialogParams.gravity = Gravity.BOTTOM;// 显示在屏幕的底部
        dialog.getWindow().setAttributes(dialogParams);// 设置生效

        setAvatarDialogListeners();
    }

    /**
     * Wires the three dialog buttons; dialogView must already hold the layout inflated by
     * showAvatarDialog.
     */
    public void setAvatarDialogListeners(){
        TextView takephoto = (TextView) dialogView.findViewById(R.id.iv_userinfo_takepic);
        TextView choosefromalbum =(TextView) dialogView.findViewById(R.id.iv_userinfo_choosepic);
        TextView cancle =(TextView) dialogView.findViewById(R.id.iv_userinfo_cancle);

        // Camera path: the result comes back with request code 2 and is cropped from avatarFile.
        takephoto.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                takePhoto();
                dialog.dismiss();
            }
        });

        // Album path: the result comes back with request code 1, whose handler copies the picked
        // image into avatarFile before cropping.
        choosefromalbum.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (!isFinishing()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                pickImage();
                dialog.dismiss();
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if(!isFinishing())
                    dialog.dismiss();
            }
        });
    }

    /**
     * Asks the camera app to write into avatarFile when external storage is mounted, otherwise to
     * a content URI of the app's provider; return-data is also set. With no camera app, the
     * ActivityNotFoundException is caught and logged and no result arrives.
     */
    private void takePhoto() {
        application.releaseCamera();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Environment.MEDIA_MOUNTED
                            .equals
                                    (Environment.getExternalStorageState()) ? Uri.fromFile(avatarFile) :
                    Uri.parse("content://com.lorvofen.wemeet.core.provider/"));
            takePictureIntent.putExtra("return-data", true);
            startActivityForResult(takePictureIntent, 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any image type may be picked; the chosen item's content URI arrives in the result data.
     */
    private void pickImage() {
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
        pickImageIntent.setType("image/*");
        startActivityForResult(pickImageIntent, 1);
    }

    /**
     * Chains the avatar steps by request code: 1 (album) and 2 (camera) both end in cropAvatar,
     * whose result returns as 3 and starts the upload; 4 is the district chooser. A result other
     * than RESULT_OK, such as a cancelled pick or crop, is ignored and the chain stops.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // 从相册选取：先复制到临时文件再裁剪
                    try {
                        // The picked URI is opened through the content resolver and copied over
                        // avatarFile, so cropping works on a local file path. Any failure,
                        // including missing data, is logged and the crop is skipped.
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        FileOutputStream fileOutputStream = new FileOutputStream(avatarFile);
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        cropAvatar();
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "Error while creating temp file", e);
                    }

                    break;
                case 2:
                    cropAvatar();
                    break;
                // The upload only starts when the network is available; offline, the cropped file
                // stays on disk and only a toast is shown. Any earlier upload is cancelled first.
                case 3:
                    // 裁剪完成，上传头像
                    if (NetUtils.isNetworkAvailable(this)) {
                        if (avatarUploadTask != null) {
                            avatarUploadTask.cancel(true);
                        }
                        avatarUploadTask = new UploadAvatarTask(PersonalInfoActivity.this);
                        avatarUploadTask.execute(
                                new Request().addParam("avatar_path", avatarFile.getPath())
                                        .addParam("uid", Long.valueOf(application.getLoginUser().getUid())));
                    } else {
                        CachedToast.showToastResId(this, R.string.meet_toast_stored_offline, Toast
                                .LENGTH_SHORT).show();
                    }
                    break;
                case 4:
                    // A missing district_id extra reads as 0 and counts as no selection.
                    districtId = data.getIntExtra("district_id", 0);
                    if (districtId != 0) {
                        province = data.getStringExtra("province");
                        city = data.getStringExtra("city");
                        // For example, a chooser result with district_id 310 sends that id, and on
                        // success the province and city names from the same intent are stored and
                        // shown.
                        if (NetUtils.isNetworkAvailable(this)) {
                            if (districtTask != null) {
                                districtTask.cancel(true);
                            }
                            districtTask = new ModifyDistrictTask(this);
                            districtTask.execute(new Request().addParam("district_id",districtId).addParam("province",province).addParam("city",city));
                        } else {
                            CachedToast.showToastText(this,getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies until read returns -1, in chunks of up to 1024 bytes, writing only the bytesRead
     * actually filled; an empty input writes nothing. Neither stream is closed here; the caller
     * closes them.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    private void cropAvatar() {
        // The file is recompressed in place before cropping, then CropImage is asked for a scaled
        // 1:1 crop of that same path; its result returns with request code 3.
        ImageUtils.recompressInPlace(avatarFile.getPath());
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH, avatarFile.getPath());
        intent.putExtra(CropImage.SCALE, true);
        intent.putExtra(CropImage.ASPECT_X, 1);
        intent.putExtra(CropImage.ASPECT_Y, 1);
        startActivityForResult(intent, 3);
    }
}
