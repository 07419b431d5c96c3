/*
 * Runs a camera screen. It wires a CameraView and its control buttons, turns a press on the round
 * shutter into a video recording of at most 10 seconds, and reports results through ResultListener
 * and ControlListener. A press starts the recording and a growing-circle animation.
 * VideoRecorder's onCaptureRequested callback then starts the 200 ms progress ticks, and a release
 * or the time limit stops the recording and reports the video path. Controls stay disabled after
 * construction, a camera switch or resetCameraView until onCameraOpened(true) enables them. The
 * host must forward onResume, onPause and onDestroy so the camera is reopened and released.
 */
package com.lorvofen.wemeet.base.camera.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.camera.gpuimage.VideoRecorder;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.widget.RoundProgressBar;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.RecycleUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MeetCameraController implements VideoRecorder.CaptureListener, CameraView.CameraListener, CameraView.PhotoCallback {

    /**
     * Length limit in seconds; progressRunnable enforces it through MAX_FRAME_COUNT.
     */
    private static final int MAX_VIDEO_DURATION = 10;
    /**
     * 10 * 1000 / 200 = 50 ticks of 200 ms; since the bar shows ticks * 2, it reaches 100 exactly
     * at the limit.
     */
    private static final int MAX_FRAME_COUNT = (MAX_VIDEO_DURATION * 1000) / 200;
    protected ControlListener photoListener;
    protected ResultListener resultListener;
    /**
     * Flipped on every camera switch; while true the flash button is hidden, starting with the
     * first switch.
     */
    private boolean cameraHidden = false;
    private int circleRadius = 0;
    private float scale = 1.0f;
    private ImageView switchCameraButton;
    private ImageView flashModeButton;
    private RoundProgressBar takePhotoProgress;
    private ImageView albumButton;
    /**
     * Millis of the shutter press, set again when recording actually starts in onCaptureRequested;
     * finishCapture measures from it and resetProgress zeroes it, so finishCapture has to run
     * first.
     */
    private long pressStartTime = 0;
    /**
     * Set when the press ends while recording has not started yet, so onCaptureRequested stops the
     * recording as soon as it begins instead of starting the ticks.
     */
    private boolean captureQueued = false;
    /**
     * True once a press has started a recording; only onPhotoTaken and onDestroy clear it.
     */
    private boolean pressHeld = false;
    private Activity activity;
    private Handler handler;
    /**
     * Static, so all controller instances share one tick count; reset on every shutter press and
     * by resetProgress.
     */
    static int pressTicks = 0;
    // Advances the recording progress every 200 ms until the maximum length is reached
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: at tick 25 the bar shows 50, about 5 s in; once the count reaches 50 the
            // else branch ends the recording just like a release.
            if (pressTicks < MAX_FRAME_COUNT) {
                pressTicks++;
                takePhotoProgress.setProgress(pressTicks * 2);
                handler.postDelayed(progressRunnable, 200);
            } else {
                resetUi();
                setControlsEnabled(false);
                if (cameraView.isRecording()) {
                    stopCapture();
                } else {
                    // Recording has not begun yet, so the stop is deferred to onCaptureRequested.
                    captureQueued = true;
                }
                // Unlike finishCapture, the timeout path reports the video without a
                // minimum-duration check.
                if (resultListener != null) {
                    resultListener.onPathReady(cameraView.getVideoPath());
                }
                resetProgress();
            }
        }
    };

    /**
     * Every 20 ms adds 2 to the radius and 0.01 to the scale until the radius hits 200, which is
     * 100 steps over about 2 s ending near scale 2.0; it then stops posting itself, and resetUi or
     * resetProgress cancel it earlier.
     */
    Runnable radiusRunnable = new Runnable() {
        @Override
        public void run() {
            if (circleRadius < 200) {
                circleRadius += 2;
                scale += 0.01;
                takePhotoProgress.setCircleRadius(circleRadius);
                takePhotoProgress.setScale(scale);
                handler.postDelayed(radiusRunnable, 20);
            }
        }
    };
    protected CameraView cameraView;
    private File photoFile;
    private String photoFileName;
    private View rootView;


    /**
     * Activity variant: finds the chat_meet_camera views in the activity and attaches the gesture
     * listener to the CameraView itself; rootView stays null here.
     */
    public MeetCameraController(Activity activity) {
        this.activity = activity;
        cameraView = (CameraView) activity.findViewById(R.id.chat_meet_camera);
        initCamera();
        bindActivityViews();
        // Disabled until onCameraOpened(true) reports a successful open.
        setControlsEnabled(false);
        bindListeners(cameraView);
    }

    /**
     * Fragment variant: the camera comes from parentView, while the buttons and the gesture
     * surface come from view, which also becomes rootView.
     */
    public MeetCameraController(Fragment fragment, View parentView, View view) {
        this.rootView = view;
        cameraView = (CameraView) parentView.findViewById(R.id.meet_camera);
        activity = fragment.getActivity();
        initCamera();
        bindFragmentViews();
        setControlsEnabled(false);
        bindListeners(rootView);
    }

    public void setPhotoListener(ControlListener photoListener) {
        this.photoListener = photoListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * The no-argument Handler binds to the constructing thread's looper, and all three listeners
     * are registered before start() opens the camera.
     */
    private void initCamera() {
        handler = new Handler();
        VideoRecorder.getInstance().setCaptureListener(this);
        cameraView.initView();
        cameraView.setCameraListener(this);
        cameraView.setPhotoCallback(this);
        cameraView.start();
    }

    private void bindFragmentViews() {
        takePhotoProgress = (RoundProgressBar) rootView.findViewById(R.id.meet_camera_take_photo);
        albumButton = (ImageView) rootView.findViewById(R.id.meet_camera_album);
        switchCameraButton = (ImageView) rootView.findViewById(R.id.btn_switch_camera);
        flashModeButton = (ImageView) rootView.findViewById(R.id.btn_flash_mode);
    }

    private void bindActivityViews() {
        takePhotoProgress = (RoundProgressBar) activity.findViewById(R.id.chat_meet_camera_take_photo);
        albumButton = (ImageView) activity.findViewById(R.id.meet_camera_album);
        switchCameraButton = (ImageView) activity.findViewById(R.id.btn_switch_camera);
        flashModeButton = (ImageView) activity.findViewById(R.id.btn_flash_mode);
    }


    /**
     * Restores the buttons hidden on press, tells the listener the press ended and cancels both
     * animations; the progress values themselves are cleared only by resetProgress.
     */
    private void resetUi() {
        albumButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        flashModeButton.setVisibility(View.VISIBLE);
        if (photoListener != null) {
            photoListener.onCaptureUp(takePhotoProgress);
        }
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(radiusRunnable);
    }

    private void bindListeners(View touchView) {

        touchView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Masking strips the pointer index so a second finger's ACTION_POINTER_DOWN
                // matches its case.
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        cameraView.recordTouchDown(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        cameraView.handleTapUp(event);
                        if (photoListener != null) {
                            // rootView is only set by the fragment constructor, so in the activity
                            // variant the listener receives null here.
                            photoListener.onCaptureUp(rootView);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Single-finger moves are ignored; two or more fingers continue the pinch
                        // begun at ACTION_POINTER_DOWN.
                        if (event.getPointerCount() >= 2) {
                            cameraView.handlePinch(event);
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        cameraView.startPinch(event);
                        if (photoListener != null) {
                            photoListener.onCaptureDown(rootView);
                        }
                        break;
                }
                return true;
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (photoListener != null) {
                    photoListener.onAlbumClicked();
                }
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleCameraPreview();
            }
        });

        flashModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cycleFlashMode(flashModeButton);
            }
        });

        takePhotoProgress.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Every press stores false under take_photo_tip.
                        PreferenceUtils.putBoolean(activity, "take_photo_tip", false);
                        if (photoListener != null) {
                            photoListener.onCaptureDown(takePhotoProgress);
                        }
                        albumButton.setVisibility(View.GONE);
                        switchCameraButton.setVisibility(View.VISIBLE);
                        flashModeButton.setVisibility(View.GONE);
                        pressTicks = 0;
                        // A press while already recording only resets the tick count and start
                        // time; no second recording or animation starts.
                        if (!cameraView.isRecording()) {
                            pressHeld = true;
                            handler.post(radiusRunnable);
                            cameraView.startRecording(WeMeetApplication.from(activity).getLoginUser().getUid());
                        }
                        pressStartTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        resetUi();
                        // Same stop-or-defer choice as the timeout branch of progressRunnable.
                        if (cameraView.isRecording()) {
                            stopCapture();
                        } else {
                            captureQueued = true;
                        }
                        // Must precede resetProgress, which zeroes pressStartTime that
                        // finishCapture reads.
                        finishCapture();
                        resetProgress();
                        break;
                }
                return true;
            }
        });

    }


    private void stopCapture() {
        cameraView.stopRecording();
    }

    /**
     * Example: released 600 ms after the start time gives 600 < 1000, so the view is put back into
     * capturing instead of reporting a path; released after 2500 ms, the path goes to
     * resultListener.
     */
    private void finishCapture() {
        long capturedDuration = System.currentTimeMillis() - pressStartTime;
        if (capturedDuration < 1000) {
            cameraView.setCapturing(true);
        } else if (resultListener != null) {
            resultListener.onPathReady(cameraView.getVideoPath());
        }
    }

    public void setPreviewActive(boolean active) {
        cameraView.setCapturing(active);
    }

    private boolean focusToggle = true;
    /**
     * Empty callback: the outcome of focusing is ignored.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        public void onAutoFocus(final boolean success, Camera camera) {
        }

    };

    // A single tap focuses after 350 ms; a second tap within that time switches the camera instead
    private void handleTapFocus(final Point touch) {
        if (focusToggle) {
            focusToggle = false;
            // The wait runs on a new background thread, so focusAt is called off the UI thread.
            new Thread() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(350);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A second tap inside the 350 ms window has already set focusToggle back to
                    // true, so this focus is skipped.
                    if (!focusToggle) {
                        focusToggle = true;
                        if (cameraView.isFocusAreaSupported()) {
                            cameraView.focusAt(touch, autoFocusCallback);
                        }
                    }
                }

            }.start();
        } else {
            focusToggle = true;
            toggleCameraPreview();
        }
    }


    /**
     * Controls are disabled and the view hidden until onCameraOpened reports the switched camera.
     */
    private void toggleCameraPreview() {
        setControlsEnabled(false);
        cameraView.switchCamera();
        cameraHidden = !cameraHidden;
        cameraView.setVisibility(View.INVISIBLE);
        if (cameraHidden) {
            flashModeButton.setVisibility(View.GONE);
        } else {
            flashModeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cycles ON, OFF, AUTO, TORCH, back to ON and shows the matching icon; any other mode changes
     * nothing, and any exception, including one from a null mode, is logged and swallowed.
     */
    private void cycleFlashMode(ImageView button) {
        try {
            if (cameraView.getFlashMode().equals(CameraView.FlashMode.ON)) {
                cameraView.setFlashMode(CameraView.FlashMode.OFF);
                button.setImageResource(R.drawable.meet_camera_mode_off);
            } else if (cameraView.getFlashMode().equals(CameraView.FlashMode.OFF)) {
                cameraView.setFlashMode(CameraView.FlashMode.AUTO);
                button.setImageResource(R.drawable.meet_camera_mode_auto);
            } else if (cameraView.getFlashMode().equals(CameraView.FlashMode.AUTO)) {
                cameraView.setFlashMode(CameraView.FlashMode.TORCH);
                button.setImageResource(R.drawable.meet_camera_mode_torch);
            } else if (cameraView.getFlashMode().equals(CameraView.FlashMode.TORCH)) {
                cameraView.setFlashMode(CameraView.FlashMode.ON);
                button.setImageResource(R.drawable.meet_camera_mode_on);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * rootView exists only in the fragment variant.
     */
    private void setControlsEnabled(boolean enabled) {
        cameraView.setEnabled(enabled);
        takePhotoProgress.setEnabled(enabled);
        albumButton.setEnabled(enabled);
        switchCameraButton.setEnabled(enabled);
        flashModeButton.setEnabled(enabled);
        if (rootView != null) {
            rootView.setEnabled(enabled);
        }
    }

    @Override
    public void onCameraOpened(boolean success) {
        if (success) {
            setControlsEnabled(true);
            cameraView.setVisibility(View.VISIBLE);
        } else {
            showCameraErrorDialog();
        }
    }

    @Override
    public void onTap(Point touchPoint) {
        handleTapFocus(touchPoint);
    }

    /**
     * The positive button only dismisses; the negative one kills the whole process.
     */
    private void showCameraErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(activity.getString(R.string.meet_reg_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.meet_moment_exit_edit), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!activity.isFinishing()) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }
        });
        builder.setMessage(activity.getString(R.string.meet_camera_failed));
        builder.show();
    }

    @Override
    public void onCaptureRequested() {
        if (!pressHeld) {
            Log.i("GpuImageRenderer", "the path is : 8" + photoFile);
            stopCapture();
            handler.removeCallbacks(progressRunnable);
            handler.removeCallbacks(radiusRunnable);
        } else {
            if (captureQueued) {
                Log.i("GpuImageRenderer", "the path is : 9" + photoFile);
                stopCapture();
                handler.removeCallbacks(progressRunnable);
                handler.removeCallbacks(radiusRunnable);
            } else {
                Log.i("GpuImageRenderer", "the path is : 10" + photoFile);
                pressStartTime = System.currentTimeMillis();
                // Posting through runOnUiThread makes the ticks start on the UI thread whichever
                // thread delivers this callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(progressRunnable);
                    }
                });
            }
        }
    }

    /**
     * Returns the bar, radius, scale, tick count and start time to their initial values and
     * cancels both animations.
     */
    public void resetProgress() {
        takePhotoProgress.setProgress(0);
        takePhotoProgress.setCircleRadius(0);
        takePhotoProgress.setScale(1.0f);
        scale = 1.0f;
        circleRadius = 0;
        pressTicks = 0;
        pressStartTime = 0;
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(radiusRunnable);
    }

    /**
     * Restarts the camera but leaves it hidden and disabled until onCameraOpened, with the flash
     * icon reset to off.
     */
    public void resetCameraView() {
        cameraView.start();
        cameraView.setVisibility(View.INVISIBLE);
        flashModeButton.setImageResource(R.drawable.meet_camera_mode_off);
        setControlsEnabled(false);
    }

    public void turnFlashOff() {
        if (cameraView != null) {
            cameraView.setFlashMode(CameraView.FlashMode.OFF);
        }
        flashModeButton.setImageResource(R.drawable.meet_camera_mode_off);
    }

    @Override
    public void onPhotoTaken(final Bitmap photo) {
        resetProgress();
        stopCapture();
        pressHeld = false;
        captureQueued = false;
        if (resultListener != null) {
            resultListener.onBitmapReady(photo);
        }
    }

    /**
     * Returns the new file's path even when opening or writing it failed, so the file may be
     * missing or empty.
     */
    public String getCapturedPhotoPath() {
        createPhotoFile();
        saveBitmap(cameraView.getSnapshot());
        return photoFile.getAbsolutePath();
    }

    /**
     * The millisecond timestamp makes each call name a new file.
     */
    private void createPhotoFile() {
        String status = Environment.getExternalStorageState();
        photoFileName = "temp_camera_" + System.currentTimeMillis() + ".jpg";
        if (Environment.MEDIA_MOUNTED.equals(status)) {//如果状态不是mounted，无法读写
            photoFile = new File(FileUtils.getStoryPhotosDir(WeMeetApplication.from(activity).getLoginUser().getUid()), photoFileName);
        } else
            photoFile = new File(activity.getFilesDir(), photoFileName);
    }

    /**
     * If the stream cannot be opened it returns before recycling the bitmap; a null or recycled
     * bitmap leaves an empty file; otherwise writes JPEG at quality 90 and recycles the bitmap
     * after closing.
     */
    private void saveBitmap(Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(photoFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        if (bitmap != null)
            if (!bitmap.isRecycled()) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                try {
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        try {
            fos.close();
            RecycleUtils.recycleBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        // Reopens the camera that onPause released (start releases any camera still held first);
        // onCameraOpened shows the view again.
        cameraView.start();
    }

    /**
     * Turns the flash off and hides the view before releasing both the application-held camera and
     * the view's camera.
     */
    public void onPause() {
        turnFlashOff();
        Log.i("MainCameraF", "startCamera on pause");
        cameraView.setVisibility(View.INVISIBLE);
        WeMeetApplication.from(activity).releaseCamera();
        cameraView.releaseCamera();
    }

    /**
     * resetCameraView starts the camera and disables the controls; the two releases that follow
     * then free it, and the flags and animations are cleared.
     */
    public void onDestroy() {
        resetCameraView();
        WeMeetApplication.from(activity).releaseCamera();
        cameraView.releaseCamera();
        captureQueued = false;
        pressHeld = false;
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(radiusRunnable);
        // The null check skips resetProgress, which calls into takePhotoProgress.
        if (takePhotoProgress != null)
            resetProgress();
    }

    /**
     * onBitmapReady is sent from onPhotoTaken; onPathReady is sent when a recording ends after at
     * least 1 s or hits the 10 s limit.
     */
    public interface ResultListener {
        void onBitmapReady(Bitmap bitmap);

        void onPathReady(String path);
    }

    /**
     * Down and Up carry the view that was pressed (the shutter, or rootView for gestures);
     * onAlbumClicked fires on the album button.
     */
    public interface ControlListener {
        void onCaptureDown(View view);

        void onCaptureUp(View view);

        void onAlbumClicked();
    }
}
