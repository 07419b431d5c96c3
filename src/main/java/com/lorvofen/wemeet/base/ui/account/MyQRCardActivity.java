/*
 * Shows the logged-in user's QR card: the round avatar, display name, account id and a 200×200 QR
 * code that encodes the user's uid with type 1, drawn with the cached avatar image. On each resume
 * it reuses a PNG of the card cached under a per-user path if one exists; otherwise it builds the
 * code on a background task that also writes that PNG. A long press on the card or a tap on the
 * more icon opens a bottom dialog to save the card, open the scanner or cancel. Saving builds the
 * PNG first if it is missing, then copies it to a timestamped file and asks the media scanner to
 * index it. The activity and both tasks share qrBitmap and avatarFile, and onDestroy recycles
 * qrBitmap.
 */
package com.lorvofen.wemeet.base.ui.account;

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
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.entity.qrcode.Param;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.support.QRScanActivityCapture;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.google.zxing.WriterException;
import com.liuguangqiang.swipeback.SwipeBackLayout;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MyQRCardActivity extends AbstractActivity {
    private ImageView qrCardView;
    private ImageView myHeadView;
    private ImageView moreView;
    private TextView nameView;
    private TextView idView;
    private TextView loadingView;

    private QrCodeLoadTask avatarLoadTask;
    private SaveQrCodeTask saveTask;
    private Bitmap qrBitmap;
    private File avatarFile;
    private Dialog dialog;
    private View dialogView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_my_qrcard );
        super.onCreate(savedInstanceState);

        super.setTitleText(getString(R.string.meet_mine_qrcode));
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        qrCardView = (ImageView) this.findViewById(R.id.wowo_qrcard);
        myHeadView = (ImageView) this.findViewById(R.id.meet_qr_myhead);
        moreView = (ImageView) this.findViewById(R.id.wemeet_my_qrcard_more);
        nameView = (TextView) this.findViewById(R.id.meet_qr_name);
        idView = (TextView) this.findViewById(R.id.meet_qr_id);
        loadingView = (TextView) this.findViewById(R.id.wowo_qrcard_loading);
        // The cache path joins the cache directory, "/u", the uid, "/", the avatar value and
        // ".png". For example, uid 42 with avatar "abc" gives <cache>/u42/abc.png. Because the
        // avatar value is part of the name, a changed avatar points to a new file, so onResume
        // rebuilds the card instead of reusing the old one.
        avatarFile = new File(StorageUtils.getCacheDirectory(this) + "/u" + application.getLoginUser().getUid() + "/" + application.getLoginUser().getAvatar() +".png");
    }

    /**
     * Type SAVE_QR_DIALOG is the only type that inflates a view; any other type would reuse the
     * previous dialogView.
     */
    public void showBottomDialog(int type){
        // show() comes before setting the window content because AlertDialog installs its own
        // layout when it is first shown, which would replace content set any earlier.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();

        if(type==SAVE_QR_DIALOG){
            dialogView = View.inflate(getApplicationContext(), R.layout.meet_chat_layout_saveqr_dialog,null);
            bindDialogButtons();
        }
        dialog.getWindow().setContentView(dialogView);

        //set dialog width
        if(this!=null){
            // Stretching the window to the full display width and pinning it to the bottom makes
            // the dialog look like a bottom sheet.
            Display disp = this.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = disp.getWidth();    //set width to screen width
            lp.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(lp);
        }
    }

    private final static int SAVE_QR_DIALOG = 1;

    private void bindDialogButtons(){
        TextView saveQr = (TextView) dialogView.findViewById(R.id.wowo_dialog_save_qrcard);
        TextView qrCancel = (TextView) dialogView.findViewById(R.id.wowo_dialog_cancel);
        TextView scanQr = (TextView) dialogView.findViewById(R.id.wowo_scan_qrcard);

        saveQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier save task is cancelled before a new one is created and stored in
                // saveTask.
                if(saveTask != null) {
                    saveTask.cancel(true);
                }
                saveTask = new SaveQrCodeTask(MyQRCardActivity.this);
                // The login user travels in the request under "login_user", and sendRequest reads
                // it back under that key.
                Request request = new Request().addParam("login_user", application.getLoginUser());
                saveTask.execute(request);
                dialog.dismiss();
            }
        });

        scanQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyQRCardActivity.this, QRScanActivityCapture.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if the scanner is already in the task, the
                // activities above it are closed rather than a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        qrCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(true) stops onPostExecute from running, so no card is applied while the screen is
        // paused. The next onResume starts a new task if the cached file is still missing.
        if(avatarLoadTask != null) {
            avatarLoadTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes to the user's name or account id show up after
        // returning to this screen.
        this.refreshUserInfo();

        if(avatarFile.exists()) {
            Logger.logInfo("---> user qr avatar is exists:" + avatarFile.getAbsolutePath());
            loadingView.setVisibility(View.GONE);
            // The cached card is decoded at full size and shown directly. It is not stored in
            // qrBitmap, so onDestroy does not recycle it.
            Bitmap bitmap = decodeFile(avatarFile.getAbsolutePath());
            // setBackground exists from API 16 (Jelly Bean); older versions use
            // setBackgroundDrawable instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                qrCardView.setBackground(new BitmapDrawable(bitmap));
            }else{
                qrCardView.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }else {
            Logger.logInfo("---> load user qr avatar task");
            // Any previous load task is cancelled so that only the newest task's result reaches
            // the views.
            if (avatarLoadTask != null) {
                avatarLoadTask.cancel(true);
            }
            avatarLoadTask = new QrCodeLoadTask();
            avatarLoadTask.execute(application.getLoginUser());
        }
    }

    private void refreshUserInfo(){
        if(application.getLoginUser() != null) {
            ImageDisplayHelper.displaySampledUserHeadRound(this, application.getLoginUser().getOriginAvatarUrl(application), myHeadView);
            nameView.setText(User.getDisplayName(application.getLoginUser()));
            // The account line is shown only when the display username is non-null and non-empty.
            // Once hidden here, nothing in this method makes it visible again.
            if(application.getLoginUser().getUsernameDisplay()!=null && !application.getLoginUser().getUsernameDisplay().equals("")) {
                idView.setText(getString(R.string.meet_chat_my_qrcard_account, application.getLoginUser().getUsernameDisplay()));
            }else{
                idView.setVisibility(View.GONE);
            }
        }

        qrCardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MyQRCardActivity.this.showBottomDialog(SAVE_QR_DIALOG);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyQRCardActivity.this.showBottomDialog(SAVE_QR_DIALOG);
            }
        });
    }


    /**
     * Builds the card off the main thread in doInBackground, then applies it on the main thread in
     * onPostExecute.
     */
    private class QrCodeLoadTask extends AsyncTask<User, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(User... params) {
            return buildQrBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showQrBitmap(bitmap);
        }

        protected Bitmap buildQrBitmap(User... params) {
            Bitmap bitmap = null;
            try {
                // Looks up the local file of the avatar in the image loader's disk cache, keyed by
                // the avatar URL. The QR code is drawn with that image.
                String avatarPath = ImageLoader.getInstance().getDiskCache().get(params[0].getAvatarUrl(application)).getAbsolutePath();
                if(avatarPath != null && !avatarPath.equals("")) {
                    Param param = new Param();
                    // The payload carries the uid as its result with type 1, serialised through
                    // Param.toString().
                    param.setResult(String.valueOf(params[0].getUid()));
                    param.setType(1);
                    bitmap = ImageUtils.createQrCode(param.toString(), avatarPath, 200, 200, application.getQrCodeOption());
                }
            } catch (WriterException e) {
                e.printStackTrace();
            }

            if(bitmap != null) {
                // Writing the PNG means the next onResume takes the cached-file branch instead of
                // rebuilding.
                ImageUtils.saveAsPng(avatarFile, bitmap);
            }
            return bitmap;
        }

        protected void showQrBitmap(Bitmap bitmap){
            super.onPostExecute(bitmap);
            if(bitmap != null) {
                // The bitmap is kept in qrBitmap so that onDestroy can recycle it.
                qrBitmap = bitmap;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    qrCardView.setBackground(new BitmapDrawable(getResources(), bitmap));
                }else{
                    qrCardView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                }
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the path as a stream and lets BitmapFactory decode the whole image with no sampling. A
     * missing file is only logged.
     */
    public Bitmap decodeFile(String path) {
        FileInputStream streamIn = null;
        try {
            streamIn = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return BitmapFactory.decodeStream(streamIn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Recycling frees the pixel memory of the card that a task built. The isRecycled check
        // stops a second recycle.
        if(qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
    }

    /**
     * Saves the card to the image folder inside a RequestDialogTask. sendRequest runs in the
     * background, and onPostExecute passes its response to onResponse.
     */
    public class SaveQrCodeTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Response response) {
            onResponse(response);
        }

        public SaveQrCodeTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            Bitmap bitmap = null;
            // With the card file present the bitmap stays null, so onResponse leaves the
            // background as it is and only shows the toast.
            if (!MyQRCardActivity.this.avatarFile.exists()) {
                // Only this branch reads the user from the request; when the cached file exists,
                // the request parameter is unused.
                User user = (User) request.getObjectParam("login_user");
                try {
                    String avatarPath = ImageLoader.getInstance().getDiskCache().get(user.getAvatarUrl(MyQRCardActivity.this.application)).getAbsolutePath();
                    if(avatarPath != null && !avatarPath.equals("")) {
                        Param param = new Param();
                        param.setResult(String.valueOf(user.getUid()));
                        param.setType(1);
                        bitmap = ImageUtils.createQrCode(param.toString(), avatarPath, 200, 200, MyQRCardActivity.this.application.getQrCodeOption());
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                MyQRCardActivity.this.qrBitmap = bitmap;
                // The file path is rebuilt from the current login user with the same formula as
                // onCreate, so the save and later resumes agree on where the card is stored.
                MyQRCardActivity.this.avatarFile = new File(StorageUtils.getCacheDirectory(MyQRCardActivity.this) + "/u" + MyQRCardActivity.this.application.getLoginUser().getUid() + "/" + MyQRCardActivity.this.application.getLoginUser().getAvatar() +".png");
                if(bitmap != null) {
                    ImageUtils.saveAsPng(MyQRCardActivity.this.avatarFile, bitmap);
                }
            }

            File srcFile = MyQRCardActivity.this.avatarFile;
            boolean result = false;
            // The copy is named with the current time in milliseconds plus ".png", so each save
            // makes a new file instead of overwriting.
            File destFile = new File(FileUtils.getImageSaveDir() + System.currentTimeMillis() + ".png");
            if(srcFile != null) {
                try {
                    FileUtils.copyFile(srcFile, destFile);
                    // Asks the media scanner to index the copy so it appears in gallery apps. The
                    // mime type and callback are left null.
                    MediaScannerConnection.scanFile(MyQRCardActivity.this, new String[]{destFile.getAbsolutePath()}, null, null);
                    // result becomes true only when both the copy and the scan request complete
                    // without throwing. Any exception or error leaves it false.
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The response carries the outcome, the freshly built bitmap (null when the cached
            // file was reused) and the folder of the copy, which the success toast shows.
            return new Response.Builder().getResponse().addParam("result", result).addParam("bitmap", bitmap)
                        .addParam("save_path", destFile.getParent());
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // The background is replaced only when this save built a new bitmap. The toast reports
            // success or failure either way.
            if (response.getBooleanParam("result")) {
                Bitmap bitmap = (Bitmap) response.getObjectParam("bitmap");
                if(bitmap != null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        MyQRCardActivity.this.qrCardView.setBackground(new BitmapDrawable(MyQRCardActivity.this.getResources(), bitmap));
                    }else{
                        MyQRCardActivity.this.qrCardView.setBackgroundDrawable(new BitmapDrawable(MyQRCardActivity.this.getResources(), bitmap));
                    }
                    MyQRCardActivity.this.loadingView.setVisibility(View.GONE);
                }
                String path = response.getStringParam("save_path");
                CachedToast.showToastText(MyQRCardActivity.this, MyQRCardActivity.this.getString(R.string.meet_chat_person_qrcard_image_savesucceed,path), Toast.LENGTH_SHORT)
                        .show();
            }else {
                CachedToast.showToastText(MyQRCardActivity.this, MyQRCardActivity.this.getString(R.string.meet_chat_person_qrcard_image_savefailed), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
