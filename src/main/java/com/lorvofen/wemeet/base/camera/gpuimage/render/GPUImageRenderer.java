/*
 * Turns camera preview frames into a filtered on-screen image and, on request, into a captured
 * bitmap and recorded video frames. onPreviewFrame runs on the camera's callback thread and queues
 * an upload of the NV21 bytes in runOnDraw. onDrawFrame runs on the GL thread: it drains that
 * queue, decodes the frame into an RGBA texture through decodeNV21 and draws it with the preview
 * filter. It may then read the screen back for a capture and draw the same texture through the
 * record filter for VideoRecorder. setUpCamera must run before frames arrive, because it sets the
 * imageWidth and imageHeight that onPreviewFrame checks against. adjustImageScaling rebuilds the
 * texture coordinates whenever the view size, image size or rotation changes.
 */
package com.lorvofen.wemeet.base.camera.gpuimage.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lorvofen.wemeet.base.camera.gpuimage.VideoRecorder;
import com.lorvofen.wemeet.base.camera.gpuimage.filter.GPUImageFilter;
import com.lorvofen.wemeet.base.camera.gpuimage.tools.Rotation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 相机预览渲染：NV21预览帧转为RGBA纹理，经预览滤镜画到屏幕，录像时经录制滤镜离屏绘制后送编码器
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {
    private static final String TAG = "GPUImageRenderer";

    /**
     * The four corners of the full viewport in the order bottom-left, bottom-right, top-left,
     * top-right; each texture table gives the texture point for these corners in the same order.
     */
    static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    // texture positions for each rotation, image row 0 at t = 0
    private static final float[] TEXTURE_NO_ROTATION = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    /**
     * Each rotated table gives every corner the texture point that the table before it gave the
     * next corner counterclockwise (bottom-left to bottom-right to top-right to top-left), so each
     * step turns the image a further quarter.
     */
    private static final float[] TEXTURE_ROTATED_90 = {1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f};
    private static final float[] TEXTURE_ROTATED_180 = {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
    private static final float[] TEXTURE_ROTATED_270 = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};

    /**
     * 预览与拍照回调
     */
    public interface BitmapCallback {
        /**
         * Called once per setUpCamera, at its first preview frame, on the thread that runs
         * onPreviewFrame; it is not posted to the main thread.
         */
        void onCameraPreviewReady();

        /**
         * Called for every preview frame with SystemClock.uptimeMillis(), including frames that
         * are not uploaded because an earlier task is still queued.
         */
        void onFrameTimestamp(long timestamp);

        /**
         * Posted to the main thread with the view-sized capture; this is the same object that is
         * kept as lastCapture.
         */
        void onBitmapReady(Bitmap bitmap);
    }

    private GPUImageFilter previewFilter;
    private GPUImageFilter recordFilter;
    /**
     * Work for the GL thread, filled from other threads and drained at the start of each
     * onDrawFrame; every access holds this list's own lock.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<Runnable>();
    private final FloatBuffer cubeBuffer;
    /**
     * Screen coordinates: rotated, flipped and cropped so the image fills the view.
     * adjustImageScaling rewrites them under this buffer's lock.
     */
    private final FloatBuffer textureBuffer;
    /**
     * Same rotation and flips without the crop, so the recorded video keeps the whole image.
     */
    private final FloatBuffer recordTextureBuffer;
    /**
     * -1 while no texture exists; the next upload then creates one with glTexImage2D.
     */
    private int textureId = -1;
    /**
     * The last decoded frame, one int per RGBA pixel; its capacity of width times height tells
     * uploadFrame when the preview size has changed.
     */
    private IntBuffer frameBuffer;
    private SurfaceTexture surfaceTexture;
    private int outputWidth;
    private int outputHeight;
    private int imageWidth;
    private int imageHeight;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    /**
     * Reset by setUpCamera so onCameraPreviewReady fires once per camera setup.
     */
    private boolean previewReady;

    private BitmapCallback callback;
    private GLSurfaceView surfaceView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from any thread; the GL thread clears it when it reads back the next drawn frame.
     */
    private volatile boolean captureRequested;
    private Bitmap lastCapture;
    /**
     * Passed from startRecording to the GL thread, which takes it on the next frame and sets it
     * back to null.
     */
    private volatile String pendingRecordPath;
    /**
     * True only while the VideoRecorder from getInstance was started by this renderer; frames are
     * encoded only then.
     */
    private boolean recordingOwner;
    /**
     * Readback target of the record filter, sized at 4 bytes per pixel of the recording size when
     * a recording starts.
     */
    private ByteBuffer recordPixels;

    /**
     * Neither filter is initialised here; both are initialised in onSurfaceCreated on the GL
     * thread.
     */
    public GPUImageRenderer(GPUImageFilter previewFilter, GPUImageFilter recordFilter) {
        this.previewFilter = previewFilter;
        this.recordFilter = recordFilter;
        cubeBuffer = floatBuffer(CUBE);
        textureBuffer = floatBuffer(TEXTURE_NO_ROTATION);
        recordTextureBuffer = floatBuffer(TEXTURE_NO_ROTATION);
    }

    public void setSurfaceView(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setBitmapCallback(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // A new context has none of the old programs or textures.
        textureId = -1;
        previewFilter.init();
        recordFilter.init();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        outputWidth = width;
        outputHeight = height;
        // The viewport covers the whole surface, and adjustImageScaling redoes the preview crop
        // for the new aspect ratio.
        GLES20.glViewport(0, 0, width, height);
        previewFilter.onOutputSizeChanged(width, height);
        adjustImageScaling();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Queued work runs first, so a frame uploaded or a filter swapped by it is used in this
        // same draw.
        runAll();
        if (surfaceTexture != null) {
            try {
                // consumes the camera's preview buffers so the preview keeps flowing
                surfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                Log.w(TAG, "updateTexImage: " + e.getMessage());
            }
        }
        // Until the first preview frame is uploaded, the surface stays cleared to black and no
        // capture or recording frame is taken.
        if (textureId == -1) {
            return;
        }
        previewFilter.onDraw(textureId, cubeBuffer, textureBuffer);
        // The readback comes after the preview draw and before the buffer swap, so the pixels are
        // this frame as shown.
        if (captureRequested) {
            captureRequested = false;
            deliverCapture();
        }
        recordFrame();
    }

    private void deliverCapture() {
        // Sized to the view, not the image: a 1080 x 1920 view needs 1080*1920*4 = 8,294,400 bytes
        // per capture.
        ByteBuffer pixels = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap raw = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        pixels.position(0);
        raw.copyPixelsFromBuffer(pixels);
        // GL rows run bottom up
        Matrix flip = new Matrix();
        flip.preScale(1.0f, -1.0f);
        final Bitmap bitmap = Bitmap.createBitmap(raw, 0, 0, outputWidth, outputHeight, flip, false);
        raw.recycle();
        // getCurrentBitmap hands out copies of this, so the object passed to onBitmapReady is
        // never handed out again.
        lastCapture = bitmap;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBitmapReady(bitmap);
                }
            }
        });
    }

    /**
     * Runs on every drawn frame. It starts a pending recording, then encodes the current texture
     * while this renderer's recording runs.
     */
    private void recordFrame() {
        VideoRecorder recorder = VideoRecorder.getInstance();
        String path = pendingRecordPath;
        boolean rotated = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270;
        // The recording size is the rotated image rounded down to even numbers; for example, a 640
        // x 481 preview at ROTATION_90 records 480 x 640, because 481 & ~1 = 480.
        int width = (rotated ? imageHeight : imageWidth) & ~1;
        int height = (rotated ? imageWidth : imageHeight) & ~1;
        if (path != null) {
            pendingRecordPath = null;
            // The record filter and the pixel buffer are sized before start, so the first frame
            // can be drawn right away; on IOException recordingOwner stays false and nothing is
            // encoded.
            try {
                recordFilter.onOutputSizeChanged(width, height);
                recordPixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                recordingOwner = true;
                recorder.start(path, width, height, true, null);
            } catch (IOException e) {
                recordingOwner = false;
                Log.e(TAG, "recording not started", e);
            }
        }
        if (recordingOwner && recorder.isRecording()) {
            // Draws with the uncropped recordTextureBuffer into recordPixels, which encodeFrame
            // then reads.
            recordFilter.drawToFramebuffer(textureId, cubeBuffer, recordTextureBuffer, recordPixels);
            recorder.encodeFrame(recordPixels, true, -1);
        }
    }

    /**
     * Starts the preview of the camera; frames arrive through onPreviewFrame.
     */
    public void setUpCamera(Camera camera) {
        previewReady = false;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // This also recomputes the crop when the preview size differs from the last one.
        setImageSize(size.width, size.height);
        // the preview needs a target; its frames are read from the preview callback. A new one
        // each time: the last one stays tied to the GL context of its first update, which a
        // surface made again after a pause no longer has, and then no preview buffer is consumed
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(0);
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            Log.e(TAG, "preview texture", e);
        }
        // Frames are read through onPreviewFrame; the SurfaceTexture only receives the preview and
        // is drained in onDrawFrame.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        // the preview size was read when the camera was set up
        final int width = imageWidth;
        final int height = imageHeight;
        // NV21 holds width*height luma bytes plus half as many chroma bytes, so a 640 x 480 frame
        // needs at least 460,800 bytes; shorter arrays are dropped.
        if (data.length < width * height * 3 / 2) {
            return;
        }
        // While an upload or any other task, such as a filter swap, is still queued, this frame is
        // skipped rather than queued behind it.
        boolean idle;
        synchronized (runOnDraw) {
            idle = runOnDraw.isEmpty();
        }
        // a frame still waiting for the GL thread is not piled on
        if (idle) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    uploadFrame(data, width, height);
                }
            });
            requestRender();
        }
        if (callback != null) {
            if (!previewReady) {
                previewReady = true;
                callback.onCameraPreviewReady();
            }
            callback.onFrameTimestamp(SystemClock.uptimeMillis());
        }
    }

    private void uploadFrame(byte[] nv21, int width, int height) {
        // A size change needs both a new buffer and a new texture, because glTexSubImage2D cannot
        // write past the size the texture was created with.
        if (frameBuffer == null || frameBuffer.capacity() != width * height) {
            frameBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
            if (textureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = -1;
            }
        }
        decodeNV21(nv21, width, height, frameBuffer);
        frameBuffer.position(0);
        // A new texture (first frame, new GL context or new size) is allocated with glTexImage2D,
        // and its filtering and clamping are set once; later frames overwrite it in place.
        if (textureId == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameBuffer);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameBuffer);
        }
    }

    /**
     * NV21 (Y plane, then interleaved V/U at half resolution) to RGBA pixels, BT.601 video range.
     * Each int holds R in its low byte, so the buffer's bytes read R, G, B, A on little-endian
     * devices.
     */
    public static void decodeNV21(byte[] nv21, int width, int height, IntBuffer out) {
        // Each 2x2 block of pixels shares one V/U pair: row y uses chroma row y/2, and column x
        // uses the pair at x rounded down to even. In a 4 x 2 frame, pixel (3,1) reads V at byte
        // 10 and U at byte 11.
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Luma below 16 is clamped to 0 before scaling, so it decodes as black.
                int luma = (nv21[y * width + x] & 0xff) - 16;
                if (luma < 0) {
                    luma = 0;
                }
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                // Fixed point with 10 fractional bits. For Y = 235 and U = V = 128: 1192*219 =
                // 261,048, and 261,048 >> 10 = 254 for each of R, G and B.
                int y1192 = 1192 * luma;
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                out.put(y * width + x, 0xff000000 | (b << 16) | (g << 8) | r);
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * Only the coordinates change, for both screen and recording; a recording already running
     * keeps the size it started with.
     */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        adjustImageScaling();
    }

    /**
     * 请求截取下一帧画面，交给onBitmapReady
     */
    public void setCaptureRequested(boolean captureRequested) {
        this.captureRequested = captureRequested;
        if (captureRequested) {
            // A render is requested so the capture happens even if no new preview frame arrives.
            requestRender();
        }
    }

    /**
     * A copy of the last captured frame, or null when none was taken.
     */
    public Bitmap getCurrentBitmap() {
        // A recycled bitmap counts as no capture, and the copy leaves lastCapture untouched.
        Bitmap capture = lastCapture;
        if (capture == null || capture.isRecycled()) {
            return null;
        }
        return capture.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * The swap is queued for the GL thread, because the filters' programs belong to its context.
     */
    public void setFilters(final GPUImageFilter previewFilter, final GPUImageFilter recordFilter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GPUImageRenderer.this.previewFilter.destroy();
                GPUImageRenderer.this.previewFilter = previewFilter;
                previewFilter.init();
                GLES20.glUseProgram(previewFilter.getProgram());
                previewFilter.onOutputSizeChanged(outputWidth, outputHeight);
                // The record filter is replaced only when a different object is passed. The old
                // one also drops its framebuffers, and the new one is sized for a running
                // recording by the same rule as recordFrame.
                if (recordFilter != GPUImageRenderer.this.recordFilter) {
                    GPUImageRenderer.this.recordFilter.destroy();
                    GPUImageRenderer.this.recordFilter.destroyFramebuffers();
                    GPUImageRenderer.this.recordFilter = recordFilter;
                    recordFilter.init();
                    if (recordingOwner) {
                        boolean rotated = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270;
                        recordFilter.onOutputSizeChanged((rotated ? imageHeight : imageWidth) & ~1,
                                (rotated ? imageWidth : imageHeight) & ~1);
                    }
                }
            }
        });
        requestRender();
    }

    /**
     * The recording starts with the next drawn frame; VideoRecorder's listener hears when it has.
     */
    public void startRecording(String path) {
        pendingRecordPath = path;
        requestRender();
    }

    /**
     * Also cancels a start that no frame has picked up yet; VideoRecorder is stopped only when
     * this renderer started it.
     */
    public void stopRecording() {
        pendingRecordPath = null;
        if (recordingOwner) {
            recordingOwner = false;
            VideoRecorder.getInstance().stop();
        }
    }

    public boolean isRecording() {
        return recordingOwner && VideoRecorder.getInstance().isRecording();
    }

    private void setImageSize(int width, int height) {
        if (width != imageWidth || height != imageHeight) {
            imageWidth = width;
            imageHeight = height;
            adjustImageScaling();
        }
    }

    /**
     * Fills the view with the rotated image, cutting off what overhangs on either side, and
     * records the whole rotated image.
     */
    private void adjustImageScaling() {
        float[] coordinates = textureCoordinates(rotation, flipHorizontal, flipVertical);
        synchronized (recordTextureBuffer) {
            recordTextureBuffer.clear();
            recordTextureBuffer.put(coordinates).position(0);
        }
        // Until both the view size and the preview size are known, the screen uses the uncropped
        // coordinates.
        if (outputWidth == 0 || imageWidth == 0) {
            synchronized (textureBuffer) {
                textureBuffer.clear();
                textureBuffer.put(coordinates).position(0);
            }
            return;
        }
        float viewWidth = outputWidth;
        float viewHeight = outputHeight;
        // A quarter turn swaps the view's sides so they line up with the image's width and height.
        if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
            viewWidth = outputHeight;
            viewHeight = outputWidth;
        }
        // The larger ratio makes the image cover the view, and the overhang is cropped. For a 1080
        // x 1920 view at ROTATION_90 with a 640 x 480 image, the view becomes 1920 x 1080 and
        // ratio = max(3, 2.25) = 3. Then ratioWidth = 1920/1920 = 1 and ratioHeight = 1440/1080 =
        // 1.333, so distHorizontal = 0 and distVertical = 0.125.
        float ratio = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
        float ratioWidth = Math.round(imageWidth * ratio) / viewWidth;
        float ratioHeight = Math.round(imageHeight * ratio) / viewHeight;
        float distHorizontal = (1 - 1 / ratioWidth) / 2;
        float distVertical = (1 - 1 / ratioHeight) / 2;
        float[] cropped = new float[8];
        // Every table coordinate is 0 or 1, also after flips, so each 0 becomes the margin and
        // each 1 becomes 1 minus it; in the example, t runs from 0.125 to 0.875.
        for (int i = 0; i < 8; i += 2) {
            cropped[i] = coordinates[i] == 0.0f ? distHorizontal : 1 - distHorizontal;
            cropped[i + 1] = coordinates[i + 1] == 0.0f ? distVertical : 1 - distVertical;
        }
        synchronized (textureBuffer) {
            textureBuffer.clear();
            textureBuffer.put(cropped).position(0);
        }
    }

    /**
     * Works on a copy so the shared static tables are never changed; a horizontal flip mirrors
     * each s value (even index) and a vertical flip each t value (odd index).
     */
    public static float[] textureCoordinates(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] source;
        switch (rotation) {
            case ROTATION_90:
                source = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                source = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                source = TEXTURE_ROTATED_270;
                break;
            default:
                source = TEXTURE_NO_ROTATION;
                break;
        }
        float[] result = source.clone();
        for (int i = 0; i < 8; i += 2) {
            if (flipHorizontal) {
                result[i] = 1.0f - result[i];
            }
            if (flipVertical) {
                result[i + 1] = 1.0f - result[i + 1];
            }
        }
        return result;
    }

    /**
     * A direct buffer in native byte order with position 0, as the GL calls that read client
     * memory require.
     */
    static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Polls one task at a time and runs it outside the lock, so other threads can keep queueing;
     * tasks added while it runs are run in the same pass.
     */
    private void runAll() {
        while (true) {
            Runnable task;
            synchronized (runOnDraw) {
                task = runOnDraw.poll();
            }
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    private void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    /**
     * Before setSurfaceView is called, render requests are dropped.
     */
    private void requestRender() {
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }
}
