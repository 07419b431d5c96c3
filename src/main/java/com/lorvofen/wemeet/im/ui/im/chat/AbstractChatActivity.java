/*
 * Base screen for one chat conversation that subclasses build on. It binds to the chat core
 * service, reads messages from a loader cursor into the list adapter, and drives the input bar:
 * text, voice recording, the emoticon keyboard and a "more" panel for album, camera, location and
 * phone-number requests. Activity results from the album, camera and location pickers are turned
 * into calls on empty hook methods, and the subclass overrides those hooks to send the message.
 * The proximity sensor switches audio between speaker and earpiece while voice messages play.
 * onResume binds the service and registers the sensor, and onPause undoes both, so the service
 * intent and connection must already exist before the first resume.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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
import android.os.PowerManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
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
import android.widget.ListView;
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
import com.lorvofen.wemeet.base.ui.MainActivity;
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
import com.lorvofen.wemeet.im.ui.FamilyListChatActivity;
import com.lorvofen.wemeet.im.ui.OrganizeListChatActivity;
import com.lorvofen.wemeet.im.ui.im.ContactsActivity;
import com.lorvofen.wemeet.im.ui.im.MoreFunctionAdapter;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumChooserActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.widget.ChatRecordDialog;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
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
 * The activity is its own proximity-sensor listener and its own loader callback. Many protected
 * fields here are views that a subclass finds and assigns, because this class never inflates the
 * input bar itself.
 */
public class AbstractChatActivity extends AbstractMyFragmentActivity implements SensorEventListener, LoaderManager.LoaderCallbacks {
	private static final String TAG = "AbstractChatActivity";
	protected static Handler uiHandler = new Handler();
	protected Cursor cursor;


	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		// The untyped loader callback casts the result to a Cursor and hands it to swapCursor,
		// which closes the replaced cursor.
		swapCursor(loader, (Cursor) cursor);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These managers are fetched once here. onSensorChanged and startSensorListening use them
		// later without null checks, so this must run before the first resume.
		emoticonManager = FaceManager.getInstance();
		emoticonCache = EmoticonCache.getInstance();
		audioManager = ((AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE));// 注册系统声音管理器对象--用于扬声器和听筒切换
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching the adapter lets the list drop its references to message rows as the activity
		// is destroyed.
		if (listView != null) {
			listView.setAdapter(null);
		}

