/*
 * Scans QR codes from live camera preview frames or from a gallery photo, using one zbar
 * ImageScanner for both, and routes the decoded text by its parsed type. Preview frames are
 * cropped to the viewfinder and handed to a fresh PreviewScanTask only when the previous task has
 * reported back and the pickingPhoto and resultPending flags are both clear. Dialogs and error
 * paths reset those flags. Type 1 starts a friend lookup and type 2 a group lookup or a direct
 * jump to a joined group. Other text opens as a web page when it matches a URL, or else appears in
 * a copyable dialog.
 */
package com.lorvofen.wemeet.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.SearchGroupActivity;
import com.lorvofen.wemeet.im.core.api.SearchApi;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.entity.qrcode.Param;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.ui.meet.GroupActivity;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.widget.QRScanView;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.io.IOException;
import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRScanActivityCapture extends AbstractMyActivity implements SurfaceHolder.Callback {
	static {
		// Loads the native iconv library once, when the class is first loaded, before any zbar
		// Image or ImageScanner is created.
		System.loadLibrary("iconv");
	}

	private static final float BEEP_VOLUME = 0.10f;
	private Handler handler;
	private QRScanView viewFinder;
	private SurfaceHolder surfaceHolder;
	private SurfaceView previewView;
	/**
	 * Latest live-scan task; the preview callback checks its ready flag to decide whether to start
	 * another one.
	 */
	private PreviewScanTask scanTask;
	private ImageScanner scanner;
	private Camera.Parameters cameraParams;
	private MediaPlayer beepPlayer;
	private boolean beepEnabled; // 启用"哔"的提示声
	private boolean vibrateEnabled;
	private TextView albumButton;
	/**
	 * True from an album tap until the photo result is handled or the pick is abandoned; while
	 * set, preview frames are skipped and further taps do nothing. It is saved and restored under
	 * the key isPhotoScan.
	 */
	private boolean pickingPhoto = false;
	/**
	 * Set once decoded text is being handled, so one code does not trigger repeated lookups from
	 * later frames; the dialog buttons and the unrecognized-result path clear it.
	 */
	private boolean resultPending = false;
	private FriendLookupTask friendTask;
	private GroupLookupTask groupTask;
	private Camera camera;

	/*
	 * * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.setContentView(R.layout.meet_chat_activity_qrcode_capture);
		super.onCreate(icicle);
		super.setTitleText(getString(R.string.meet_qrcode_flicking));
		if (icicle != null) {
			// Restores the pick flag so that, if the activity is recreated while the picker is
			// open, live scanning stays paused until onActivityResult runs.
			pickingPhoto = icicle.getBoolean("isPhotoScan", false);
		}
		initViews();
	}

	/**
	 * 初始化界面组件
	 */
	private void initViews() {
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		viewFinder = (QRScanView) findViewById(R.id.viewfinder_view);
		albumButton = (TextView) findViewById(R.id.read_from_ablum_btn);
		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		scanner = new ImageScanner();
		// Sets zbar's scan stride to 3 on both axes, so every third row and column is examined;
		// config target 0 applies the setting to all symbologies.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		handler = new Handler();
		scanTask = new PreviewScanTask();
		setListeners();
	}

	private void setListeners() {
		albumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The flag is set before launching, which stops preview frames from being
					// scanned while the picker is up.
					if (!pickingPhoto) {
						pickingPhoto = true;
						Intent intent = new Intent();
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							intent.setAction(Intent.ACTION_GET_CONTENT);
						} else {
							intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
						}
						// Only this ACTION_PICK image intent is launched, with request code 1,
						// which onActivityResult checks.
						Intent photoIntent = new Intent(Intent.ACTION_PICK);
						photoIntent.setType("image/*");
						startActivityForResult(photoIntent, 1);
					}
				} catch (ActivityNotFoundException exc) {
					CachedToast.showToastResId(QRScanActivityCapture.this, R.string.meet_qrcode_error_no_choose_app,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 二维码相册扫描
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with RESULT_OK and a URI starts a background photo scan; a cancel, a
		// missing URI or another code clears pickingPhoto so live scanning resumes.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data.getData() != null) {
			new PhotoScanTask().execute(data.getData());
		} else {
			pickingPhoto = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Beeping is allowed only in normal ringer mode; in silent or vibrate mode playBeep builds
		// no player.
		beepEnabled = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			beepEnabled = false;
		}
		// Only prepares the player; playback happens in playBeepAndVibrate after a successful
		// decode.
		playBeep();
		vibrateEnabled = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (surfaceHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try {
			// Stops any running preview before pointing it at this surface, rotates output 90
			// degrees for the portrait screen, attaches the frame callback and starts the
			// autofocus loop. If the camera failed to open, camera is null and the exception is
			// only logged below.
			camera.stopPreview();
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			camera.autoFocus(autoFocusCallback);

		} catch (Exception e) {
			Logger.logDebug("Error starting camera preview: " + e.getMessage());
		}
	}

	/**
	 * 初始化提示音播放器
	 */
	private void playBeep() {
		// Builds the player once per activity instance; a later onResume reuses it.
		if (beepEnabled && beepPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			beepPlayer = new MediaPlayer();
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setOnCompletionListener(beepCompletionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				// The descriptor is closed after setDataSource has taken the offset and length; on
				// IOException the player is dropped to null, so no beep is attempted.
				beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				beepPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				beepPlayer.prepare();
			} catch (IOException e) {
				beepPlayer = null;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isPhotoScan", pickingPhoto);
		super.onSaveInstanceState(outState);
	}

	private void playBeepAndVibrate() {
		// Runs from the scan tasks' background method after zbar reports a hit; the vibration
		// lasts 200 ms.
		if (beepEnabled && beepPlayer != null) {
			beepPlayer.start();
		}
		if (vibrateEnabled) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
	}

	/**
	 * 处理扫描结果
	 */
	private void handleScanResult(SymbolSet result) {
		Param param = null;
		String qrResult = null;
		Logger.logInfo("--->qr read result:" + result);
		if (result != null) {
			// When zbar returns several codes in one image, only the last symbol's text is kept.
			for (Symbol sym : result) {
				qrResult = sym.getData();
			}
		}
		// Setting resultPending pauses live scanning. A null result, from nothing decoded or no
		// readable file, skips parsing and ends in the unrecognized-result toast.
		if (qrResult != null) {
			resultPending = true;
			pickingPhoto = false;
			param = Param.parse(qrResult);
		}
		Logger.logInfo("---> handle Photo QR scan Result:" + qrResult);
		handleParsedResult(param, qrResult);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels lookups in flight so their results do not start screens or dialogs after the
		// user leaves.
		if (friendTask != null) {
			friendTask.cancel(true);
		}
		if (groupTask != null) {
			groupTask.cancel(true);
		}
	}

	/**
	 * handle Parsed Result
	 */
	private void handleParsedResult(Param param, String qrResult) {
		if (param != null) {
			switch (param.getType()) {
			case 1:
				// A non-numeric payload is shown as a plain result.
				long friendId;
				try {
					// Type 1 carries a user id: surrounding spaces are trimmed before parsing, and
					// non-numeric text falls back to the plain-result dialog.
					friendId = Long.parseLong(param.getResult().trim());
				} catch (NumberFormatException e) {
					showResultDialog(qrResult);
					break;
				}
				// Only one friend lookup runs at a time; any earlier one is cancelled first.
				if (friendTask != null) {
					friendTask.cancel(true);
				}
				// Scanning one's own code shows an error dialog instead of starting a lookup.
				if (friendId == application.getLoginUser().getUid()) {
					showQueryErrorDialog(R.string.meet_add_myself_error);
				} else {
					if (NetUtils.isNetworkAvailable(QRScanActivityCapture.this)) {
						if (param != null) {
							if (!param.getResult().contains("null")) {
								friendTask = new FriendLookupTask(QRScanActivityCapture.this);
								friendTask.execute(new Request().addParam("my_uid", application.getLoginUser().getUid())
										.addParam("friend_uid", friendId));
							}
						}
					} else {
						showQueryErrorDialog(R.string.meet_net_error);
					}
				}
				break;
			case 2:
				long gid;
				try {
					// Type 2 carries a group id; the code's group type is sent to the server
					// lookup along with it.
					gid = Long.parseLong(param.getResult().trim());
				} catch (NumberFormatException e) {
					showResultDialog(qrResult);
					break;
				}
				int t = param.getGtype();
				// Local membership check: a member goes straight to the group screen and others
				// get a server lookup, but both branches first pass the network check below.
				boolean isGroupFound = application.getCoreClient().getGroupDao()
						.isMember(application.getLoginUser().getUid(), gid);
				if (groupTask != null) {
					groupTask.cancel(true);
				}
				if (NetUtils.isNetworkAvailable(QRScanActivityCapture.this)) {
					if (isGroupFound) {
						startActivity(new IntentHelper.IntentBuilder(QRScanActivityCapture.this, GroupActivity.class)
								.withGroupId(gid).build());
						finish();
					} else {
						if (param != null) {
							if (!param.getResult().contains("null")) {
								groupTask = new GroupLookupTask(QRScanActivityCapture.this);
								groupTask.execute(new Request().addParam("groupId", gid).addParam("group_type", t));
							}
						}
					}
				} else {
					showQueryErrorDialog(R.string.meet_net_error);
				}
				break;
			case 3:
				// Type 3 has no dedicated handling, so its text is shown like any other result.
				showResultDialog(qrResult);
				break;
			default:
				showResultDialog(qrResult);
				break;
			}
		} else {
			if (qrResult != null) {
				showResultDialog(qrResult);
			} else {
				resultPending = false;
				pickingPhoto = false;
				CachedToast.showToastText(QRScanActivityCapture.this, "无法识别的扫描结果", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 处理相机扫描结果
	 */
	private void handleCameraResult(SymbolSet data) {
		Param param = null;
		String qrResult = null;
		if (data != null) {
			for (Symbol sym : data) {
				qrResult = sym.getData();
			}
		}
		if (qrResult != null) {
			resultPending = true;
			pickingPhoto = false;
			param = Param.parse(qrResult);
		}
		Logger.logInfo("---> handle Camera QR scan Result:" + qrResult);
		handleParsedResult(param, qrResult);
	}

	/**
	 * 二维码扫描结果对话框
	 */
	private void showResultDialog(final String text) {
		// Text matching the WEB_URL pattern opens in BrowserActivity and closes the scanner;
		// anything else goes to a dialog that the back key cannot dismiss.
		if (Patterns.WEB_URL.matcher(text).matches()) {
			Intent intent = new Intent(QRScanActivityCapture.this, BrowserActivity.class);
			intent.setData(Uri.parse(text));
			startActivity(intent);
			finish();
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("二维码结果：")
					.setMessage(text).setPositiveButton("复制", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Copy puts the text on the clipboard, confirms with a toast and
							// closes the scanner.
							ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							if (manager != null)
								manager.setText(text);
							CachedToast.showToastResId(QRScanActivityCapture.this, R.string.meet_chat_qr_copy_success,
									Toast.LENGTH_SHORT).show();
							finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancel only clears resultPending, so live scanning resumes on the
							// next frame.
							resultPending = false;
						}
					}).create();
			// Skips showing when the activity is already finishing, because a dialog cannot attach
			// to a closing window.
			if (!isFinishing() && !dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	/**
	 * 调用二维码查询结果异常提示框
	 */
	private void showQueryErrorDialog(int textId) {
		AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("无法查询到结果")
				.setMessage(textId).setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						// Confirming clears both flags, so live scanning and the album button both
						// work again.
						resultPending = false;
						pickingPhoto = false;
						if (!isFinishing()) {
							dialog.dismiss();
						}
					}
				}).setCancelable(false).create();
		dialog.setCanceledOnTouchOutside(false);
		if (!isFinishing() && !dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds so the next start plays the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Releases any camera the application still holds before opening one, then registers it
		// with the application so surfaceDestroyed can release it. If open fails, camera stays
		// null and no preview starts.
		application.releaseCamera();
		try {
			camera = Camera.open();
			application.setCamera(camera);
		} catch (Exception e) {
			camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			application.releaseCamera();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// A frame is scanned only if the last task finished and no result or photo pick is in
			// progress; all other frames are dropped.
			if (scanTask.isScanReady() && !resultPending && !pickingPhoto) {
				try {
					cameraParams = camera.getParameters();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Camera.Size size = cameraParams.getPreviewSize();
				// Y800 reads a single 8-bit luminance plane, which is the first width*height bytes
				// of the NV21 preview buffer, so the raw frame can be passed without conversion.
				Image img = new Image(size.width, size.height, "Y800");
				Rect rect = viewFinder.getFrameRect();
				// 将取景框在屏幕上的位置换算到横向的预览帧上
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(dm);
				// The preview is landscape while the screen is portrait, so screen x scales by
				// frame height and screen y by frame width. Example: a 640x480 preview on a
				// 720x1280 screen, frame at left 110, top 390, 500x500, gives left 110*480/720=73,
				// top 390*640/1280=195, width 333 and height 250.
				int previewLeft = rect.left * size.height / dm.widthPixels;
				int previewTop = rect.top * size.width / dm.heightPixels;
				int previewWidth = rect.width() * size.height / dm.widthPixels;
				int previewHeight = rect.height() * size.width / dm.heightPixels;
				// setCrop takes frame-space x, y, width, height, so the screen's top and height
				// become frame x and width after the rotation; the width and height arguments here
				// are sums with the offsets.
				img.setCrop(previewTop, previewLeft, previewHeight + previewTop, previewWidth + previewLeft);
				img.setData(data);
				// Creates a fresh task for each frame, because an AsyncTask can be executed only
				// once.
				scanTask = new PreviewScanTask();
				scanTask.execute(img);
			}
		}
	};
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Each autofocus completion queues another attempt one second later, so focusing
			// repeats while the runnable finds a camera.
			handler.postDelayed(autoFocusRunnable, 1000);
		}
	};
	private Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			if (camera != null && autoFocusCallback != null) {
				try {
					// Any exception is swallowed, and since no new callback is then queued, the
					// focus loop stops.
					camera.autoFocus(autoFocusCallback);
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * 相册图片扫描
	 */
	private class PhotoScanTask extends AsyncTask<Uri, Void, SymbolSet> {
		@Override
		protected SymbolSet doInBackground(Uri... uri) {
			// The result goes to handleScanResult, which treats null as an unrecognized code.
			return scanPhotoUri(uri);
		}

		@Override
		protected void onPostExecute(SymbolSet result) {
			onScanResult(result);
		}

		/**
		 * 扫描图片
		 */
		protected SymbolSet scanPhotoUri(Uri... photoUrl) {
			String[] proj = { MediaStore.Images.Media.DATA };
			SymbolSet symbolSet = null;
			Logger.logInfo("--->photoUrl:" + photoUrl[0]);
			// Resolves the picked URI to a file path through the DATA column and falls back to
			// FileUtils when that value is null; a null cursor skips decoding and returns null.
			Cursor cursor = getContentResolver().query(photoUrl[0], proj, null, null, null);
			if (cursor != null) {
				String path = null;
				int columnIndex = -1;
				if (cursor.moveToFirst()) {
					columnIndex = cursor.getColumnIndexOrThrow(proj[0]);
					path = cursor.getString(columnIndex);
					if (path == null) {
						path = FileUtils.getPathFromUri(getApplicationContext(), photoUrl[0]);
					}
				}
				cursor.close();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode pass only fills in the dimensions; it allocates no pixels.
				options.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				options.inJustDecodeBounds = false;
				// Sample size is the height divided by 1024, truncated, with a floor of 1. A 3000
				// px tall image gives 2 (decoded at half size); a 900 px one gives 1.
				int h = (int) (options.outHeight / (float) 1024);
				if (h <= 0)
					h = 1;
				Logger.logInfo("--->photoHeight:" + options.outHeight);
				options.inSampleSize = h;
				bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap != null) {
					Image barcode = new Image(bitmap.getWidth(), bitmap.getHeight(), "Y800");
					// 此处可以优化bitmap判断有可能扫描不出来的。。。
					barcode.setData(ImageUtils.bitmapToNv21(bitmap.getWidth(), bitmap.getHeight(), bitmap));
					int result = scanner.scanImage(barcode);
					Logger.logInfo("---> qr scan:" + result);
					// A non-zero return from scanImage is treated as a hit, and the scanner's
					// results are taken.
					if (result != 0) {
						playBeepAndVibrate();
						symbolSet = scanner.getResults();
					}
				}
			}
			return symbolSet;
		}

		protected void onScanResult(SymbolSet result) {
			super.onPostExecute(result);
			handleScanResult(result);
		}
	}

	/**
	 * 实时扫描
	 */
	private class PreviewScanTask extends AsyncTask<Image, Void, SymbolSet> {

		/**
		 * Cleared when the background scan starts and set again in onScanResult on the main
		 * thread; isScanReady exposes it to the preview callback.
		 */
		private boolean ready = true;

		@Override
		protected SymbolSet doInBackground(final Image... param) {
			return scanImages(param);
		}

		@Override
		protected void onPostExecute(SymbolSet result) {
			onScanResult(result);
		}

		protected SymbolSet scanImages(Image... data) {
			ready = false;
			Image barcode = data[0];
			SymbolSet symbolSet = null;
			int result = scanner.scanImage(barcode);
			if (result != 0) {
				playBeepAndVibrate();
				symbolSet = scanner.getResults();
			}
			return symbolSet;
		}

		protected void onScanResult(SymbolSet result) {
			super.onPostExecute(result);
			ready = true;
			// Frames with no code are ignored so the next frame can be tried; unlike the photo
			// path, no toast is shown.
			if (result != null) {
				handleCameraResult(result);
			}
		}

		public boolean isScanReady() {
			return ready;
		}
	}

	/**
	 * 群查询相关
	 */
	private class GroupLookupTask extends RequestDialogTask {

		@Override
		protected void onPostExecute(Response result) {
			onResponse(result);
		}

		public GroupLookupTask(final Context context) {
			super(context);
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			// Reads the id and type put in by handleParsedResult; the returned group may be null,
			// which onResponse treats as not found.
			long groupId = request.getLongParam("groupId");
			int groupType = request.getIntParam("group_type");
			SearchApi api = new SearchApi(QRScanActivityCapture.this);
			Group group = api.getGroupInfo(groupId, groupType);
			return new Response.Builder().getResponse().addParam("group", group);
		}

		@Override
		protected void onResponse(Response json) {
			super.onResponse(json);
			Group group = (Group) json.getObjectParam("group");
			if (group != null) {
				// Code 0 opens the group search screen with id, type and name and closes the
				// scanner; any other code shows a system error.
				if (group.getCode() == 0) {
					Intent intent = new IntentHelper.IntentBuilder(QRScanActivityCapture.this,
							SearchGroupActivity.class).withGroupId(group.getGid()).withGroupType(group.getType())
							.withGroupName(group.getName()).build();
					startActivity(intent);
					finish();
				} else {
					showQueryErrorDialog(R.string.meet_system_error);
				}
			} else {
				showQueryErrorDialog(R.string.meet_chat_search_group);
			}

		}
	}

	/**
	 * 好友查询相关
	 */
	private class FriendLookupTask extends RequestDialogTask {

		@Override
		protected void onPostExecute(Response result) {
			onResponse(result);
		}

		public FriendLookupTask(final Context context) {
			super(context);
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			// Checks the local roster first, and exists is true only for a local hit. Otherwise
			// the user is fetched from the server, given province and city from the district table
			// when the district id is positive, and saved to the roster.
			User user = application.getCoreClient().getRosterDao()
					.findFriend(request.getLongParam("my_uid"), request.getLongParam("friend_uid"));
			boolean isFriend = false;
			if (user != null) {
				isFriend = true;
			} else {
				UserApi api = new UserApi(QRScanActivityCapture.this);
				user = api.getUserInfo(request.getLongParam("friend_uid"));
				if (user != null) {
					if (user.getDistrictId() > 0) {
						Map<String, String> map = application.getCoreClient().getDistrictDao()
								.getProvinceAndCity(user.getDistrictId());
						if (map != null) {
							user.setProvince(map.get("province"));
							user.setCity(map.get("city"));
						}
					}
					application.getCoreClient().getRosterDao().saveUser(user);
				}
			}
			return new Response.Builder().getResponse().addParam("user", user).addParam("exists", isFriend);
		}

		@Override
		protected void onResponse(Response json) {
			super.onResponse(json);
			boolean meetUser = json.getBooleanParam("exists");
			User result = (User) json.getObjectParam("user");
			// 判断是否已是好友
			if (meetUser == true && result.getStatusType() == RosterPacket.ItemType.both.ordinal()) {
				Intent intent = new IntentHelper.IntentBuilder(QRScanActivityCapture.this, FriendInfoActivity.class)
						.withFriendInfoId(result.getUid()).build();
				startActivity(intent);
				finish();
			} else if (result != null) {
				if (result.getCode() == 0) {
					Intent intent = new IntentHelper.IntentBuilder(QRScanActivityCapture.this,
							SearchFriendAddActivity.class).withFriendInfoId(result.getUid()).build();
					startActivity(intent);
					finish();
				} else {
					showQueryErrorDialog(R.string.meet_check_homeland);
				}
			} else {
				showQueryErrorDialog(R.string.meet_check_homeland);
			}
		}
	}
}
