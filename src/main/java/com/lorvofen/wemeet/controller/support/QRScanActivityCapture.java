/*
 * Scans QR codes with the ZBar ImageScanner, either from the camera or from a photo picked from
 * the album. The SurfaceHolder callbacks own the camera: surfaceCreated opens it, surfaceChanged
 * starts a rotated preview with a frame callback and autofocus, and surfaceDestroyed releases it.
 * Decoded symbol sets go through handleCameraScanResult or handlePhotoScanResult, which keep the
 * last symbol's text and parse it into a Param. handleResult then starts a friend lookup, shows
 * the raw text in a dialog, or shows a toast. onResume decides beep and vibration feedback, and
 * onPause cancels the lookup task.
 */
package com.lorvofen.wemeet.controller.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.core.entity.qrcode.Param;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.QRScanView;
import com.lorvofen.wemeet.widget.ToastUtils;

import java.io.IOException;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRScanActivityCapture extends AbstractMyActivity implements
	SurfaceHolder.Callback {

	private boolean playBeep;
	ImageScanner imageScanner;
	private boolean vibrate;
	Camera camera;
	
	/**
	 * Saved in onSaveInstanceState and restored in onCreate. It is cleared once a result is
	 * parsed, when a scan yields no text, or when the picker returns no image.
	 */
	boolean isPhotoScan = false;
	/**
	 * Set when a symbol yields text, and cleared again when a scan gives no text at all.
	 */
	boolean scanSucceeded = false;

	private SurfaceHolder surfaceHolder;
	private SurfaceView previewView;
	private MediaPlayer mediaPlayer;
	private TextView albumButton;

	Handler handler;

	Runnable focusResetRunnable = new FocusResetRunnable(this);
	Camera.PreviewCallback previewCallback = new ScanPreviewCallback(this);
	Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);

	QRScanView viewfinderView;

	private final MediaPlayer.OnCompletionListener completionListener = new BeepCompletionListener(
			this);

	private FriendLookupTask friendLookupTask;

	ScanResultCallback scanResultCallback;
	
	static {
		// Loads the native iconv library when the class is first initialised, before any
		// ImageScanner is created.
		System.loadLibrary("iconv");
	}

	private void initViews() {
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		viewfinderView = (QRScanView) findViewById(R.id.viewfinder_view);
		albumButton = (TextView) findViewById(R.id.read_from_ablum_btn);

		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(this);
		/** surfaceView不维护自己的缓冲区，等待屏幕的渲染引擎将内容推送到用户面前 */
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		this.imageScanner = new ImageScanner();
		// Symbol type 0 applies both density settings to every symbology, so every third row and
		// column is scanned.
		this.imageScanner.setConfig(0, Config.X_DENSITY, 3);
		this.imageScanner.setConfig(0, Config.Y_DENSITY, 3);

		handler = new Handler();

		scanResultCallback = new ScanResultCallback(this);
		setListeners();
	}
	
	/** 对扫描成功的结果进行处理 */
	private void handleResult(Param param, String result) {
		if (param != null) {
			switch (param.getType()) {
			// Type 1 holds a uid. Any request still running is cancelled, and a new lookup starts
			// only when the network is up and the text does not contain "null"; text that is not a
			// number is shown as a plain result.
			case 1:
				if (friendLookupTask != null) {
					friendLookupTask.cancel(true);
				}
				
				Logger.b("result--->>>" + param.getResult());
				if (!NetUtils.a(this)) {
					ToastUtils.a(this, R.string.wowo_net_error, 0).show();
					break;
				}
				if (param != null && !param.getResult().contains("null")) {
					int friendUid;
					try {
						friendUid = Integer.parseInt(param.getResult().trim());
					} catch (NumberFormatException e) {
						showResultDialog(result);
						break;
					}
					friendLookupTask = new FriendLookupTask(this, this);
					friendLookupTask.execute(new Request()
						.addParam("my_uid", DistrictRepository.h().getUid())
						.addParam("friend_uid", friendUid));
				}
				break;

			// Type 2 is accepted and nothing else happens.
			case 2:
				break;

			default:
				showResultDialog(result);
				break;
			}

		} else {
			// Without a Param, any raw text is still shown in a dialog. Only a scan with no text
			// at all resets both flags and shows a toast.
			if (result != null) {
				showResultDialog(result);
			} else {
				scanSucceeded = false;
				isPhotoScan = false;
				ToastUtils.a(this, "无法识别的扫描结果", 0).show();
			}
		}
	}

	private void handlePhotoScanResult(SymbolSet symbolSet) {
		String result = null;
		Param param = null;

		Logger.b("--->qr read result:" + symbolSet);

		if (symbolSet != null) {
			// When several symbols are found, each one overwrites result, so only the last
			// symbol's data is used.
			for (Symbol sym : symbolSet) {
				result = sym.getData();
			}
		}
		if (result != null) {
			scanSucceeded = true;
			isPhotoScan = false;
			param = Param.parse(result);
		}
		Logger.b("---> handle Photo QR scan Result:" + result);
		handleResult(param, result);
	}

	/**
	 * The dialog cannot be closed with Back. It is shown only while the activity is not finishing,
	 * because showing a dialog on a finishing activity can fail.
	 */
	private void showResultDialog(final String result) {
		AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle("二维码结果：").setMessage(result)
				.setPositiveButton("复制", new CopyResultClickListener(this, result))

				.setNegativeButton("取消", new CancelResultClickListener(this))
				.create();

		if (!this.isFinishing() && !dialog.isShowing()) {
			dialog.show();
		}

	}

	/** Handler for scan result from Camera */
	private void handleCameraScanResult(SymbolSet symbolSet) {
		String result = null;
		Param param = null;
		if (symbolSet != null) {
			for (Symbol sym : symbolSet) {
				result = sym.getData();
			}
		}
		if (result != null) {
			scanSucceeded = true;
			isPhotoScan = false;
			param = Param.parse(result);
		}
		Logger.b("---> handle Camera QR scan Result:" + result);
		handleResult(param, result);
	}

	private void setListeners() {
		albumButton.setOnClickListener(new AlbumClickListener(this));
	}

	final void showQueryErrorDialog(int messageID) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCancelable(false).setTitle("无法查询到结果").setMessage(messageID)
				.setPositiveButton("确认", new QueryErrorClickListener(this))
				.setCancelable(false).create();
		dialog.setCanceledOnTouchOutside(false);
		if (!this.isFinishing() && !dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Builds the player once, and only when playBeep is set, from the raw beep resource at volume
	 * 0.1. The descriptor is closed after setDataSource. An IOException leaves mediaPlayer null,
	 * so playBeepAndVibrate then plays no sound.
	 */
	private void initBeep() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(completionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Starts the prepared beep when allowed, and vibrates for 200 ms when vibrate is set.
	 */
	final void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK and a Uri starts a PhotoDecodeTask. Any other outcome
		// clears isPhotoScan.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK
				&& data.getData() != null) {
			Uri photoUri = data.getData();
			
			PhotoDecodeTask decodeTask = new PhotoDecodeTask(this);
			decodeTask.execute(photoUri);
		} else {
			isPhotoScan = false;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate runs and the title after it. isPhotoScan is
		// restored from saved state before the views and scanner are built.
		super.setContentView(R.layout.activity_qrcode_capture);
		
		super.onCreate(savedInstanceState);
		super.setTitleText(getString(R.string.meet_qrcode_flicking));

		if (savedInstanceState != null) {
			isPhotoScan = savedInstanceState.getBoolean("isPhotoScan", false);
		}
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_CANCELED and returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (friendLookupTask != null) {
			friendLookupTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The beep is allowed only in normal ringer mode, so silent or vibrate mode turns it off.
		// Vibration is always enabled.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeep();
		vibrate = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isPhotoScan", isPhotoScan);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Stops the preview, then sets the 90-degree rotation, the display surface and the frame
		// callback, restarts the preview and begins an autofocus cycle. If the camera could not be
		// opened, the exception this raises is caught and logged.
		if (surfaceHolder.getSurface() != null) {
			try {
				camera.stopPreview();
				camera.setDisplayOrientation(90);

				// start preview with new settings
				camera.setPreviewDisplay(surfaceHolder);
				camera.setPreviewCallback(previewCallback);
				camera.startPreview();
				camera.autoFocus(autoFocusCallback);
			} catch (Exception e) {
				Logger.a("Error starting camera preview: " + e.getMessage());
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A failed open leaves camera null, and surfaceDestroyed checks for that before releasing
		// it.
		try {
			camera = Camera.open();
		} catch (Exception e) {
			camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			if (camera != null) {
				// The frame callback is removed before release, so no preview frame is delivered
				// to a released camera.
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
