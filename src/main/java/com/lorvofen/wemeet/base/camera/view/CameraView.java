/*
 * Camera preview view that feeds an android.hardware.Camera into a GPUImage renderer drawing on a
 * GLSurfaceView, with skin-smoothing filters, photo capture, video recording, pinch zoom, tap
 * reporting and focus areas. initView must run first, since it builds the filters, the GPUImage
 * and the CameraController. start or switchCamera calls openCamera, which configures the camera,
 * sets state PENDING and hands it to GPUImage. The renderer then calls onCameraPreviewReady, which
 * moves the state to PREVIEW, starts a repeating autofocus loop, picks the filters and reports
 * success to the CameraListener. Per-frame timestamps from the renderer drive a one-time check on
 * the front camera that can turn skin smoothing off for good.
 */
package com.lorvofen.wemeet.base.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.camera.gpuimage.GPUImage;
import com.lorvofen.wemeet.base.camera.gpuimage.filter.GPUFilter;
import com.lorvofen.wemeet.base.camera.gpuimage.filter.GPUImageFilter;
import com.lorvofen.wemeet.base.camera.gpuimage.filter.SkinSmoothFilter;
import com.lorvofen.wemeet.base.camera.gpuimage.render.GPUImageRenderer;
import com.lorvofen.wemeet.base.camera.gpuimage.tools.Rotation;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.DisplayUtil;
import com.lorvofen.wemeet.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义相机预览View，在其基础上加了滤镜功能
 */
public class CameraView extends RelativeLayout implements GPUImageRenderer.BitmapCallback {
    /****
     * 相机的状态
     */
    public enum CameraState {
        PREVIEW, STOPPED, PENDING
    }

    public enum FlashMode {
        ON, OFF, AUTO, TORCH
    }

    /**
     * Preference keys: whether skin smoothing is on (default true) and whether the front-camera
     * frame check is still pending.
     */
    protected final String skinEnhanceKey = "sp_skin_enhance_best";
    protected final String firstEnterKey = "sp_first_enter_camera";
    /**
     * Camera.Area coordinates span -1000 to 1000; focus rectangles are 600 wide before clamping,
     * with weight 100.
     */
    protected final int focusLimit = 1000;
    protected final int focusHalfSize = 300;
    protected final int focusWeight = 100;

    protected Context context;
    protected CameraController cameraController;
    protected PhotoCallback photoCallback;
    protected CameraListener listener;

    /**
     * Passed as width 720 and height 480 to setPreviewAndPictureSize, so the preview targets
     * height 720 and the picture height 480.
     */
    protected final int previewHeight = 720;/*取多大的图像进行预览*/
    protected final int previewWidth = 480;

    protected CameraState state = CameraState.STOPPED;
    protected FlashMode flashMode = FlashMode.OFF;/*闪光灯状态*/

    protected boolean frontCamera;/*是否是前置摄像头*/
    protected int zoomLevel = 0;
    /**
     * Zoom is remembered per camera so switchCamera can restore it.
     */
    protected int backZoom, frontZoom;

    protected boolean capturing = false;/*是否处于拍照状态*/
    /**
     * Blocks repeated start calls; cleared when the preview is ready or when opening fails.
     */
    private boolean started = false;/*是否正在启动相机*/

    private GPUImage gpuImage;
    private GPUFilter previewFilter;
    private GPUFilter recordFilter;
    private GLSurfaceView glSurfaceView;

    private boolean skinEnhance = true;
    private long lastTimestamp = 0;
    private long firstTimestamp = 0;
    private int sampleCount = 0;
    private int changeCount = 0;
    /**
     * Frame check: a gap above 50 between timestamps counts as a change, and after 5000 of elapsed
     * time a change ratio of at least 0.1 disables skin smoothing.
     */
    private final int frameIntervalMs = 50;
    private final int detectDurationMs = 5000;
    private final float changeRatio = 150f / 1500f;

    private String videoPath;
    private Camera camera;
    private WeMeetApplication app;

    // 1：双指缩放，0：单指按下
    private int touchState;
    private float pinchStartDistance;
    private float touchDownX, touchDownY;
    /**
     * Bound to the thread that creates the view; schedules the focus loop.
     */
    private Handler handler;

    public CameraView(Context context) {
        super(context);
        this.context = context;
        app = (WeMeetApplication) this.context.getApplicationContext();
        handler = new Handler();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        app = (WeMeetApplication) this.context.getApplicationContext();
        handler = new Handler();
    }

    public void setCameraListener(CameraListener listener) {
        this.listener = listener;
    }

