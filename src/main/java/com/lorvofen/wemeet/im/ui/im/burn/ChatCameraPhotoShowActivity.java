/*
 * Previews a photo taken for a burn message, lets the user pick how many seconds it stays visible,
 * and sends it to the friend whose id came in the intent. The chosen time lives in timeView's text
 * and is stored in preferences under "BurnTimer", defaulting to "3". The message service is bound
 * in onResume and unbound in onPause, and sending needs coreClient connected and online. The send
 * button runs SendPhotoTask, which makes a thumbnail; its onResponse schedules sendPhotos 100 ms
 * later, then opens ChatActivity for the recipient and closes the camera screen.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.im.widget.datatime.TimePickerPopup;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

public class ChatCameraPhotoShowActivity extends AbstractActivity {

    private ImageView photoView,cancelButton,sendButton;
    private TextView timeView;
    /**
     * Path of the taken photo from the intent; when null, onResume shows nothing.
     */
    private String photoPath;
    /**
     * 0 when the intent has no friend id.
     */
    private long friendId;
    private TimePickerPopup timePicker;
    private String timeText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.meet_camera_show_activity);
        photoView = (ImageView) findViewById(R.id.meet_camera_photo);
        cancelButton = (ImageView) findViewById(R.id.meet_photo_cancel);
        sendButton = (ImageView) findViewById(R.id.meet_photo_send);
        timeView = (TextView) findViewById(R.id.meet_camera_time);
        photoPath = getIntent().getStringExtra("com.lorvofen.wemeet.extra.take_photos_path");
        friendId=getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info",0);
        setupListeners();
        initCoreService();
    }
    private void setupListeners(){
        timeText = timeView.getText().toString().trim();
        // The last saved burn time replaces the layout's text, with "3" when nothing has been
        // saved.
        timeView.setText((String) PreferenceUtils.loadBurnTimeValue(this,"BurnTimer","3"));
        timePicker = new TimePickerPopup(this);
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            }
        });
        timePicker.setListener(new TimePickerPopup.TimePickerListener() {

            @Override
            public void onTimeChanged(int time) {
                // The picker's choice goes only into the text view; it reaches preferences the
                // next time getTimeValue runs.
                timeView.setText(String.valueOf(time));
            }
            @Override
            public int getTimeValue(){
                // Stores the shown value and returns it minus one, so "3" is saved and 2 returned;
                // text that is not a number makes Integer.valueOf throw NumberFormatException.
                timeText = timeView.getText().toString().trim();
                PreferenceUtils.saveBurnTimeValue(ChatCameraPhotoShowActivity.this,"BurnTimer",timeText);
                return Integer.valueOf(timeText) - 1;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling still reports RESULT_OK to the caller.
                setResult(RESULT_OK);
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the device network and the service's online state must pass; a missing
                // service connection is reported as a network error.
                if(NetUtils.isNetworkAvailable(ChatCameraPhotoShowActivity.this)){
                    if(coreClient==null||!coreClient.isOnline()){
                        CachedToast.showToastText(ChatCameraPhotoShowActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only one task runs at a time; a repeated press cancels the earlier one.
                    if(null != sendTask){
                        sendTask.cancel(true);
                    }
                    sendTask = new SendPhotoTask(ChatCameraPhotoShowActivity.this);
                    sendTask.execute(new Request().addParam("save_file",photoPath).addParam("mChatWith",friendId));
                }else{
                    CachedToast.showToastText(ChatCameraPhotoShowActivity.this, getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private RosterAdapter coreClient;
    private Intent chatServiceIntent;
    private ServiceConnection chatServiceConnection;
    /**
     * Prepares the intent and connection only; binding happens in onResume.
     */
    protected void initCoreService() {
        Logger.logInfoTag(ChatCameraPhotoShowActivity.class.getSimpleName(), "called Chat startXMPPService()");
        //create the intent to start the local service
        chatServiceIntent = new Intent(this, WeMeetCoreService.class);
        chatServiceIntent.setAction("com.lorvofen.wemeet.service.msg");

        //create a new connection object for the local service
        chatServiceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.logInfoTag(ChatCameraPhotoShowActivity.class.getSimpleName(), "called chat onServiceConnected()");
                // Wraps the AIDL binder; coreClient stays null until this runs and is not cleared
                // on disconnect.
                coreClient=new RosterAdapter(MessageService.Stub.asInterface(service));
            }

            public void onServiceDisconnected(ComponentName name) {
                Logger.logInfoTag(ChatCameraPhotoShowActivity.class.getSimpleName(), "called onServiceDisconnected()");
            }
        };

    }

    protected void unbindCoreService(){
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound; that
            // case is logged instead of failing onPause.
            unbindService(chatServiceConnection);
        } catch (IllegalArgumentException e) {
            Logger.logErrorTag(ChatCameraPhotoShowActivity.class.getSimpleName(), "Service wasn't bound!");
        }
    }

    protected void bindCoreService(){
        bindService(chatServiceIntent, chatServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onPause(){
        super.onPause();
        unbindCoreService();
        // A running send is cancelled when the screen pauses.
        if(null!=sendTask){
            sendTask.cancel(true);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        bindCoreService();
        if(photoPath!=null){
            // The photo is reloaded on every resume, not only the first.
            ImageDisplayHelper.displayLocalImage(photoPath,photoView);
        }
    }
    public void sendPhotos(AlbumPhoto[] albumPhotos, long to) {
        sendPhotosToChat(albumPhotos, to);
    }
    private void sendPhotosToChat(AlbumPhoto[] albumPhotos, long toId) {
        // The burn time is read from the view when the delayed send runs, so the value shown at
        // that moment is what goes out.
        timeText = timeView.getText().toString().trim();
        // With no photos or no service connection the call returns without sending anything.
        if (albumPhotos!=null&&coreClient!=null) {
            if(!coreClient.isOnline()){
                CachedToast.showToastResId(this,
                        R.string.meet_net_error,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            String[] paths=new String[albumPhotos.length];
            int i=0;
            for(AlbumPhoto p:albumPhotos){
                // Each entry is "thumbPath:originPath"; the one-photo array from onResponse makes
                // the loop run once and send one message, and non-numeric time text makes
                // Integer.valueOf throw.
                paths[i]=p.getThumbPath()+":"+p.getOriginPath();
                coreClient.sendBurnPhotoMessage(toId,paths, Integer.valueOf(timeText));
                i++;
            }
        }
    }
    private SendPhotoTask sendTask;
    private class SendPhotoTask extends RequestDialogTask{

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public SendPhotoTask(Context context) {
            super(context);
            setMessage(getString(R.string.meet_send_photo_msg));
            setShowOnStart((getWindow().isActive()));
        }
        @Override
        protected Response sendRequest(final Request request) {
            long id=request.getLongParam("mChatWith");
            String path=request.getStringParam("save_file");
            String savePath= ImageUtils.createThumbnail(path,200,200,90);
            // A null or empty result from createThumbnail falls back to the original path, so both
            // response params can name the same file.
            if(null == savePath || savePath.equals("")){
                savePath = path;
            }
            // user_gid echoes the recipient id passed as mChatWith.
            return new Response.Builder().getResponse()
                    .addParam("save_file", path)
                    .addParam("save_thumb_file",savePath)
                    .addParam("user_gid",id);
        }
        @Override
        protected void onResponse(final Response response) {
            super.onResponse(response);
            final long userGid=response.getLongParam("user_gid");
            // Posted on BurnToRecentContactsActivity's handler 100 ms later, so the send runs
            // after this activity has started ChatActivity and called finish.
            BurnToRecentContactsActivity.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPhotos(new AlbumPhoto[]{new AlbumPhoto(response.getStringParam("save_thumb_file"),response.getStringParam("save_file"))},userGid);
                }
            },100);
            // Closes ChatBurnCameraActivity through the app's activity stack before opening the
            // chat with the recipient id.
            application.getActivityStack().finishActivity(ChatBurnCameraActivity.class);
            Intent intent=new IntentHelper.IntentBuilder(ChatCameraPhotoShowActivity.this,
                    ChatActivity.class)
                    .withChatId(userGid)
                    .build();
            // The data URI is the recipient id as text, so id 42 gives "42".
            intent.setData(Uri.parse(String.valueOf(userGid)));
            startActivity(intent);
            finish();
        }
    }
}
