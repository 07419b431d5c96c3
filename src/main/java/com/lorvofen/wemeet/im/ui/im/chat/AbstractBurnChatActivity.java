/*
 * Base chat screen for a conversation that can run in burn mode. It builds the bottom input bar
 * (text, voice, emoticon and "more" panels), records voice, and takes photos from the album or
 * camera and places from a map picker. It shows messages read from a Cursor. onCreate gets the
 * system services and the screenshot observer. onResume binds the chat service, starts proximity
 * sensing and registers the observer, and onPause undoes all three. Loader callbacks pass a new
 * cursor to swapCursor, which rebuilds the list through refreshMessageList. Each send goes through
 * an empty hook method, and initChatService must run before the first onResume because
 * bindChatService uses the intent and connection it creates.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.azusasoft.facehubcloudsdk.api.LocalEmoPackageParseException;
import com.azusasoft.facehubcloudsdk.api.models.Emoticon;
import com.azusasoft.facehubcloudsdk.api.models.Image;
import com.azusasoft.facehubcloudsdk.views.EmoticonKeyboardView;
import com.azusasoft.facehubcloudsdk.views.EmoticonSendListener;
import com.azusasoft.facehubcloudsdk.views.OnDeleteListener;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.im.ChatServerAdapter;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.chat.GroupMessage;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.IChatService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.proto.EmoticonMessage;
import com.lorvofen.wemeet.im.proto.audio.AudioRecorder;
import com.lorvofen.wemeet.im.proto.audio.VoiceRecorder;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.ContactsActivity;
import com.lorvofen.wemeet.im.ui.im.MoreFunctionAdapter;
import com.lorvofen.wemeet.im.ui.im.burn.ScreenshotObserver;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumChooserActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.im.widget.ChatRecordDialog;
import com.lorvofen.wemeet.im.widget.GestureListView;
import com.lorvofen.wemeet.support.LocationMapChooserActivity;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.lorvofen.wemeet.widget.emoji.EmoticonCache;
import com.lorvofen.wemeet.widget.emoji.FaceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SensorEventListener so the proximity sensor can switch audio between speaker and
 * earpiece. Implements LoaderCallbacks so message cursors arrive through onLoadFinished and
 * onLoaderReset.
 */
