/*
 * One-to-one chat screen built on AbstractChatActivity: onCreate binds the layout's views, then
 * initChatFromIntent (or onNewIntent for a reused activity) sets chatId, resets state and calls
 * reloadChatHistory. That method reloads the peer user, builds a fresh ChatListAdapter, resets
 * paging and restarts a loader keyed by chatId, whose ChatHistoryLoader is built in onCreateLoader
 * from the limit and offset bundle. Text, voice, photo and location sends each check chatService
 * and its connection before handing the data to it; attachments and shares skip the connection
 * check. onStart and onStop mark the chat's messages read.
 */
package com.lorvofen.wemeet.controller.im.chat;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.MainActivity;
import com.lorvofen.wemeet.controller.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.core.entity.account.Friend;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.LoadingDialogHelper;
import com.lorvofen.wemeet.widget.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class ChatActivity extends AbstractChatActivity
        implements SensorEventListener, LoaderManager.LoaderCallbacks {


    private User chatUser;
    private ImageView userIconView;
    /**
     * Page count of stored history at 20 messages per page, set by reloadChatHistory.
     */
    int totalPageCount = 0;
    boolean historyLoading = false;
    float lastTouchX = 0, lastTouchY = 0;
    /**
     * List header shown while older history loads; added hidden in onCreate.
     */
    View loadingHeader;
    HistoryLoadTask loadTask;
    float touchDownX;
    float touchDownY;


    /**
     * Order matters: chatUser is loaded before setupChatAdapter so the new adapter gets the
     * current peer, and paging state is reset before the loader restarts.
     */
    private void reloadChatHistory() {
        chatUser = application.getDataManager().getUserDao().getUser(application.getCurrentUser().getUid(),
                chatId);

        setTitleText(User.getDisplayName(chatUser));

        setupChatAdapter();

        loadingFlag = false;
        pageNo = 1;

        pendingHistory = null;
        if (chatAdapter != null) {
            chatAdapter.clear();
            chatAdapter.notifyDataSetInvalidated();
        }

        Map<String, String> historyReponse = application.getDataManager().getMessageDao()
                .getHistoryInfo(application.getCurrentUser().getUid(),
                        chatId,
                        20);
        if (historyReponse != null) {

            if (historyReponse.get("totalHistoryNum") != null
                    && !historyReponse.get("totalHistoryNum").equals("")) {
                // Example: a total of 45 gives ceil(45 / 20.0) = 3 pages, and any total above 0
                // marks the adapter as having more history.
                float pageNum = Float.valueOf(historyReponse.get("totalHistoryNum"));
                totalPageCount = (int) Math.ceil(pageNum / 20.0F);
                if (chatAdapter != null) {
                    chatAdapter.setHasMore(totalPageCount > 0);
                }
            }
            // Long.valueOf throws NumberFormatException if "currentOffsetId" is missing or not a
            // number.
            currentOffsetId = Long.valueOf(historyReponse.get("currentOffsetId"));
            Bundle params = new Bundle();
            params.putInt("limit",
                    20);
            params.putLong("offsetId",
                    currentOffsetId);

            // The loader id is the chat id, and restartLoader drops any earlier load under that
            // id, so switching chats starts a fresh query.
            getSupportLoaderManager().restartLoader(chatId, params, this);
        }

    }


    /**
     * Each listener gets the activity itself, so they act on its shared fields such as chatList,
     * inputEdit and the touch coordinates.
     */
    private void bindViewListeners() {
        pressVoiceView.setOnTouchListener(new PressVoiceTouchListener(this));
        chatList.setOnTouchListener(new ListTouchListener(this));
        faceButton.setOnClickListener(new FaceClickListener(this));
        userIconView.setOnClickListener(new UserIconClickListener(this));
        chatList.setOnScrollListener(new ListScrollListener(this));
        sendButton.setOnClickListener(new SendClickListener(this));
        voiceButton.setOnClickListener(new VoiceClickListener(this));
        keyboardButton.setOnClickListener(new KeyboardClickListener(this));
        inputEdit.setOnTouchListener(new InputTouchListener(this));
        inputEdit.addTextChangedListener(new InputTextWatcher(this));
        moreButton.setOnClickListener(new MoreClickListener(this));
        optionButton.setOnClickListener(new ChatOptionClickListener(this));
    }

    /**
     * The user is reloaded before the checks; the cast to Friend assumes the DAO returns a Friend
     * for this chat id.
     */
    private void callFriend() {

        chatUser = application.getDataManager().getUserDao().getUser(application.getCurrentUser().getUid(),
                chatId);
        if (chatService == null || chatAdapter == null) {
            return;
        }
        if (!chatService.isConnected()) {
            ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        // If permission 1 is missing, the phone number is requested through the chat service;
        // otherwise a toast reports it is already available.
        if (!Friend.
                hasFriendPermission(
                        (Friend) chatUser,
                        1)) {
            chatService.requestPhoneNumber(chatId);
        } else {
            Toast.makeText(this, R.string.wemeet_has_tel, Toast.LENGTH_SHORT).show();
        }
    }


    private void sendLocation(double lat, double lng, String fileUrl, String thumbUrl) {
        if (fileUrl == null || chatService == null || chatAdapter == null) {
            return;
        }
        if (!chatService.isConnected()) {
            ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
            return;
        }

        chatService.sendLocationMessage(chatId, lat, lng, fileUrl, thumbUrl);
    }

    private void sendVoiceMessage(String path,
                                  int duration) {
        if (chatService == null || chatAdapter == null) {
            return;
        }
        if (!chatService.isConnected()) {
            ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
            return;
        }

        chatService.sendVoiceMessage(chatId, path, duration);
    }

    private void sendPhotos(AlbumPhoto[] images) {
        if (images == null || chatService == null || chatAdapter == null) {
            return;
        }
        if (!chatService.isConnected()) {
            ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
            return;
        }

        String[] paths = new String[images.length];
        int i = 0;
        for (AlbumPhoto image : images) {
            // Each photo is sent as "thumbPath:originPath", for example "t/1.jpg:o/1.jpg".
            paths[i] = image.getThumbPath() + ":" + image.getOriginPath();
            i++;
        }
        chatService.sendPhotoMessages(chatId, paths);
    }


    private void sendText(String text) {
        if (chatService != null) {
            if (!chatService.isConnected()) {
                ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
            } else {
                inputEdit.setText("");
                chatService.sendTextMessage(chatId, text);
            }
        }
        else{
            MobclickAgent.reportError(this,"group chat service adapter not inited");
        }
    }

    final void clearLoadingFlag() {
        // Synchronized on the activity so the reset does not interleave with other code that locks
        // the activity while using loadingFlag.
        synchronized (this) {
            loadingFlag = false;
        }
    }


    private void initChatFromIntent() {
        chatId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.chat", 0);
        notifyFlag = getIntent().getBooleanExtra("notify", false);
        // A missing or non-positive id shows a toast and starts MainActivity; the setup calls
        // below still run.
        if (chatId <= 0) {
            ToastUtils.makeText(this, getString(R.string.wowo_chat_negative),
                    Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class));
        }

        bindViewListeners();
        resetChatState();
        initViews();
        reloadChatHistory();
    }

    @Override
    protected void onLocationSelected(double lat, double lng, String fileUrl, String thumbUrl) {
        sendLocation(lat, lng, fileUrl, thumbUrl);
    }

    @Override
    public void onVoiceRecorded(String path, int duration) {
        sendVoiceMessage(path, duration);
    }

    @Override
    protected void onAttachmentSelected(String url, String fileUrl, int fileSize) {
        if (chatService != null)
            chatService.sendAttachment(url, fileUrl, fileSize);
    }

    @Override
    public void onPhotosSelected(AlbumPhoto[] images) {
        sendPhotos(images);
    }

    @Override
    public void sendMessage(String message) {

        if (!NetUtils.isNetworkAvailable(this)) {
            ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        // Unlike sendCurrentInput, the message is not trimmed here, so the length check counts
        // whitespace.
        if (message.length() >= 1) {
            if (!application.getDataManager().getWordFilter().containsIllegalWord(message.toString())) {
                sendText(message.toString());
            } else {
                ToastUtils.makeText(ChatActivity.this, R.string.wowo_error_illegal_message, Toast.LENGTH_SHORT).show();
            }

        } else {
            ToastUtils.makeText(this, R.string.wowo_error_empty_message, Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    protected void sendShareMessage(String url, String fileUrl, int fileSize) {

        if (chatService != null)
            chatService.sendShare(url, fileUrl, fileSize);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before setContentView, which Android requires, and the
        // content view is set before super.onCreate.
        this.currentInputMode = 0;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_chat);
        super.onCreate(savedInstanceState);

        inputEdit = (EditText) findViewById(R.id.wowo_im_input);

        faceButton = (ImageView) findViewById(R.id.wowo_imchat_face);
        moreButton = (ImageView) findViewById(R.id.wowo_imchat_more);
        sendButton = (ImageView) findViewById(R.id.wowo_imchat_send);

        voiceButton = (ImageView) findViewById(R.id.wowo_voice);
        keyboardButton = (ImageView) findViewById(R.id.wowo_keyboard);
        pressVoiceView = (TextView) findViewById(R.id.wowo_press_voice);
        userIconView = (ImageView) findViewById(R.id.wowo_user_icon);
        chatList = (ListView) findViewById(R.id.wowo_chat_list);

        loadingHeader = LayoutInflater
                .from(this)
                .inflate(R.layout.layout_chat_loading,
                        null);
        loadingHeader.setVisibility(View.GONE);
        // The header is added before any adapter is set on the list.
        chatList.addHeaderView(loadingHeader);

        loadingDialog = LoadingDialogHelper.create(this);
        loadingDialog.setCanceledOnTouchOutside(false);

        if (savedInstanceState != null) {
            // The camera file path is restored so a capture started before the activity was
            // recreated can still be found.
            cameraFilePath = savedInstanceState.getString("camera_file");
        }

        initChatFromIntent();

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // args is the bundle built in reloadChatHistory, so "limit" is 20 and "offsetId" is the
        // current offset.
        return new ChatHistoryLoader(this,
                id,
                args.getInt("limit"),
                args.getLong("offsetId")
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log("wemeet.ChatActivity", "chat---> onNewIntent--->" + intent.getDataString());
        // Here the chat id comes from the intent data string, or from the extra read in onCreate
        // when there is no data string; non-numeric data throws.
        String dataString = intent.getDataString();
        chatId = dataString != null ? Integer.valueOf(dataString)
                : intent.getIntExtra("com.lorvofen.wemeet.extra.chat", 0);
        notifyFlag = intent.getBooleanExtra("notify", false);

        if (chatId <= 0) {
            ToastUtils.makeText(this, getString(R.string.wowo_chat_negative),
                    Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class));
        }
        resetChatState();
        initViews();
        resetInput();
        reloadChatHistory();

    }


    @Override
    public void onPause() {
        super.onPause();
        // Cancels any running history task with interruption.
        if (loadTask != null)
            loadTask.cancel(true);

    }

    @Override
    protected void onStart() {
        super.onStart();

        application
                .getDataManager()
                .getMessageDao()
                .markRead(application.getCurrentUser().getUid(),
                        chatId, true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unlike onStart, this checks both the id and the current user before marking read.
        if (chatId > 0 && application.getCurrentUser() != null) {
            application
                    .getDataManager()
                    .getMessageDao()
                    .markRead(application.getCurrentUser().getUid(),
                            chatId, true);
        }
    }

    @Override
    public void sendCurrentInput() {
        if (!NetUtils.isNetworkAvailable(this)) {
            ToastUtils.makeText(this, R.string.wowo_toast_stored_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        String message = inputEdit.getText().toString().trim();
        if (message.length() < 1) {
            ToastUtils.makeText(this, R.string.wowo_error_empty_message, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!application.getDataManager().getWordFilter().containsIllegalWord(message)) {
            sendText(message);
        } else {
            ToastUtils.makeText(ChatActivity.this, R.string.wowo_error_illegal_message, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onCallPressed() {
        callFriend();
    }

    /**
     * A new adapter is created on each call, capturing the current chatService, messageList and
     * chatUser, so changes to those fields take effect only on the next call.
     */
    protected void setupChatAdapter() {

        chatAdapter = new ChatListAdapter(0,
                this,
                imageLoader,
                chatId,
                chatService,
                messageList,
                chatUser
        );
        chatList.setAdapter(chatAdapter);
    }


}
