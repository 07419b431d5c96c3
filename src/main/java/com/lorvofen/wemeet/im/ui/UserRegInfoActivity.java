/*
 * Collects a nickname, a sex and an optional avatar for a registration whose username, password,
 * telephone and code arrive as intent extras, then submits the account and hands off to automatic
 * login. The finish button checks the network and the nickname, then starts RegisterTask.
 * RegisterTask registers the user, logs them into the application and, if an avatar was chosen,
 * starts an upload service. Choosing an avatar is a chain of activity results: the gallery (1) or
 * camera (2) fills a temp file, the cropper (3) works on that same file, and only then is
 * avatarChanged set.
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
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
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
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.WeMeetSyncService;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 设置昵称、头像页
 */
public class UserRegInfoActivity extends AbstractActivity {

    /**
     * Static, so the temp path outlives a single instance and is shared by every instance;
     * prepareTempAvatarFile sets both fields before any camera or gallery request.
     */
    private static String tempAvatarName;
    private static File tempAvatarFile;

    private RegisterTask registerTask;
    private EditText nicknameField;
    private ImageView avatarView;
    private Button finishButton;
    private RadioGroup sexGroup;
    private String username;
    private String password;
    private String telephone;
    private String vcode;
    /**
     * Sex code sent to the server: 1 for the boy button, 2 for the girl button; it starts at 2, so
     * a user who never touches the group registers as 2.
     */
    private int sex = 2;