		if (this.emoticonKeyboard != null)
			this.emoticonKeyboard.refresh();

	}


	protected void returnToMain() {
		// Back navigation opens the main screen on page 0 and finishes this chat, rather than
		// simply popping back to the previous screen.
		startActivity(new IntentBuilder(this,
				MainActivity.class).withSelectedMainPage(
				0).build());

		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);

		finish();
	}

	public void exitToContacts() {
		// The group's recent unread count is updated for the logged-in user before leaving, so the
		// list screens reopen with the right badge.
		app.getCoreClient().getMessageDao().updateGroupRecentUnreadCount(app.getLoginUser().getUid(), targetId, true);

		startActivity(new IntentBuilder(this,
				MainActivity.class).withSelectedMainPage(
				0).build());

		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);

		// Any list screens still on the app's activity stack are closed, so the user lands on the
		// main page instead of returning to them.
		app.getActivityStack().finishActivities(
			ContactsActivity.class,
			FamilyListChatActivity.class,
			OrganizeListChatActivity.class,
			TalkGroupListActivity.class);

		finish();
	}

	protected GridView moreGrid;
	protected RelativeLayout faceContainer;
	protected View moreSplitLine;
	protected EmoticonKeyboardView emoticonKeyboard;

	protected int sendMode = 1;
	protected boolean voiceMode = false;
	protected TextView sendTextView, voiceTextView;
	protected EditText inputEditText;
	protected ImageView keyboardToggleImage, voiceToggleImage, voiceImageView;
	protected RelativeLayout inputBar;

	protected Sensor proximitySensor;
	protected PowerManager powerManager;
	protected SensorManager sensorManager;
	protected boolean inputLocked = false;
	protected AudioManager audioManager;
	protected ChatRecordDialog recordDialog;

	protected FaceManager emoticonManager;
	protected EmoticonCache emoticonCache;
	protected String cameraFilePath;

	protected ChatAdapter messageAdapter;
	protected ListView listView;
	protected VoiceRecorder voiceRecorder;

	protected ServiceConnection serviceConnection;
	protected ChatServerAdapter chatMessenger;

	protected int mode = 0;
	protected int chatType = 0;
	protected long targetId = 0;

	protected List<AbstractMessage> messages;

	protected MoreFunctionAdapter moreAdapter;
	/**
	 * Two fixed values for the recorder UI that nothing else in this class reads.
	 */
	protected final int recordLimit = 21, recordMinimum = 3;
	protected long lastSeq = 0;
	
	protected boolean scrolledToEnd = false;
	protected boolean transcriptMode = true;
	protected boolean historyLoaded = false;

	protected boolean moreVisible = false;
	protected boolean faceVisible = false;

	protected Intent serviceIntent;

	/**
	 * The four-entry panel is used only when chatType is 0, and it adds the phone-number request.
	 * Groups (1) and type 2 use the three-entry arrays below.
	 */
	protected String[] morePanelLabels = new String[]{
		"相册",
		"拍照",
		"索要手机号",
		"位置"};
	protected int[] morePanelIcons = new int[] {
		R.drawable.wowo_chat_photo,
		R.drawable.wowo_take_photoes,
		R.drawable.wemeet_chat_ask_msg,
		R.drawable.wowo_location};

	protected String[] groupPanelLabels = new String[]{
		"相册",
		"拍照",
		"位置"};
	protected int[] groupPanelIcons = new int[] {
		R.drawable.wowo_chat_photo,
		R.drawable.wowo_take_photoes,
		R.drawable.wowo_location};

	protected String[] singlePanelLabels = new String[]{
		"相册",
		"拍照",
		"位置"};
	protected int[] singlePanelIcons = new int[] {
		R.drawable.wowo_chat_photo,
		R.drawable.wowo_take_photoes,
		R.drawable.wowo_location};

	protected Map<String, Long> pendingUploads = new HashMap<>();

	private ArrayList<String> selectedPhotoPaths = new ArrayList<String>();
	protected SendPhotoTask sendPhotoTask;


	/**
	 * 单聊、群聊等时添加+按钮的事件处理
	 */
	protected void setupMoreGrid() {
		// The panel contents depend on chatType, which the subclass must set before the stub is
		// inflated. Any value other than 0, 1 or 2 leaves moreAdapter unset and the grid with no
		// click listener.
		if (chatType == 0) {
			moreAdapter = new MoreFunctionAdapter(this, morePanelLabels, morePanelIcons);
			moreGrid.setAdapter(moreAdapter);
			moreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Ids 0 to 3 follow the label order: album, camera, phone-number request,
					// location. The album and camera both use request code 1, and the location
					// picker uses 4.
					if (id == 0) {
						Intent intent = new Intent(AbstractChatActivity.this, AlbumChooserActivity.class);
						Bundle bundle = new Bundle();
						// Entries whose path contains "default" are filtered out before the
						// current selection goes to the album chooser.
						ArrayList<String> dataList = removeDefaultEntries(selectedPhotoPaths);
						bundle.putStringArrayList("dataList", dataList);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					} else if (id == 1) {// take photo
						// The app's own camera is released first so that the external capture
						// activity can open the device.
						app.releaseCamera();
						// The target path is kept in cameraFilePath. onActivityResult needs it
						// later, and onSaveInstanceState preserves it in case the activity is
						// recreated while the camera app is in front.
						cameraFilePath = FileUtils.newImagePath(chatType == 0 ? 2 : 1, app.getLoginUser().getUid(), targetId);

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + cameraFilePath));
						startActivityForResult(intent, 1);
					} else if (id == 2) {
						if (NetUtils.isNetworkAvailable(AbstractChatActivity.this)) {
							// The phone-number request goes only through the askPhoneNumber hook,
							// and only when the network is up. Otherwise a short toast reports the
							// network error.
							askPhoneNumber();
						}else {
							CachedToast.showToastResId(AbstractChatActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();;
						}
					} else if (id == 3) {
						Intent intent = new Intent(AbstractChatActivity.this, LocationMapChooserActivity.class);
						intent.putExtra("chat_type", chatType);
						intent.putExtra("from_uid", app.getLoginUser().getUid());
						intent.putExtra("target_id", targetId);
						startActivityForResult(intent, 4);
					}
				}


			});

		} else if (chatType == 1) {
			moreAdapter = new MoreFunctionAdapter(this, groupPanelLabels, groupPanelIcons);
			moreGrid.setAdapter(moreAdapter);
			moreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// In the three-item panel, id 2 is location instead of the phone-number
					// request.
					if (id == 0) {
						Intent intent = new Intent(
								AbstractChatActivity.this, AlbumChooserActivity.class);
						Bundle bundle = new Bundle();
						ArrayList<String> dataList = removeDefaultEntries(selectedPhotoPaths);
						bundle.putStringArrayList("dataList", dataList);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					} else if (id == 1) {// take photo
						app.releaseCamera();
						// Inside this branch chatType is 1, so the conditional always passes 1 to
						// newImagePath.
						cameraFilePath = FileUtils.newImagePath(chatType == 0 ? 2 : 1,
								app.getLoginUser().getUid(), targetId);

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.parse("file://" + cameraFilePath));
						startActivityForResult(intent, 1);
					} else if (id == 2) {
						Intent intent = new Intent(AbstractChatActivity.this, LocationMapChooserActivity.class);
						intent.putExtra("chat_type", chatType);
						intent.putExtra("from_uid", app.getLoginUser().getUid());
						intent.putExtra("target_id", targetId);
						startActivityForResult(intent, 4);
					}
				}


			});

		} else if (chatType == 2) {
			moreAdapter = new MoreFunctionAdapter(this, singlePanelLabels, singlePanelIcons);
			moreGrid.setAdapter(moreAdapter);
			moreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (id == 0) {
						Intent intent = new Intent(AbstractChatActivity.this, AlbumChooserActivity.class);
						Bundle bundle = new Bundle();
						ArrayList<String> dataList = removeDefaultEntries(selectedPhotoPaths);
						bundle.putStringArrayList("dataList", dataList);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					} else if (id == 1) {// take photo
						app.releaseCamera();
						// chatType is 2 here, so the conditional again yields 1. Only chatType 0
						// produces 2.
						cameraFilePath = FileUtils.newImagePath(chatType == 0 ? 2 : 1, app.getLoginUser().getUid(), targetId);

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.parse("file://" + cameraFilePath));
						startActivityForResult(intent, 1);
					} else if (id == 2) {
						Intent intent = new Intent(AbstractChatActivity.this, LocationMapChooserActivity.class);
						intent.putExtra("chat_type", chatType);
						intent.putExtra("from_uid", app.getLoginUser().getUid());
						intent.putExtra("target_id", targetId);
						startActivityForResult(intent, 4);
					}
				}


			});

		}
		// A transparent selector stops the grid drawing its default highlight behind pressed
		// items.
		moreGrid.setSelector(new ColorDrawable((0)));

	}

	/**
	 * Remove all entries containing 'default' from the list.
	 *
	 * @param dataList
	 * @return new datalist
	 */
	protected ArrayList<String> removeDefaultEntries(ArrayList<String> dataList) {
		// The input list is left untouched. Only entries without the substring "default" are
		// copied to the returned list, keeping their order.
		ArrayList<String> newList = new ArrayList<String>();
		for (String photoPath : dataList) {
			if (!photoPath.contains("default")) {
				newList.add(photoPath);
			}
		}
		return newList;
	}


	protected void initMorePanel() {
		// The stub is found only on the first call, because inflating replaces it in the
		// hierarchy. Later calls therefore skip the setup and keep the panels already built.
		ViewStub viewStub = (ViewStub) findViewById(R.id.viewstub_more);

		if (viewStub != null) {
			viewStub.inflate();
			moreSplitLine = findViewById(R.id.wowo_split_line);
			moreGrid = (GridView) findViewById(R.id.wowo_chat_more);
			faceContainer = (RelativeLayout) findViewById(R.id.wowo_chat_face);
			emoticonKeyboard = (EmoticonKeyboardView) findViewById(R.id.face_keyboard);


			setupMoreGrid();
			initEmoticonKeyboard();

		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every context item is reported as handled, so no selection falls through to default
		// handling.
		return true;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The camera path is the only state saved here. Without it the camera result could not be
		// matched to a file after the activity is recreated.
		outState.putString("camera_file", cameraFilePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved path is restored only when none is set, so a path assigned during the new
		// onCreate takes precedence.
		if (cameraFilePath == null) {
			cameraFilePath = savedInstanceState.getString("camera_file");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and handled by returnToMain. Other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onSensorChanged(SensorEvent event) {

		// voiceRecorder is created lazily in startVoiceRecording, so it may still be null here.
		if (voiceRecorder != null && voiceRecorder.isRunning()) {
			// While recording, the audio route is left alone so the microphone setup is not
			// disturbed mid-message.
			return;// 录制过程中不切换
		}
		Window window = this.getWindow();
		View decodeView = window.getDecorView();
		View decodeContentView = decodeView.findViewById(android.R.id.content);

		// For the proximity sensor, values[0] is the distance reading. A reading at or above the
		// sensor's maximum range means nothing is near the phone.
		float range = event.values[0];
		int type = event.sensor.getType();
		Logger.logDebugTag(TAG, ">>>>>>>> mode >>" + event.sensor.getType() + "--->" + event.values[0] + "-->" + proximitySensor.getMaximumRange());

		float maxRange = proximitySensor.getMaximumRange();
		if (type == Sensor.TYPE_PROXIMITY) {
			// Example with a maximum range of 5.0: a reading of 5.0 selects normal speaker
			// playback, while 0.0 selects the earpiece branch.
			if (range >= maxRange) {
				Logger.logDebugTag(TAG, ">>>>>>>> mode normal");
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				// The music stream is set to its own current volume, which reapplies the level
				// without changing it.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);

				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// Restores the transparent window background and shows the content view again,
				// undoing the blanking in the near-ear branch.
				window.setBackgroundDrawableResource(R.color.transparent);

				decodeContentView.setVisibility(View.VISIBLE);

			} else {
				Logger.logDebugTag(TAG, ">>>>>>>> mode call");

				// Near the ear, these flags let the window show over the lock screen and stay
				// awake while the earpiece is in use.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// In-call mode with the speaker off routes playback to the earpiece, and the
				// voice-call stream is raised to its maximum.
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				audioManager.setSpeakerphoneOn(false);

				int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);

				// The window is blanked only while a voice message is actually playing. When
				// nothing is playing, proximity changes the audio route but leaves the screen
				// visible.
				if (messageAdapter != null && messageAdapter.getAudioPlayer() != null
						        && messageAdapter.getAudioPlayer().isRunning()) {
					window.setBackgroundDrawable(null);
					decodeContentView.setVisibility(View.GONE);
				}
			}

		}
	}

	public void clearCallFlags() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	/**
	 * startVoiceRecording applies these flags, and updateVoiceMode removes them through
	 * clearCallFlags when the recorder finishes.
	 */
	public void addCallFlags() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * The recorder runs on its own thread, so every callback posts to uiHandler before touching
	 * the dialog or showing toasts.
	 */
	protected AudioRecorder.RecorderListener recordListener = new AudioRecorder.RecorderListener() {

		@Override
		public void onStart() {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
				}

			});
		}

		@Override
		public void onCancel(final String path, final int seconds) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {

					// The dialog is dismissed only while the activity is alive, but the cancel
					// toast is shown either way.
					if (!isFinishing()) {
						recordDialog.dismiss();
					}

					CachedToast.showToastResId(AbstractChatActivity.this, R.string.meet_chat_sendmsg_canceled, Toast.LENGTH_SHORT).show();
				}

			});
		}

		@Override
		public void onFinish(final String path, final int seconds) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {

					if (!isFinishing()) {
						recordDialog.dismiss();
					}
					// A positive duration hands the file to onVoiceRecordFinished. Zero seconds is
					// treated as no voice detected and sends nothing.
					if (seconds > 0) {
						onVoiceRecordFinished(path, seconds);
					} else {
						CachedToast.showToastResId(AbstractChatActivity.this, R.string.meet_chat_cannot_detect_voice, Toast.LENGTH_SHORT).show();
					}
				}

			});
		}

		@Override
		public void onError(final int errno) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					// Only error codes 1, 7 and 8 have a message. Any other code is dropped
					// without feedback.
					if (errno == 1) {
						CachedToast.showToastResId(AbstractChatActivity.this, R.string.meet_chat_cannot_detect_device, Toast.LENGTH_SHORT).show();

					} else if (errno == 7) {
						CachedToast.showToastResId(AbstractChatActivity.this, R.string.meet_chat_cannot_detect_voice, Toast.LENGTH_SHORT).show();
					} else if (errno == 8) {
						CachedToast.showToastResId(AbstractChatActivity.this, R.string.meet_chat_record_audio_too_short, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		@Override
		public void onProgress(final int progress, final float db) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					// The level bands are 2940 wide above 300. For example, db 5000 falls in 3240
					// to 6180 and gives level 3, and anything at or above 12060 gives level 6. A
					// negative value matches no band, so the level stays as it was.
					if (db < 300 & db >= 0) {
						recordDialog.setVolumeLevel(1);
					}
					if (db >= 300 && db < 3240) {
						recordDialog.setVolumeLevel(2);
					}
					if (db >= 3240 && db < 6180) {
						recordDialog.setVolumeLevel(3);
					}
					if (db >= 6180 && db < 9120) {
						recordDialog.setVolumeLevel(4);
					}
					if (db >= 9120 && db < 12060) {
						recordDialog.setVolumeLevel(5);
					}
					if (db >= 12060) {
						recordDialog.setVolumeLevel(6);
					}

				}
			});
		}

	};

	protected void startVoiceRecording(long clue) {
		// Any voice message that is playing is stopped first, so playback does not mix with the
		// microphone input.
		if (messageAdapter != null) {
			if (messageAdapter.getAudioPlayer() != null) {
				messageAdapter.getAudioPlayer().stopPlayback();
			}
		}

		// An existing recorder is stopped and reused. A new one is created only on first use, with
		// recordListener attached.
		if (voiceRecorder != null)
			voiceRecorder.stop();
		else
			createVoiceRecorder();


		// The file name is built from the login user and the clue argument. The first argument is
		// 2 for chatType 0 and 1 otherwise.
		String voicePath = FileUtils.newAudioPath(chatType == 0 ? 2 : 1, app.getLoginUser().getUid(), clue);
		voiceRecorder.startSource(voicePath);

		// 开启录音
		new Thread(voiceRecorder).start();
		voiceRecorder.start();
		addCallFlags();
	}

	protected void startSensorListening() {
		// The service is bound here and unbound in stopSensorListening. Both pairings follow
		// onResume and onPause, so the binding exists only while the screen is in the foreground.
		bindChatService();
		sensorManager.registerListener(this,
				proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stopSensorListening() {

		unbindChatService();
		if (messageAdapter != null) {
			if (messageAdapter.getAudioPlayer() != null) {
				messageAdapter.getAudioPlayer().stopPlayback();
			}
		}


		// Unregistering stops proximity updates, so audio routing no longer changes once the
		// activity is paused.
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		startSensorListening();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopSensorListening();
	}


	protected void updateVoiceMode(boolean refreshUI) {
		// With no recorder created yet there is nothing to finish, and the call flags are left as
		// they are.
		if (voiceRecorder != null) {
			voiceRecorder.finish(refreshUI);
			clearCallFlags();
		}

	}


	protected void showMorePanel() {
		// The face and more panels are mutually exclusive. Opening one hides the other and keeps
		// both visibility flags in sync.
		if (faceVisible) {
			hideFacePanel();
		}
		moreVisible = true;

		if (moreSplitLine != null)
			moreSplitLine.setVisibility(View.VISIBLE);
		if (moreGrid != null)
			moreGrid.setVisibility(View.VISIBLE);
	}

	protected void hideMorePanel() {
		moreVisible = false;

		if (moreSplitLine != null)
			moreSplitLine.setVisibility(View.GONE);
		if (moreGrid != null)
			moreGrid.setVisibility(View.GONE);
	}

	protected void showFacePanel() {
		if (moreVisible) {
			hideMorePanel();
		}
		if (this.emoticonKeyboard != null) {
			this.emoticonKeyboard.show();
		}
		faceVisible = true;

		if (faceContainer != null) {
			faceContainer.setVisibility(View.VISIBLE);
		}
	}

	protected void hideFacePanel() {
		faceVisible = false;

		if (this.emoticonKeyboard != null) {
			this.emoticonKeyboard.hide();
		}

		if (faceContainer != null) {
			faceContainer.setVisibility(View.GONE);
		}
	}


	protected void showVoiceInput() {
		// These toggles assume the subclass has already assigned the input-bar views, because none
		// of them is checked for null.
		voiceToggleImage.setVisibility(View.VISIBLE);

		keyboardToggleImage.setVisibility(View.GONE);
		inputEditText.setVisibility(View.GONE);
		voiceTextView.setVisibility(View.VISIBLE);
		voiceImageView.setVisibility(View.GONE);

		hideMorePanel();
		hideFacePanel();
	}

	protected void showTextInput() {
		keyboardToggleImage.setVisibility(View.VISIBLE);

		voiceToggleImage.setVisibility(View.GONE);
		inputEditText.setVisibility(View.VISIBLE);
		voiceTextView.setVisibility(View.GONE);
		voiceImageView.setVisibility(View.VISIBLE);

		hideMorePanel();
		hideFacePanel();
	}

	protected boolean showKeyboard(View v) {

		// Without a window token the view is not attached, so no input method can be shown for it.
		// The method reports false in every case.
		if (v == null || v.getWindowToken() == null)
			return false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

		return false;
	}

	protected boolean hideKeyboard() {
		View v = this.getWindow().peekDecorView();
		if (v == null || v.getWindowToken() == null)
			return false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returns whether the input method actually hid, and false when the window has no decor
		// view or token.
		return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}


	protected void initEmoticonKeyboard() {
		// The keyboard's toggle button is routed to the onKeyboardToggle hook.
		emoticonKeyboard.initKeyboard(true, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyboardToggle();
			}
		});

		try {
			// A failure to parse the bundled local emoticon package is only printed. The keyboard
			// still works for its other emoticons.
			emoticonKeyboard.loadEmoticonFromLocal(1, "emoticonDescription.json", true);

		} catch (LocalEmoPackageParseException exception) {
			exception.printStackTrace();
		}
		emoticonKeyboard.setOnDeleteListener(new OnDeleteListener() {
			@Override
			public void onDelete() {
				int start = inputEditText.getSelectionStart();
				Editable edit = inputEditText.getEditableText();
				// Emoticon codes are written into the text as bracketed tokens, so delete removes
				// a whole token when the text before the cursor ends in one.
				if (start > 0) {
					String currentContent = inputEditText.getText().toString().substring(0, start);
					int indexPlus = currentContent.lastIndexOf("[");
					int indexSlash = currentContent.lastIndexOf("]");

					// Example: "hi[ab]" with the cursor at 6 gives "[" at 2 and "]" at 5, which
					// equals start minus 1. "[ab]" is then deleted as one unit if FaceManager
					// recognizes it, and otherwise only the "]" is removed.
					if (indexPlus != -1 && start - 1 == indexSlash) { //-1--代表相对的《[]》在之前已经被删除，[是第一次找到，前提是[[xxx]]这种情况匹配不到缩略图就说明处理对了
						String target = currentContent.subSequence(indexPlus, start).toString();
						if (FaceManager.containsFace(target)) {
							edit.delete(indexPlus, start);
						} else {
							edit.delete(start - 1, start);
						}
					} else {
						edit.delete(start - 1, start);
					}
				}
			}
		});
		emoticonKeyboard.setSendButtonEnabled(true); // enable the send button
		emoticonKeyboard.setEmoticonSendListener(new EmoticonSendListener() {

			@Override
			public void onSend(Emoticon emoticon) {
				if (emoticon.isLocal()) {
					String emoCode = emoticon.getDescription();
					int index = inputEditText.getSelectionStart();//获取光标所在位置
					Editable edit = inputEditText.getEditableText();//获取EdiText编辑内容
					// A cursor before the start or at the end appends the converted code. Any
					// other cursor position inserts it in place.
					if (index < 0 || index >= edit.length()) {
						edit.append(emoticonManager.replaceFaces(AbstractChatActivity.this, emoCode));

					} else {
						edit.insert(index, emoticonManager.replaceFaces(AbstractChatActivity.this, emoCode));//光标所在位置插入文字
					}
				} else {
					// Non-local emoticons are sent only when their full-size image file is
					// available, and are ignored otherwise.
					if (emoticon.getFilePath(Image.Size.FULL) != null) {
						onEmoticonSent(emoticon);
					}
				}
			}
		});
	}

	protected void createVoiceRecorder() {
		voiceRecorder = new VoiceRecorder();
		voiceRecorder.setListener(recordListener);
	}


	/**
	 * 发送/录制完成语音消息
	 */
	protected void onVoiceSent(final String path, final long length, boolean modified) {

	}

	/**
	 * 切换表情键盘的可见性
	 */
	protected void onKeyboardToggle() {

	}

	/**
	 * These hooks are empty here. This class itself calls onKeyboardToggle, askPhoneNumber,
	 * onPhotosChosen, onEmoticonSent, onVoiceRecordFinished and onLocationPicked, so overriding
	 * them is how a chat screen acts on those events.
	 */
	protected void onFilePathSelected(String filePath) {

	}

	protected void onMessageSent(String msgBody, String msgIdPrefix, int msgType) {
	}


	protected void onPhotosChosen(AlbumPhoto[] photos) {

	}

	protected void onEmoticonSent(Emoticon emoticon) {

	}

	protected void onEmoticonMessageReceived(EmoticonMessage emoticon) {

	}

	protected void onPhotoSelected(AlbumPhoto photo) {

	}

	protected void onMessageAction(long from, long time, String action) {

	}

	protected void onVoiceRecordFinished(String path, int time) {

	}


	protected void onMessageUpdated(String msgBody, String msgId, int msgType) {

	}

	protected void onLocationPicked(double latitude, double longitude, String title, String snippet) {

	}

	protected void askPhoneNumber() {

	}

	/**
	 * Builds a thumbnail for a camera photo in the background while a progress dialog is shown,
	 * then passes both paths to onPhotosChosen.
	 */
	private class SendPhotoTask extends RequestDialogTask {
		@Override
		protected void onPostExecute(final Object r) {
			onResponse((Response)r);
		}

		public SendPhotoTask(Context context) {
			super(context);
			setMessage(getString(R.string.meet_send_photo_msg));
			// The dialog is shown at start only if the window is active at construction time.
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			String file = request.getStringParam("save_file");
			// When no thumbnail path comes back (null or empty), the full image doubles as its own
			// thumbnail, so the response always carries two paths.
			String thumbPos = ImageUtils.createThumbnail(file, 200, 200, 90);
			if (thumbPos == null || thumbPos.equals(""))
				thumbPos = file;
			return new Response.Builder().getResponse()
					.addParam("save_file", file)
					.addParam("save_thumb_file", thumbPos);
		}

		@Override
		protected void onResponse(final Response r) {
			super.onResponse(r);
			// onPhotosChosen runs 100 ms later on the UI handler, after the base class has
			// finished its own response handling.
			uiHandler.postDelayed(new Runnable()
			{
				@Override
				public void run() {
					onPhotosChosen(new AlbumPhoto[] { new AlbumPhoto(r.getStringParam("save_thumb_file"), r.getStringParam("save_file")) });
				}
			}, 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The album chooser's result is recognized by result code 1, not by request code. Album
		// and camera share request code 1, so the camera branch runs only for other result codes.
		if (resultCode == 1) {
			if (data == null) {
				return;
			}
			Bundle bundle = data.getExtras();
			// The chooser returns its selection as a serializable list under "dataList". An empty
			// or missing list sends nothing, but the panel is still hidden.
			ArrayList<AlbumPhoto> photoArray = (ArrayList<AlbumPhoto>) bundle.getSerializable("dataList");
			if (photoArray != null && photoArray.size() > 0) {
				onPhotosChosen(photoArray.toArray(new AlbumPhoto[photoArray.size()]));
			}
			hideMorePanel();
		} else if (requestCode == 1) {
			if (cameraFilePath != null && resultCode == Activity.RESULT_OK) {
				// A new camera result cancels any thumbnail task still running, so only the latest
				// photo is delivered.
				if (sendPhotoTask != null) {
					sendPhotoTask.cancel(true);
				}
				sendPhotoTask = new SendPhotoTask(AbstractChatActivity.this);
				sendPhotoTask.execute(new Request().addParam("save_file", cameraFilePath));
				hideMorePanel();
			}
		}else if(requestCode == 4 && resultCode == Activity.RESULT_OK) {
			// A latitude or longitude of exactly 0 is treated the same as no data, and such a pick
			// is ignored.
			if(data == null || data.getDoubleExtra("geo_lat", 0) == 0 || data.getDoubleExtra("geo_lon", 0) == 0) {

			} else {
				latitude = data.getDoubleExtra("geo_lat", 0);
				longitude = data.getDoubleExtra("geo_lon", 0);
				String poiTitle = null;

				// A non-empty POI title is preferred, and otherwise the snippet serves as the
				// title. The map capture URI goes into the hook's snippet parameter.
				if (data.getStringExtra("poi_title") != null && !data.getStringExtra("poi_title").equals("")) {
					poiTitle = data.getStringExtra("poi_title");
				} else {
					poiTitle = data.getStringExtra("poi_snippet");
				}

				String mapCaptureUri = data.getStringExtra("map_capture_uri");
				onLocationPicked(latitude, longitude, poiTitle, mapCaptureUri);
			}
		}

		// The superclass receives every result after the branches above, including the ones
		// handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private double latitude, longitude;

	protected void unbindChatService() {
		try {
			// unbindService throws IllegalArgumentException when no binding exists, for example if
			// pause comes before a successful bind. The exception is only logged.
			this.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Logger.logErrorTag(TAG, "Service wasn't bound!");
		}
	}


	protected void bindChatService() {
		// Uses the intent and connection built in startChatService, which must have run earlier.
		bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}


	protected void startChatService() {
		Logger.logInfoTag(TAG, "called Chat startJuWeiMiService()");

		this.serviceIntent = new Intent(AbstractChatActivity.this,
				WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");

		serviceIntent.putExtra("type", chatType);
		// The target id is carried as the intent's data URI together with the chat type extra.
		serviceIntent.setData(Uri.parse(targetId + ""));

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
			                               IBinder localBinder) {
				Logger.logInfoTag(TAG, "called chat onServiceConnected()");

				// Each connection wraps the binder in a fresh ChatServerAdapter for the current
				// target, replacing the previous chatMessenger.
				chatMessenger = new ChatServerAdapter(IChatService.Stub.asInterface(localBinder), targetId);

				Logger.logInfo("--->chat" + " with:" + targetId + "--> type:" + chatType);

				// chatType 0 clears the user's notifications for this target. Every other type
				// clears group notifications.
				if (chatType == 0) {
					chatMessenger.clearUserNotification(targetId);
				} else {
					chatMessenger.clearGroupNotification(targetId);
				}
				// The adapter receives the messenger only if it already exists when the service
				// connects. An adapter created later would not get it from here.
				if (messageAdapter != null) {
					messageAdapter.setSelectionListener(chatMessenger);
				}

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.logInfoTag(TAG, "called onServiceDisconnected()");
			}
		};

	}


	protected void setVoiceButtonPressed(boolean pressed) {

		if (pressed) {
			voiceTextView.setBackgroundResource(R.drawable.normal_chat_voice_speak_press);
		} else {
			voiceTextView.setBackgroundResource(R.drawable.normal_chat_voice_speak_normal);
		}

	}


	/**
	 * Rebuilds the whole message list from the current cursor, which must already be set.
	 * swapCursor guarantees this before calling it.
	 */
	protected void refreshMessageList() {
		if (listView != null) {
			if (messages == null) {
				messages = new ArrayList<AbstractMessage>();
			} else {
				messages.clear();
			}

			if (cursor.moveToFirst()) {
				do {
					messages.add(MessageDao.toGroupMessage(cursor));
				} while (cursor.moveToNext());
			}

			if (messageAdapter != null) {
				messageAdapter.setHistoryMessages(messages);

				messageAdapter.notifyDataSetChanged();
			}
			// 加载首屏最后一条消息
			if (listView != null && messageAdapter != null
					        && !scrolledToEnd && transcriptMode) {
				if (messageAdapter.getCount() > 0) {
					scrolledToEnd = true;
					listView.setSelectionFromTop(messageAdapter.getCount() - 1,
							0);
				}
			}
			Logger.logInfo("---> isTranscriptModeEnable:" + transcriptMode);

		}
	}


	protected void enableTranscriptMode() {
		if (messageAdapter != null) {
			if (listView != null) {
				// The list follows new rows only when both the adapter and the list exist.
				// Otherwise the flag is left unchanged.
				listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				transcriptMode = true;
			}
		}
	}

	protected void loadMessagesFromCursor(Cursor cursor) {
		// Rows are read with moveToNext from the cursor's current position, so it must sit before
		// the first row for the array of getCount() slots to fill.
		GroupMessage[] messages = new GroupMessage[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			GroupMessage bean = MessageDao.toGroupMessage(cursor);
			messages[i++] = bean;
		}
		messageAdapter.addLatestMessages(messages);
		messageAdapter.notifyDataSetChanged();

		// Until history is marked loaded, the list is kept on the same visible row after the new
		// rows are added above it. For example, 20 rows with the first child's top at -15 selects
		// position 20 at offset -15.
		if (!historyLoaded) {
			int topOfFirst = 0;
			if (listView.getChildAt(0) != null) {
				topOfFirst = listView.getChildAt(0).getTop();
			}

			listView.setSelectionFromTop(i, topOfFirst);
		}
	}

	protected void resetMessageData() {
		// The cursor is closed only if it is still open, and the adapter is invalidated so the
		// list stops reading from it.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (messageAdapter != null) {
			messageAdapter.notifyDataSetInvalidated();
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}


	public void swapCursor(Loader<Cursor> loader, Cursor c) {

		// A null or unchanged cursor is ignored. The new cursor is stored before
		// refreshMessageList reads it, and the old one is closed only after the list has been
		// rebuilt from the new one.
		if (c != null && cursor != c) {
			Cursor old = cursor;
			cursor = c;

			refreshMessageList();

			if (old != null) {
				old.close();
			}
		}

	}


	@SuppressWarnings("deprecation")
	@Override
	public void onLoaderReset(Loader loader) {
		resetMessageData();
	}





	/**
	 * trigger the Intent to add contact
	 * 调用intent.putExtra("finishActivityOnSaveCompleted",true);代码为完成后自己返回
	 *
	 * @param name
	 * @param phone
	 * @param email
	 */
	public void insertContact(String name, String phone, String email) {
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		// On API levels above 14, this extra asks the contacts app to return here once the contact
		// is saved.
		if (Build.VERSION.SDK_INT > 14) {
			intent.putExtra("finishActivityOnSaveCompleted", true);// 保存并返回
		}
		intent.setType(Contacts.CONTENT_ITEM_TYPE);//vnd.android.cursor.item/contact
		intent.putExtra(Intents.Insert.NAME, name);
		intent.putExtra(Intents.Insert.PHONE, phone);
		intent.putExtra(Intents.Insert.EMAIL, email);

		startActivity(intent);
	}
}
