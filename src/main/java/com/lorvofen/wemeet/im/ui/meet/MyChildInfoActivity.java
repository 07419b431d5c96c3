/*
 * Shows one child's profile (name, id, sex, birthday, avatar), read from the local child DAO, and
 * lets the user change the sex, birthday and avatar. Each change runs a RequestDialogTask subclass
 * that calls ChildApi or MediaApi, stores the answer through the DAO and then calls
 * refreshChildView, which redraws every field from the DAO copy. onResume redraws the screen and,
 * when a local child exists, fetches it again from the server; onPause cancels all four tasks. The
 * avatar path runs from a bottom dialog to the camera or gallery, then CropImage, then upload, and
 * every step uses the same temp file, whose name is derived from childId.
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.ChildApi;
import com.lorvofen.wemeet.im.core.api.MediaApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.core.entity.net.MeetFile;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.widget.RangeDatePickerDialog;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Needs positive group id and child id extras. The child is looked up by childId and stays null
 * until the DAO has it, so the click handlers check it before doing anything.
 */
public class MyChildInfoActivity extends AbstractGroupActivity {
    private RelativeLayout avatarRow, nicknameRow, sexRow, birthdayRow;
    private ImageView avatarView;
    private TextView nameView, idView, sexView, birthdayView;
    private LoadChildTask loadChildTask;
    private SexUpdateTask sexTask;
    private AvatarUploadTask avatarTask;
    private BirthdayUpdateTask birthdayTask;
    private int childId;
    private View avatarDialogView;
    private Dialog avatarDialog;
    private Child child;
    /**
     * Static, so every instance shares it; onCreate and onResume both rebuild it from childId,
     * e.g. childId 42 gives temp_child_avater42.png.
     */
    public static String avatarFileName;
    /**
     * The camera writes this file, gallery picks are copied into it, CropImage edits it in place
     * and AvatarUploadTask sends its path.
     */
    private File tempAvatarFile;
    /**
     * Passed to LoadChildTask and BirthdayUpdateTask through their handler-taking constructor.
     */
    private Handler handler = new Handler();
    protected Calendar birthdayCalendar;
    /**
     * Runs when a date is picked: it shows the date, turns it into epoch seconds and sends the
     * whole child through BirthdayUpdateTask.
     */
    private DatePickerDialog.OnDateSetListener birthdayListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            birthdayCalendar.set(Calendar.YEAR, year);
            birthdayCalendar.set(Calendar.MONTH, monthOfYear);
            birthdayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateFormat.format(birthdayCalendar.getTime());
            // Stays 0 if parsing fails, which would send a birthday of 0 seconds.
            long timeStamp = 0;
            birthdayView
                    .setText(dateFormat.format(birthdayCalendar.getTime()));
            // Formatting and then parsing the text drops the time of day that birthdayCalendar
            // still carries, so the timestamp is local midnight of the picked date.
            try {
                timeStamp = new SimpleDateFormat("yyyy-MM-dd").parse(
                        birthdayView.getText().toString()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Milliseconds to seconds, e.g. 86,400,000 becomes 86,400; refreshChildView multiplies
            // by 1000 again before formatting.
            timeStamp = timeStamp / 1000;
            // The label already shows the picked date before this check, so the offline branch
            // only shows a toast.
            if (NetUtils.isNetworkAvailable(MyChildInfoActivity.this)) {
                // The in-memory child is changed before the server answers; the view is redrawn
                // from the DAO only if the update succeeds.
                child.setBirthday(timeStamp);
                // Only one birthday request is kept; an earlier one still running is cancelled.
                if (birthdayTask != null) {
                    birthdayTask.cancel(true);
                }
                birthdayTask = new BirthdayUpdateTask(
                        MyChildInfoActivity.this, handler);
                birthdayTask.execute(new Request().addChildParam("child",
                        child));
            } else {
                CachedToast.showToastResId(MyChildInfoActivity.this,
                        R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                return;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class starts with the content view
        // already in place.
        setContentView(R.layout.meet_activity_child_info);

        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_chat_create_child_information));
        birthdayCalendar = Calendar.getInstance();
        groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0L);
        // finish does not stop this method, so the rest of onCreate still runs with the bad id.
        if (groupId <= 0L) {
            finish();
        }
        childId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.child_id", 0);
        if (childId <= 0) {
            finish();
        }

        avatarView = (ImageView) findViewById(R.id.meet_setnew_headimg);
        nameView = (TextView) findViewById(R.id.meet_child_name);
        idView = (TextView) findViewById(R.id.meet_child_id);
        sexView = (TextView) findViewById(R.id.meet_child_new_sex);
        birthdayView = (TextView) findViewById(R.id.meet_child_time);

        avatarRow = (RelativeLayout) findViewById(R.id.meet_set_headlin);
        nicknameRow = (RelativeLayout) findViewById(R.id.meet_set_nickname);
        sexRow = (RelativeLayout) findViewById(R.id.meet_set_sex);
        birthdayRow = (RelativeLayout) findViewById(R.id.meet_child_set_birthday);
        // The name depends only on childId; the saved value is not read back.
        if (savedInstanceState != null
                && savedInstanceState.getString("child_avatar") != null) {
            avatarFileName = "temp_child_avater" + childId + ".png";
        } else {
            avatarFileName = "temp_child_avater" + childId + ".png";
        }
        // External cache under the login user's uid when external storage is mounted, otherwise
        // the app's private files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempAvatarFile = new File(FileUtils.getCacheDir(application.getLoginUser().getUid()),
                    avatarFileName);
        } else {
            tempAvatarFile = new File(getFilesDir(), avatarFileName);
        }

        bindClickListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadChildTask != null) {
            loadChildTask.cancel(true);
        }
        if (sexTask != null) {
            sexTask.cancel(true);
        }
        if (birthdayTask != null) {
            birthdayTask.cancel(true);
        }
        if (avatarTask != null) {
            avatarTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("child_avatar", avatarFileName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The temp file is rebuilt here too, so it matches this childId and the current storage
        // state.
        avatarFileName = "temp_child_avater" + childId + ".png";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempAvatarFile = new File(FileUtils.getCacheDir(application.getLoginUser().getUid()),
                    avatarFileName);
        } else {
            tempAvatarFile = new File(getFilesDir(), avatarFileName);
        }
        // Draws the DAO copy at once; LoadChildTask redraws if the server copy is saved.
        refreshChildView();
        if (loadChildTask != null) {
            loadChildTask.cancel(true);
            loadChildTask = null;
        }
        // The request needs the child's group gid, so the server fetch happens only when the DAO
        // already holds this child.
        if (child != null) {
            loadChildTask = new LoadChildTask(MyChildInfoActivity.this,
                    handler);
            loadChildTask.execute(new Request().addParam("child_id",
                    childId).addParam("family_id",child.getGroup().getGid()));

        }

    }

    /**
     * Reloads child from the DAO on every call, so the screen always reflects the latest saved
     * copy; a null child leaves the views unchanged.
     */
    private void refreshChildView() {
        child = application.getCoreClient().getChildDao().findChild(childId);
        if (child != null) {
            nameView.setText(child.getName());
            idView.setText(String.valueOf(childId));
            // Sex 1 shows the boy string, any other positive value the girl string, and 0 or less
            // the not-set string.
            if (child.getSex() > 0) {
                sexView.setText(child.getSex() == 1 ? getString(R.string.meet_chat_boy) : getString(R.string.meet_chat_girl));// 性别
            } else {
                sexView.setText(getString(R.string.meet_chat_child_nosetsex));
            }
            // The birthday is stored in seconds; 0 or less shows the not-set string.
            if(child.getBirhday()>0){
            	birthdayView.setText(CommonUtils.formatMillis(
            			child.getBirhday() * 1000, "yyyy-MM-dd"));
            }else{
            	birthdayView.setText(this.getString(R.string.meet_chat_child_nosetbirth));
            }
            ImageDisplayHelper.displaySampledUserHead(
                    this,
                    child.getAvatarUrl(application),
                    avatarView);
        }
    }

    private void bindClickListeners() {
        avatarRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAvatarDialog();
            }
        });
        // Name editing happens in ChildModifyActivity; the new name appears when onResume redraws
        // from the DAO.
        nicknameRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (child == null) {
                    return;
                }
                Intent intent = new IntentHelper.IntentBuilder(
                        MyChildInfoActivity.this,
                        ChildModifyActivity.class).withChildId(childId)
                        .build();
                startActivity(intent);
            }
        });
        sexRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (child == null) {
                    return;
                }
                // A plain Dialog holding a RadioGroup; it closes as soon as a choice is made.
                final Dialog dialog = new Dialog(MyChildInfoActivity.this);
                dialog.setTitle(getString(R.string.meet_chat_change_child_sex));
                dialog.setContentView(R.layout.meet_layout_sex_radio);
                RadioGroup group = (RadioGroup) dialog
                        .findViewById(R.id.sex);
                // Pre-checks the current sex; check is called before the listener is set, so this
                // does not send a request.
                if (child.getSex() == 1)
                    group.check(R.id.sex_man);
                else if (child.getSex() == 2)
                    group.check(R.id.sex_woman);

                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup,
                                                 int checkedId) {
                        // The id is read back from the group rather than taken from checkedId;
                        // both name the button just checked.
                        int radioId = radioGroup.getCheckedRadioButtonId();
                        if (NetUtils.isNetworkAvailable(MyChildInfoActivity.this)) {
                            if (sexTask != null) {
                                sexTask.cancel(true);
                            }
                            sexTask = new SexUpdateTask(MyChildInfoActivity.this);
                            // Only the two known buttons send a request; any other id leaves the
                            // child unchanged.
                            switch (radioId) {
                                case R.id.sex_man:
                                    child.setSex(1);
                                    sexTask.execute(new Request().addChildParam("child", child));
                                    break;
                                case R.id.sex_woman:
                                    child.setSex(2);
                                    sexTask.execute(new Request().addChildParam("child", child));
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            CachedToast.showToastResId(MyChildInfoActivity.this,
                                    R.string.meet_network_error, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // The dialog closes after any choice, whether a request was sent or the
                        // network was down.
                        if (!isFinishing() && dialog.isShowing())
                            dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    dialog.show();
                }

            }
        });

        birthdayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (child == null) {
                    return;
                }
                final Calendar calendar = Calendar.getInstance();
                // Allowed range runs from January 1 nine years before the current year up to
                // today; if the year is Y, the earliest choice is January 1 of Y-9.
                RangeDatePickerDialog dialog = new RangeDatePickerDialog(
                        MyChildInfoActivity.this, birthdayListener,
                        getString(R.string.meet_chat_child_choosebirth), calendar.get(
                        Calendar.YEAR) - 9, Calendar.JANUARY, 1,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
    }

    /**
     * The dialog is shown before its content view is set, so its window exists when setContentView
     * and setAttributes are called; it spans the full display width and sits at the bottom.
     */
    public void showAvatarDialog() {
        avatarDialog = new AlertDialog.Builder(this).create();
        avatarDialog.show();
        avatarDialogView = View.inflate(getApplicationContext(),
                R.layout.meet_layout_img_dialog, null);
        avatarDialog.getWindow().setContentView(avatarDialogView);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = avatarDialog.getWindow().getAttributes();
        p.width = display.getWidth();
        p.gravity = Gravity.BOTTOM;
        avatarDialog.getWindow().setAttributes(p);
        bindAvatarDialogButtons();

    }

    public void bindAvatarDialogButtons() {// 为头像对话框添加按钮单机事件
        TextView takePic = (TextView) avatarDialogView
                .findViewById(R.id.iv_userinfo_takepic);
        TextView choosePic = (TextView) avatarDialogView
                .findViewById(R.id.iv_userinfo_choosepic);
        TextView cancle = (TextView) avatarDialogView
                .findViewById(R.id.iv_userinfo_cancle);
        // Closes the dialog and starts the camera; the dismiss after takePhoto runs without the
        // isShowing check.
        takePic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isFinishing() && avatarDialog != null
                        && avatarDialog.isShowing())
                    avatarDialog.dismiss();
                takePhoto();
                avatarDialog.dismiss();
            }
        });
        choosePic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isFinishing() && avatarDialog != null
                        && avatarDialog.isShowing())
                    avatarDialog.dismiss();
                pickPhoto();
                avatarDialog.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing())
                    avatarDialog.dismiss();
            }
        });
    }

    /**
     * Request codes that onActivityResult uses to tell the three returning activities apart.
     */
    private static final int PICK_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 1;
    private static final int CROP_FROM_CAMERA = 3;

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // When external storage is mounted the camera writes straight into tempAvatarFile;
            // otherwise the output goes to the app's content provider URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Uri
                            .fromFile(tempAvatarFile) : Uri
                            .parse("content://com.lorvofen.wemeet.core.provider/"));
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            // No camera app available; ignore
        }
    }

    /**
     * The gallery returns a content URI, which onActivityResult copies into tempAvatarFile.
     */
    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_FROM_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        // Only RESULT_OK is handled; a cancelled or failed result is dropped, and super is called
        // only in the OK branch.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case PICK_FROM_FILE:
                        try {
                            // Copies the picked image into the temp file so CropImage works on a
                            // local path; an exception here is logged and skips cropping.
                            InputStream inputStream = getContentResolver()
                                    .openInputStream(imageReturnedIntent.getData());
                            FileOutputStream fileOutputStream = new FileOutputStream(
                                    tempAvatarFile);
                            copyStream(inputStream, fileOutputStream);
                            fileOutputStream.close();
                            inputStream.close();
                            cropImage();
                        } catch (Exception e) {
                            Log.e(getClass().getSimpleName(),
                                    "Error while creating temp file", e);
                        }

                        break;
                    // The camera has already written tempAvatarFile through EXTRA_OUTPUT, so the
                    // code goes straight to cropping.
                    case PICK_FROM_CAMERA:
                        cropImage();

                        break;
                    case CROP_FROM_CAMERA:
                        // child may still be null if the DAO had no copy at onResume, so it is
                        // looked up once more before the gid is read.
                        if (child == null) {
                            child = application.getCoreClient().getChildDao().findChild(childId);
                        }
                        if (child == null) {
                            break;
                        }
                        if (avatarTask != null) {
                            avatarTask.cancel(true);
                        }
                        avatarTask = new AvatarUploadTask(MyChildInfoActivity.this);
                        // owner is the child id and family_id is the child's group gid; the file
                        // itself is sent by path.
                        avatarTask.execute(new Request().addParam("avatar",
                                tempAvatarFile.getPath()).addParam("owner",
                                childId).addParam("type", "4").addParam("family_id",child.getGroup().getGid()));
                        break;
                }
                super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
                break;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, e.g. 2,500 bytes go as 1024, 1024 and 452;
     * neither stream is closed here.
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
     * CropImage overwrites the same temp file with a 1:1 crop and returns CROP_FROM_CAMERA.
     */
    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempAvatarFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, CROP_FROM_CAMERA);
    }

    /**
     * Fetches the child from the server and saves it, without showing a dialog when it starts.
     */
    private class LoadChildTask extends RequestDialogTask {

        public LoadChildTask(Context context, Handler handler) {
            super(context, handler);
            setShowOnStart(false);
        }

        @Override
        protected Response sendRequest(Request request) {
          int childId = request.getIntParam("child_id");
          long gid =  request.getLongParam("family_id");
            Child child = new ChildApi(MyChildInfoActivity.this)
                    .getChild(childId,gid);
            // A save failure turns the code into -9999, so the result below is false.
            if (child != null && child.getCode() == 0) {
                if (!application.getCoreClient().getChildDao().saveChild(child)) {
                    child.setCode(-9999);
                }
            }
            // result is true only when a child came back with code 0 and the DAO saved it.
            return new Response.Builder()
                    .getResponse()
                    .addParam("result",
                            child != null && child.getCode() == 0);
        }

        @Override
        protected void onResponse(Response response) {
            // Skips the redraw once the activity is finishing.
            if (response.getBooleanParam("result") && !isFinishing()) {
                refreshChildView();
            }
            super.onResponse(response);
        }
    }

    /**
     * Sends the whole child with its new sex through editChild; a dialog shows while it runs.
     */
    private class SexUpdateTask extends RequestDialogTask {

        public SexUpdateTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            Child child = request.getChildParam("child");
            Result result = new ChildApi(MyChildInfoActivity.this).editChild(
                    child, 2);
            // The child is saved twice; the second save decides whether -9999 is set.
            if (result != null && result.getCode() == 0) {
                application.getCoreClient().getChildDao().saveChild(child);
                if (!application.getCoreClient().getChildDao().saveChild(child)) {
                    result.setCode(-9999);
                }
            }
            return new Response.Builder().getResponse()
                    .addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            // super runs first, then a code of 0 redraws from the DAO; on failure the screen keeps
            // the old value while the in-memory child keeps the new one.
            super.onResponse(response);
            Result result = (Result) response.getObjectParam("result");
            if (result != null && result.getCode() == 0) {
                refreshChildView();
            }
        }
    }

    /**
     * Same flow as SexUpdateTask, but editChild is called with 3 and the child carries the new
     * birthday.
     */
    private class BirthdayUpdateTask extends RequestDialogTask {

        public BirthdayUpdateTask(Context context, Handler handler) {
            super(context, handler);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            Child child = request.getChildParam("child");
            Result result = new ChildApi(MyChildInfoActivity.this).editChild(
                    child, 3);
            // The child is written to the DAO only after a code of 0 from the server; a failed
            // local save replaces that code with -9999.
            if (result != null && result.getCode() == 0) {
                application.getCoreClient().getChildDao().saveChild(child);
                if (!application.getCoreClient().getChildDao().saveChild(child)) {
                    result.setCode(-9999);
                }
            }
            return new Response.Builder().getResponse()
                    .addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Result result = (Result) response.getObjectParam("result");
            // A null result or a nonzero code leaves the label showing the picked date without a
            // redraw.
            if (result != null && result.getCode() == 0) {
                refreshChildView();
            }
        }
    }

    /**
     * Uploads tempAvatarFile through MediaApi.changeAvatar and stores the returned file key as the
     * child's avatar.
     */
    private class AvatarUploadTask extends RequestDialogTask {

        public AvatarUploadTask(Context context) {
            super(context);
            // The dialog shows at start only if this window is active at that moment.
            setShowOnStart(MyChildInfoActivity.this.getWindow().isActive());
        }

        @Override
        protected Response sendRequest(Request request) {
            // owner, type and family_id are read as strings and sent as form fields next to the
            // file path.
            Map<String, String> params = new HashMap<String, String>();
            params.put("owner", request.getStringParam("owner"));
            params.put("type", request.getStringParam("type"));
            params.put("family_id",request.getStringParam("family_id"));
            MeetFile result = new MediaApi(MyChildInfoActivity.this)
                    .changeAvatar(request.getStringParam("avatar"), params);
            if (result != null && result.getCode() == 0) {
                application
                        .getCoreClient()
                        .getChildDao()
                        .updateAvatar(
                                Integer.valueOf(request.getStringParam("owner"))
                                        .intValue(), result.getFileKey());
            }
            return new Response.Builder().getResponse()
                    .addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            MeetFile result = (MeetFile) response.getObjectParam("result");
            if (result != null) {
                if (result != null && result.getCode() == 0) {
                    // The in-memory child takes the new key too, although refreshChildView then
                    // reloads the child from the DAO.
                    child.setAvatar(result.getFileKey());
                    refreshChildView();
                } else {
                    CachedToast.showToastText(
                            MyChildInfoActivity.this,
                            MyChildInfoActivity.this
                                    .getString(R.string.meet_upload_avater_error),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastText(MyChildInfoActivity.this, MyChildInfoActivity.this
                                .getString(R.string.meet_upload_avater_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
