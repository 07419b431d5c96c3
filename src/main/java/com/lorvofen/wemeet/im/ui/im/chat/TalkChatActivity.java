/*
 * Shows one group chat: it reads the group id from the launching intent, loads the group's name,
 * member count and latest messages, and sends voice, photo and location messages through
 * chatMessenger. The first page of history comes from a cursor loader started in
 * loadGroupAndHistory with the offset id returned by getGroupOffsetInfo. Older pages are fetched
 * by HistoryLoadTask when the list is scrolled to its top. The fields sendMode (next page number),
 * voiceMode (a history load is in flight) and totalPages tie the scroll listener, the task and the
 * reload path together. A hold-to-talk button records voice, and an upward drag of 50 px or more
 * cancels sending.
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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.im.TalkChatInfoActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.widget.ChatRecordDialog;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.Map;

public class TalkChatActivity extends AbstractGroupChatActivity implements SensorEventListener,
		LoaderManager.LoaderCallbacks {
	/**
	 * At most one history request is kept; a new scroll-triggered load cancels the previous task,
	 * and onPause cancels it too.
	 */
	private HistoryLoadTask historyTask;
	private View loadingHeader;
	private TextView groupNumView;
	/**
	 * Number of 20-message history pages, set in loadGroupAndHistory; 0 disables top-of-list
	 * loading in the scroll listener.
	 */
	private int totalPages = 0;
	private float downX;// 用户按下X坐标
	private float downY;// 用户按下Y坐标
	private float moveX = 0;// 用户移动时X坐标
	private float moveY = 0;// 用户移动时Y坐标

	/**
	 * Loaded fresh by loadGroupAndHistory for each target id and handed to the ChatAdapter built
	 * in setupAdapter.
	 */
	private Group currentGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		chatType = 2;
        // 设置窗口 无标题
        requestWindowFeature(1);
		super.setContentView(R.layout.meet_chat_activity_group_chat);
		super.onCreate(savedInstanceState);

		inputEditText = (EditText) findViewById(R.id.wowo_im_input);
        inputEditText.setPadding(15, 15, 90, 15);
		voiceImageView = (ImageView) findViewById(R.id.wowo_imchat_face);
		inputBar = (RelativeLayout) findViewById(R.id.wowo_imchat_more);
		sendTextView = (TextView) findViewById(R.id.wowo_imchat_send);
		keyboardToggleImage = (ImageView) findViewById(R.id.wowo_voice);
		voiceToggleImage = (ImageView) findViewById(R.id.wowo_keyboard);
		voiceTextView = (TextView) findViewById(R.id.wowo_press_voice);
		noticeIcon = (ImageView) findViewById(R.id.wowo_group_chat_set);
		// 增加群聊人数显示
		groupNumView = (TextView) findViewById(R.id.wemeet_talk_group_num);
		listView = (ListView) findViewById(R.id.wowo_chat_list);

		// The loading row is added as a header before setupAdapter sets the adapter, which older
		// ListView versions require; it is shown only while a history page loads.
		loadingHeader = LayoutInflater.from(this).inflate(
				R.layout.meet_chat_layout_chat_loading, null);
		loadingHeader.setVisibility(View.GONE);
		listView.addHeaderView(loadingHeader);
		recordDialog = ChatRecordDialog.Factory.create(this);
		recordDialog.setCanceledOnTouchOutside(false);
		// Restores the pending camera photo path saved under "camera_file" so a capture started
		// before recreation can still be used.
		if (savedInstanceState != null) {
			cameraFilePath = savedInstanceState.getString("camera_file");
		}
		// Runs only after all views above are found, since initChat binds listeners to them and
		// loads data into the list.
		initChat();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling goes through the task's onCancelled path, which clears the loading flag so
		// scrolling can start a new load later.
		if (this.historyTask != null) {
			this.historyTask.cancel(true);
		}
	}

	private void initChat() {
		// A missing extra gives 0, which takes the toast-and-main-screen branch below.
		targetId = getIntent().getLongExtra(
				"com.lorvofen.wemeet.extra.groupchat", 0L);
		pendingNoticeCount = getIntent().getIntExtra(
				"com.lorvofen.wemeet.extra.nav", 0);
		inputLocked = getIntent().getBooleanExtra("notify", false);

		Logger.logInfo("--->chat with:" + targetId);
		if (targetId <= 0) {
			CachedToast.showToastText(TalkChatActivity.this, getString(R.string.meet_chat_negative), Toast.LENGTH_SHORT)
					.show();
			startActivity(new Intent(TalkChatActivity.this, MainActivity.class));
		}

		// Listeners are bound once here; loadGroupAndHistory runs last because it needs targetId
		// and the views already set up.
		startChatService();
		bindListeners();

		createVoiceRecorder();

		loadGroupAndHistory();
	}

	/**
	 * Rebuilt on each load so the adapter always carries the current targetId and currentGroup.
	 */
	protected void setupAdapter() {
		messageAdapter = new ChatAdapter(2, this, uiHandler, targetId,
				chatMessenger, emoticonManager, emoticonCache,currentGroup);
		listView.setAdapter(messageAdapter);
	}

	/**
	 * Locks the activity, the same monitor HistoryLoadTask holds when it advances sendMode.
	 */
	private void clearLoadingFlag() {
		synchronized (this) {
			voiceMode = false;
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        // The group id comes from the intent data string here, or from the extra read in
        // initChat when there is no data string; a non-numeric data string throws
        // NumberFormatException.
        String dataString = intent.getDataString();
        this.targetId = dataString != null ? Long.valueOf(dataString)
                : intent.getLongExtra("com.lorvofen.wemeet.extra.groupchat", 0L);
        this.pendingNoticeCount = intent.getIntExtra("com.lorvofen.wemeet.extra.nav", 0);
        this.inputLocked = intent.getBooleanExtra("notify", false);

        if(this.targetId <= 0) {
            CachedToast.showToastText(TalkChatActivity.this, getString(R.string.meet_chat_negative), Toast.LENGTH_SHORT)
                    .show();
            startActivity(new Intent(TalkChatActivity.this, MainActivity.class));
        }

        // bindListeners is not called again here: the listeners set in onCreate stay attached
        // across new intents.
        startChatService();

        createVoiceRecorder();

        startSensorListening();

        loadGroupAndHistory();
    }

    @Override
	protected void onStart() {
		super.onStart();
	}
	
	private void loadGroupAndHistory(){

		// If no stored group matches the id, the else branch hides the count and finishes the
		// activity.
		this.currentGroup = app.getCoreClient().getGroupDao().getGroup(this.targetId);
		if (this.currentGroup != null) {
            int groupNum = app.getCoreClient().getGroupDao().countMembers(this.currentGroup.getGid());
			setTitleText(this.currentGroup.getName());
			groupNumView.setVisibility(View.VISIBLE);
			// With 5 members, for example, the label reads "( 5人 )".
			groupNumView.setText("( "+groupNum+"人"+" )");
			this.setupAdapter();

			// Resets paging for the new group: no load in flight, the next page is 1, and the
			// adapter drops the messages of any earlier chat.
			this.voiceMode = false;
			this.sendMode = 1;
			this.cursor = null;
			if (this.messageAdapter != null) {
				this.messageAdapter.clearLatestMessages();
				this.messageAdapter.notifyDataSetInvalidated();
			}

			// Asks for 20-message paging data for this user and group; a null map leaves the list
			// empty and starts no loader.
			Map<String, String> historyMap = this.app.getCoreClient().getMessageDao()
					.getGroupOffsetInfo(this.app.getLoginUser().getUid(), targetId, 20);
			Logger.logInfo("-->" + historyMap);
			if (historyMap != null) {

				if (historyMap.get("totalHistoryNum") != null
						&& !historyMap.get("totalHistoryNum").equals("")) {
					// Float division before ceil rounds partial pages up, e.g. "45" gives 45 / 20
					// = 2.25, so 3 pages; "0" gives 0 pages and history mode off.
					this.totalPages = (int) Math.ceil(Float.valueOf(historyMap
							.get("totalHistoryNum")) / 20);
					if (this.messageAdapter != null) {
						this.messageAdapter.setHistoryMode(this.totalPages > 0);
					}
				}

				// The offset id is the anchor that both the cursor loader and every later
				// HistoryLoadTask page are measured from.
				this.lastSeq = Long
						.valueOf(historyMap.get("currentOffsetId"));

				// restartLoader rather than initLoader, so a group switch in onNewIntent replaces
				// the earlier loader's arguments instead of reusing them.
				Bundle loaderBundle = new Bundle();
				loaderBundle.putInt("limit", 20);
				loaderBundle.putLong("offsetId", this.lastSeq);
				loaderBundle.putLong("chat_with", targetId);
				getSupportLoaderManager().restartLoader(1057553, loaderBundle,
						this);
			}

		} else {
			groupNumView.setVisibility(View.GONE);
			finish();
		}
	}

	private void bindListeners() {

		// Hold-to-talk: press starts recording, moving decides send or cancel, release ends it;
		// returning true keeps all events of the gesture coming here.
		voiceTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View paramAnonymousView,
					MotionEvent paramAnonymousMotionEvent) {
				// show() runs on every touch event, so the dialog is visible for the whole gesture
				// and is dismissed on ACTION_UP.
				recordDialog.show();
				switch (paramAnonymousMotionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = paramAnonymousMotionEvent.getX();
					downY = paramAnonymousMotionEvent.getY();

					// The press point is stored before recording starts, because the MOVE and UP
					// tests compare against it.
					startVoiceRecording(targetId);

					setVoiceButtonPressed(true);
					enableTranscriptMode();
					break;
				case MotionEvent.ACTION_UP:

					setVoiceButtonPressed(false);
					// Sending is kept unless the finger moved upward by at least 50 px from the
					// press point; any downward move (moveY > downY) or no move at all also keeps it.
					// The same test is repeated in ACTION_MOVE to switch the dialog between record
					// and cancel states.
					if (moveX == 0 && moveY == 0
							|| moveX == downX && moveY == downY
							|| moveY > downY
							|| downY - moveY < 50) {
						// Passes false when the gesture counts as a send and true when it counts
						// as a cancel.
						updateVoiceMode(false);
					} else {
						updateVoiceMode(true);
					}
					recordDialog.showRecordingState();
					if (!isFinishing()) {
						recordDialog.dismiss();
					}
					// Zeroing all four makes the next gesture's release, if there was no move,
					// fall into the "no move" case of the test above.
					downX = downY = moveX = moveY = 0;
					break;

				case MotionEvent.ACTION_MOVE:
					moveX = paramAnonymousMotionEvent.getX();
					moveY = paramAnonymousMotionEvent.getY();
					// With downY = 300, a move to y = 270 (30 px up) keeps recording; a move to y
					// = 240 (60 px up) switches to cancel.
					if (moveX == 0 && moveY == 0
							|| moveX == downX && moveY == downY
							|| moveY > downY
							|| downY - moveY < 50) {
						recordDialog.showRecordingState();
						if (voiceRecorder != null) {
							voiceRecorder.setSendOnRelease(true);
						}
					} else {// 放弃发送
						if (voiceRecorder != null) {
							voiceRecorder.setSendOnRelease(false);
						}
						recordDialog.showCancelState();
					}
					break;
				}
				return true;
			}
		});

		// Returns false so the ListView still scrolls; the touch only closes the keyboard and both
		// panels.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View paramAnonymousView,
					MotionEvent paramAnonymousMotionEvent) {
				switch (paramAnonymousMotionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					hideKeyboard();
					hideFacePanel();
					hideMorePanel();
					break;
				default:
					break;
				}
				return false;
			}
		});

		this.voiceImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				initMorePanel();
				// The face button toggles the emoticon panel; opening it also closes the keyboard
				// and switches back to text input.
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
		this.noticeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				// Opens the group info screen for the current group id.
				Intent Intent = new IntentBuilder(TalkChatActivity.this, TalkChatInfoActivity.class)
						.withGroupChatId(targetId).build();
				startActivity(Intent);
				
			}
		});

		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView paramAnonymousAbsListView,
					int scrollState) {

				// True while the list is moving in any way, false once it is idle.
				historyLoaded = (scrollState != 0);

				// A page is requested only when the first visible position (the loading header) is
				// reached, no load is in flight, and more pages remain: with 3 pages, pages 1 to 3
				// are fetched and then sendMode is 4.
				if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
						&& listView.getFirstVisiblePosition() == 0
						&& !voiceMode
						&& totalPages > 0 && sendMode <= totalPages) {

					voiceMode = true;
					// voiceMode is already set here, so a further scroll event cannot start a
					// second load before the result arrives.
					if ((lastSeq > 0)) {
						loadingHeader.setVisibility(View.VISIBLE);

						// Cancels the earlier request before starting another one.
						if (historyTask != null) {
							historyTask.cancel(true);
						}
						historyTask = new HistoryLoadTask(
								TalkChatActivity.this);
						// current_page is the 1-based page that sendRequest turns into a row
						// offset.
						historyTask
								.execute(new Request[] { new Request()
										.addParam("chat_with", Long.valueOf(targetId))
										.addParam("offset_id", Long.valueOf(lastSeq))
										.addParam("current_page", sendMode) });
					}
				}
				switch (scrollState) {
				// Always-scroll transcript mode is switched on only when the last row is visible,
				// so new messages do not pull the user away from older history.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Always-scroll transcript mode is turned on only when the last row is
					// visible, so new messages do not pull the user away from older history.
					if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
						if (!transcriptMode) {
							listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							transcriptMode = true;
						}
					} else if (transcriptMode) {
						listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
						transcriptMode = false;
					}
					return;
				default:
					return;
				}

			}

		});

		sendTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {

				// A non-empty field sends through onKeyboardToggle unless it holds only
				// whitespace; an empty field makes the button toggle the more panel instead.
				if (inputEditText.getText().toString().length() > 0) {
					if (inputEditText.getText().toString().trim().length() > 0) {
						onKeyboardToggle();
					} else {
						CachedToast.showToastText(TalkChatActivity.this,
                                getString(R.string.meet_chat_error_empty_message), Toast.LENGTH_SHORT).show();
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
			public void onClick(View paramAnonymousView) {
				// The two toggle images switch between the hold-to-talk button and the text field.
				hideKeyboard();
				showVoiceInput();
			}
		});

		voiceToggleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				showTextInput();
			}
		});

		this.inputEditText.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View paramAnonymousView,
					MotionEvent paramAnonymousMotionEvent) {
				// Touching the text field closes both panels so the keyboard has the space; false
				// lets the field still take focus and place the cursor.
				hideMorePanel();
				hideFacePanel();
				if (inputEditText.getSelectionEnd() > 0
						&& inputEditText.getText().toString().trim().length() == 0) {
				}

				enableTranscriptMode();
				return false;
			}
		});

		this.inputEditText.addTextChangedListener(new TextWatcher() {
			// The character just before the cursor as it was before the latest change, handed to
			// handleMentionInput.
			private String lastChar = null;
			// 0 when characters were added, 1 otherwise
			private int changeType = 0;

			@Override
			public void onTextChanged(CharSequence paramAnonymousCharSequence,
					int start, int before, int count) {

				// Typing "@" gives before = 0 and count = 1, so 0; deleting one character gives
				// before = 1 and count = 0, so 1.
				changeType = (count > before) ? 0 : 1;
			}

			@Override
			public void beforeTextChanged(CharSequence paramAnonymousCharSequence,
					int start, int count, int after) {

				// Read in beforeTextChanged because afterwards the character before the cursor may
				// already be different or removed.
				int curPos = inputEditText.getSelectionEnd();
				if (curPos > 0) {
					this.lastChar = String.valueOf((paramAnonymousCharSequence)
							.charAt(curPos - 1));
				}
				Logger.logInfo("-->" + this.lastChar + "<--");
			}

			@Override
			public void afterTextChanged(Editable paramAnonymousEditable) {
				// The send label appears only while there is text; an empty field shows the
				// more-panel look that matches the empty-field branch of the click handler.
				if (inputEditText.getText().toString().length() > 0) {
					inputBar.setBackgroundResource(R.drawable.meet_group_chat_send_bg);
					sendTextView.setText("发送");
					sendTextView.setBackground(null);
				} else {
					inputBar.setBackgroundResource(R.drawable.burn_chat_camera_normal);
					sendTextView.setBackgroundResource(R.drawable.burn_chat_more);
					sendTextView.setText("");
				}

				handleMentionInput(paramAnonymousEditable, this.changeType, this.lastChar);
			}
		});
		// Tapping the title leaves the chat the same way the back key does.
		titleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exitToContacts();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

	}

	/**
	 * Returns true for every item without acting on it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public void onVoiceRecordFinished(String filePath, int timeLength) {
		// A finished recording is sent at once as a group audio message.
		sendText(filePath, timeLength);
	}

	@Override
	public void onPhotosChosen(AlbumPhoto[] photos) {
		sendPhotos(photos);
	}

	@Override
	protected void onLocationPicked(double longitude, double latitude,
			String address, String thumbPath) {
		sendLocation(longitude, latitude, address, thumbPath);
	}

	/**
	 * Sends only while connected; offline, it shows the stored-offline toast and nothing is passed
	 * to the messenger.
	 */
	private void sendText(String filePath, int timeLength) {
		if (chatMessenger == null || messageAdapter == null) {
			return;
		}
		if (!chatMessenger.isConnected()) {
			CachedToast.showToastResId(this,
					R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
		} else {
			chatMessenger.sendGroupAudioMessage(targetId,
					filePath, timeLength);
		}
	}

	private void sendPhotos(AlbumPhoto[] photos) {
		if (photos == null || chatMessenger == null || messageAdapter == null) {
			return;
		}
		if (!chatMessenger.isConnected()) {
			CachedToast.showToastResId(this,
					R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
		} else {
			// Each entry joins the thumbnail and original paths with ":", e.g. "t.jpg:o.jpg".
			String[] paths = new String[photos.length];
			int i = 0;
			for (AlbumPhoto p : photos) {
				paths[i] = p.getThumbPath() + ":" + p.getOriginPath();
				i++;
			}
			chatMessenger.sendGroupPhotoMessage(targetId, paths);
		}
	}

	private void sendLocation(double longitude, double latitude,
			String address, String thumbPath) {
		if (address == null || chatMessenger == null || messageAdapter == null) {
			return;
		}
		if (!chatMessenger.isConnected()) {
			CachedToast.showToastResId(this,
					R.string.meet_toast_stored_offline, Toast.LENGTH_SHORT).show();
		} else {
			chatMessenger.sendGroupLocationMessage(targetId, 
					longitude, latitude, address, thumbPath);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle loaderBundle) {
		// Reads back the limit, offset id and group id that loadGroupAndHistory put into the
		// bundle.
		return new GroupChatCursorLoader(TalkChatActivity.this, loaderBundle
				.getLong("chat_with"), loaderBundle.getInt("limit"),
				loaderBundle.getLong("offsetId"));
	}

	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		// Back goes through exitToContacts instead of the default finish.
		if (paramInt == KeyEvent.KEYCODE_BACK) {
			exitToContacts();
		}
		return true;
	}

	/**
	 * Fetches one 20-message page of older history from the local message store in the background
	 * and appends it to the adapter.
	 */
	private class HistoryLoadTask extends
			RequestDialogTask {
		@Override
		protected void onCancelled(Object result) {
			onError((Response) result);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		public HistoryLoadTask(Context paramContext) {
			super(paramContext);
			// Loads silently; the list's loading header is the only progress shown.
			setShowOnStart(false);
		}

		@Override
		protected Response sendRequest(Request request) {
			// Page 1 gives offset 0 and page 3 gives 40, counted from the offset_id anchor.
			int offset = (request.getIntParam("current_page") - 1) * 20;
			Cursor cursor = ((WeMeetApplication) context
					.getApplicationContext()).getCoreClient().getMessageDao().queryGroupEventMessages(
					((WeMeetApplication) context.getApplicationContext()).getLoginUser()
							.getUid(), request.getLongParam("chat_with"),
					offset, 20, request.getLongParam("offset_id"));
			// The cursor travels back to onResponse inside the response under "cursor".
			Response response = new Response.Builder().getResponse()
					.addParam("cursor", cursor);
			return response;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			clearLoadingFlag();
		}

		@Override
		protected void onError(Response response) {
			super.onError(response);
			clearLoadingFlag();
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			Cursor cursor = (Cursor) response.getObjectParam("cursor");
			if (cursor != null) {
				// The page counter advances only when rows came back, so an empty result leaves
				// sendMode where it was.
				if (cursor.getCount() > 0) {
					loadMessagesFromCursor(cursor);
					synchronized (TalkChatActivity.this) {
						sendMode = 1 + sendMode;
					}
				}
				// A short or empty page means the oldest history is reached; with 45 messages the
				// third page holds 5 rows and takes this branch.
				if (cursor.getCount() <= 0 || cursor.getCount() < 20) {
					if (messageAdapter != null) {
						messageAdapter.setTimeAlwaysShown(true);
					}
				}
				
				// Closed here, once its rows have been handed to loadMessagesFromCursor.
				cursor.close();
			}
			// Clears the loading flag and hides the header in every outcome, so the next
			// top-of-list scroll can load again.
			clearLoadingFlag();
			loadingHeader.setVisibility(View.GONE);
		}
	}
}
