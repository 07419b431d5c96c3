/*
 * Runs a camera screen for burn-after-reading messages: a photo captured by MeetCameraController
 * is shown in ScrawlView for drawing, then either saved to the public images folder or sent to the
 * friend whose id came in the intent, while a recorded video path is handed to
 * ChatScrawlVideoActivity. The core message service is bound in onResume and unbound in onPause,
 * and coreClient is only set once the connection callback runs, so sending depends on that
 * callback. A send goes onSend, then SendPhotoTask, whose onResponse schedules sendPhotos and
 * opens ChatActivity; burnTime carries the chosen seconds from onSend to the final
 * sendBurnPhotoMessage call.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.camera.view.MeetCameraController;
import com.lorvofen.wemeet.base.scrawl.BottomView;
import com.lorvofen.wemeet.base.scrawl.ScrawlView;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.io.File;
import java.io.FileOutputStream;

public class ChatBurnCameraActivity extends AbstractActivity  implements BottomView.BottomListener{

    /**
     * Built in code rather than found in the layout; this activity forwards its onResume, onPause
     * and onDestroy to it.
     */
    private MeetCameraController cameraView;
    public ScrawlView scrawlView;
    private ImageView closeButton;

    public BottomView bottomView;
    private long friendId;
    /**
     * JPEG name that sends write to; it starts as a timestamped temp name and saveBitmap replaces
     * it.
     */
    public String photoFileName;

    public String feedId;
    private RelativeLayout headerBar;
    private RelativeLayout bottomBar;
    /**
     * Burn duration in seconds from the last onSend, read later by sendPhotosToChat.
     */
    private int burnTime;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_camera);

        cameraView = new MeetCameraController(this);
        scrawlView = (ScrawlView) findViewById(R.id.scrawl_view);
        feedId=getIntent().getStringExtra("com.lorvofen.wemeet.extra.view.feed_id");
        bottomView=(BottomView)findViewById(R.id.bottomView);
        bottomView.setListener(this);
        bottomView.setVideoMode(true);

        // Only prepares the intent and connection; the binding itself happens in onResume.
        setupCoreService();
        bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        headerBar = (RelativeLayout) findViewById(R.id.camera_header_bar);
        closeButton = (ImageView) findViewById(R.id.meet_chat_camera_close);
        // Falls back to 0 when the intent has no friend id, and that 0 is then used both as the
        // recipient and as the chat to open.
        friendId=getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
        // The millisecond timestamp keeps names apart between captures, giving "temp_camera_" plus
        // the current time count plus ".jpg".
        photoFileName = "temp_camera_"+ System.currentTimeMillis() + ".jpg";
        setupListeners();
    }

    private void setupListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                finish();
            }
        });
        // Hides the close button while the capture control is held and restores it on release.
        cameraView.setPhotoListener(new MeetCameraController.ControlListener() {
            @Override
            public void onCaptureDown(View v) {
                closeButton.setVisibility(View.GONE);
            }

            @Override
            public void onCaptureUp(View v) {
                closeButton.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAlbumClicked() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // The album screen gets the same friend id, so a photo picked there goes to the
                // same chat.
                Intent intentAlbum = new IntentHelper.IntentBuilder(ChatBurnCameraActivity.this, ChatBurnAlbumChooseOneActivity.class)
                .withFriendInfoId(friendId)
                .build();
                startActivity(intentAlbum);
            }
        });
        cameraView.setResultListener(new MeetCameraController.ResultListener() {
            @Override
            public void onBitmapReady(final Bitmap bitmap) {
                // Views may only be changed on the UI thread, so the switch to editing mode is
                // posted through runOnUiThread whichever thread delivers the bitmap.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrawlView.setSourceBitmap(bitmap);
                        scrawlView.loadBackground();
                        scrawlView.setVisibility(View.VISIBLE);
                        bottomView.setVisibility(View.VISIBLE);
                        // Preview stops while the photo is edited, and both camera bars are hidden
                        // so only the scrawl and its BottomView remain.
                        cameraView.setPreviewActive(false);
                        bottomBar.setVisibility(View.GONE);
                        headerBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onPathReady(String videoPath) {
                // Videos skip the scrawl step here and are edited in a separate activity, which
                // also receives the friend id.
                Intent intent=new IntentHelper.IntentBuilder(ChatBurnCameraActivity.this,ChatScrawlVideoActivity.class)
                        .withBurnVideoPath(videoPath)
                        .withFriendInfoId(friendId)
                        .build();
                startActivity(intent);
            }
        });
        scrawlView.setListener(new ScrawlView.ScrawlListener(){

            @Override
            public void onSlide(int index, int count) {

            }
            @Override
            public void onIndexChanged(int index) {

            }

            @Override
            public void onTouchStart() {

            }

            @Override
            public void onFlip(boolean isNext, int index) {

            }

            @Override
            public void onClose() {
                // Closing the scrawl returns to the camera instead of finishing the activity.
                showCameraPreview();
            }

        });
    }

    /**
     * Clears drawings and restores the camera bars; called from both the scrawl close callback and
     * the back key.
     */
    public void showCameraPreview(){
        scrawlView.resetAll();
        scrawlView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        headerBar.setVisibility(View.VISIBLE);
    }
    private RosterAdapter coreClient;
    private Intent chatServiceIntent;
    private ServiceConnection chatServiceConnection;
    /**
     * coreClient stays null until onServiceConnected runs, and onServiceDisconnected leaves the
     * last adapter in place.
     */
    protected void setupCoreService() {

        //create the intent to start the local service
        chatServiceIntent = new Intent(this, WeMeetCoreService.class);
        chatServiceIntent.setAction("com.lorvofen.wemeet.service.msg");

        //create a new connection object for the local service
        chatServiceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder service) {

                // Wraps the AIDL binder in RosterAdapter; this is the object sendPhotosToChat
                // checks for null and online state.
                coreClient=new RosterAdapter(MessageService.Stub.asInterface(service));
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };

    }

    protected void unbindCoreService(){
        // unbindService throws IllegalArgumentException when this connection is not currently
        // bound; that case is swallowed so onPause does not fail.
        try {
            unbindService(chatServiceConnection);
        } catch (IllegalArgumentException e) {
        }
    }

    protected void bindCoreService(){
        bindService(chatServiceIntent, chatServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onResume(){
        super.onResume();
        cameraView.onResume();
        bindCoreService();
    }

    @Override
    public void onPause(){
        cameraView.onPause();
        unbindCoreService();
        // A send still running is cancelled when the screen pauses, together with the unbind
        // above.
        if(null!=sendTask){
            sendTask.cancel(true);
        }
        super.onPause();
    }
    @Override
    public void onDestroy() {
        // Scrawl bitmaps and the camera are released only here, not in onPause.
        scrawlView.recycleAll();
        cameraView.onDestroy();

        super.onDestroy();
    }
    private void saveScrawlImage() {
        // Saving uses captureWithWatermark, while onSend and SendPhotoTask use captureLayout.
        Bitmap capturedImage = scrawlView.captureWithWatermark();
        saveBitmap(capturedImage);
    }
    private void saveBitmap(Bitmap b) {
        File f;
        String storyFileName = "story_"+ System.currentTimeMillis() + ".jpg";
        // Replacing photoFileName here means a send made after a save writes its capture under
        // this story name instead of the temp one.
        photoFileName=storyFileName;
        File folder = FileUtils.getPublicImagesDir();
        f=new  File(folder, storyFileName);
        try {
            FileOutputStream out = new FileOutputStream(f);
            // A false return from compress shows the failure toast, but the stream is still closed
            // and the media scan still requested.
            if(b.compress(Bitmap.CompressFormat.JPEG, 90, out)){
                Toast.makeText(application,"图片已成功保存到本地",Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(application,"保存图片失败",Toast.LENGTH_LONG).show();
            }
            out.close();

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(f.getAbsolutePath()));
            mediaScanIntent.setData(contentUri);
            application.sendBroadcast(mediaScanIntent);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onSend(boolean isVideo, int burnSeconds) {
        // Stored for sendPhotosToChat, which runs later from SendPhotoTask's response.
        burnTime=burnSeconds;
        application.releaseCamera();
        // Pending text is committed first so it is part of the captured layout.
        scrawlView.commitPendingText();
        Bitmap capturedImage = scrawlView.captureLayout();
        String path =null;
        try {
            // If saving throws, path stays null; SendPhotoTask.sendRequest does not read this
            // path, since it captures and saves the layout again under the same name.
            path = ImageUtils.saveToSdcard(capturedImage,photoFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (NetUtils.isNetworkAvailable(this)) {
            // Only one send runs at a time; a repeated send cancels the earlier task before
            // starting a new one.
            if (null != sendTask) {
                sendTask.cancel(true);
            }
            sendTask = new SendPhotoTask(this);
            sendTask.execute(new Request().addParam("save_file", path).addParam("mChatWith",friendId));
        } else {
            // Offline, nothing is sent and the edit screen stays as it is.
            CachedToast.showToastText(this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSave() {
        scrawlView.commitPendingText();
        // save the scrawl a little later so the committed text is drawn
        Message msg=new Message();
        msg.what=214565;
        handler.sendMessageDelayed(msg,500);
    }
    /**
     * Created during construction on the UI thread, so saveScrawlImage runs there.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 214565:
                    saveScrawlImage();
                    break;
            }
        }
    };
    @Override
    public void onPublish(int visibility) {
    }

    @Override
    public void onBackPressed() {
        // Back while editing discards the edit and returns to the camera; otherwise it leaves like
        // the close button.
        if (scrawlView.isShown()) {
            showCameraPreview();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            finish();
        }
    }

    private SendPhotoTask sendTask;
    public void sendPhotos(AlbumPhoto[] albumPhotos, long to) {
        sendPhotosToChat(albumPhotos, to);
    }
    /**
     * When offline, shows the network error toast and sends nothing.
     */
    private void sendPhotosToChat(AlbumPhoto[] albumPhotos, long toId) {
        // With no photos or no service connection yet, the call returns silently with no toast.
        if (albumPhotos!=null&&coreClient!=null) {
            if(!coreClient.isOnline()){
                CachedToast.showToastResId(this,
                        R.string.meet_net_error,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Each entry is "thumbPath:originPath"; with the one-photo array built in onResponse
            // the loop runs once and sends one burn message with burnTime seconds.
            String[] paths=new String[albumPhotos.length];
            int i=0;
            for(AlbumPhoto p:albumPhotos){
                paths[i]=p.getThumbPath()+":"+p.getOriginPath();
                coreClient.sendBurnPhotoMessage(toId,paths,burnTime);
                i++;
            }
        }
    }
    /**
     * Dialog-backed task that rebuilds the edited image, then hands off to the delayed send and
     * the navigation in onResponse.
     */
    private class SendPhotoTask extends RequestDialogTask{

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public SendPhotoTask(Context context) {
            super(context);
            setMessage(getString(R.string.meet_send_photo_msg));
            // The show-on-start flag follows whether this window is active when the task is built.
            setShowOnStart((getWindow().isActive()));
        }
        @Override
        protected Response sendRequest(final Request request) {
            long id=request.getLongParam("mChatWith");
            // Captures the scrawl again and saves it under photoFileName, the same name onSend
            // used; that one path is returned as both the thumbnail and the full image.
            Bitmap capturedImage = scrawlView.captureLayout();
            String path=null;
            try {
                path = ImageUtils.saveToSdcard(capturedImage,photoFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // user_gid carries back the friend id passed as mChatWith.
            return new Response.Builder().getResponse()
                    .addParam("save_file", path)
                    .addParam("save_thumb_file",path)
                    .addParam("user_gid",id);
        }
        @Override
        protected void onResponse(final Response response) {
            super.onResponse(response);
            final long userGid=response.getLongParam("user_gid");
            // Posted 100 ms later on BurnToRecentContactsActivity's handler, so the send runs
            // after this method has opened ChatActivity and called finish.
            BurnToRecentContactsActivity.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPhotos(new AlbumPhoto[]{new AlbumPhoto(response.getStringParam("save_thumb_file"),response.getStringParam("save_file"))},userGid);
                }
            },100);
            application.releaseCamera();
            // Closes this camera and any ChatCameraScrawlPhotoShowActivity through the app's
            // activity stack before opening the chat with friendId.
            application.getActivityStack().finishActivity(ChatBurnCameraActivity.class);
            Intent intent=new IntentHelper.IntentBuilder(ChatBurnCameraActivity.this,
                    ChatActivity.class)
                    .withChatId(friendId)
                    .build();
            // The data URI is just the friend id as text, so id 42 gives "42".
            intent.setData(Uri.parse(String.valueOf(friendId)));
            application.getActivityStack().finishActivities(new Class[]{ChatCameraScrawlPhotoShowActivity.class});
            startActivity(intent);
            scrawlView.releaseBackground();
            finish();
        }
    }
}
