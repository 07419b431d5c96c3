/*
 * Shows a group's QR card: on resume it fills in the name, id and avatar, then either decodes a
 * cached PNG of the card or starts a background task that builds the code from the group id, the
 * group type and the disk-cached avatar, and writes it to that file. A long press on the card or a
 * tap on the more button opens a bottom dialog whose actions save a copy of the card to the
 * message directory, open the scanner, or close the dialog. Callbacks and both tasks share the
 * cached file path, the last generated bitmap and the task references, and the bitmap is recycled
 * on destroy.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.entity.qrcode.Param;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.support.QRScanActivityCapture;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 群二维码名片
 */
public class GroupQRCardActivity extends AbstractActivity {

    private ImageView moreButton;
    private ImageView qrCardImage;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView accountText;
    private TextView loadingText;
    private TextView tipText;

    /**
     * Read from the intent extra and 0 when the extra is absent, in which case no group lookup
     * happens and the activity finishes.
     */
    private long groupId = 0;
    private Group group;
    private GenerateQrTask generateTask;
    private Bitmap qrBitmap;
    /**
     * Cached card location, built as cache dir + "/g" + groupId + "/" + avatar + ".png"; for
     * groupId 42 and avatar "abc" that is <cache>/g42/abc.png. Because the avatar is part of the
     * path, a changed avatar points to a file that does not exist yet, so the card is regenerated.
     */
    private File qrFile;
    private SaveQrCardTask saveTask;
    private Dialog dialog;
    private View dialogView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_chat_activity_group_qr_card);
        super.onCreate(savedInstanceState);
        groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
        moreButton = (ImageView) findViewById(R.id.wemeet_group_qrcard_more);
        qrCardImage = (ImageView) findViewById(R.id.wowo_group_qrcard);
        avatarImage = (ImageView) findViewById(R.id.wemeet_group_avater);
        nameText = (TextView) findViewById(R.id.wemeet_group_name);
        accountText = (TextView) findViewById(R.id.wemeet_group_account);
        loadingText = (TextView) findViewById(R.id.wowo_qrcard_loading);
        tipText = (TextView) findViewById(R.id.meet_group_qr_card_tip);
        if(groupId > 0){
            group = application.getCoreClient().getGroupDao().getGroup(groupId);
        }
        // Finishing inside onCreate skips onStart and onResume, so onResume never runs without a
        // group and a qrFile.
        if (group == null) {
            finish();
            return;
        }
        qrFile = new File(StorageUtils.getCacheDirectory(this) + "/g" + groupId + "/" + group.getAvatar() + ".png");
    }

    /**
     * 显示对话框
     */
    public void showQrDialog(int type){
        // The window's content view is replaced only after show(), because show() installs the
        // AlertDialog's own layout first.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        // Only type 1 inflates and wires a new view; any other type reuses whatever dialogView was
        // set before.
        if(type == 1){
            dialogView = View.inflate(getApplicationContext(),R.layout.meet_chat_layout_saveqr_dialog,null);
            bindDialogButtons();
        }
        dialog.getWindow().setContentView(dialogView);
        if(this != null){
            // Stretches the dialog to the full display width and pins it to the bottom, so it
            // appears as a bottom sheet.
            Display d = this.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.width = d.getWidth();
            p.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(p);
        }
    }

    private void bindDialogButtons() {
        TextView dialog_save = (TextView) dialogView.findViewById(R.id.wowo_dialog_save_qrcard);
        TextView dialog_cancel = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);
        TextView dialog_scan = (TextView) dialogView.findViewById(R.id.wowo_scan_qrcard);
        dialog_save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancels a save that is still running before starting a new one, so only the
                // latest request reports a result; the group travels inside the Request.
                if(saveTask != null){
                    saveTask.cancel(true);
                }
                saveTask = new SaveQrCardTask(GroupQRCardActivity.this);
                saveTask.execute(new Request[]{new Request().addParam("group", group)});
                dialog.dismiss();
            }
        });
        dialog_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GroupQRCardActivity.this, QRScanActivityCapture.class);
                // CLEAR_TOP reuses an existing scanner activity in the back stack rather than
                // stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Generation stops while paused; onResume starts it again if the PNG still has not been
        // written. The save task is not cancelled here.
        if (generateTask != null) {
            generateTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUi();
        // A card written earlier is decoded straight from disk, which skips the QR encoding
        // entirely.
        if (qrFile.exists()) {
            loadingText.setVisibility(View.GONE);
            Bitmap qrCardBitmap = decodeBitmap(qrFile.getAbsolutePath());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                // 设置背景级别API
                qrCardImage.setBackground(new BitmapDrawable(qrCardBitmap));
            }else{
                // 设置背景级别API
                qrCardImage.setBackgroundDrawable(new BitmapDrawable(qrCardBitmap));
            }
        } else {
            // Any earlier generation is cancelled before a new one starts, so two tasks never
            // write the same file at once.
            if(generateTask != null){
                generateTask.cancel(true);
            }
            generateTask = new GenerateQrTask();
            generateTask.execute(group);
        }
    }

    private void refreshUi(){
        if(group != null){
            nameText.setText(group.getGroup_name());
            accountText.setText(String.valueOf(groupId));
        }
        // Type 0 uses the plain avatar style and the family tip and title strings; every other
        // type uses the non-round avatar and the group strings.
        if(group.getType() == 0){
            ImageDisplayHelper.displayUserHeadPlain(this, group.getAvatarUrl(application),avatarImage);
        }else{
            ImageDisplayHelper.displayUserHeadNoRound(this, group.getAvatarUrl(application),avatarImage);
        }
        tipText.setText(group.getType() == 0 ? R.string.meet_chat_family_qrcard_tip : R.string.meet_chat_group_qrcard_tip);
        super.setTitleResource(group.getType() == 0 ? R.string.meet_chat_family_qrcard_title :  R.string.meet_chat_group_qrcard_title);
        qrCardImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showQrDialog(1);
                // Returning false leaves the long click unconsumed, so other handling of the touch
                // still goes ahead.
                return false;
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrDialog(1);
            }
        });
    }

    /**
     * Opens a stream on the given path and decodes it with BitmapFactory; a missing file is only
     * logged.
     */
    public Bitmap decodeBitmap(String path){
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return BitmapFactory.decodeStream(fileInputStream);
    }

    /**
     * 生成二维码的异步线程任务
     */
    private class GenerateQrTask extends AsyncTask<Group,Object,Bitmap>{

        @Override
        protected Bitmap doInBackground(Group... groups) {
            return generateQrBitmap(groups);
        }

        @Override
        protected void onPostExecute(Bitmap qrCode) {
            showBitmap(qrCode);
        }

        /**
         * Looks up the avatar's file in the ImageLoader disk cache, builds a Param holding the
         * group id as result, type 2 and the group type, and encodes its string form as a 200x200
         * QR code with the avatar embedded. A WriterException is logged and leaves the result
         * null.
         */
        protected Bitmap generateQrBitmap(Group... params){
            Bitmap bitmap = null;
            try {
                // Runs on the background thread, so the disk-cache lookup and encoding never block
                // the UI.
                String avaterPath = ImageLoader.getInstance().getDiskCache().get(group.getAvatarUrl(application)).getAbsolutePath();
                if(avaterPath != null && !avaterPath.equals("")){
                    Param param = new Param();
                    param.setResult(String.valueOf(params[0].getGroup_id()));
                    param.setType(2);
                    param.setGtype(group.getType());
                    if (!"".equals(avaterPath) && avaterPath.length()>0) {
                        bitmap = ImageUtils.createQrCode(param.toString(), avaterPath, 200, 200, application.getQrCodeOption());
                    }
                }
            } catch (WriterException e) {
                e.printStackTrace();
            }
            // Only a successful bitmap is written, so after a failure no file exists and the next
            // resume tries again.
            if (bitmap != null){
                ImageUtils.saveAsPng(qrFile, bitmap);
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread through onPostExecute and keeps the bitmap in qrBitmap so
         * onDestroy can recycle it; a null bitmap leaves the loading text on screen.
         */
        protected void showBitmap(Bitmap bitmap){
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                qrBitmap = bitmap;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    //设置背景级别API
                    qrCardImage.setBackground(new BitmapDrawable(getResources(),bitmap));
                }else{
                    //设置背景级别API
                    qrCardImage.setBackgroundDrawable(new BitmapDrawable(getResources(),bitmap));
                }
                loadingText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves a copy of the card to the message directory, building the card first when the cached
     * PNG is missing, and reports the outcome with a toast.
     */
    public class SaveQrCardTask extends RequestDialogTask {
        @Override
        protected Response sendRequest(Request request) {
            Bitmap bitmap = null;
            // Regenerates the card the same way as GenerateQrTask when no cached PNG exists, so
            // saving works even if generation never finished.
            if (!qrFile.exists()) {
                Group group = (Group) request.getObjectParam("group");
                try {
                    String avaterPath = ImageLoader.getInstance().getDiskCache().get(group.getAvatarUrl(application)).getAbsolutePath();
                    if(avaterPath != null && !avaterPath.equals("")){
                        Param param = new Param();
                        param.setResult(String.valueOf(groupId));
                        param.setType(2);
                        param.setGtype(group.getType());
                        bitmap = ImageUtils.createQrCode(param.toString(),avaterPath,200,200,application.getQrCodeOption());
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                qrBitmap = bitmap;
                // Rebuilt with the same formula as in onCreate, so later resumes find the file
                // written here.
                qrFile = new File(StorageUtils.getCacheDirectory(GroupQRCardActivity.this) + "/g" + groupId + "/" + group.getAvatar() + ".png");
                if (bitmap != null){
                    ImageUtils.saveAsPng(qrFile,bitmap);
                }
            }
            File qrCardFile = qrFile;
            // The destination is named by the current time in milliseconds, so repeated saves
            // produce separate files instead of overwriting one another.
            File saveQrCardFile = new File(FileUtils.getMsgDir() + System.currentTimeMillis() + ".png");
            boolean result = false;
            if (qrCardFile != null) {
                try {
                    FileUtils.copyFile(qrCardFile, saveQrCardFile);
                    // Asks the media scanner to index the copy so it shows up in gallery apps.
                    MediaScannerConnection.scanFile(GroupQRCardActivity.this, new String[]{saveQrCardFile.getAbsolutePath()}, null, null);
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The bitmap is null whenever the cached file already existed, and save_path holds the
            // destination's parent directory for the toast.
            return new Response.Builder().getResponse().addParam("result", result).addParam("bitmap", bitmap).addParam("save_path",saveQrCardFile.getParent());
        }
        @Override
        protected void onPostExecute(Object result) {
            // Forwards the background result to onResponse on the UI thread.
            onResponse((Response) result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // On success, the card is redrawn only if it was regenerated during the save; the
            // toast then shows the directory it was copied to.
            if(response.getBooleanParam("result")){
                Bitmap bitmap = (Bitmap) response.getObjectParam("bitmap");
                if(bitmap != null){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        //设置背景级别API
                        qrCardImage.setBackground(new BitmapDrawable(getResources(),bitmap));
                    }else{
                        //设置背景级别API
                        qrCardImage.setBackgroundDrawable(new BitmapDrawable(getResources(),bitmap));
                    }
                    loadingText.setVisibility(View.GONE);
                }
                String savePath = response.getStringParam("save_path");
                CachedToast.showToastText(GroupQRCardActivity.this,getString(R.string.meet_chat_group_qrcard_image_savesucceed,savePath),Toast.LENGTH_SHORT).show();
            }else{
                CachedToast.showToastText(GroupQRCardActivity.this,getString(R.string.meet_chat_group_qrcard_image_savefailed),Toast.LENGTH_SHORT).show();
            }
        }

        public SaveQrCardTask(Context context) {
            super(context);
            setShowOnStart(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the pixel memory of the generated card once the activity is gone.
        if(qrBitmap != null && !qrBitmap.isRecycled()){
            qrBitmap.recycle();
        }
    }
}
