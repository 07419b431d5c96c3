/*
 * Shows a group's details and lets its creator rename it or replace its avatar. onCreate reads the
 * group id and picks a temp image file. onStart loads the group and the user's membership from the
 * local DAO, and onResume fills the views from them, so the views rely on that lifecycle order.
 * The avatar flow is a chain of activity results: picking (code 1) copies the chosen image into
 * the temp file and the camera (code 2) writes into it. Both then open the crop screen (code 3),
 * and a cropped result starts an UploadAvatarTask that posts the file and stores the new file key.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.MediaApi;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.entity.net.MeetFile;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class GroupInfoActivity extends AbstractGroupActivity {

    private ImageView headImageView;
    private TextView idView, nameView, typeView, createTimeView, qrTipView,
            familyHeadLabel, familyNameLabel, groupIdTipView;
    private RelativeLayout avatarLayout, nicknameLayout, qrCardLayout;

    private ImageView avatarArrowView, nameArrowView;

    /**
     * Loaded in onStart and read by refreshInfo and by the avatar upload.
     */
    private Group group;
    /**
     * The logged-in user's membership in this group; its role decides whether editing is offered.
     */
    private Member member;
    /**
     * Pending avatar upload, cancelled when a new one starts and in onPause.
     */
    private UploadAvatarTask uploadTask;
    /**
     * Shared by every instance and built from the login user's uid; for example, uid 42 gives
     * "temp_group_avater42.png".
     */
    public static String avatarTempName;
    /**
     * One file reused for the picked, photographed and cropped image; its path is what gets
     * uploaded.
     */
    private File tempAvatarFile;
    private Dialog avatarDialog;
    /**
     * Inflated by showAvatarDialog and read by bindDialogActions, so the dialog must be shown
     * before its buttons are bound.
     */
    private View dialogView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_group_info);
        super.onCreate(savedInstanceState);

        familyHeadLabel = (TextView) findViewById(R.id.family_organize_head_text);
        familyNameLabel = (TextView) findViewById(R.id.family_organize_name);

        groupIdTipView = (TextView) findViewById(R.id.wowo_group_id_tip);
        qrTipView = (TextView) findViewById(R.id.wowo_group_qr_card_tip);

        headImageView = (ImageView) findViewById(R.id.wowo_group_headimg);
        nameView = (TextView) findViewById(R.id.wowo_group_name);
        typeView = (TextView) findViewById(R.id.wowo_group_type);
        idView = (TextView) findViewById(R.id.wowo_group_id);
        createTimeView = (TextView) findViewById(R.id.wowo_group_create_time);
        avatarLayout = (RelativeLayout) findViewById(R.id.wowo_set_group_avatar);
        nicknameLayout = (RelativeLayout) findViewById(R.id.wowo_set_group_nickname);
        qrCardLayout = (RelativeLayout) findViewById(R.id.wowo_set_group_qr_card);

        avatarArrowView = (ImageView) findViewById(R.id.wowo_arrow_avatar);
        nameArrowView = (ImageView) findViewById(R.id.wowo_arrow_name);

        // A missing extra gives 0, which counts as invalid along with negative ids.
        groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);

        if (groupId <= 0)
            finish();

        if (savedInstanceState != null && savedInstanceState.getString("tmp_photo_path") != null) {
            avatarTempName = "temp_group_avater" + application.getLoginUser().getUid() + ".png";
        } else {
            avatarTempName = "temp_group_avater" + application.getLoginUser().getUid() + ".png";
        }

        // With external storage mounted the file goes to the user's cache directory, and otherwise
        // to the app's internal files directory. takePhoto checks the same state to decide where
        // the camera writes.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempAvatarFile = new File(FileUtils.getCacheDir(application.getLoginUser().getUid()), avatarTempName);
        } else {
            tempAvatarFile = new File(getFilesDir(), avatarTempName);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded on every start so that changes made in the rename screen show up on return; a
        // missing group or membership closes the screen.
        group = application.getCoreClient().getGroupDao().getGroup(groupId);
        if (group == null) {
            finish();
        }

        member = application.getCoreClient().getGroupDao().getMember(application.getLoginUser().getUid(), groupId);
        if (member == null) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("group_avatar", avatarTempName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshInfo();
    }

    /**
     * Type 0 (family) gets a plain avatar and family wording throughout, and any other type gets a
     * rounded avatar and organization wording. The QR card opens for every member. Runs on each
     * resume and after a successful upload.
     */
    private void refreshInfo() {
        if (group != null) {
            if (group.getType() == 0) {
                AvatarDisplayHelper.displayUserHead(this, group.getAvatarUrl(application), headImageView);
            } else {
                AvatarDisplayHelper.displayRoundedUserHead(this, group.getAvatarUrl(application), headImageView);
            }

            idView.setText(String.valueOf(group.getGid()));
            nameView.setText(group.getName());
            createTimeView.setText(CommonUtils.formatDate(group.getAddTime()));
            qrTipView.setText(group.getType() == 0 ? R.string.meet_chat_family_qr_card : R.string.meet_chat_group_qr_card);
            typeView.setText(group.getType() == 0 ? R.string.meet_chat_group_type_family : R.string.meet_chat_group_type_organize);
            setTitleResource(group.getType() == 0 ?
                    R.string.meet_chat_group_family_info :
                    R.string.meet_chat_group_organize_info);
            familyHeadLabel.setText(group.getType() == 0 ? R.string.meet_chat_family_avater : R.string.meet_chat_organize_avater);
            familyNameLabel.setText(group.getType() == 0 ? R.string.meet_chat_family_name : R.string.meet_chat_organize_name);
            groupIdTipView.setText(group.getType() == 0 ? R.string.meet_chat_family_id : R.string.meet_chat_organize_id);
            setTitleColor(R.drawable.text_back_selector_green);
            setBackButtonIcon(R.drawable.back_selector_green);

            // Only the creator gets the arrows and the rename and avatar listeners; for other
            // members the arrows are hidden and no edit listener is set here.
            if (member.getRole() == Member.Role.MEMBER_ROLE_CREATOR) {
                avatarArrowView.setVisibility(View.VISIBLE);
                nameArrowView.setVisibility(View.VISIBLE);

                nicknameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new IntentHelper.IntentBuilder(GroupInfoActivity.this, GroupModifyNameActivity.class)
                                .withGroupId(groupId).withGroupType(group.getType())
                                .build();
                        startActivity(intent);
                    }
                });

                avatarLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAvatarDialog();
                    }
                });
            } else {
                avatarArrowView.setVisibility(View.INVISIBLE);
                nameArrowView.setVisibility(View.INVISIBLE);
            }

            qrCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new IntentHelper.IntentBuilder(GroupInfoActivity.this, GroupQRCardActivity.class)
                            .withGroupId(groupId)
                            .build();
                    startActivity(intent);
                }
            });
        }
    }

    public void showAvatarDialog() {
        // The dialog is shown first, and its window content is then replaced with the custom
        // layout.
        avatarDialog = new AlertDialog.Builder(this).create();
        avatarDialog.show();

        dialogView = View.inflate(getApplicationContext(), R.layout.meet_layout_img_dialog, null);
        avatarDialog.getWindow().setContentView(dialogView);

        Display d = this.getWindowManager().getDefaultDisplay();
        // Widens the dialog to the display width and anchors it at the bottom of the screen.
        WindowManager.LayoutParams p = avatarDialog.getWindow().getAttributes();
        p.width = d.getWidth();
        p.gravity = Gravity.BOTTOM;
        avatarDialog.getWindow().setAttributes(p);

        bindDialogActions();
    }

    public void bindDialogActions() {
        final TextView takepic = (TextView) dialogView.findViewById(R.id.iv_userinfo_takepic);
        final TextView choosepic = (TextView) dialogView.findViewById(R.id.iv_userinfo_choosepic);
        TextView cancel = (TextView) dialogView.findViewById(R.id.iv_userinfo_cancle);

        takepic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isFinishing()
                        && (avatarDialog != null && avatarDialog.isShowing())) {
                    avatarDialog.dismiss();
                }
                takePhoto();
                avatarDialog.dismiss();
            }
        });
        choosepic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isFinishing()
                        && (avatarDialog != null && avatarDialog.isShowing())) {
                    avatarDialog.dismiss();
                }
                pickPhoto();
                avatarDialog.dismiss();

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    avatarDialog.dismiss();
                }
            }
        });
    }

    /**
     * Asks a camera app to write the photo to tempAvatarFile when external storage is mounted, or
     * to the app's content provider URI otherwise; the result comes back with request code 2. If
     * no app handles the intent, the exception is caught and nothing happens.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {

            Uri uri = Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState()) ? Uri.fromFile(tempAvatarFile)
                    : Uri.parse("content://com.lorvofen.wemeet.core.provider/");

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void pickPhoto() {
        // Any image type may be picked; the result arrives with request code 1 and its URI in the
        // returned intent.
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so backing out of the camera, picker or crop
        // screen leaves the avatar unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        // Some pickers return no data or no URI; then nothing is copied or
                        // cropped.
                        if (data == null || data.getData() == null) {
                            return;
                        }

                        Uri currImageURI = data.getData();
                        // Copies the picked image into tempAvatarFile so the crop screen can work
                        // on a file path rather than a content URI. An error here is logged and
                        // cropping is skipped.
                        InputStream inputStream = getContentResolver().openInputStream(currImageURI);
                        OutputStream outStream = new FileOutputStream(tempAvatarFile);
                        copyStream(inputStream, outStream);
                        outStream.close();
                        inputStream.close();
                        cropAvatar();
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "Error while creating temp file", e);
                    }
                    break;
                // The camera wrote straight into tempAvatarFile, so it is cropped without copying.
                case 2:
                    cropAvatar();
                    break;
                case 3:
                    if (uploadTask != null) {
                        uploadTask.cancel(true);
                    }
                    uploadTask = new UploadAvatarTask(this);
                    // Uploads the cropped temp file with the group's id and type, which
                    // sendRequest turns into the owner and type fields.
                    uploadTask.execute(new Request().addParam("avatar", tempAvatarFile.getPath()).addParam("group_id", group.getGid()).addParam("group_type", group.getType()));
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at the end of the stream. Neither stream is
     * closed here, so the caller closes both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (uploadTask != null)
            uploadTask.cancel(true);
    }

    private class UploadAvatarTask extends RequestDialogTask {
        public UploadAvatarTask(Context context) {
            super(context);
            // The progress dialog is shown only when this activity's window is active, because the
            // task starts right as the crop screen returns.
            setShowOnStart(GroupInfoActivity.this.getWindow().isActive());
        }

        /**
         * The server type field is "2" for a family (group type 0) and "3" for any other type; for
         * example, an organization of type 1 sends "3". On code 0 the new file key is also written
         * to the local DAO, and the result is returned even when null.
         */
        @Override
        protected Response sendRequest(Request req) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("owner", req.getStringParam("group_id"));
            map.put("type", req.getIntParam("group_type") == 0 ? "2" : "3");

            MeetFile meetFile = new MediaApi(GroupInfoActivity.this).changeAvatar(req.getStringParam("avatar"), map);
            if (meetFile != null && meetFile.getCode() == 0) {
                application.getCoreClient().getGroupDao().updateAvatar(Integer.valueOf(req.getStringParam("group_id")), meetFile.getFileKey());
            }

            return new Response.Builder().getResponse().addParam("result", meetFile);
        }

        @Override
        protected void onResponse(Response resp) {
            super.onResponse(resp);

            // A null result or a non-zero code shows the same upload error. On success the file
            // key is stored on the in-memory group and the views are redrawn, so the new avatar
            // appears without reloading from the DAO.
            MeetFile meetFile = (MeetFile) resp.getObjectParam("result");
            if (meetFile != null) {
                if (meetFile.getCode() != 0) {
                    CachedToast.showToastText(GroupInfoActivity.this, getString(R.string.meet_upload_avater_error), Toast.LENGTH_SHORT).show();
                } else {
                    group.setAvatar(meetFile.getFileKey());
                    refreshInfo();
                }
            } else {
                CachedToast.showToastText(GroupInfoActivity.this, getString(R.string.meet_upload_avater_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the crop screen for a scaled square (1:1) crop of tempAvatarFile. Its result returns
     * with request code 3, and the upload then sends tempAvatarFile's path.
     */
    private void cropAvatar() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempAvatarFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        startActivityForResult(intent, 3);
    }

}
