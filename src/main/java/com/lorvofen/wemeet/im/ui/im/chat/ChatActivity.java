/*
 * Drives a one-to-one chat screen that switches between a burn mode and a normal mode, stores the
 * choice per chat partner, and restyles the input bar to match. onCreate finds the views, reads
 * the target id from the intent, binds listeners, prepares the voice recorder and chat service,
 * then loads the newest 20 messages through a cursor loader. Older pages come from a HistoryTask
 * that starts when the list is scrolled to its top. The paging state lives in fields not declared
 * here: flagEnabled, inputMode and lastVoiceTime. The scroll listener and the task share that
 * state. The send paths for text, voice, photos, emoticons, location, cards and files follow one
 * pattern: check the network or the service connection, show an offline toast on failure, and
 * otherwise call chatService with targetId.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.azusasoft.facehubcloudsdk.api.models.Emoticon;
import com.bumptech.glide.Glide;
import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.proto.EmoticonMessage;
import com.lorvofen.wemeet.im.ui.im.ChatSetActivity;
import com.lorvofen.wemeet.im.ui.im.burn.ChatBurnCameraActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.im.widget.ChatRecordDialog;
import com.lorvofen.wemeet.im.widget.GestureListView;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.Map;

/**
 * Acts as its own loader callback. onCreateLoader builds a ChatCursorLoader from the Bundle that
 * loadInitialMessages passes to restartLoader.
 */