    private View dialogView;
    private Dialog dialog;
    /**
     * Set only after a crop returns OK; RegisterTask reads it to decide whether to queue the
     * avatar upload, and clears it after a successful register.
     */
    public boolean avatarChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_reg_user_info);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_reg_login));

        nicknameField = (EditText) findViewById(R.id.wemeet_reg_user_nickname);
        avatarView = (ImageView) findViewById(R.id.wowo_reg_user_avater);
        finishButton = (Button) findViewById(R.id.wemeet_reg_finish);
        sexGroup = (RadioGroup) findViewById(R.id.wemeet_reg_sex);

        // These four extras are copied as they are into the register request; the password is
        // hashed later, in sendRequest.
        this.username = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_username");
        this.password = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_vpassword");
        this.telephone = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_telephone");
        this.vcode = getIntent().getStringExtra("com.lorvofen.wemeet.extra.reg_vcode");

        // The saved path is restored only when the static field is empty, as after the process is
        // recreated; if the static is still set it takes precedence.
        if (savedInstanceState != null && tempAvatarFile == null) {
            String savedAvatarPath = savedInstanceState.getString("temp_avatar_path");
            if (savedAvatarPath != null) {
                tempAvatarFile = new File(savedAvatarPath);
                tempAvatarName = tempAvatarFile.getName();
            }
        }

        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void bindListeners() {
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's current checked id rather than the checkedId argument; any id
                // other than the two buttons leaves sex unchanged.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.wemeet_reg_sex_boy:
                        sex = 1;
                        break;
                    case R.id.wemeet_reg_sex_girl:
                        sex = 2;
                        break;
                }
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarDialog();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetUtils.isNetworkAvailable(UserRegInfoActivity.this)) {
                    CachedToast.showToastText(UserRegInfoActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!checkNickname()) {
                    return;
                }
                // Any earlier task is cancelled before the field is replaced, so the field always
                // refers to the task that onPause will cancel.
                if ( registerTask!= null) {
                    registerTask.cancel(true);
                }
                registerTask = new RegisterTask(UserRegInfoActivity.this);
                // The nickname is trimmed here, just as checkNickname trims it; sex is added as an
                // int and read back in sendRequest with getIntParam.
                registerTask.execute(new Request().addParam("username", username)
                        .addParam("password", password)
                        .addParam("telephone", telephone)
                        .addParam("vcode", vcode)
                        .addParam("nickname",nicknameField.getText().toString().trim())
                        .addParam("sex", sex));
            }
        });

    }

    /**
     * sendRequest builds the Response, and onPostExecute forwards it to onResponse, which acts on
     * the screen.
     */
    private class RegisterTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public RegisterTask(Context context) {
            super(context);
            setMessage(getString(R.string.meet_reg_loading));
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            /**
             * 提交注册信息
             */
           UserApi userApi = new UserApi(UserRegInfoActivity.this);

            // The raw password is md5-hashed before register, and the same hash is later stored on
            // the user, so the login screen receives the hashed value, not the typed one.
            String password = request.getStringParam("password");
            password = CommonUtils.md5(password);
            User user = userApi.register(request.getStringParam("telephone"), password,request.getStringParam("vcode"),request.getStringParam("nickname"), request.getIntParam("sex"));
            // A code of 0 means success; only then is the upload queued and the user logged in,
            // while any other code or a null user just flows into the Response.
            if (user != null && user.getCode() == 0) {
                if (avatarChanged) {
                    Intent intent = new Intent(UserRegInfoActivity.this, WeMeetSyncService.class);
                    intent.setAction("com.lorvofen.wemeet.service.sync.upload.avatar");
                    intent.putExtra("owner", String.valueOf(user.getUid()));
                    intent.putExtra("type", "1");
                    // The service receives the temp file path as the intent data and the new uid
                    // as owner, so that file must still exist when the service reads it.
                    intent.setData(Uri.parse(tempAvatarFile.getPath()));
                    UserRegInfoActivity.this.startService(intent);
                }
                avatarChanged = false;
                // A non-empty token sets login type 1 and status 1; otherwise status is 0, but the
                // user is still passed to application.login either way.
                if (user.getToken() != null && !user.getToken().equals("")) {
                    user.setLoginType(1);
                    user.setLogin_status(1);
                } else {
                    user.setLogin_status(0);
                }
                user.setPassword(password);
                user.setSex(request.getIntParam("sex"));
                user.setTelephone(request.getStringParam("telephone"));
                user.setNickname(request.getStringParam("nickname"));
                application.login(user);

            }
            // The user, whether null or carrying a failure code, is wrapped under the key "user"
            // so onResponse can branch on it.
            return new Response.Builder().getResponse().addParam("user", user);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            User user = (User) response.getObjectParam("user");
            if (user != null) {
                // On success the login screen is opened with the autologin action and the stored
                // telephone and hashed password; FirstInstallActivity and this screen are then
                // closed.
                if (user.getCode() == 0) {
                    Intent intent = new Intent(UserRegInfoActivity.this, UserLoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction("wemeet.autologin");
                    intent.putExtra("telephone", user.getTelephone());
                    intent.putExtra("password", user.getPassword());
                    UserRegInfoActivity.this.startActivity(intent);
                    UserRegInfoActivity.this.overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
                    application.getActivityStack().finishActivity(FirstInstallActivity.class);
                    UserRegInfoActivity.this.finish();
                } else if (user.getCode() == -2001) {//验证码验证失败
                    CachedToast.showToastText(UserRegInfoActivity.this, getString(R.string.meet_verify_error), Toast.LENGTH_SHORT).show();
                } else {
                    CachedToast.showToastText(UserRegInfoActivity.this, getString(R.string.meet_reg_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastText(UserRegInfoActivity.this, getString(R.string.meet_system_error_tip), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private boolean checkNickname() {
        // Rejects only an empty or all-whitespace nickname; no length or character rule is checked
        // here.
        if(nicknameField.getText().toString().trim().length() == 0) {
            CachedToast.showToastText(this, getString(R.string.meet_reg_nickname_null), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs whenever the screen loses the foreground, including while the camera, gallery or
        // cropper is in front.
        if (registerTask != null) {
            registerTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        if (tempAvatarFile != null) {
            outState.putString("temp_avatar_path", tempAvatarFile.getPath());
        }
    }

    public void showAvatarDialog() {
        // show() runs before the content is set, and only then is the window's content replaced by
        // the inflated layout that bindAvatarDialogButtons searches through dialogView.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialogView = View.inflate(getApplicationContext(), R.layout.meet_layout_img_dialog, null);
        dialog.getWindow().setContentView(dialogView);

        Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  // 获取对话框当前的参数值

        p.width = d.getWidth(); //宽度设置为屏幕
        p.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(p); //设置生效

        bindAvatarDialogButtons();

    }

    // 头像对话框按钮点击事件
    public void bindAvatarDialogButtons() {
        // Depends on dialogView and dialog from showAvatarDialog, so it must only be called after
        // that method has inflated the layout.
        TextView takepicView = (TextView) dialogView.findViewById(R.id.iv_userinfo_takepic);
        TextView choosepicView = (TextView) dialogView.findViewById(R.id.iv_userinfo_choosepic);
        TextView cancleView = (TextView) dialogView.findViewById(R.id.iv_userinfo_cancle);

        takepicView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A new temp file is named before each camera or gallery request, so the result
                // handlers and cropAvatar all work on this one path.
                prepareTempAvatarFile();
                takePhoto();
                dialog.dismiss();
            }
        });
        choosepicView.setOnClickListener(new View.OnClickListener() {// 在相册中选取

            @Override
            public void onClick(View view) {
                prepareTempAvatarFile();
                pickPhoto();
                dialog.dismiss();
            }
        });
        cancleView.setOnClickListener(new View.OnClickListener() {// 退出按钮
            @Override
            public void onClick(View view) {
                if (!UserRegInfoActivity.this.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void prepareTempAvatarFile() {
        // Each call makes a new name from the current time in milliseconds. The file goes in the
        // external temp dir when storage is mounted, or in the app's private files dir otherwise.
        tempAvatarName = "temp_user_reg_info_avatar_" + System.currentTimeMillis() + ".png";
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            tempAvatarFile = new File(FileUtils.getTmpDir(), tempAvatarName);
        } else {
            tempAvatarFile = new File(getFilesDir(), tempAvatarName);
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri mImageCaptureUri = null;
            String state = Environment.getExternalStorageState();
            // With external storage mounted, the camera writes straight into the temp file through
            // EXTRA_OUTPUT; otherwise it is given the content URI below.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mImageCaptureUri = Uri.fromFile(tempAvatarFile);
            } else {
                mImageCaptureUri = Uri.parse("content://com.lorvofen.wemeet.core.provider/");
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);

            // 2: 拍照
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {

        }
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // 1: 从相册选取
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result but RESULT_OK, including a cancelled pick or crop, returns early and leaves
        // the avatar and avatarChanged unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Gallery result: the chosen image is copied from its content URI into the temp file,
            // then cropped. Any exception is only logged, and no crop starts.
            case 1:
                try {
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(tempAvatarFile);
                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();

                    cropAvatar();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error while creating temp file", e);
                }
                break;

            // Camera result: the photo is already in the temp file through EXTRA_OUTPUT, so
            // cropping starts at once.
            case 2:
                cropAvatar();
                break;
            case 3:
                if (resultCode != RESULT_CANCELED) {
                    // Shows the image from the same temp path that was handed to the cropper, then
                    // marks the avatar for upload at registration.
                    ImageDisplayHelper.displayLocalUserHead(tempAvatarFile.getPath(), avatarView);
                    avatarChanged = true;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {

        // Copies in 1024-byte chunks until read returns -1; for example, 2500 bytes are written as
        // 1024, 1024, then 452. Neither stream is closed here; callers close them.
        byte[] bytes = new byte[1024];
        int count;
        while ((count = is.read(bytes)) != -1) {
            os.write(bytes, 0, count);
        }
    }

    // 截取头像
    private void cropAvatar() {
        String avatarPath = tempAvatarFile.getPath();
        if (avatarPath != null) {
            // The temp image is recompressed in place before cropping, so the cropper reads the
            // recompressed file.
            ImageUtils.recompressInPlace(avatarPath);
            Intent intent = new Intent(this, CropImage.class);
            intent.putExtra("image-path", avatarPath);
            intent.putExtra("scale", true);
            // Equal aspectX and aspectY ask the cropper for a square avatar.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            // 3: 裁剪
            startActivityForResult(intent, 3);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed by returning true, so it closes the screen only through
            // confirmExit's confirm button.
            case KeyEvent.KEYCODE_BACK:
                confirmExit();

                return true;

            default:
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    private void confirmExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive button, labelled cancel, only dismisses the prompt while the activity is
        // not finishing; the negative button, labelled sure, finishes the activity.
        builder.setPositiveButton(getString(R.string.meet_reg_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!UserRegInfoActivity.this.isFinishing()) {
                    dialog.dismiss();
                }

            }
        });
        builder.setNegativeButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setMessage(getString(R.string.meet_dialog_reg_back)).show();
    }

}