public class AbstractBurnChatActivity extends AbstractMyFragmentActivity implements SensorEventListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	protected VoiceRecorder voiceRecorder;
    protected ChatRecordDialog progressDialog;
    /**
     * Static, so it is shared by every instance. Recorder callbacks and the delayed photo send
     * post their UI work here.
     */
    protected static Handler mainHandler = new Handler();

    protected final int recordLimitSeconds = 21;
    protected final int recordMinSeconds = 3;

    //是否需要切换到主页
    protected boolean returnToMainOnExit = false;

    protected int retryCount = 0;

    //聊天类型
   protected int chatType = 0;
    /**
     * Id of the conversation partner or group. It is passed in the service intent data, in file
     * paths and to the location picker.
     */
    protected long targetId = 0;

    //录音
    protected AudioManager audioManager;
    protected SensorManager sensorManager;
    protected Sensor proximitySensor;
    protected PowerManager powerManager;
    /**
     * Path the camera app is asked to write to. It is saved in onSaveInstanceState so the result
     * can still be handled if the activity is recreated while the camera is open.
     */
    protected String cameraFilePath;

    protected int inputMode = 1;
    protected boolean flagEnabled = false;
    protected long lastVoiceTime = 0;
    /**
     * Set after the first scroll to the newest message, so later cursor refreshes do not jump the
     * list back to the bottom.
     */
    protected boolean scrolledToBottom = false;
    protected boolean transcriptModeEnabled = true;
    protected boolean initialLoadDone = false;
    
    protected boolean morePanelVisible = false;
    protected boolean facePanelVisible = false;
    
    protected View splitLine;
    protected GridView moreGrid;
    protected RelativeLayout faceLayout;
    protected EmoticonKeyboardView emoticonKeyboard;
    protected String[] singleChatMoreLabels = new String[]{"相册","拍照","索要手机号","位置"};
    protected int[] singleChatMoreIcons = new int[]{R.drawable.wowo_chat_photo,R.drawable.wowo_take_photoes,R.drawable.wemeet_chat_ask_msg,R.drawable.wowo_location};
    protected String[] groupChatMoreLabels = new String[]{"相册","拍照","位置"};
    protected int[] groupChatMoreIcons = new int[]{R.drawable.wowo_chat_photo,R.drawable.wowo_take_photoes,R.drawable.wowo_location};
    protected String[] otherMoreLabels = new String[]{"相册","拍照","位置"};
    protected int[] otherMoreIcons = new int[]{R.drawable.wowo_chat_photo,R.drawable.wowo_take_photoes,R.drawable.wowo_location};
    /**
     * Maps string keys to message ids. Nothing shown in this class reads or writes it.
     */
    protected Map<String, Long> pendingIdMap = new HashMap<String, Long>();
    private ArrayList<String> selectedPhotoPaths = new ArrayList<String>();
    protected int unreadCount = 0;
	/**
	 * Selects burn or normal variants in several places: the voice message hook, the voice button
	 * drawables, the emoticon keyboard's extra button, the screenshot notice and the
	 * unsent-message check.
	 */
	protected boolean burnModeEnabled = true;

	// 聊天界面相关
	protected RelativeLayout faceBoard;
	protected ImageView voiceButton;
	protected LinearLayout textInputBar;
	protected ImageView keyboardButton;
	protected ImageView plusButton;
	protected EditText messageInput;
	protected LinearLayout bottomBar;
	protected LinearLayout bottomCustomBar;
	protected LinearLayout bottomBarExtra;
	protected RelativeLayout voiceInputBar;
	protected RelativeLayout recordPanel;
	protected TextView statusText;
	protected TextView voiceSpeakButton;
	protected ScreenshotObserver burnObserver;
    protected ChatMessageAdapter chatAdapter;
    protected List<AbstractMessage> messages;

	protected ChatServerAdapter chatService;
	protected Intent serviceIntent;
	protected ServiceConnection serviceConnection;
    protected GestureListView listView;

	protected FaceManager emoticonManager;
	protected EmoticonCache emoticonLoader;
	protected MoreFunctionAdapter moreAdapter;

	private double latitude;
	private double longitude;
	protected SavePhotoTask sendPhotoTask;
	/**
	 * Current message cursor. It is owned by this activity from swapCursor onward and closed in
	 * swapCursor (when replaced) or in releaseCursor.
	 */
	protected Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The services fetched here are used without null checks in the sensor and lifecycle
		// callbacks, so they must be set before onResume runs.
		super.onCreate(savedInstanceState);
		emoticonManager = FaceManager.getInstance();
		emoticonLoader = EmoticonCache.getInstance();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The observer reports back through screenshotHandler, which must already be initialised
		// as a field by this point.
		burnObserver = new ScreenshotObserver(this, screenshotHandler);
	}

	@Override
	protected void onDestroy() {
		// Detaching the adapter lets the list drop its rows. The observer is unregistered here
		// again in case the activity is destroyed without passing through exitChat.
		super.onDestroy();
		if (listView != null) {
			listView.setAdapter(null);
		}
		if (emoticonKeyboard != null) {
			emoticonKeyboard.refresh();
		}
		unregisterScreenshotObserver();
	}

	protected void registerScreenshotObserver() {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		// Build.MANUFACTURER is compared case-sensitively, so only an exact lowercase "samsung"
		// substring switches to the internal images URI.
		if (Build.MANUFACTURER.contains("samsung")) {
			uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		}
		// The false flag watches only the given URI and not its descendants.
		getContentResolver().registerContentObserver(uri, false, burnObserver);
	}

	protected void unregisterScreenshotObserver() {
		getContentResolver().unregisterContentObserver(burnObserver);
	}
	
	protected  void exitChat() {
		// When returnToMainOnExit is set, MainActivity is opened on page 1 before this screen
		// finishes.
		if(returnToMainOnExit){
		startActivity(new IntentBuilder(this, MainActivity.class).withSelectedMainPage(1).build());
		}
		finish();
		unregisterScreenshotObserver();
	}

	/**
	 * Receives messages from the ScreenshotObserver. Only message code 272 is handled, and the
	 * notice is shown only while burn mode is on.
	 */
	private Handler screenshotHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 272) {
				String tip = getString(R.string.meet_chat_my_screenshot);

				if (burnModeEnabled)
					showScreenshotNotice(tip.toString());
			}
		}
	};

    /**
     * Builds the "more" grid for the current chatType. Type 0 has four entries (album, camera,
     * phone number request, location); types 1 and 2 have three (album, camera, location). The
     * click listener dispatches on the item id. Album and camera both use request code 1 and
     * location uses 4, which onActivityResult relies on.
     */
    protected void setupMoreMenu() {
        if (this.chatType == 0) {
            moreAdapter = new MoreFunctionAdapter(this, singleChatMoreLabels, singleChatMoreIcons);
            moreGrid.setAdapter(moreAdapter);
            moreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (id == 0) {
                        Intent intent = new Intent(AbstractBurnChatActivity.this, AlbumChooserActivity.class);
                        Bundle bundle = new Bundle();
                        // Only the paths that survive filterDefaultPaths are handed to the album
                        // chooser.
                        bundle.putStringArrayList("dataList", filterDefaultPaths(selectedPhotoPaths));
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                    } else if (id == 1) {
                        // Releases the app's camera before launching the system capture activity.
                        AbstractBurnChatActivity.this.app.releaseCamera();
                        // The path is built before the intent so the same value is both sent as
                        // EXTRA_OUTPUT and kept for onActivityResult.
                        cameraFilePath = FileUtils.getCameraFilePath(chatType == 0 ? 2 : 1,app.getLoginUser().getUid(), targetId);

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + cameraFilePath));
                        startActivityForResult(intent, 1);
                    } else if (id == 2) {
                    	// The phone number request is made only with a network connection;
                    	// otherwise a short network error toast is shown.
                    	if (NetUtils.isNetworkAvailable(AbstractBurnChatActivity.this))
							requestPhoneNumber();
						else
							CachedToast.showToastResId(AbstractBurnChatActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                    } else if (id == 3) {
						// The picker gets the chat type, the logged-in uid and the target id.
						Intent intent = new Intent(AbstractBurnChatActivity.this, LocationMapChooserActivity.class);
						intent.putExtra("chat_type", chatType);
						intent.putExtra("from_uid", app.getLoginUser().getUid());
						intent.putExtra("target_id", targetId);
						startActivityForResult(intent, 4);
					}
                }
            });
        } else if (this.chatType == 1) {
            moreAdapter = new MoreFunctionAdapter(this, groupChatMoreLabels, groupChatMoreIcons);
            moreGrid.setAdapter(moreAdapter);
            moreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (id == 0) {
                        Intent intent = new Intent(AbstractBurnChatActivity.this, AlbumChooserActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("dataList", filterDefaultPaths(selectedPhotoPaths));
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                    } else if (id == 1) {
                        AbstractBurnChatActivity.this.app.releaseCamera();
                        cameraFilePath = FileUtils.getCameraFilePath(chatType == 0 ? 2 : 1,app.getLoginUser().getUid(), targetId);

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + cameraFilePath));
                        startActivityForResult(intent, 1);
                    } 
                    else if (id == 2) {
						Intent intent = new Intent(AbstractBurnChatActivity.this, LocationMapChooserActivity.class);
						intent.putExtra("chat_type", chatType);
						intent.putExtra("from_uid", app.getLoginUser().getUid());
						intent.putExtra("target_id", targetId);
						startActivityForResult(intent, 4);
					}
                }
            });
        } else if (this.chatType == 2) {
            moreAdapter = new MoreFunctionAdapter(this, otherMoreLabels, otherMoreIcons);
            moreGrid.setAdapter(moreAdapter);
            moreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (id == 0) {
                        Intent intent = new Intent(AbstractBurnChatActivity.this, AlbumChooserActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("dataList", filterDefaultPaths(selectedPhotoPaths));
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                    } else if (id == 1) {
                        AbstractBurnChatActivity.this.app.releaseCamera();
                        cameraFilePath = FileUtils.getCameraFilePath(chatType == 0 ? 2 : 1,app.getLoginUser().getUid(), targetId);

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + cameraFilePath));
                        startActivityForResult(intent, 1);
                    } 
                    else if (id == 2) {
						Intent intent = new Intent(AbstractBurnChatActivity.this, LocationMapChooserActivity.class);
						intent.putExtra("chat_type", chatType);
						intent.putExtra("from_uid", app.getLoginUser().getUid());
						intent.putExtra("target_id", targetId);
						startActivityForResult(intent, 4);
					}
                }
            });
        }
        // A transparent selector removes the grid's press highlight. This runs for every chatType,
        // so moreGrid must already be inflated.
        moreGrid.setSelector(new ColorDrawable(0));
    }

    /**
     * Returns a new list without any path that contains "default"; the input list is left
     * unchanged. For example, ["a/default.png", "b/1.jpg"] gives ["b/1.jpg"]. An empty input gives
     * an empty list.
     */
    protected ArrayList<String> filterDefaultPaths(ArrayList<String> paths){
        ArrayList<String> filteredPaths = new ArrayList<>();
        for(String path:paths){
            if(!path.contains("default")){
                filteredPaths.add(path);
            }
        }
        return filteredPaths;
    }


    protected void initMoreViews() {
		ViewStub stub = (ViewStub) findViewById(R.id.viewstub_more);
        // ViewStub.inflate replaces the stub in the hierarchy, so a second call finds no stub and
        // returns early instead of inflating twice.
        if(null == stub){//更多布局已加载过则不再加载
            return;
        }
		stub.inflate();
        splitLine = findViewById(R.id.wowo_split_line);
        moreGrid = (GridView)findViewById(R.id.wowo_chat_more);
        faceLayout = (RelativeLayout)findViewById(R.id.wowo_chat_face);
		emoticonKeyboard = (EmoticonKeyboardView) findViewById(R.id.face_keyboard);

        // Both calls need the views found just above, so they must run after the inflate.
        setupMoreMenu();
		initEmoticonKeyboard();
    }

    protected void showTextInputBar() {
        textInputBar.setVisibility(View.VISIBLE);
        voiceInputBar.setVisibility(View.GONE);
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Consumes every context menu selection without acting on it.
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("camera_file", cameraFilePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle restoredInstanceState) {
		super.onRestoreInstanceState(restoredInstanceState);
		// Only fills the path if nothing has set it yet, so a value already assigned in this
		// instance wins over the saved one.
		if (cameraFilePath == null) {
			cameraFilePath = restoredInstanceState.getString("camera_file");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed through exitChat, so it also honours returnToMainOnExit and
		// unregisters the screenshot observer.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		} else {
			exitChat();
			return true;
		}
	}

	/**
	 * Switches audio output on proximity readings. Nothing changes while a recording is running.
	 */
	@Override
	public void onSensorChanged(SensorEvent e) {
		if (voiceRecorder != null && voiceRecorder.isRunning()) {
			return;
		}

		// 判断是否开启扬声器
		Window window = this.getWindow();
		final View view = window.getDecorView().findViewById(android.R.id.content);
		// values[0] is the measured distance. A reading at or above the sensor's maximum range
		// counts as "nothing near".
		float x = e.values[0];
		int mode = e.sensor.getType();
		Logger.logDebugTag("AbstractChatActivity", ">>>>>>>> mode >>" + e.sensor.getType() + "--->" + e.values[0] + "-->"
				+ proximitySensor.getMaximumRange());
		float value = proximitySensor.getMaximumRange();
		if (mode == Sensor.TYPE_PROXIMITY) {
			// 如果大于等于最大值的话，则不贴在耳朵上
			if (x >= value) {
				Logger.logDebugTag("AbstractChatActivity", ">>>>>>>> mode normal");
				// 设置为正常模式
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);

				// 音量键控制媒体音量
				this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);

				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

				window.setBackgroundDrawableResource(R.color.transparent);
				view.setVisibility(View.VISIBLE);

			} else {
				// Near case: the window flags keep the screen on and over the lock screen, audio
				// goes to the earpiece in call mode, and the voice-call stream is raised to its
				// maximum.
				Logger.logDebugTag("AbstractChatActivity", ">>>>>>>> mode call");
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

				// 设置为通话模式
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				// 音量键控制通话音量
				this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				audioManager.setSpeakerphoneOn(false);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

				// Only while the adapter's audio player is running does the content view hide and
				// the window background clear.
				if (chatAdapter != null && chatAdapter.getAudioPlayer() != null && chatAdapter.getAudioPlayer().isRunning()) {
					window.setBackgroundDrawable(null);
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Undoes addRecordingFlags. It is called from finishVoiceRecording.
	 */
	public void clearRecordingFlags() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	/**
	 * Keeps the screen on and over the keyguard while a recording runs. It is set from
	 * startVoiceRecording.
	 */
	public void addRecordingFlags() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

	}

	/**
	 * 开始录音，录音文件路径由消息 id 生成
	 * 
	 * @param msgId
	 *            消息 id
	 */
	protected void startVoiceRecording(long msgId) {
		// 若正在播放语音则中断
		if (chatAdapter != null && chatAdapter.getAudioPlayer() != null) {
			// Playback is stopped first so the recorder is not competing with the player.
			chatAdapter.getAudioPlayer().stopPlayback();
		}

		// An existing recorder is stopped and reused; otherwise one is created with voiceListener
		// attached.
		if (voiceRecorder != null)
			voiceRecorder.stop();
		else
			initVoiceRecorder();

		// The output path is set before the recorder's thread starts. It uses the same chatType
		// mapping as the camera path (0 gives 2, other values give 1).
		voiceRecorder.startSource(FileUtils.getVoiceFilePath(chatType == 0 ? 2 : 1,app.getLoginUser().getUid(), msgId));
		new Thread(voiceRecorder).start();
		voiceRecorder.start();
		addRecordingFlags();
	}

	/**
	 * Binding the chat service is bundled with sensor registration, so both follow onResume and
	 * onPause.
	 */
	protected void startProximitySensing() {
		bindChatService();

		// 开启听筒监听
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Unbinds the service, stops any playing voice message and removes the sensor listener.
	 */
	public void stopProximitySensing() {
		unbindChatService();

		// 停止正在播放的语音
		if (chatAdapter != null && chatAdapter.getAudioPlayer() != null) {
			chatAdapter.getAudioPlayer().stopPlayback();
		}
		sensorManager.unregisterListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Also unregisters here, so the observer is removed on every stop even if onPause ran
		// earlier.
		unregisterScreenshotObserver();
	}

	@Override
	public void onResume() {
		super.onResume();
		startProximitySensing();
		registerScreenshotObserver();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopProximitySensing();
		unregisterScreenshotObserver();
	}

	/**
	 * 停止录音，根据给定参数决定是否取消
	 */
	protected void finishVoiceRecording(boolean cancel) {
		// Does nothing if no recording was ever started. The cancel flag is passed straight to
		// VoiceRecorder.finish.
		if (voiceRecorder != null) {
			voiceRecorder.finish(cancel);
			clearRecordingFlags();
		}
	}

	/**
	 * The "more" panel and the face panel are mutually exclusive: showing one hides the other,
	 * tracked by the two visibility flags.
	 */
	protected void showMorePanel() {
		if(facePanelVisible)
			hideFacePanel();
		
		this.morePanelVisible = true;
        // splitLine and moreGrid stay null until initMoreViews inflates the stub, hence the null
        // checks.
        if(null != splitLine){
            splitLine.setVisibility(View.VISIBLE);
        }
        if(null != moreGrid){
            moreGrid.setVisibility(View.VISIBLE);
        }

	}
	
	protected void hideMorePanel() {
		this.morePanelVisible = false;
        if(null != splitLine){
            splitLine.setVisibility(View.GONE);
        }
        if(null != moreGrid){
            moreGrid.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Hides the "more" panel first, then shows the emoticon keyboard and its container.
	 */
	protected void showFacePanel() {
		if(morePanelVisible)
			hideMorePanel();
		if(null != emoticonKeyboard){
			emoticonKeyboard.show();
		}
		
		this.facePanelVisible = true;
		if(null != faceLayout)
			faceLayout.setVisibility(View.VISIBLE);
	}
	
	protected void hideFacePanel() {
		this.facePanelVisible = false;
		if(null != emoticonKeyboard){
			emoticonKeyboard.hide();
		}
		if(null != faceLayout)
			faceLayout.setVisibility(View.GONE);
	}

	/**
	 * Voice mode shows the keyboard toggle and the hold-to-speak button, hides the text field and
	 * plus button, and closes both panels.
	 */
	protected void showVoiceInputMode() {
		keyboardButton.setVisibility(View.VISIBLE);
		voiceButton.setVisibility(View.GONE);
		messageInput.setVisibility(View.GONE);
		voiceSpeakButton.setVisibility(View.VISIBLE);

        plusButton.setVisibility(View.GONE);
        hideMorePanel();

		hideFacePanel();
	}

	/**
	 * Text mode is the mirror of voice mode: it shows the voice toggle, the text field and the
	 * plus button, and closes both panels.
	 */
	protected void showTextInputMode() {
		voiceButton.setVisibility(View.VISIBLE);
		keyboardButton.setVisibility(View.GONE);
		messageInput.setVisibility(View.VISIBLE);
		voiceSpeakButton.setVisibility(View.GONE);

        plusButton.setVisibility(View.VISIBLE);
        hideMorePanel();
		hideFacePanel();
	}

	/**
	 * Returns the InputMethodManager result, or false when there is no decor view or window token
	 * yet.
	 */
	protected boolean hideSoftKeyboard() {
		View localView = getWindow().peekDecorView();
		if ((localView != null) && (localView.getWindowToken() != null)) {
			return ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					localView.getWindowToken(), 0);
		}
		return false;
	}

	protected void initEmoticonKeyboard() {
        // The extra keyboard button opens voice input in burn mode and the keyboard otherwise.
        emoticonKeyboard.initKeyboard(true, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if(AbstractBurnChatActivity.this.burnModeEnabled) {
                     AbstractBurnChatActivity.this.onVoiceRequested();
                 } else {
                     AbstractBurnChatActivity.this.onKeyboardRequested();
                 }
            }
        });

		//加载本地表情
		try {
			// A parse failure of the bundled description file is only printed; the keyboard stays
			// usable without local emoticons.
			emoticonKeyboard.loadEmoticonFromLocal(1, "emoticonDescription.json", true);
		} catch (LocalEmoPackageParseException ex) {
			ex.printStackTrace();
		}

		emoticonKeyboard.setOnDeleteListener(new OnDeleteListener() {
			@Override
			public void onDelete() {
				// Deletes back from the cursor. If the text just before the cursor ends with a
				// bracketed face code that FaceManager knows, the whole code is removed. For
				// example, with "hi[smile]" and the cursor at 9, "[" is at 2 and "]" at 8; 9 - 1
				// == 8, so "[smile]" is checked and, if known, characters 2 to 9 are deleted.
				// Otherwise one character is deleted. Nothing happens at index 0.
				int index = messageInput.getSelectionStart();
				Editable text = messageInput.getEditableText();
				if (index > 0)// 如果不是第一个字符
				{
					String input = messageInput.getText().toString().substring(0, index);
					int lastAStart = input.lastIndexOf("[");
					int lastAEnd = input.lastIndexOf("]");
					if (lastAStart != -1 && index - 1 == lastAEnd) // 如果最后一次删除是删除自定义emoticon
					{
						String faceText = input.subSequence(lastAStart, index).toString();
						// 判断是否是自定义emoticon
						if (FaceManager.containsFace(faceText))
							text.delete(lastAStart, index);
						else
							text.delete(index - 1, index);
					} else {
						text.delete(index - 1, index);
					}
				}

			}
		});

		emoticonKeyboard.setSendButtonEnabled(true);
		emoticonKeyboard.setEmoticonSendListener(new EmoticonSendListener() {
			@Override
			public void onSend(Emoticon emoticon) {
				// Local emoticons are inserted as text at the cursor. If the cursor is negative or
				// at or past the end (for example index 5 in a 5-character text), the text is
				// appended instead.
				if (emoticon.isLocal()) // 是本地默认的emoticon
				{
					String name = emoticon.getDescription();
					int index = messageInput.getSelectionStart();
					Editable editable = messageInput.getEditableText();
					if (index < 0 || index >= editable.length())
						editable.append(emoticonManager.replaceFaces(AbstractBurnChatActivity.this, name));
					else
						editable.insert(index, emoticonManager.replaceFaces(AbstractBurnChatActivity.this, name));
				} else {
					// Remote emoticons are sent only when a full-size file path is available, and
					// they carry the current burn mode.
					if (emoticon.getFilePath(Image.Size.FULL) != null) {
						sendEmoticon(emoticon, burnModeEnabled);
					}

				}

			}
		});
	}

	/**
	 * Attaches voiceListener so recorder events reach the dialog and the send hooks.
	 */
	protected void initVoiceRecorder() {
		voiceRecorder = new VoiceRecorder();
		voiceRecorder.setListener(voiceListener);
	}

	/**
	 * Empty hook methods. Every call this class makes to them does nothing unless a subclass
	 * overrides them.
	 */
	protected void onVoiceRecordStarted(final String path, final long id, final boolean flag) {
	}

	protected void onUnsentMessageFound() {
	}

	protected void onTextMessageSent(String text) {
	}

	protected void onEmoticonMessageReceived(EmoticonMessage m, boolean flag) {
	}

	protected void sendEmoticon(Emoticon emoticon, boolean burnMode) {
	}

	protected void sendPhoto(AlbumPhoto photo) {
	}

	protected void onInputModeChanged(int mode) {
	}

	protected void sendCustomMessage(int msgType, String extraData, int burnTime, String thumbUri, String cardUri) {
	}

	protected void sendCardMessage(final String uid, final int sex, final String title, final String content) {
	}

	protected void showScreenshotNotice(String tip) {
	}

	protected void sendBurnVoiceMessage(String path, int durationSeconds) {
	}

	protected void sendVoiceMessage(String path, int durationSeconds) {
	}

	protected void sendFileMessage(String uri, String fileName, int burnTime) {
	}

	protected void sendBurnFileMessage(String uri, String fileName, int burnTime) {
	}

	protected void sendLocationMessage(double lat, double lon, String title, String snippet) {
	}

	protected void requestPhoneNumber() {
	}

	protected void onKeyboardRequested() {
	}

	protected void onTextDraftChanged(String draft) {
	}

	protected void onVoiceRequested() {
	}

	protected void onTimedMessageAcked(long engId, long burnTime, String packetId) {
	}

	protected void sendPhotos(AlbumPhoto[] photos) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Album results are recognised by resultCode 1 before the request code is checked, so they
		// take precedence over the camera and location branches. The selected photos are sent as
		// one array.
		if (resultCode == 1) {
			if (data == null) {
				return;
			}
			Bundle extra = data.getExtras();
			@SuppressWarnings("unchecked")
			ArrayList<AlbumPhoto> photos = (ArrayList<AlbumPhoto>) extra.getSerializable("dataList");
			Logger.logInfo("photos---->>>" + photos);
			if (photos != null && photos.size() > 0) {
				sendPhotos(photos.toArray(new AlbumPhoto[photos.size()]));
			}
			hideMorePanel();
		} else if (requestCode == 1) {
			// A camera result needs both a remembered path and RESULT_OK. Any earlier photo task
			// is cancelled before a new one processes the file.
			if (cameraFilePath != null && resultCode == Activity.RESULT_OK) {
				if (sendPhotoTask != null) {
					sendPhotoTask.cancel(true);
				}
				sendPhotoTask = new SavePhotoTask(AbstractBurnChatActivity.this);
				sendPhotoTask.execute(new Request[] { new Request().addParam("save_file", cameraFilePath) });
				hideMorePanel();
			}
		} else if (requestCode == 4) {
			// A location is accepted only with RESULT_OK, data present, and both latitude and
			// longitude non-zero. The title is poi_title, or poi_snippet when the title is null or
			// empty.
			if (resultCode == Activity.RESULT_OK && data != null && data.getDoubleExtra("geo_lat", 0) != 0
					&& data.getDoubleExtra("geo_lon", 0) != 0) {
				latitude = data.getDoubleExtra("geo_lat", 0);
				longitude = data.getDoubleExtra("geo_lon", 0);
				String title = null;
				if (data.getStringExtra("poi_title") != null && !data.getStringExtra("poi_title").equals(""))
					title = data.getStringExtra("poi_title");
				else
					title = data.getStringExtra("poi_snippet");
				String mapCaptureUrl = data.getStringExtra("map_capture_uri");
				sendLocationMessage(latitude, longitude, title, mapCaptureUrl);
			}
		}

		// The superclass sees every result after this handling, including the ones handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void unbindChatService() {
		// unbindService throws IllegalArgumentException when the connection is not bound; that is
		// logged and ignored, so calling this twice is tolerated.
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException ignored) {
			Logger.logErrorTag("AbstractChatActivity", "Service wasn't bound!");
		}
	}

	protected void bindChatService() {
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	protected void initChatService() {
		Logger.logInfoTag("AbstractChatActivity", "called Chat startXMPPService()");

		// The intent carries chatType as an extra and targetId as its data URI. The connection
		// built next wraps the binder for this target.
		serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
		serviceIntent.putExtra("type", this.chatType);
		serviceIntent.setData(Uri.parse(String.valueOf(this.targetId)));

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.logInfoTag("AbstractChatActivity", "called chat onServiceConnected()");
				chatService = new ChatServerAdapter(IChatService.Stub.asInterface(service), AbstractBurnChatActivity.this.targetId);
				Logger.logInfo("--->chat with:" + AbstractBurnChatActivity.this.targetId + "--> type:"
						+ AbstractBurnChatActivity.this.chatType);
				// Type 0 clears the user notification for targetId; any other type clears the
				// group notification. The latest read marker is sent after that.
				if (AbstractBurnChatActivity.this.chatType == 0) {
					chatService.clearUserNotification(AbstractBurnChatActivity.this.targetId);
				} else {
					chatService.clearGroupNotification(AbstractBurnChatActivity.this.targetId);
				}
				chatService.sendLatestMsgRead();
				// The adapter receives the sender only if it already exists; an adapter created
				// later does not get one from this callback.
				if (AbstractBurnChatActivity.this.chatAdapter != null)
					AbstractBurnChatActivity.this.chatAdapter.setMessageSender(chatService);

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.logInfoTag("AbstractChatActivity", "called onServiceDisconnected()");
			}
		};
	}

	protected void setVoiceButtonPressed(boolean pressed) {
		// Picks the pressed or normal drawable from the burn set or the normal set, following
		// burnModeEnabled.
		if (burnModeEnabled) {
			if (pressed) {
				voiceSpeakButton.setBackgroundResource(R.drawable.burn_chat_voice_speak_press);
			} else {
				voiceSpeakButton.setBackgroundResource(R.drawable.burn_chat_voice_speak_normal);
			}
		} else {
			if (pressed) {
				voiceSpeakButton.setBackgroundResource(R.drawable.normal_chat_voice_speak_press);
			} else {
				voiceSpeakButton.setBackgroundResource(R.drawable.normal_chat_voice_speak_normal);
			}
		}
	}

	/**
	 * Rebuilds messages from the start of the current cursor. It requires a non-null cursor, which
	 * swapCursor guarantees, and does nothing before listView exists.
	 */
	protected void refreshMessageList() {
		if (null != listView) {
			if (messages == null)
				messages = new ArrayList<AbstractMessage>();
			else
				messages.clear();

			AbstractMessage firstMessage = null;
			if (cursor.moveToFirst()) {
				do {
					AbstractMessage message = MessageDao.toGroupMessage(cursor);
					if (firstMessage == null)
						firstMessage = message;
					messages.add(message);
				} while (cursor.moveToNext());
			}
			if (chatAdapter != null) {
				chatAdapter.setHistoryMessages(messages);
				chatAdapter.notifyDataSetChanged();
			}
			// Jumps to the last row only once, and only while transcript mode is on and the
			// adapter has rows.
			if (listView != null && chatAdapter != null && !scrolledToBottom && transcriptModeEnabled
					&& chatAdapter.getCount() > 0) {
				scrolledToBottom = true;
				listView.setSelectionFromTop(chatAdapter.getCount() - 1, 0);
			}
			if (firstMessage != null)
				Logger.logInfo("--->" + firstMessage + firstMessage.getDeliveryStatus() + " ==>"
						+ firstMessage.getDirection());

			// The first row of the cursor decides the unsent-message hook: burn mode, delivery
			// status 2 and direction 0 must all hold.
			if (burnModeEnabled && firstMessage != null && firstMessage.getDeliveryStatus() == 2
					&& firstMessage.getDirection() == 0)
				onUnsentMessageFound();

			Logger.logInfo("---> isTranscriptModeEnable:" + transcriptModeEnabled);
		}
	}

	/**
	 * Sets the list to always scroll to new rows and records that in transcriptModeEnabled, which
	 * refreshMessageList checks.
	 */
	protected void resetTranscriptMode() {
		if (chatAdapter == null || listView == null)
			return;

		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		transcriptModeEnabled = true;
	}

	/**
	 * Reads the cursor from its current position onward into an array sized by getCount, then
	 * appends those rows to the adapter.
	 */
	protected void refreshMessagesFromCursor(Cursor cursor) {
		GroupMessage[] source = new GroupMessage[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			source[i] = MessageDao.toGroupMessage(cursor);
			i++;
		}
		chatAdapter.addMessages(source);
		chatAdapter.notifyDataSetChanged();
		// Until the first load is done, the view keeps its place: the old top row moves down by
		// the i rows just added, and its pixel offset top is kept, so the visible content does
		// not jump.
		if (!initialLoadDone) {
			int top = 0;
			if (listView.getChildAt(0) != null)
				top = listView.getChildAt(0).getTop();
			listView.setSelectionFromTop(i, top);
		}
	}

	/**
	 * Closes the cursor only if it is open, then invalidates the adapter, since its data came from
	 * that cursor.
	 */
	protected void releaseCursor() {
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		if (chatAdapter != null) {
			chatAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Every callback posts to mainHandler, so dialog and toast work runs on that handler's looper
	 * rather than on the thread that calls the listener.
	 */
	protected AudioRecorder.RecorderListener voiceListener = new AudioRecorder.RecorderListener() {

		@Override
		public void onStart() {
			AbstractBurnChatActivity.mainHandler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onProgress(final int index, final float db) {
			AbstractBurnChatActivity.mainHandler.post(new Runnable() {
				@Override
				public void run() {

					// Maps the reported value to dialog levels 1 to 6 by fixed bands. For example,
					// 5000 lies in [3240, 6180) and gives level 3; 12060 or more gives 6.
					if (db >= 0 & db < 300) {
						progressDialog.setVolumeLevel(1);
					}
					if (db >= 300 & db < 3240) {
						progressDialog.setVolumeLevel(2);
					}
					if (db >= 3240 & db < 6180) {
						progressDialog.setVolumeLevel(3);
					}
					if (db >= 6180 & db < 9120) {
						progressDialog.setVolumeLevel(4);
					}
					if (db >= 9120 & db < 12060) {
						progressDialog.setVolumeLevel(5);
					}
					if (db >= 12060) {
						progressDialog.setVolumeLevel(6);
					}

				}
			});
		}

		@Override
		public void onFinish(final String path, final int duration) {
			AbstractBurnChatActivity.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The dialog is dismissed only while the activity is not finishing. A positive
					// duration sends a burn or normal voice message; zero or less shows the
					// no-voice toast.
					if (!AbstractBurnChatActivity.this.isFinishing())
						progressDialog.dismiss();
					if (duration > 0) {
						if (burnModeEnabled)
							sendBurnVoiceMessage(path, duration);
						else
							sendVoiceMessage(path, duration);
					} else {
						CachedToast.showToastResId(AbstractBurnChatActivity.this, R.string.meet_chat_cannot_detect_voice,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		@Override
		public void onCancel(final String path, final int id) {
			AbstractBurnChatActivity.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!AbstractBurnChatActivity.this.isFinishing())
						progressDialog.dismiss();
					CachedToast.showToastResId(AbstractBurnChatActivity.this, R.string.meet_chat_sendmsg_canceled, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onError(final int code) {
			AbstractBurnChatActivity.mainHandler.post(new Runnable() {
				@Override
				public void run() {

					// Only codes 1, 7 and 8 show a toast, each with its own string resource; any
					// other code is ignored.
					if (code == 1) {
						CachedToast.showToastResId(AbstractBurnChatActivity.this, R.string.meet_chat_cannot_detect_device,
								Toast.LENGTH_SHORT).show();
					} else if (code == 7) {
						CachedToast.showToastResId(AbstractBurnChatActivity.this, R.string.meet_chat_cannot_detect_voice,
								Toast.LENGTH_SHORT).show();
					} else if (code == 8) {
						CachedToast
								.showToastResId(AbstractBurnChatActivity.this, R.string.meet_chat_record_audio_too_short, Toast.LENGTH_SHORT)
								.show();
					}

				}
			});
		}
	};

	/**
	 * Turns a captured camera file into an AlbumPhoto with a thumbnail and passes it to
	 * sendPhotos.
	 */
	private class SavePhotoTask extends RequestDialogTask {

		public SavePhotoTask(Context context) {
			super(context);
			setMessage(AbstractBurnChatActivity.this.getString(R.string.meet_send_photo_msg));
			// The progress dialog is shown on start only if the window is active at construction
			// time.
			setShowOnStart(AbstractBurnChatActivity.this.getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			String filePath = request.getStringParam("save_file");
			// If no thumbnail path comes back (null or empty), the original file doubles as the
			// thumbnail.
			String smallFilePath = ImageUtils.createThumbnail(filePath, 200, 200, 90);
			if (smallFilePath == null || smallFilePath.equals("")) {
				smallFilePath = filePath;
			}
			Response response = new Response.Builder().getResponse();
			response.addParam("save_file", filePath);
			response.addParam("save_thumb_file", smallFilePath);
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		@Override
		protected void onResponse(final Response response) {
			super.onResponse(response);
			// sendPhotos runs 100 ms later on mainHandler, after the superclass has handled the
			// response.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AlbumPhoto localPhoto = new AlbumPhoto(response.getStringParam("save_thumb_file"),
							response.getStringParam("save_file"));
					sendPhotos(new AlbumPhoto[] { localPhoto });
				}
			}, 100L);
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		swapCursor(loader, data);
	}

	/**
	 * Ignores a null cursor or the one already held. The old cursor is closed only after
	 * refreshMessageList has read the new one.
	 */
	public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
		if ((cursor != null) && (this.cursor != cursor)) {
			Cursor oldCursor = this.cursor;
			this.cursor = cursor;
			refreshMessageList();
			if (null != oldCursor) {
				oldCursor.close();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		releaseCursor();
	}

	public void addToContacts(String name, String phone, String email) {
		Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);

		// On SDK levels above 14, the contacts editor is asked to finish once the contact is
		// saved.
		if (Build.VERSION.SDK_INT > 14) {
			addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
		}
		addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		startActivity(addContactIntent);
	}
	
	/**
	 * A dialog that cannot be cancelled and has a single button. Pressing it leaves the chat and
	 * sets the "burn_chat_back_tip" preference flag. It is not shown if the activity is already
	 * finishing.
	 */
	public void showBackConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.burn_chat_back))
				.setPositiveButton(R.string.burn_chat_back_know, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(!AbstractBurnChatActivity.this.isFinishing())
							dialog.dismiss();
						leaveChatToMain();

						PreferenceUtils
								.setFlag(AbstractBurnChatActivity.this, "burn_chat_back_tip", true);
					}
				});
		builder.setCancelable(false);
		if(!AbstractBurnChatActivity.this.isFinishing())
			builder.show();
	}
	
	/**
	 * Clears this chat's stored messages for the logged-in user, finishes any ContactsActivity and
	 * FriendInfoActivity in the app's stack, opens MainActivity on page 0 with a slide animation,
	 * and finishes this screen.
	 */
	public void leaveChatToMain() {
		
		app.getCoreClient().getMessageDao().cleanupChatMessages(app.getLoginUser().getUid(), targetId);
		Intent refreshContactIntent = new IntentBuilder(this, MainActivity.class).withSelectedMainPage(0).build();
		
		unregisterScreenshotObserver();

		app.getActivityStack().finishActivities( ContactsActivity.class,FriendInfoActivity.class);
		startActivity(refreshContactIntent);
		
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
		
		this.finish();
		
	}

}
