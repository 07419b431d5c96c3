/*
 * Runs a group chat screen. It reads the group id from the intent, looks up the group, builds the
 * adapter and starts a cursor loader for the newest 20 messages. Scrolling to the top then pages
 * older history through HistoryLoadTask, 20 rows per page. Paging shares a few fields: voiceMode
 * acts as the busy flag, sendMode holds the next page, and totalPages and lastSeq set the limit
 * and the offset anchor. reloadMessages must run before any paging, because it sets those values
 * and resets them on a group switch. The input-bar handlers drive text, emoji, the more panel and
 * a press-and-swipe voice gesture, and voice, photos and location are sent through chatMessenger.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.ui.meet.GroupActivity;
import com.lorvofen.wemeet.im.widget.ChatRecordDialog;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.Map;

/**
 * 群聊天窗口
 */
public class GroupChatActivity extends AbstractGroupChatActivity implements SensorEventListener, LoaderManager.LoaderCallbacks {

    //显示“加载更多”提示的Header
    private View loadingHeader;
    /**
     * The single camera-photo task: onActivityResult cancels the previous one before creating a
     * new one, and onPause cancels it.
     */
    protected PhotoSendTask photoTask;
    private Group currentGroup;
    /**
     * Number of 20-message history pages, rounded up, computed in reloadMessages; while it is zero
     * no history page is requested on scroll.
     */
    private int totalPages = 0;

    /**
     * The current history page load, replaced by each top-of-list scroll that starts a load and
     * cancelled in onPause.
     */
    private HistoryLoadTask historyTask;

