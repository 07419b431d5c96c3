/*
 * Shows and edits a child's profile within a group: name, sex, birthday and avatar. refreshChild
 * fills the views from the local child DAO, and onResume then starts a ChildInfoLoadTask with the
 * child and family ids. Each row's listener is given this activity. The avatar flow runs from
 * showAvatarDialog to camera or gallery, then to CropImage, and onActivityResult uploads the
 * cropped file with an AvatarUploadTask. onPause cancels all four background tasks. The temporary
 * avatar file is rebuilt in onCreate and onResume from the child id and the storage state.
 */
package com.lorvofen.wemeet.controller.meet;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.meet.Child;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.utils.StorageUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class MyChildInfoActivity extends AbstractGroupActivity {
  private RelativeLayout avatarLayout;
  private RelativeLayout nameLayout;
  private RelativeLayout sexLayout;
  private RelativeLayout birthdayLayout;
  TextView birthdayText;
  private TextView nameText;
  private TextView idText;
  private TextView sexText;
  private ImageView avatarView;
  Child child;
  Dialog avatarDialog;
  int childId;
    ChildNameSaveTask nameSaveTask;
  ChildSexSaveTask sexSaveTask;
  private ChildInfoLoadTask loadTask;
  private AvatarUploadTask avatarUploadTask;
  /**
   * Static and public, so every instance shares it; onCreate and onResume overwrite it with
   * temp_child_avater plus the child id plus .png.
   */
  public static String avatarFileName;
  private File avatarFile;
  private View dialogView;
    protected Calendar calendar;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to the main looper; onResume hands it to ChildInfoLoadTask.
     */
    Handler handler22 = new Handler();
    DatePickerDialog.OnDateSetListener dateSetListener = new BirthdayDateSetListener(this);


    final void refreshChild() {
    // Re-reads the child from the local DAO on each call; a null result leaves every view
    // unchanged.
    this.child = application.getDataManager().getChildDao().getChild(this.childId);
    if (this.child != null) {
      this.nameText.setText(this.child.getName());
      this.idText.setText(String.valueOf(this.childId));
      // Sex 1 shows boy, any other positive value shows girl, and 0 or less shows the not-set
      // text.
      if (this.child.getSex() > 0) {
        TextView localTextView = this.sexText;
        int i = this.child.getSex();
        String str;
        if (i == 1)
          str = getString(R.string.meet_boy);
        else
        {  str = getString(R.string.meet_girl);}
        localTextView.setText(str);
      } else {
        this.sexText.setText(getString(R.string.meet_child_nosetsex));
      }
      // The stored birthday is in seconds, so it is multiplied by 1000 before formatting; for
      // example, 1000000000 becomes 1000000000000 ms. A value of 0 or less means not set.
      if (this.child.getBirhday() <= 0L)
        this.birthdayText.setText(getString(R.string.meet_child_nosetbirth));
      else
        this.birthdayText.setText(DateUtils.format(1000L * this.child.getBirhday(), "yyyy-MM-dd"));
      ImageLoader.loadAvatar(this, this.child.getAvatarUrl(application), this.avatarView);
    }
  }

  private void bindClickListeners() {
    this.avatarLayout.setOnClickListener(new ChildAvatarClickListener(this));
    nameLayout.setOnClickListener(new ChildNameClickListener(this));
    sexLayout.setOnClickListener(new ChildSexClickListener(this));
    birthdayLayout.setOnClickListener(new ChildBirthdayClickListener(this));
  }

  /**
   * Reads 1 KB chunks until read returns -1 and writes only the i bytes each read filled. Neither
   * stream is closed here, so the caller must close both.
   */
  public static void copyStream(InputStream paramInputStream, OutputStream paramOutputStream)
    throws IOException {
    byte[] arrayOfByte = new byte[1024];
    while (true)
    {
      int i = paramInputStream.read(arrayOfByte);
      if (i == -1)
        break;
      paramOutputStream.write(arrayOfByte, 0, i);
    }
  }

  /**
   * With external storage mounted, the camera writes straight into avatarFile; otherwise it is
   * pointed at the app's content provider URI. Request code 2 brings the result back, and an
   * ActivityNotFoundException leaves the screen as it is.
   */
  final void takePhoto() {
    Intent localIntent = new Intent("android.media.action.IMAGE_CAPTURE");
    Uri localUri;
      try {
      String str = Environment.getExternalStorageState();
      if ("mounted".equals(str))
        localUri = Uri.fromFile(this.avatarFile);
      else
          localUri = Uri.parse("content://com.lorvofen.wemeet.core.provider/");
      localIntent.putExtra("output", localUri);
      localIntent.putExtra("return-data", true);
      startActivityForResult(localIntent, 2);
    }
    catch (ActivityNotFoundException localActivityNotFoundException)
    { }
  }

  /**
   * Request code 1: onActivityResult copies the chosen image into avatarFile before cropping.
   */
  final void pickPhoto() {
    Intent localIntent = new Intent("android.intent.action.PICK");
    localIntent.setType("image/*");
    startActivityForResult(localIntent, 1);
  }

  /**
   * Request code 3: CropImage gets avatarFile's path, scaling and a 1:1 aspect ratio, and its
   * result starts the upload.
   */
  private void cropAvatar() {
    Intent localIntent = new Intent(this, CropImage.class);
    localIntent.putExtra("image-path", this.avatarFile.getPath());
    localIntent.putExtra("scale", true);
    localIntent.putExtra("aspectX", 1);
    localIntent.putExtra("aspectY", 1);
    startActivityForResult(localIntent, 3);
  }

  /**
   * The dialog is shown first, then its window content is replaced with layout_headimg_dialog and
   * widened to the display width. bindDialogButtons then wires the buttons inside dialogView.
   */
  public void showAvatarDialog() {
      avatarDialog = new AlertDialog.Builder(this).create();
      avatarDialog.show();
      dialogView = View.inflate(getApplicationContext(), R.layout.layout_headimg_dialog, null);
      avatarDialog.getWindow().setContentView(dialogView);
      WindowManager localWindowManager = getWindowManager();
      Display localDisplay = localWindowManager.getDefaultDisplay();
      WindowManager.LayoutParams localLayoutParams = avatarDialog.getWindow().getAttributes();
      int i = localDisplay.getWidth();
      localLayoutParams.width = i;
      avatarDialog.getWindow().setAttributes(localLayoutParams);
      bindDialogButtons();
  }

  /**
   * Depends on dialogView, which only showAvatarDialog assigns, so it must run after that
   * inflation.
   */
  public void bindDialogButtons() {

      TextView takePicButton = (TextView) dialogView.findViewById(R.id.iv_userinfo_takepic);
      TextView choosePicButton = (TextView) dialogView.findViewById(R.id.iv_userinfo_choosepic);
      TextView cancelButton = (TextView) dialogView.findViewById(R.id.iv_userinfo_cancle);


      takePicButton.setOnClickListener(new TakePhotoClickListener(this));
      choosePicButton.setOnClickListener(new PickPhotoClickListener(this));
      cancelButton.setOnClickListener(new CancelAvatarDialogClickListener(this));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent localIntent) {
    // -1 is Activity.RESULT_OK; any other result does nothing, not even the call to super.
    if (resultCode == -1)
    {
      switch (requestCode)
      {
        // Gallery pick: the content URI is copied into avatarFile so the cropper gets a file path.
        // Any failure is logged and no crop starts.
        case 1:
          try {
            InputStream localInputStream = getContentResolver().openInputStream(localIntent.getData());
            FileOutputStream localFileOutputStream = new FileOutputStream(this.avatarFile);
            copyStream(localInputStream, localFileOutputStream);
            localFileOutputStream.close();
            localInputStream.close();
            cropAvatar();
          }
          catch (Exception localException)
          {
            Log.e(getClass().getSimpleName(), "Error while creating temp file", localException);
          }
          break;
        // Camera: the photo was written to avatarFile through the output extra, so it goes
        // straight to cropping.
        case 2:
          cropAvatar();
          break;
        // Crop done: any earlier upload is cancelled, and avatarFile is sent with the child as
        // owner, type "4" and the child's family id.
        case 3:
            if (avatarUploadTask != null) {
                avatarUploadTask.cancel(true);
            }

          avatarUploadTask = new AvatarUploadTask(this, this);

            avatarUploadTask.execute(new Request().addParam("avatar", this.avatarFile.getPath()).addParam("owner", this.childId).addParam("type", "4").addParam("family_id", this.child.getGroup().getGid()));
          break;
        default:
          break;
      }

      super.onActivityResult(requestCode, resultCode, localIntent);
    }
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
      setContentView(R.layout.activity_child_info);
      super.onCreate(paramBundle);
      setTitleText(getString(R.string.meet_create_child_information));
      this.calendar = Calendar.getInstance();

      groupId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);

      // A non-positive group or child id closes the screen; finish() does not stop the rest of
      // onCreate.
      if (groupId <= 0)
          finish();
      childId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.child_id", 0);
      if (childId <= 0)
          finish();
      avatarView = ((ImageView)findViewById(R.id.meet_setnew_headimg));
      nameText = ((TextView) findViewById(R.id.meet_child_name));
      idText = ((TextView) findViewById(R.id.meet_child_id));
      sexText = ((TextView) findViewById(R.id.meet_child_new_sex));
      birthdayText = ((TextView) findViewById(R.id.meet_child_time));

      avatarLayout = ((RelativeLayout)findViewById(R.id.meet_set_headlin));
      nameLayout = ((RelativeLayout)findViewById(R.id.meet_set_nickname));
      sexLayout = ((RelativeLayout)findViewById(R.id.meet_set_sex));
      birthdayLayout = ((RelativeLayout)findViewById(R.id.meet_child_set_birthday));
      // Both branches build the same name, so a saved bundle value does not change the file that
      // is used.
      if ((paramBundle != null) && (paramBundle.getString("child_avatar") != null))
          avatarFileName = "temp_child_avater" + childId + ".png";
      else
          avatarFileName = "temp_child_avater" + childId + ".png";

      // With external storage mounted, the temp file goes in the current user's StorageUtils
      // directory; otherwise it goes in the app's internal files directory.
      if ("mounted".equals(Environment.getExternalStorageState()))
          avatarFile = new File(StorageUtils.getUserDir(application.getCurrentUser().getUid()), avatarFileName);
      else
          avatarFile = new File(getFilesDir(), avatarFileName);
      bindClickListeners();
  }

  @Override
  protected void onPause()
  {
      super.onPause();

      if (loadTask != null)
          loadTask.cancel(true);

      if (sexSaveTask != null)
          sexSaveTask.cancel(true);

      if (nameSaveTask != null)
          nameSaveTask.cancel(true);

      if (avatarUploadTask != null)
          avatarUploadTask.cancel(true);
  }

  @Override
  protected void onResume()
  {
      super.onResume();
      // Rebuilt on each resume, since the storage state may have changed since onCreate and the
      // static name is shared across instances.
      avatarFileName = "temp_child_avater" + childId + ".png";

      if ("mounted".equals(Environment.getExternalStorageState()))
          avatarFile = new File(StorageUtils.getUserDir(application.getCurrentUser().getUid()), avatarFileName);
      else
          avatarFile = new File(getFilesDir(), avatarFileName);

      refreshChild();
      // Any earlier load is cancelled and dropped so only one runs. A new one starts only when a
      // local child record exists, because the request needs its family id.
      if (loadTask != null) {
          loadTask.cancel(true);
          loadTask = null;
      }

      if (child != null)
      {
          loadTask = new ChildInfoLoadTask(this, this, handler22);
          loadTask.execute(new Request().addParam("child_id", this.childId).addParam("family_id", this.child.getGroup().getGid()));
      }
  }

  @Override
  protected void onSaveInstanceState(Bundle paramBundle)
  {
      // Saved under child_avatar; onCreate checks for it but builds the same file name either way.
      paramBundle.putString("child_avatar", avatarFileName);
      super.onSaveInstanceState(paramBundle);
  }
}