public class ChatActivity extends AbstractBurnChatActivity implements
        SensorEventListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Tag passed to Logger.logDebugTag for this screen's debug output.
     */
    public static String logTag = "wemeet.ChatActivity";

    /**
     * Number of 20-message history pages, computed as ceil(totalHistoryNum / 20). For example, 45
     * stored messages give 3. While it is 0, the scroll listener never starts a history load.
     */
    private int pageCount = 0;
    /**
     * Holds only the latest history request. A new scroll-to-top load cancels the previous task,
     * and onPause cancels it too.
     */
    private HistoryTask historyTask;
    /**
     * Roster entry for targetId. It can be null when the partner is not in the roster; the title
     * then falls back to hotName.
     */
    private User chatUser;
    private ImageView userIcon;
    private RelativeLayout moreContainer;
    /**
     * Per-chat preferences loaded with type 2. The "burn_msg" key holds "1" for burn mode and "0"
     * for normal mode, as written by setBurnMode.
     */
    private Map<String, String> chatConfig;
    /**
     * Mode codes for setBurnMode. They are final constants so they can serve as switch case
     * labels. A right swipe passes 0 and a left swipe passes 1.
     */
    final int burnModeValue = 0;

    final int normalModeValue = 1;

    /**
     * Touch-down coordinates on the hold-to-talk button. They are compared with moveX and moveY to
     * choose between send and cancel, and all four are reset to 0 on ACTION_UP.
     */
    private float downX;
    private float downY;
    /**
     * True from ACTION_DOWN to ACTION_UP on the hold-to-talk button. While it is false, any touch
     * event on that button shows the recording dialog.
     */
    private boolean recording = false;
    private float moveX = 0;
    private float moveY = 0;
    /**
     * Values of the "hotname" and "hotavatar" intent extras. hotName is the title used for a
     * positive target id that has no roster entry.
     */
    private String hotName;
    private String hotAvatar;

    /**
     * List header row shown while an older page is being fetched. HistoryTask.onResponse hides it
     * again.
     */
    private View loadingView;

    /**
     * Synchronizes on the activity, the same monitor HistoryTask holds when it increments
     * inputMode. Resetting flagEnabled lets the next scroll to the top start another page load.
     */
    private void clearLoadingFlag() {
        synchronized (this) {
            flagEnabled = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content view is set, or Android throws. That is
        // why the layout is set here, before the base onCreate.
        chatType = 0;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.meet_activity_burn_chat);

        super.onCreate(savedInstanceState);

        app.releaseCamera();

        bottomCustomBar = (LinearLayout) findViewById(R.id.wowo_ll_text);
        recordPanel = (RelativeLayout) findViewById(R.id.actionbar);
        textInputBar = (LinearLayout) findViewById(R.id.meet_burn_chat_main);
        voiceInputBar = (RelativeLayout) findViewById(R.id.meet_burn_chat_main_camera);

        bottomBar = (LinearLayout) findViewById(R.id.meet_long_camera_tree);
        bottomBarExtra = (LinearLayout) findViewById(R.id.meet_long_camera_smail);
        messageInput = (EditText) findViewById(R.id.wowo_im_chat_input);
        plusButton = (ImageView) findViewById(R.id.wowo_imchat_chat_face);
        statusText = (TextView) findViewById(R.id.wowo_imchat_chat_camera_tip);
        moreContainer = (RelativeLayout) findViewById(R.id.wowo_imchat_chat_camera);
        voiceButton = (ImageView) findViewById(R.id.wowo_chat_voice);
        keyboardButton = (ImageView) findViewById(R.id.wowo_chat_keyboard);
        voiceSpeakButton = (TextView) findViewById(R.id.wowo_press_chat_voice);

        userIcon = (ImageView) findViewById(R.id.wowo_user_icon);

        listView = (GestureListView) findViewById(R.id.wowo_chat_list);

        // The header is added before readIntentExtras reaches setupAdapter. Older ListView
        // versions reject addHeaderView once an adapter is set.
        loadingView = LayoutInflater.from(this).inflate(R.layout.meet_chat_layout_chat_loading, null);
        loadingView.setVisibility(View.GONE);
        listView.addHeaderView(loadingView);

        //语音录制显示dialog
        progressDialog = ChatRecordDialog.Factory.create(this);


        // Touches outside the dialog do not close it mid-recording. The ACTION_UP branch of the
        // hold-to-talk listener is what dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);

        // Restores the "camera_file" path saved before the activity was recreated, so the pending
        // camera output can still be located.
        if (savedInstanceState != null) {
            cameraFilePath = savedInstanceState.getString("camera_file");
        }

        // Must run after every view lookup above, because it binds listeners to those views and
        // sets the list adapter.
        readIntentExtras();

        // Loaded after readIntentExtras because the lookup is keyed by the targetId it sets.
        chatConfig = app.getCoreClient().getNotifyStore()
                .loadPrefsByUuid(app.getLoginUser().getUid(), targetId, 2);

        // Burn mode is the default. A missing config or a missing "burn_msg" key selects burn, "1"
        // selects burn, and any other integer such as "0" selects normal. A non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        if (chatConfig != null) {

            if (chatConfig.get("burn_msg") != null) {

                if (Integer.valueOf(chatConfig.get("burn_msg")).intValue() == 1) {

                    burnModeEnabled = true;

                    applyBurnStyle();

                } else {
                    applyNormalStyle();

                    burnModeEnabled = false;

                }

            } else {

                applyBurnStyle();

                burnModeEnabled = true;
            }

        } else {

            burnModeEnabled = true;

            applyBurnStyle();
        }

    }

    /**
     * Stops watching for screenshots and drops Glide's in-memory image cache when the screen is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterScreenshotObserver();
        Glide.get((Context) this).clearMemory();
    }

    /**
     * Applies the normal-mode drawables and hint. Unlike applyBurnStyle, it leaves the more panel
     * as it is. setPadding takes raw pixels, not dp.
     */
    private void applyNormalStyle() {
        voiceButton.setBackgroundResource(R.drawable.burn_chat_voice_normal);
        messageInput.setBackgroundResource(R.drawable.burn_chat_input_normal);
        messageInput.setPadding(15, 15, 90, 15);
        messageInput.setHint(getString(R.string.meet_normal_chat_hint));
        plusButton.setBackgroundResource(R.drawable.burn_chat_face_normal);
        moreContainer.setBackgroundResource(R.drawable.burn_chat_camera_normal);

        // statusText acts as a send label when the input has text, and as the more-panel icon when
        // it is empty. afterTextChanged applies the same rule.
        if (messageInput.getText().toString().length() > 0) {
            statusText.setBackground(null);
            statusText.setText(getString(R.string.meet_friend_info_send));
        } else {
            statusText.setText("");
            statusText.setBackgroundResource(R.drawable.burn_chat_more);
        }

        keyboardButton
                .setBackgroundResource(R.drawable.burn_chat_keyboard_normal);
        voiceSpeakButton.setBackgroundResource(R.drawable.normal_chat_voice_speak_normal);
    }

    /**
     * Applies the burn-mode drawables and hint. With an empty input, statusText shows the camera
     * icon instead of the more icon. It finishes by hiding the more panel.
     */
    private void applyBurnStyle() {
        voiceButton.setBackgroundResource(R.drawable.burn_chat_voice_burned);
        messageInput.setBackgroundResource(R.drawable.burn_chat_input_burned);
        messageInput.setPadding(15, 15, 90, 15);
        messageInput.setHint(getString(R.string.meet_burn_chat_hint));
        plusButton.setBackgroundResource(R.drawable.burn_chat_face_burned);
        moreContainer.setBackgroundResource(R.drawable.burn_chat_camera_burned);

        if (messageInput.getText().toString().length() > 0) {
            statusText.setBackground(null);
            statusText.setText(getString(R.string.meet_friend_info_send));
        } else {
            statusText.setBackgroundResource(R.drawable.burn_chat_camera_icon);
            statusText.setText("");
        }
        keyboardButton
                .setBackgroundResource(R.drawable.burn_chat_keyboard_burned);

        voiceSpeakButton.setBackgroundResource(R.drawable.burn_chat_voice_speak_normal);

        hideMorePanel();
    }

    /**
     * Persists the choice under the "burn_msg" key that onCreate reads back, so reopening this
     * chat restores the mode: 0 stores "1" and 1 stores "0". Any other value is ignored and
     * changes nothing.
     */
    public void setBurnMode(int mode) {
        switch (mode) {

            case burnModeValue:

                app.getCoreClient()
                        .getNotifyStore()
                        .savePref(app.getLoginUser().getUid(), targetId,
                                "burn_msg", "1", 2);

                applyBurnStyle();

                hideMorePanel();

                burnModeEnabled = true;

                break;

            case normalModeValue:

                app.getCoreClient()
                        .getNotifyStore()
                        .savePref(app.getLoginUser().getUid(), targetId,
                                "burn_msg", "0", 2);

                applyNormalStyle();

                hideMorePanel();

                burnModeEnabled = false;

                break;
        }

    }

    /**
     * targetId defaults to 0 when the extra is absent. "notify" decides whether leaving goes back
     * to the main screen. A non-positive id shows a toast and starts MainActivity, and the rest of
     * the setup still runs.
     */
    private void readIntentExtras() {
        targetId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.chat", 0);
        returnToMainOnExit = getIntent().getBooleanExtra("notify", false);

        hotName = getIntent().getStringExtra("hotname");
        hotAvatar = getIntent().getStringExtra("hotavatar");

        chatUser = app.getCoreClient().getRosterDao()
                .findFriend(app.getLoginUser().getUid(), targetId);

        if (targetId <= 0) {
            CachedToast.showToastText(ChatActivity.this, this.getString(R.string.meet_chat_negative), Toast.LENGTH_SHORT).show();
            this.startActivity(new Intent(this, MainActivity.class));
        }
        // Order matters. setupAdapter, reached through loadInitialMessages, passes chatService
        // into the adapter, so initChatService has to run before messages are loaded.
        bindListeners();
        initVoiceRecorder();
        initChatService();

        loadInitialMessages();
    }

    /**
     * Builds a fresh adapter on every call and replaces the list's previous one. A chat opened
     * through onNewIntent therefore starts with an empty adapter bound to the new targetId.
     */
    protected void setupAdapter() {
        chatAdapter = new ChatMessageAdapter(0, this,
                mainHandler, targetId, chatService, emoticonManager,
                emoticonLoader, chatUser);

        listView.setAdapter(chatAdapter);

    }

    /**
     * Re-targets the reused activity without rebinding listeners. Unlike onCreate, it registers
     * the screenshot observer again after setting up the recorder and service.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logDebugTag(logTag, "chat---> onNewIntent--->" + intent.getDataString());
        // On reuse, the chat target comes from the intent data string, or from the extra read in
        // onCreate when there is no data string. Long.valueOf throws if the data is not numeric.
        String dataString = intent.getDataString();
        targetId = dataString != null ? Long.valueOf(dataString)
                : intent.getLongExtra("com.lorvofen.wemeet.extra.chat", 0);
        returnToMainOnExit = intent.getBooleanExtra("notify", false);
        hotName = intent.getStringExtra("hotname");
        chatUser = app.getCoreClient().getRosterDao()
                .findFriend(app.getLoginUser().getUid(), targetId);
        if (targetId <= 0) {
            CachedToast.showToastText(ChatActivity.this, this.getString(R.string.meet_chat_negative), Toast.LENGTH_SHORT).show();
            this.startActivity(new Intent(this, MainActivity.class));
        }
        initVoiceRecorder();
        initChatService();
        registerScreenshotObserver();
        loadInitialMessages();
    }

    /**
     * args is the Bundle built in loadInitialMessages, which is the only restartLoader call here.
     * It carries the partner id, a page size of 20 and the offset anchor.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new ChatCursorLoader(this, args.getLong("chat_with"),
                args.getInt("limit"), args.getLong("offsetId"));
    }

    /**
     * Resets the paging state for the current target. inputMode is set to 1, the next history page
     * number, flagEnabled to false, and cursor to null. The title uses hotName when a positive id
     * has no roster entry, and the user's display name otherwise.
     */
    private void loadInitialMessages() {

        if (targetId > 0 && chatUser == null) {
            this.setTitleText(hotName);
        } else {
            this.setTitleText(User.getDisplayName(chatUser));
        }

        setupAdapter();

        flagEnabled = false;
        inputMode = 1;
        cursor = null;

        if (chatAdapter != null) {
            chatAdapter.clearMessages();
            chatAdapter.notifyDataSetInvalidated();
        }

        // The store returns "totalHistoryNum" and "currentOffsetId" for this chat, computed with a
        // page size of 20. When it returns null, no messages are loaded at all.
        Map<String, String> offsetInfo = app.getCoreClient().getMessageDao()
                .getChatOffsetInfo(app.getLoginUser().getUid(), targetId, 20);

        if (offsetInfo != null) {

            if (offsetInfo.get("totalHistoryNum") != null
                    && !offsetInfo.get("totalHistoryNum")
                    .equals("")) {
                // Example: "45" gives 45 / 20f = 2.25, which rounds up to 3 pages. "0" gives 0, so
                // the adapter is told there is nothing older and scrolling never pages.
                pageCount = (int) Math.ceil(Float.valueOf(offsetInfo
                        .get("totalHistoryNum")) / 20f);

                if (chatAdapter != null) {
                    chatAdapter.setHasNewerMessages(pageCount > 0);
                }

            }

            // The offset anchor is passed as offsetId to the loader and as offset_id to every
            // HistoryTask. Long.valueOf throws NumberFormatException if the key is missing.
            lastVoiceTime = Long.valueOf(offsetInfo
                    .get("currentOffsetId"));

            Bundle params = new Bundle();
            params.putInt("limit", 20);
            params.putLong("offsetId", lastVoiceTime);
            params.putLong("chat_with", targetId);

            // restartLoader, rather than initLoader, discards any earlier query under this id. A
            // target switched in onNewIntent therefore reloads with the new arguments.
            getSupportLoaderManager().restartLoader(16916770, params, this);

        }
    }

    /**
     * Wires all touch, click, scroll and text listeners. It reads targetId to decide whether the
     * user icon is shown, so it must run after the intent extras are read.
     */
    private void bindListeners() {

        // Returns false so the list still scrolls. A touch-down only dismisses the keyboard and
        // the face and more panels.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideSoftKeyboard();
                    hideFacePanel();
                    hideMorePanel();
                }
                return false;
            }
        });

        // Swiping switches modes and persists the choice: right selects burn, left selects normal.
        listView.setSwipeListener(new GestureListView.SwipeListener() {

            @Override
            public void onSwipeRight() {

                setBurnMode(burnModeValue);
            }

            @Override
            public void onSwipeLeft() {

                setBurnMode(normalModeValue);
            }
        });

        // Hold-to-talk button. Returning true consumes the whole gesture, so this view receives
        // the MOVE and UP events that end the recording.
        voiceSpeakButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!recording) {

                    progressDialog.show();

                }

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        recording = true;

                        downX = event.getX();
                        downY = event.getY();
                        startVoiceRecording(targetId);
                        setVoiceButtonPressed(recording);
                        resetTranscriptMode();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Example: down at y=400 and moved to y=340 is a 60px rise, so the dialog
                        // shows the cancel state and the recorder will not send on release. Moving
                        // to y=370 is only a 30px rise, so it stays in the recording state.
                        moveX = event.getX();
                        moveY = event.getY();

                        // an upward slide of at least 50px switches to the cancel state
                        if ((moveX == 0 && moveY == 0)
                                || (moveX == downX && moveY == downY)
                                || moveY > downY
                                || (downY - moveY) < 50) {

                            progressDialog.showRecordingState();
                            if (voiceRecorder != null) {
                                voiceRecorder.setSendOnRelease(true);
                            }

                        } else {
                            if (voiceRecorder != null) {
                                voiceRecorder.setSendOnRelease(false);
                            }
                            progressDialog.showCancelState();
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        recording = false;
                        setVoiceButtonPressed(recording);

                        // The same test as in ACTION_MOVE picks the argument. It is false when the
                        // finger stayed within 50px or moved down, and true after an upward slide
                        // of 50px or more.
                        if ((moveX == 0 && moveY == 0)
                                || (moveX == downX && moveY == downY)
                                || moveY > downY
                                || (downY - moveY) < 50) {

                            finishVoiceRecording(false);
                        } else {

                            finishVoiceRecording(true);
                        }

                        // Resets the dialog to its recording state before dismissing it, so the
                        // next press shows that state and not a leftover cancel view.
                        progressDialog.showRecordingState();

                        // Skips the dismiss while the activity is finishing, when its window may
                        // already be going away.
                        if (!isFinishing()) {
                            progressDialog.dismiss();
                        }

                        // Without this reset, a later press with no MOVE events would be judged
                        // against stale coordinates. With zeros, the moveX == 0 && moveY == 0 case
                        // applies.
                        downX = downY = moveX = moveY = 0;

                        break;
                }

                return true;
            }

        });

        // Acts only in burn mode. Non-blank input is sent as burn text through onVoiceRequested;
        // otherwise the panels and keyboard are closed. Returning true stops a normal click from
        // also firing.
        statusText.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if (burnModeEnabled) {

                    if (messageInput.getText().toString().trim().length() > 0) {

                        onVoiceRequested();

                    } else {
                        float screenHeight = app.getScreenHeight();
                        hideMorePanel();

                        resetTranscriptMode();

                        hideSoftKeyboard();

                    }

                }

                return true;
            }
        });

        // Behaviour depends on the mode and the input. In burn mode, text is sent as burn text and
        // an empty input opens the burn camera. In normal mode, text is sent as normal text and an
        // empty input toggles the more panel.
        statusText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (burnModeEnabled) {

                    hideMorePanel();

                    resetTranscriptMode();

                    // The raw length check and the trimmed check differ on purpose. An input of "
                    // " passes the first check, fails the second, and shows the empty-message
                    // toast without sending.
                    if (messageInput.getText().toString().length() > 0) {

                        if (messageInput.getText().toString().trim().length() > 0) {

                            onVoiceRequested();
                        } else {

                            CachedToast
                                    .showToastText(
                                            ChatActivity.this,
                                            getString(R.string.meet_chat_error_empty_message),
                                            Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Intent intent = new IntentBuilder(
                                ChatActivity.this,
                                ChatBurnCameraActivity.class).withFriendInfoId(
                                targetId).build();

                        // Screenshot watching stops before the camera screen opens. onNewIntent
                        // registers the observer again when this chat is reopened.
                        unregisterScreenshotObserver();
                        initMoreViews();
                        startActivity(intent);


                    }

                } else {

                    if (messageInput.getText().toString().length() > 0) {

                        if (messageInput.getText().toString().trim().length() > 0) {

                            onKeyboardRequested();
                        } else {

                            CachedToast
                                    .showToastText(
                                            ChatActivity.this,
                                            getString(R.string.meet_chat_error_empty_message),
                                            Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        // The more panel is inflated and its menu built before toggling, so
                        // showMorePanel always has content.
                        initMoreViews();
                        if (morePanelVisible) {
                            hideMorePanel();
                        } else {
                            hideSoftKeyboard();
                            showMorePanel();

                            resetTranscriptMode();

                        }

                    }
                }

            }
        });

        // Toggles the face panel. Opening it hides the soft keyboard and switches the bar back to
        // text input, so the emoticons appear beside the text field.
        plusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                initMoreViews();
                if (facePanelVisible) {
                    hideFacePanel();
                } else {
                    hideSoftKeyboard();
                    showTextInputMode();
                    showFacePanel();

                    resetTranscriptMode();

                }

            }
        });

        // Compares the stored roster status with the ordinal of RosterPacket.ItemType.both, the
        // mutual roster relation.
        boolean isFriend = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), targetId) == RosterPacket.ItemType.both.ordinal();

        // Only a positive id with a mutual roster entry hides the icon. Any other partner gets a
        // visible icon that opens ChatSetActivity.
        if (targetId > 0 && isFriend) {

            userIcon.setVisibility(View.INVISIBLE);

        } else {

            userIcon.setVisibility(View.VISIBLE);

            userIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new IntentBuilder(
                            ChatActivity.this, ChatSetActivity.class)
                            .withFriendInfoId(targetId).build();

                    startActivity(intent);

                    // The observer is unregistered after the settings screen is launched.
                    unregisterScreenshotObserver();

                }
            });

        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // True while the list is being dragged or flung, and false once it is idle.
                initialLoadDone = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

                if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) {

                    // A page loads when the header row at position 0 is visible, no load is
                    // running, pages exist, and inputMode <= pageCount. With 3 pages, inputMode
                    // values 1, 2 and 3 each fetch; after three successful responses it reaches 4
                    // and loading stops.
                    if (listView.getFirstVisiblePosition() == 0
                            && !flagEnabled && pageCount > 0
                            && inputMode <= pageCount) {
                        // Set before the task starts so further scroll events cannot start a
                        // second load. The task's response, error and cancel paths clear it
                        // through clearLoadingFlag.
                        flagEnabled = true;

                        if (lastVoiceTime > 0) {
                            loadingView.setVisibility(View.VISIBLE);

                            if (historyTask != null) {

                                historyTask.cancel(true);
                            }

                            historyTask = new ChatActivity.HistoryTask(ChatActivity.this);

                            // current_page is inputMode. HistoryTask.sendRequest turns it into a
                            // row offset of (page - 1) * 20.
                            historyTask.execute(new Request()
                                    .addParam("chat_with", targetId)
                                    .addParam("offset_id", lastVoiceTime)
                                    .addParam("current_page", inputMode));

                        }

                    }

                }

                switch (scrollState) {

                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                        Logger.logDebugTag(logTag, "idle");

                        // When the list comes to rest on its last row, always-scroll mode keeps
                        // new messages in view. Resting anywhere else disables it so reading older
                        // messages is not interrupted. transcriptModeEnabled only avoids setting
                        // the same mode twice.
                        if (listView.getLastVisiblePosition() == (listView
                                .getCount() - 1)) {

                            if (!transcriptModeEnabled) {

                                listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                transcriptModeEnabled = true;
                            }

                        } else {

                            if (transcriptModeEnabled) {

                                listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                                transcriptModeEnabled = false;
                            }

                        }

                        break;
                    // 是当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                        Logger.logDebugTag(logTag, "filing");

                        break;
                    // 滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

                        Logger.logDebugTag(logTag, "touche");
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        // Restyles the bar for the current mode, then swaps it to voice input after hiding the
        // keyboard.
        voiceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                hideSoftKeyboard();

                if (burnModeEnabled) {
                    applyBurnStyle();
                } else {
                    applyNormalStyle();
                }

                showVoiceInputMode();

            }
        });

        keyboardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showTextInputMode();

            }
        });

        // Returns false so the EditText still handles the touch and gains focus. Before that, any
        // open face or more panel is closed.
        messageInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                hideMorePanel();

                hideFacePanel();

                if (messageInput.getSelectionEnd() > 0) {
                    if (messageInput.getText().toString().trim().length() == 0) {

                    }
                }

                resetTranscriptMode();

                return false;
            }

        });

        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // Keeps statusText as the send label whenever the input has text. With text present,
            // normal mode uses the green camera background; with the input empty, the icon returns
            // to the mode's default (camera icon for burn, more icon for normal).
            @Override
            public void afterTextChanged(Editable s) {
                if (messageInput.getText().toString().length() > 0) {
                    statusText
                            .setText(getString(R.string.meet_friend_info_send));
                    statusText.setBackground(null);
                    if (!burnModeEnabled) {
                        moreContainer
                                .setBackgroundResource(R.drawable.burn_chat_camera_burned_green);
                    } else {
                        moreContainer
                                .setBackgroundResource(R.drawable.burn_chat_camera_burned);
                    }
                } else {
                    if (burnModeEnabled) {
                        moreContainer
                                .setBackgroundResource(R.drawable.burn_chat_camera_burned);
                        statusText
                                .setBackgroundResource(R.drawable.burn_chat_camera_icon);
                    } else {
                        moreContainer
                                .setBackgroundResource(R.drawable.burn_chat_camera_normal);
                        statusText.setBackgroundResource(R.drawable.burn_chat_more);
                    }
                    statusText.setText("");
                }

            }
        });

        // Same exit rule as the back key. Unless the "burn_chat_back_tip" preference is true, burn
        // mode asks for confirmation first; otherwise the screen leaves directly.
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!PreferenceUtils.getBoolean(ChatActivity.this, "burn_chat_back_tip", false)) {

                    if (burnModeEnabled) {

                        showBackConfirmDialog();

                    } else {

                        leaveChatToMain();
                    }

                } else {

                    leaveChatToMain();
                }
            }
        });

    }

    /**
     * Cancelling the task ends in its onCancelled handler, which clears flagEnabled so paging can
     * resume after the screen returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (historyTask != null) {
            historyTask.cancel(true);
        }
    }

    /**
     * Updates the unread count for this chat when the screen becomes visible. Unlike onStop, it
     * does not guard on targetId or the login user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        app.getCoreClient().getMessageDao()
                .updateRecentUnreadCount(app.getLoginUser().getUid(), targetId, true);
    }

    /**
     * Repeats the update on leaving, but only for a positive target and a logged-in user, so
     * messages that arrived while the chat was open are counted as read.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (targetId > 0 && app.getLoginUser() != null) {

            app.getCoreClient().getMessageDao()
                    .updateRecentUnreadCount(app.getLoginUser().getUid(), targetId, true);
        }
    }

    /**
     * Checks run in order: network, then a non-empty length on the untrimmed text, then the
     * keyword filter from getDistrictDao. Only text that passes all three is sent as a normal
     * message.
     */
    @Override
    public void onTextMessageSent(String messageText) {
        if (NetUtils.isNetworkAvailable(ChatActivity.this)) {

            if (messageText.length() >= 1) {

                if (!app.getCoreClient().getDistrictDao()
                        .containsKeyword(messageText.toString())) {

                    sendNormalText(messageText.toString());
                } else {
                    CachedToast.showToastResId(ChatActivity.this, R.string.meet_chat_error_illegal_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_chat_error_empty_message, Toast.LENGTH_SHORT).show();
            }

        } else {

            CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same three checks as onTextMessageSent, but text that passes is sent as a burn message.
     */
    @Override
    public void onTextDraftChanged(String s) {
        if (NetUtils.isNetworkAvailable(ChatActivity.this)) {

            if (s.length() >= 1) {

                if (!app.getCoreClient().getDistrictDao()
                        .containsKeyword(s.toString())) {

                    sendBurnText(s.toString());
                } else {
                    CachedToast.showToastResId(ChatActivity.this, R.string.meet_chat_error_illegal_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_chat_error_empty_message, Toast.LENGTH_SHORT).show();
            }

        } else {

            CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads and trims the current input, then runs the network, empty and keyword checks before
     * sending it as normal text.
     */
    @Override
    public void onKeyboardRequested() {

        if (NetUtils.isNetworkAvailable(ChatActivity.this)) {

            String s = messageInput.getText().toString().trim();

            if (s.length() >= 1) {

                if (!app.getCoreClient().getDistrictDao()
                        .containsKeyword(s)) {

                    sendNormalText(s);
                } else {
                    CachedToast.showToastResId(ChatActivity.this, R.string.meet_chat_error_illegal_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_chat_error_empty_message, Toast.LENGTH_SHORT).show();
            }

        } else {

            CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as onKeyboardRequested, but text that passes the checks is sent as burn text. Both
     * statusText listeners use this path in burn mode.
     */
    @Override
    public void onVoiceRequested() {

        if (NetUtils.isNetworkAvailable(ChatActivity.this)) {

            String s = messageInput.getText().toString().trim();

            if (s.length() >= 1) {

                if (!app.getCoreClient().getDistrictDao()
                        .containsKeyword(s)) {

                    sendBurnText(s);
                } else {

                    CachedToast.showToastResId(ChatActivity.this, R.string.meet_chat_error_illegal_message, Toast.LENGTH_SHORT).show();
                }
            } else {

                CachedToast.showToastResId(ChatActivity.this, R.string.meet_chat_error_empty_message, Toast.LENGTH_SHORT).show();
            }

        } else {
            CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the notice text to the partner through sendTypedText as a burn screenshot message.
     */
    @Override
    protected void showScreenshotNotice(String notice) {

        sendTypedText(notice);
    }

    /**
     * Inner class, so it can update the activity's paging fields and loadingView directly.
     * setShowOnStart(false) suppresses the task's own progress display; the list header row is the
     * only loading indicator.
     */
    private class HistoryTask extends RequestDialogTask {

        public HistoryTask(Context context) {
            super(context);

            setShowOnStart(false);
        }

        /**
         * Turns the page number into a row offset: page 1 reads rows from 0 and page 2 from 20,
         * each limited to 20 rows below the offset anchor. The cursor is handed back under the
         * "cursor" key.
         */
        @Override
        protected Response sendRequest(Request request) {
            Response response = null;

            int pageNumber = request.getIntParam("current_page");

            int offset = (pageNumber - 1) * 20;

            Cursor cursor = ((WeMeetApplication) context.getApplicationContext()).getCoreClient()
                    .getMessageDao()
                    .queryChatMessagesPage(((WeMeetApplication) context.getApplicationContext()).getLoginUser().getUid(),
                            request.getLongParam("chat_with"), offset, 20,
                            request.getLongParam("offset_id"));

            response = new Response.Builder().getResponse()
                    .addParam("cursor", cursor);
            return response;
        }

        /**
         * A cancel without a result still clears the loading flag, so a cancelled load does not
         * block paging.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            clearLoadingFlag();
        }

        /**
         * A cancel that carries a response goes through the error path, which also clears the
         * loading flag.
         */
        @Override
        protected void onCancelled(Response response) {
            onError(response);
        }

        @Override
        protected void onError(Response response) {
            super.onError(response);
            clearLoadingFlag();
        }

        /**
         * Routes the finished result straight into onResponse.
         */
        @Override
        protected void onPostExecute(Response response) {
            onResponse(response);
        }

        /**
         * A non-empty page refreshes the list and advances inputMode under the activity lock.
         * Fewer than 20 rows marks the history as fully loaded. Example: 13 rows advance inputMode
         * and end paging; 0 rows only end paging.
         */
        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Cursor cursor = (Cursor) response.getObjectParam("cursor");

            if (cursor != null) {

                if (cursor.getCount() > 0) {
                    refreshMessagesFromCursor(cursor);

                    synchronized (ChatActivity.this) {

                        inputMode++;
                    }

                }

                if (cursor.getCount() <= 0 || cursor.getCount() < 20) {

                    if (chatAdapter != null) {

                        chatAdapter.setHistoryLoaded(true);

                    }
                }

                // The cursor is closed once refreshMessagesFromCursor has returned.
                cursor.close();
            }

            clearLoadingFlag();

            loadingView.setVisibility(View.GONE);

        }
    }

    /**
     * Does nothing without a chat service. A GIF goes out as a burn emoticon, anything else as a
     * normal emoticon, with the emoticon's id and size.
     */
    @Override
    protected void sendEmoticon(Emoticon emoticon, boolean isGif) {

        if (chatService != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                // targetId is the recipient of the emoticon, so no local user record is needed.
                if (isGif) {
                    chatService.sendBurnEmoticonMessage(targetId, emoticon.getId(),
                            emoticon.getWidth(), emoticon.getHeight());
                } else {
                    chatService.sendEmoticonMessage(targetId, emoticon.getId(),
                            emoticon.getWidth(), emoticon.getHeight());
                }
            }

        }
    }

    /**
     * Sends the received emoticon's id and size to targetId, branching on isGif the same way
     * sendEmoticon does.
     */
    @Override
    protected void onEmoticonMessageReceived(EmoticonMessage msg,
                                             boolean isGif) {
        if (chatService != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                if (isGif) {

                    chatService.sendBurnEmoticonMessage(targetId,
                            msg.getEmoticonId(), msg.getWidth(),
                            msg.getHeight());
                } else {
                    chatService.sendEmoticonMessage(targetId,
                            msg.getEmoticonId(), msg.getWidth(),
                            msg.getHeight());
                }
            }
        }
    }

    /**
     * Sends a recorded clip as a normal audio message through postNormalMedia.
     */
    @Override
    public void sendVoiceMessage(String voicePath, int duration) {
        postNormalMedia(voicePath, duration);
    }

    /**
     * Needs both the service and the adapter. When connected, it passes the card's nick, gender,
     * URL and avatar to sendBurnVideoWithCaption.
     */
    @Override
    protected void sendCardMessage(String nick, int gender, String mailurl,
                                   String avatar) {
        if (chatService != null && chatAdapter != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                chatService.sendBurnVideoWithCaption(targetId, nick, gender, mailurl, avatar);
            }

        }
    }

    /**
     * Sends a recorded clip as a burn audio message through postBurnMedia.
     */
    @Override
    public void sendBurnVoiceMessage(String voicePath, int duration) {
        postBurnMedia(voicePath, duration);
    }

    @Override
    public void sendPhotos(AlbumPhoto[] photos) {
        postAlbumPhotos(photos);
    }

    /**
     * Passes name, path and duration to chatService.forwardToGroups when a service exists.
     */
    @Override
    protected void sendBurnFileMessage(String name, String path, int duration) {

        if (chatService != null) {
            chatService.forwardToGroups(name, path, duration);
        }
    }

    /**
     * Passes name, path and duration to chatService.forwardToUsers when a service exists.
     */
    @Override
    protected void sendFileMessage(String name, String path, int duration) {
        if (chatService != null) {
            chatService.forwardToUsers(name, path, duration);
        }
    }

    @Override
    protected void sendLocationMessage(double lat, double lng, String address,
                                       String file) {
        postLocation(lat, lng, address, file);
    }

    @Override
    protected void requestPhoneNumber() {
        requestContact();
    }

    /**
     * When connected, passes selection to chatService.resendBurnMessage. sendCustomMessage reaches
     * it when h or path is null.
     */
    protected void markAllRead(int selection) {
        if (chatService != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                chatService.resendBurnMessage(selection);
            }
        }
    }

    /**
     * With both h and path present, it sends a photo with caption, wrapping meta in a one-element
     * array. Otherwise type is passed on as the selection for markAllRead.
     */
    @Override
    protected void sendCustomMessage(int type, String meta, int w, String h,
                                     String path) {

        if (h != null && path != null) {

            if (chatService != null) {

                if (!chatService.isConnected()) {
                    CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

                } else {

                    chatService.sendPhotoWithCaption(targetId, new String[]{meta}, w,
                            h, path);
                }
            }

        } else {
            markAllRead(type);
        }

    }

    private void postNormalMedia(String voicePath, int duration) {
        if (chatService != null && chatAdapter != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                chatService.sendAudioMessage(targetId, voicePath, duration);
            }

        }
    }

    private void postBurnMedia(String voicePath, int duration) {
        if (chatService != null && chatAdapter != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                chatService.sendBurnAudioMessage(targetId, voicePath, duration);
            }

        }
    }

    /**
     * Encodes each photo as "thumb:origin". For example, "/a/t.jpg" and "/a/o.jpg" become
     * "/a/t.jpg:/a/o.jpg", and the results are sent in array order.
     */
    private void postAlbumPhotos(AlbumPhoto[] photos) {
        if (photos != null && chatService != null && chatAdapter != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                String[] results = new String[photos.length];

                int i = 0;
                for (AlbumPhoto photo : photos) {
                    results[i] = photo.getThumbPath() + ":"
                            + photo.getOriginPath();
                    i++;
                }

                chatService.sendPhotoMessage(targetId, results);
            }

        }
    }

    /**
     * Re-reads the roster entry first, so the permission check sees the current state. Without
     * friend permission 1 it asks the partner for a number; otherwise it only shows a toast.
     */
    private void requestContact() {

        chatUser = app.getCoreClient().getRosterDao()
                .findFriend(app.getLoginUser().getUid(), targetId);

        if (chatService != null && chatAdapter != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                if (!Friend.hasFriendPermission((Friend) chatUser, 1)) {
                    chatService.sendAskTel(targetId);
                } else {

                    Toast.makeText(this, R.string.meet_chat_has_tel,
                            Toast.LENGTH_SHORT).show();
                }
            }

        }

    }

    /**
     * Requires a non-null address, a chat service and an adapter before sending the coordinates,
     * address and file.
     */
    private void postLocation(double lat, double lng, String address,
                              String file) {
        if (address != null && chatService != null && chatAdapter != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                chatService.sendLocationMessage(targetId, lat, lng, address, file);
            }

        }
    }

    /**
     * The input is cleared only once the service is connected, so text typed while offline stays
     * in the box.
     */
    private void sendNormalText(String messageText) {

        if (chatService != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                messageInput.setText("");
                chatService.sendMessage(targetId, messageText);
            }
        }
    }

    /**
     * Sends the latest-read notice when a chat service exists, without a connection check.
     */
    protected void sendTextMsgRead() {
        if (chatService != null) {

            chatService.sendLatestMsgRead();
        }
    }

    /**
     * Burn counterpart of sendNormalText. It also clears the input only when the service is
     * connected.
     */
    private void sendBurnText(String messageText) {
        if (chatService != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                messageInput.setText("");

                chatService.sendBurnMessage(targetId, messageText);
            }
        }
    }

    /**
     * Sends without touching the input box, since the text is a notice and not something the user
     * typed.
     */
    private void sendTypedText(String messageText) {
        if (chatService != null) {

            if (!chatService.isConnected()) {
                CachedToast.showToastResId(ChatActivity.this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();

            } else {

                chatService.sendBurnScreenshotMessage(targetId, messageText);
            }
        }
    }

    /**
     * Returns true for every key code, so no key gets default handling. Back follows the same
     * confirm-or-leave rule as a title tap.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                if (!PreferenceUtils.getBoolean(ChatActivity.this, "burn_chat_back_tip", false)) {

                    if (burnModeEnabled) {

                        showBackConfirmDialog();

                    } else {
                        leaveChatToMain();
                    }

                } else {

                    leaveChatToMain();

                }

                break;
        }

        return true;
    }

}