    // 记录手指在语音按钮上按下和移动时的位置，用于判断录音手势
    private float downX;
    private float downY;
    /**
     * These stay 0 until an ACTION_MOVE arrives, and 0/0 counts as no movement, so a plain
     * tap-and-release is treated as send.
     */
    private float moveX = 0;
    private float moveY = 0;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // This activity only ever creates GroupChatCursorLoader, so the result is cast straight to
        // a Cursor for swapCursor.
        swapCursor(loader, (Cursor) data);
    }

    /**
     * Builds a fresh ChatAdapter and installs it. The adapter receives currentGroup, so
     * reloadMessages calls this only after the group lookup has succeeded.
     */
    protected void initAdapter() {
        // 初始化消息列表的Adapter
        messageAdapter = new ChatAdapter(
                1,
                this,
                uiHandler,
                targetId,
                chatMessenger,
                emoticonManager,
                emoticonCache,
                currentGroup);
        listView.setAdapter(messageAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // chatType, the window feature and the layout are all set before super.onCreate runs, so
        // they are in place for the superclass.
        this.chatType = 1;
        // requestWindowFeature must come before any content is set, or Android throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        GroupChatActivity.super.setContentView(R.layout.meet_chat_activity_group_chat);

        super.onCreate(savedInstanceState);

        /**
         * 绑定视图组件
         */
        //输入区域文字框（左侧）
        inputEditText = (EditText) findViewById(R.id.wowo_im_input);
        inputEditText.setPadding(15, 15, 90, 15);
        //输入区域表情按钮
        voiceImageView = (ImageView) findViewById(R.id.wowo_imchat_face);
        //输入区域“更多”隐藏层
        inputBar = (RelativeLayout) findViewById(R.id.wowo_imchat_more);
        //输入区域最右侧
        sendTextView = (TextView) findViewById(R.id.wowo_imchat_send);
        //输入区域键盘／声音切换按钮
        keyboardToggleImage = (ImageView) findViewById(R.id.wowo_voice);
        voiceToggleImage = (ImageView) findViewById(R.id.wowo_keyboard);
        voiceTextView = (TextView) findViewById(R.id.wowo_press_voice);
        noticeIcon = (ImageView) findViewById(R.id.wowo_group_chat_set);
        //消息列表
        listView = (ListView) findViewById(R.id.wowo_chat_list);
        //增加“加载更多”Header
        loadingHeader = LayoutInflater.from(this).inflate(R.layout.meet_chat_layout_chat_loading, null);
        loadingHeader.setVisibility(View.GONE);
        // The header is added here, before reloadMessages sets any adapter; older Android releases
        // reject addHeaderView after setAdapter.
        listView.addHeaderView(loadingHeader);
        //录音动画初始化
        recordDialog = ChatRecordDialog.Factory.create(this);
        recordDialog.setCanceledOnTouchOutside(false);

        if (savedInstanceState != null) {
            // Restores the camera output path saved across recreation, so a camera result
            // delivered to the new instance still finds its file.
            cameraFilePath = savedInstanceState.getString("camera_file");
        }

        initChat();
    }

    private void initChat() {
        // The group id and the two flags come from the launching intent; a missing id defaults to
        // 0.
        targetId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.groupchat", 0L);
        pendingNoticeCount = getIntent().getIntExtra("com.lorvofen.wemeet.extra.nav", 0);
        inputLocked = getIntent().getBooleanExtra("notify", false);

        // A non-positive id shows the error toast and opens MainActivity, but setup continues
        // below; reloadMessages finishes this activity if the group lookup returns nothing.
        if (targetId <= 0) {
            CachedToast.showToastText(this, getString(R.string.meet_chat_negative), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class));
        }

        // Listeners, the recorder and the chat service are set up before reloadMessages, which
        // loads the group, the adapter and the first page of messages.
        bindListeners();

        createVoiceRecorder();
        startChatService();
        reloadMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears Glide's in-memory image cache once the chat screen is torn down.
        Glide.get((Context) this).clearMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops background loads from reporting to a paused screen. The history task's
        // cancel path clears the loading flag, so a later scroll can load again.
        if (historyTask != null) historyTask.cancel(true);
        if (photoTask != null) photoTask.cancel(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 5 carries thumb and origin paths as extras, and these are
        // passed on as one AlbumPhoto.
        if (requestCode == 5) {
            if (data != null) {
                AlbumPhoto p = new AlbumPhoto(data.getStringExtra("thumb_url"),
                        data.getStringExtra("origin_url"));

                AlbumPhoto photo = new AlbumPhoto(p.getThumbPath(), p.getOriginPath());
                onPhotoSelected(photo);
            }
        } else if (requestCode == 7) {
            // Request code 7 goes ahead only when a camera path was recorded and the result is OK.
            // PhotoSendTask builds the thumbnail off the UI thread.
            if (cameraFilePath != null && resultCode == Activity.RESULT_OK) {
                //主动取消之前的任务
                if (photoTask != null) photoTask.cancel(true);
                photoTask = new PhotoSendTask(this);
                photoTask.execute(new Request().addParam("save_file", cameraFilePath));
                hideMorePanel();
            }
        } else if (requestCode == 6 && data != null) {
            // Request code 6 returns a key, which is handed to onMessageAction with the current
            // user id and the group id.
            String key = data.getStringExtra("fkey");
            onMessageAction(app.getLoginUser().getUid(), targetId, key);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The group id arrives here as the intent's data string, or as the extra that onCreate
        // reads when there is no data string; a non-numeric string throws NumberFormatException.
        String dataString = intent.getDataString();
        targetId = dataString != null ? Long.valueOf(dataString)
                : intent.getLongExtra("com.lorvofen.wemeet.extra.groupchat", 0L);
        pendingNoticeCount = intent.getIntExtra("com.lorvofen.wemeet.extra.nav", 0);
        inputLocked = intent.getBooleanExtra("notify", false);

        if (targetId <= 0) {
            CachedToast.showToastText(this, getString(R.string.meet_chat_negative), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class));
        }

        // Unlike initChat, this does not bind listeners again, because onCreate already bound them
        // on this instance; it also starts sensor listening.
        createVoiceRecorder();
        startChatService();
        startSensorListening();
        reloadMessages();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onMessageUpdated(String oldMessageId, String newMessageId, int newStatus) {
        if (chatMessenger != null) {
            // Passes a message's old and new ids and its new status to the messenger's group
            // handling, when a messenger exists.
            chatMessenger.forwardToGroups(oldMessageId, newMessageId, newStatus);
        }
    }

    private void stopHistoryLoading() {
        synchronized (this) {
            // In this class voiceMode is the history-loading busy flag. It is guarded by the same
            // monitor as the page increment in HistoryLoadTask.
            voiceMode = false; //结束历史消息加载状态
        }
    }

    private void reloadMessages() {
        // 根据targetId加载聊天目标相关信息
        currentGroup = app.getCoreClient().getGroupDao()
                .getGroup(targetId);
        if (currentGroup == null) {
            finish();
            return;
        }

        //标题
        setTitleText(currentGroup.getName());
        //Adapter
        initAdapter();

        //获取更多历史消息模式
        voiceMode = false;
        //重置页码
        sendMode = 1;
        // cursor is cleared so swapCursor treats the next loader result as new. sendMode above
        // restarts paging at page 1, and voiceMode drops any busy state.
        cursor = null;
        if (messageAdapter != null) {
            // Drops the latest messages held by the adapter and invalidates the list before the
            // new first page arrives.
            messageAdapter.clearLatestMessages();
            messageAdapter.notifyDataSetInvalidated();
        }

        //获取聊天记录信息（每页20条）
        Map<String, String> systemInfo = app.getCoreClient().getMessageDao().getGroupOffsetInfo(app.getLoginUser()
                .getUid(), targetId, 20);

        //计算聊天记录的总页数
        if (systemInfo != null) {
            if (systemInfo.get("totalHistoryNum") != null && !systemInfo.get("totalHistoryNum").equals("")) {
                // Example: a totalHistoryNum of "45" gives ceil(45 / 20) = ceil(2.25) = 3 pages.
                // Float division keeps the partial page; a non-numeric value throws
                // NumberFormatException.
                totalPages = (int) Math.ceil(Float.valueOf(systemInfo.get("totalHistoryNum")) / 20);
                if (messageAdapter != null) {
                    // History mode is on only when at least one page exists.
                    messageAdapter.setHistoryMode(totalPages > 0);
                }
            }

            // currentOffsetId anchors both the loader and later history pages. Long.valueOf throws
            // NumberFormatException if it is absent or not numeric.
            lastSeq = Long.valueOf(systemInfo.get("currentOffsetId"));

            //instantiate a chat history loader
            Bundle extras = new Bundle();
            extras.putInt("limit", 20);
            extras.putLong("offsetId", lastSeq);
            extras.putLong("chat_with", targetId);
            // restartLoader discards any earlier loader with this id and starts one with the new
            // group's arguments, so a group switch in onNewIntent does not reuse the old query.
            getSupportLoaderManager().restartLoader(16912656, extras, this);
        }

    }

    private void bindListeners() {
        voiceTextView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The record dialog is shown on every touch event on the button, not only on the
                // press.
                recordDialog.show();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        // The press records the start point, starts recording for the current
                        // group and marks the button as pressed.
                        startVoiceRecording(targetId);
                        setVoiceButtonPressed(true);
                        enableTranscriptMode();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveX = event.getX();
                        moveY = event.getY();
                        // The gesture counts as "send" when there was no movement, the finger has
                        // moved down, or it has gone up less than 50 px from the press point;
                        // otherwise it is "cancel". Coordinates are relative to the button.
                        if ((moveX == 0 && moveY == 0) || (moveX == downX && moveY == downY) || (moveY > downY) || (downY - moveY < 50)) {
                            // Example: pressed at y=120, a move to y=90 is 30 px up, under 50, so
                            // release still sends; a move to y=40 is 80 px up and switches to
                            // cancel.
                            recordDialog.showRecordingState();
                            if (voiceRecorder != null) {
                                voiceRecorder.setSendOnRelease(true);
                            }
                        } else {
                            if (voiceRecorder != null) {
                                voiceRecorder.setSendOnRelease(false);
                            }
                            recordDialog.showCancelState();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        setVoiceButtonPressed(false);

                        // The release applies the same test to the last move coordinates, and
                        // updateVoiceMode gets true only for the cancel gesture.
                        if ((moveX == 0 && moveY == 0) || (moveX == downX && moveY == downY) || (moveY > downY) || (downY - moveY < 50)) {
                            updateVoiceMode(false);
                        } else {
                            updateVoiceMode(true);
                        }

                        recordDialog.showRecordingState();
                        if (!isFinishing()) {
                            recordDialog.dismiss();
                        }

                        // Resetting all four coordinates makes the next gesture start in the
                        // no-movement case.
                        downX = downY = moveX = moveY = 0;
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press on the message list closes the keyboard and both panels. Returning false
                // leaves scrolling and item clicks to the list itself.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                    hideFacePanel();
                    hideMorePanel();
                }
                return false;
            }
        });

        voiceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initMorePanel();
                // The emoji button toggles the face panel; opening it first hides the keyboard and
                // switches back to text input.
                if (faceVisible) {
                    hideFacePanel();
                } else {
                    hideKeyboard();
                    showTextInput();
                    showFacePanel();
                    enableTranscriptMode();
                }
            }
        });

        noticeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the group's detail screen for the current group id.
                Intent intent = new IntentBuilder(GroupChatActivity.this, GroupActivity.class)
                        .withGroupId(targetId).build();
                startActivity(intent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // historyLoaded is true while the list scrolls and false once it is idle, since
                // SCROLL_STATE_IDLE is 0.
                historyLoaded = scrollState != 0;

                if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    // A page loads only when row 0 (the loading header) is visible, no load is
                    // running, history exists and the next page is in range. Example: with
                    // totalPages 3, pages 1 to 3 are requested, then paging stops.
                    if (listView.getFirstVisiblePosition() == 0 && !voiceMode && totalPages > 0 && sendMode <= totalPages) {
                        // 开启获取历史消息模式
                        voiceMode = true;

                        // A load needs a positive offset anchor, which reloadMessages sets.
                        if (lastSeq > 0) {
                            loadingHeader.setVisibility(View.VISIBLE);
                            // Any older task is cancelled, so only one history request runs at a
                            // time.
                            if (historyTask != null) historyTask.cancel(true);
                            historyTask = new HistoryLoadTask(GroupChatActivity.this);
                            historyTask.execute(new Request()
                                    .addParam("chat_with", Long.valueOf(targetId))
                                    .addParam("offset_id", Long.valueOf(lastSeq))
                                    .addParam("current_page", sendMode));
                        }
                    }
                }

                switch (scrollState) {
                    case SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case SCROLL_STATE_FLING:
                        break;
                    case SCROLL_STATE_IDLE:
                        // When the list comes to rest away from the bottom, auto-scroll is turned
                        // off so new messages do not pull the reader down; resting on the last row
                        // turns it back on.
                        if (listView.getLastVisiblePosition() != listView.getCount() - 1) {
                            if (transcriptMode) {
                                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                                transcriptMode = false;
                            }
                        } else {
                            if (!transcriptMode) {
                                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                transcriptMode = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView v, int a, int b, int c) {
            }
        });

        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present, the button sends through onKeyboardToggle, unless the text is
                // only whitespace. With an empty box it toggles the more panel instead.
                if (inputEditText.getText().toString().length() > 0) {
                    if (inputEditText.getText().toString().trim().length() > 0) {
                        onKeyboardToggle();
                    } else {
                        CachedToast.showToastText(GroupChatActivity.this, getString(R.string.meet_chat_error_empty_message), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    initMorePanel();
                    if (moreVisible) {
                        hideMorePanel();
                    } else {
                        hideKeyboard();
                        showMorePanel();
                        enableTranscriptMode();
                    }
                }
            }
        });

        keyboardToggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                showVoiceInput();
            }
        });

        voiceToggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTextInput();
            }
        });

        inputEditText.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideMorePanel();
                hideFacePanel();

                if (inputEditText.getSelectionEnd() > 0 && inputEditText.getText().toString().trim().length() == 0) {

                }

                enableTranscriptMode();
                return false;
            }

        });

        //输入框
        inputEditText.addTextChangedListener(new TextWatcher() {

            //change type 0:添加，1:删除
            private int changeType = 0;
            private String lastChar = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count > before means characters were added. Example: typing a letter gives
                // before 0, count 1, so added; a backspace gives before 1, count 0, so deleted. A
                // same-length replacement counts as a deletion.
                if (count > before) {
                    //添加
                    changeType = 0;
                } else {
                    //删除
                    changeType = 1;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This runs before the edit applies, so it captures the character left of the
                // cursor, which for a backspace is the one about to go. At position 0, lastChar
                // keeps its previous value.
                int end = inputEditText.getSelectionEnd();
                if (end > 0) {
                    lastChar = String.valueOf(s.charAt(end - 1));
                }
                Logger.logInfo("-->" + lastChar + "<--");
            }

            @Override
            public void afterTextChanged(Editable e) {
                // Non-empty input turns the right button into a send label; empty input restores
                // the more-button look.
                if (inputEditText.getText().toString().length() > 0) {
                    inputBar.setBackgroundResource(R.drawable.meet_group_chat_send_bg);
                    sendTextView.setText("发送");
                    sendTextView.setBackground(null);
                } else {
                    inputBar.setBackgroundResource(R.drawable.burn_chat_camera_normal);
                    sendTextView.setBackgroundResource(R.drawable.burn_chat_more);
                    sendTextView.setText("");
                }

                // changeType and lastChar from the two earlier callbacks are handed on for mention
                // handling.
                handleMentionInput(e, changeType, lastChar);
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title leaves the chat the same way the back key does.
                exitToContacts();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every context item is reported as handled, and no action is taken.
        return true;
    }

    @Override
    public void onVoiceRecordFinished(String path, int duration) {
        // The recorder's file path and duration go straight to the group audio send.
        sendMessage(path, duration);
    }

    @Override
    public void onPhotosChosen(AlbumPhoto[] photos) {
        sendPhotos(photos);
    }

    @Override
    protected void onLocationPicked(double lat, double lng, String addrName, String addrDetail) {
        sendLocation(lat, lng, addrName, addrDetail);
    }

    private void sendMessage(String message, int duration) {
        // Audio is sent only when a messenger and an adapter exist. When disconnected, only the
        // offline toast appears and nothing reaches the messenger.
        if (chatMessenger != null && messageAdapter != null) {
            if (!chatMessenger.isConnected()) {
                CachedToast.showToastResId(this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
            } else {
                chatMessenger.sendGroupAudioMessage(targetId, message, duration);
            }
        }
    }

    private void sendPhotos(AlbumPhoto[] photos) {
        if (photos != null && chatMessenger != null && messageAdapter != null) {
            if (!chatMessenger.isConnected()) {
                CachedToast.showToastResId(this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
            } else {
                String[] filePaths = new String[photos.length];
                int i = 0;
                for (AlbumPhoto photo : photos) {
                    Logger.logInfo(photo.getOriginPath() + "-->" + photo.getThumbPath());
                    // 每个图片是一个String
                    filePaths[i] = photo.getThumbPath() + ":" + photo.getOriginPath();
                    i++;
                }
                chatMessenger.sendGroupPhotoMessage(targetId, filePaths);
            }
        }
    }

    private void sendLocation(double lat, double lng, String addrName, String addrDetail) {
        // Location additionally requires an address name; it follows the same offline rule as
        // audio.
        if (addrName != null && chatMessenger != null && messageAdapter != null) {
            if (!chatMessenger.isConnected()) {
                CachedToast.showToastResId(this, R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
            } else {
                chatMessenger.sendGroupLocationMessage(targetId, lat, lng, addrName, addrDetail);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle loaderArgs) {
        switch (loaderId) {
            // Only this id builds a loader; any other id yields null.
            case 16912656:
                return new GroupChatCursorLoader(this,
                        loaderArgs.getLong("chat_with"),
                        loaderArgs.getInt("limit"),
                        loaderArgs.getLong("offsetId"));
        }
        return null;
    }

    @Override
    public void swapCursor(Loader<Cursor> loader, Cursor cur) {
        // The cursor is replaced only when it is non-null and different. The old one is closed
        // only after refreshMessageList has switched to the new one, and the identity check stops
        // a repeated delivery from closing the cursor in use.
        if (loader.getId() == 16912656 && cur != null && cursor != cur) {
            Cursor oldCur = cursor;
            cursor = cur;
            refreshMessageList();
            if (oldCur != null) {
                oldCur.close();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 16912656) {
            // When the chat loader resets, its message data is dropped.
            resetMessageData();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed, so other keys get no default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves through exitToContacts rather than the default finish.
            exitToContacts();
        }
        return true;
    }

    /**
     * 历史消息（聊天记录）加载任务
     */
    private class HistoryLoadTask extends RequestDialogTask {

        @Override
        protected void onCancelled(Object result) {
            // A cancelled run passes its result through onError, which also clears the loading
            // flag.
            onError((Response) result);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public HistoryLoadTask(Context context) {
            super(context);
            // No progress dialog appears on start; the list header shows the loading state
            // instead.
            this.setShowOnStart(false);
        }

        @Override
        protected Response sendRequest(Request request) {
            // 按页码计算偏移量，每页20条
            int offset = (request.getIntParam("current_page") - 1) * 20;
            // Example: page 1 gives offset 0 and page 3 gives offset 40, each reading 20 rows
            // relative to offset_id. This runs in the background and reaches the DAO through the
            // application context.
            Cursor cursor = ((WeMeetApplication) context.getApplicationContext())
                    .getCoreClient().getMessageDao()
                    .queryGroupEventMessages(((WeMeetApplication) context.getApplicationContext()).getLoginUser().getUid(),
                            request.getLongParam("chat_with"),
                            offset, 20,
                            request.getLongParam("offset_id"));
            return new Response.Builder().getResponse()
                    .addParam("cursor", cursor);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            stopHistoryLoading();
        }

        @Override
        protected void onError(Response response) {
            super.onError(response);
            stopHistoryLoading();
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Cursor result = (Cursor) response.getObjectParam("cursor");
            if (result != null) {
                if (result.getCount() > 0) {
                    // The rows are loaded into the list before the cursor is closed below, so
                    // loadMessagesFromCursor must take what it needs before it returns. The page
                    // advances only when rows arrived.
                    loadMessagesFromCursor(result);
                    //已加载一页，页码加1
                    synchronized (GroupChatActivity.this) {
                        sendMode++;
                    }
                }

                /*
                当获取到的聊天记录不足指定的值（此处为20条），表明再无聊天记录可以加载
                 */
                if (result.getCount() <= 0 || result.getCount() < 20) {
                    if (messageAdapter != null) {
                        messageAdapter.setTimeAlwaysShown(true);
                    }
                }
                result.close();
            }
            // The flag is cleared and the header hidden even when no cursor came back, so the next
            // scroll can request again.
            stopHistoryLoading();
            loadingHeader.setVisibility(View.GONE);
        }

    }

    /**
     * 图片发送任务
     * 先为拍摄的图片生成缩略图（200x200，质量90），再发送图片
     */
    private class PhotoSendTask extends RequestDialogTask {

        public PhotoSendTask(Context context) {
            super(context);
            this.setMessage(getString(R.string.meet_send_photo_msg));
            // The progress dialog shows only if the window is active when the task is built.
            this.setShowOnStart(GroupChatActivity.this.getWindow().isActive());
        }

        @Override
        protected Response sendRequest(Request request) {
            String path = request.getStringParam("save_file");
            // If thumbnail creation returns null or empty, the original path is used as the
            // thumbnail too, so the photo is still sent.
            String thumbPath = ImageUtils.createThumbnail(path, 200, 200, 90);
            if (thumbPath == null || thumbPath.equals("")) {
                thumbPath = path;
            }
            return new Response.Builder().getResponse()
                    .addParam("save_file", path)
                    .addParam("save_thumb_file", thumbPath);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        @Override
        protected void onResponse(final Response response) {
            super.onResponse(response);
            // onPhotoSelected runs 100 ms later on uiHandler, not directly inside this callback.
            int delay = 100;
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    onPhotoSelected(new AlbumPhoto(response.getStringParam("save_thumb_file"), response.getStringParam("save_file")));
                }
            }, delay);
        }
    }
}