    private void setupGpuImage() {
        // The filters must exist before GPUImage is constructed with them.
        createPreviewFilter();
        createRecordFilter();
        //初始化GPUImage
        gpuImage = new GPUImage(context, previewFilter, recordFilter);
        gpuImage.setUpSurfaceView(glSurfaceView);
        // Registers this view for onCameraPreviewReady, onFrameTimestamp and onBitmapReady.
        gpuImage.setImageCallback(this);
    }

    /***
     * 设置照相回调
     * @param photoCallback 照相回调
     */
    public void setPhotoCallback(PhotoCallback photoCallback) {
        this.photoCallback = photoCallback;
    }

    private void createRecordFilter() {
        // A new filter is built on every call, and its smoothing mode (1 or 0) follows skinEnhance
        // at that moment.
        recordFilter = new SkinSmoothFilter(1);
        if (skinEnhance) {
            ((SkinSmoothFilter) this.recordFilter).setModSmooth(1);
        } else {
            ((SkinSmoothFilter) this.recordFilter).setModSmooth(0);
        }
        this.recordFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.tianmeikeren));
    }

    private void createPreviewFilter() {
        previewFilter = new SkinSmoothFilter(1);
        if (skinEnhance) {
            ((SkinSmoothFilter) this.previewFilter).setModSmooth(1);
        } else {
            ((SkinSmoothFilter) this.previewFilter).setModSmooth(0);
        }
        previewFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.tianmeikeren));
    }

    private void applyRotation() {
        if (camera != null) {
            // The rotation is always 90 degrees for both cameras; only the frontCamera flag passed
            // alongside differs.
            gpuImage.setRotation(Rotation.ROTATION_90, frontCamera, false);
        }
    }

    /***
     * 初始化相机参数和预览方向
     */
    private void configureCamera() {
        // Argument order is deliberate: previewHeight goes in as the width target.
        cameraController.setPreviewAndPictureSize(camera, previewHeight, previewWidth);
        // Reapplies the zoom remembered for the camera now open.
        setZoom(zoomLevel);
        applyRotation();
    }

    /***
     * 初始化View
     */
    public void initView() {
        //设置视频的预览界面
        inflate(context, R.layout.activity_cameraview, this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
        // Must be read before setupGpuImage, which builds the filters from skinEnhance.
        skinEnhance = (boolean) PreferenceUtils.loadBurnTimeValue(context, skinEnhanceKey, true);
        setupGpuImage();
        //默认的摄像头方向
        frontCamera = false;/*前置或者后置摄像头*/
        //相机设置
        cameraController = new CameraController();
    }

    /***
     * 打开相机
     */
    public void start() {
        // Frees any camera the application object holds (set in openCamera) and this view's own,
        // so opening never collides with a camera still held.
        if (!started) {
            started = true;
            app.releaseCamera();
            releaseCamera();
            openCamera();
        }
    }

    /***
     * 切换前后摄像头
     */
    public void switchCamera() {
        if (camera != null) {
            // STOPPED makes a late onCameraPreviewReady from the old camera a no-op until
            // openCamera sets PENDING again.
            state = CameraState.STOPPED;
        }
        app.releaseCamera();
        cameraController.release(camera);
        camera = null;
        frontCamera = !frontCamera;
        // Restores the zoom last used on the camera being switched to.
        if (this.frontCamera)
            zoomLevel = frontZoom;
        else
            zoomLevel = backZoom;

        openCamera();
    }

    /***
     * 获取闪光灯模式
     */
    public FlashMode getFlashMode() {
        return flashMode;
    }

    /****
     * 设置闪光灯模式
     * @param flashMode  闪光灯模式
     */
    public void setFlashMode(FlashMode flashMode) {
        // With no open camera the requested mode is dropped and not stored; if applying it fails,
        // flashMode is still updated.
        if (camera != null) {
            this.flashMode = flashMode;
            try {
                cameraController.setFlashMode(camera, this.flashMode);
            } catch (Exception e) {

            }
        }
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
        // onBitmapReady only passes a bitmap on while this flag is true.
        gpuImage.setCaptureRequested(this.capturing);
    }

    /***
     * 手势缩放
     */
    public void handlePinch(MotionEvent event) {
        if (touchState == 1) {
            float newPinchDistance = pinchDistance(event);/*某个时刻两指的距离*/
            // Every 10 pixels of change in finger distance is one zoom step: from 200 to 235 gives
            // 3 steps, and the 5 leftover pixels are dropped when the start distance is reset.
            int amount = (int) ((newPinchDistance - pinchStartDistance) / 10);
            //获取摄像头的最大缩放值
            if (amount >= 1 || amount <= -1) {
                int newZoomLevel = zoomLevel + amount;
                // When zoom is unsupported getMaxZoom returns -1, so the level ends at -1 and the
                // clamp below sets 0.
                if (newZoomLevel > getMaxZoom())
                    newZoomLevel = getMaxZoom();
                setZoom(newZoomLevel < 0 ? 0 : newZoomLevel);
                pinchStartDistance = newPinchDistance;
            }
        }
    }

    protected int getMaxZoom() {
        return cameraController.getMaxZoom(camera);
    }

    protected void setZoom(int zoomLevel) {
        // The level is stored even when the camera is null or cannot zoom.
        cameraController.setZoomLevel(camera, zoomLevel);
        this.zoomLevel = zoomLevel;
        if (this.frontCamera)
            this.frontZoom = zoomLevel;
        else
            this.backZoom = zoomLevel;
    }

    public void startPinch(MotionEvent event) {
        touchState = 1;
        pinchStartDistance = pinchDistance(event);
    }

    /*****
     * 点击和拖曳是冲突的，所以这里做一下判断
     */
    public void recordTouchDown(MotionEvent event) {
        // A pinch that starts after this sets touchState to 1, so handleTapUp then ignores the
        // release.
        touchState = MotionEvent.ACTION_DOWN;
        touchDownX = event.getX();
        touchDownY = event.getY();
    }

    /***
     * 手指抬起时判断是否为点击
     */
    public void handleTapUp(MotionEvent event) {
        float upX = event.getX();
        float upY = event.getY();
        float deltaX = upX - touchDownX;
        float deltaY = upY - touchDownY;
        //定义一个极限点，当点击点在一定范围内时才执行点击事件,否则对缩放进行响应
        int touchLimit = DisplayUtil.dpToPx(context, 10.0f);

        if (touchState == MotionEvent.ACTION_DOWN) {
            if (Math.abs(deltaX) >= touchLimit || Math.abs(deltaY) >= touchLimit)
                return;
            if (listener != null) {
                // Reported in this view's pixel coordinates; the listener must convert them before
                // calling focusAt.
                Point tapPoint = new Point((int) event.getX(), (int) event.getY());
                listener.onTap(tapPoint);
            }
        }
    }

    private float pinchDistance(MotionEvent event) {
        // Reads pointers 0 and 1, so the event must carry two pointers.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void openCamera() {
        try {
            // In both start and switchCamera, camera has been set to null before this call, so the
            // null check below catches a failed open.
            camera = Camera.open(frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (Exception e) {
            if (listener != null) {
                listener.onCameraOpened(false);
            }
        }
        if (camera != null) {
            try {
                //这个地方有可能报错
                app.setCamera(camera);
                configureCamera();
                // PENDING must be set before setUpCamera so the ready callback that follows is
                // accepted.
                state = CameraState.PENDING;
                camera.cancelAutoFocus();
                gpuImage.setUpCamera(camera);
                //开始预览需要在onCameraPreviewReady回调中进行
            } catch (Exception e) {
                e.printStackTrace();
                state = CameraState.STOPPED;
                started = false;
                if (listener != null) {
                    listener.onCameraOpened(false);
                }
            }
        } else {
            started = false;
            if (listener != null) {
                listener.onCameraOpened(false);
            }
        }
    }

    public void releaseCamera() {
        cameraController.release(camera);
        camera = null;
        // Dropping the reference means the focus loop and isFocusAreaSupported see no camera;
        // state is left unchanged.
        destroyDrawingCache();
        removeCallbacks(null);
    }

    /***
     * 是否支持设置焦点区域
     */
    public boolean isFocusAreaSupported() {
        // Needs an open camera; a null camera throws here.
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() <= 0)
            return false;
        return true;
    }

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Each finished focus, successful or not, schedules another autoFocus one second
            // later, giving a continuous loop until the camera is null.
            handler.postDelayed(focusRunnable, 1000);
        }
    };

    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the loop once the camera has been released; a failing autoFocus is swallowed,
            // which also ends the loop.
            if (camera != null && autoFocusCallback != null)
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (Exception e) {

                }
        }
    };

    @Override
    public void onCameraPreviewReady() {
        // Only the first ready callback after openCamera counts; later ones and those after
        // switchCamera are ignored.
        if (state != CameraState.PENDING)
            return;
        if (camera != null) {
            state = CameraState.PREVIEW;
            started = false;
            camera.autoFocus(autoFocusCallback);
            if (listener != null) {
                // The front camera gets the skin-smoothing filters and the back camera
                // pass-through GPUImageFilters, but only when a listener is set.
                if (frontCamera)
                    setFilters(previewFilter, recordFilter);
                else
                    setFilters(new GPUImageFilter(), new GPUImageFilter());
                listener.onCameraOpened(true);
            }
        }
    }

    /***
     * 焦点跟随
     * @param point    视图坐标系中的点
     * @param callback 聚焦后的回调
     */
    public void focusAt(Point point, Camera.AutoFocusCallback callback) {
        // Cameras without focus areas still get a plain autofocus with the same callback.
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() <= 0) {
            camera.autoFocus(callback);
            return;
        }
        List<Camera.Area> focusList = new ArrayList<>();
        // The point is taken as camera Area coordinates already; for (900, -100) the box is left
        // 600, top -400, right 1200 clamped to 1000, bottom 200, so near an edge it shrinks
        // instead of shifting.
        int left = point.x - focusHalfSize;
        int top = point.y - focusHalfSize;
        int right = point.x + focusHalfSize;
        int bottom = point.y + focusHalfSize;
        //将聚焦区域限制在-1000到1000之间
        if (left < -focusLimit)
            left = -focusLimit;
        if (top < -focusLimit)
            top = -focusLimit;
        if (right > focusLimit)
            right = focusLimit;
        if (bottom > focusLimit)
            bottom = focusLimit;
        Rect focusRect = new Rect(left, top, right, bottom);
        Camera.Area focusArea = new Camera.Area(focusRect, focusWeight);
        focusList.add(focusArea);
        parameters.setFocusAreas(focusList);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Autofocus runs even when the focus area was rejected.
        camera.autoFocus(callback);
    }

    /***
     * 开始录制视频
     */
    public void startRecording(long uid) {
        // Each recording gets a fresh path, which getVideoPath returns until the next start.
        createVideoFile(uid);
        gpuImage.startRecording(videoPath);
    }

    public void stopRecording() {
        gpuImage.stopRecording();
    }

    public boolean isRecording() {
        return gpuImage.isRecording();
    }

    public String getVideoPath() {
        return videoPath;
    }

    private void createVideoFile(long uid) {
        File file = new File(FileUtils.getStoryVideosDir(uid));
        if (!file.exists())
            file.mkdirs();
        // Named VID_ plus the current epoch milliseconds, in the per-user story video directory.
        videoPath = new File(file.getPath() + File.separator + "VID_"
                + System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    @Override
    public void onFrameTimestamp(long timestamp) {
        // Runs only for the front camera while the first-enter flag is still true; once the flag
        // is saved false it never runs again.
        if ((!frontCamera) || (!(boolean) PreferenceUtils.loadBurnTimeValue(context, firstEnterKey, true))) {
            return;
        }

        if (lastTimestamp == 0) {
            // The first frame only sets a placeholder of 1; the next frame's gap is measured from
            // it, and with timestamps above 51 that gap counts as a change.
            lastTimestamp = 1;
            return;
        }

        if (firstTimestamp == 0) {
            firstTimestamp = timestamp;
        }

        long diff = timestamp - lastTimestamp;
        if (diff > frameIntervalMs) {
            changeCount++;
        }

        lastTimestamp = timestamp;
        sampleCount++;

        long durationMs = timestamp - firstTimestamp;
        // Keeps sampling until 5000 has passed since the second frame.
        if (durationMs < detectDurationMs) {
            return;
        }

        // Cleared before judging, so the check is done once whatever the outcome.
        PreferenceUtils.saveBurnTimeValue(context, firstEnterKey, false);

        // Example: 100 samples with 12 long gaps give 0.12, at least 0.1, so smoothing is turned
        // off; 8 long gaps would keep it.
        float ratio = (float) changeCount / (float) sampleCount;
        if (ratio < changeRatio) {
            return;
        }

        skinEnhance = false;
        PreferenceUtils.saveBurnTimeValue(context, skinEnhanceKey, false);

        // New filters are built with skinEnhance now false and applied right away.
        createPreviewFilter();
        createRecordFilter();

        setFilters(previewFilter, recordFilter);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        if (!capturing)
            return;
        try {
            // Cleared before the callback so each capture request delivers one bitmap; a null
            // photoCallback throws and is only logged.
            capturing = false;
            photoCallback.onPhotoTaken(bitmap);
        } catch (Exception e) {
            Log.e("Sys", "Error:" + e.getMessage());
        }
    }

    public void setFilters(GPUImageFilter previewFilter, GPUImageFilter recordFilter) {
        gpuImage.updateFilter(previewFilter, recordFilter);
        // Requests a redraw so the new filters show without waiting for the next frame.
        glSurfaceView.requestRender();
    }

    public Bitmap getSnapshot() {
        return gpuImage.getCurrentBitmap();
    }

    /**
     * 手指触摸摄像头预览不同状态的回调
     * onTap 手指点击
     */
    public interface CameraListener {
        void onTap(Point point);

        /**
         * Called with false when opening or configuring fails, and with true from
         * onCameraPreviewReady.
         */
        void onCameraOpened(boolean successed);
    }

    /***
     * 照相回调
     */
    public interface PhotoCallback {
        void onPhotoTaken(Bitmap bitmap);
    }
}
