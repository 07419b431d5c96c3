/*
 * Plays a video file through a filter on this GL view and can write a filtered copy of it. A
 * decode thread feeds a MediaCodec whose output surface wraps a SurfaceTexture bound to an
 * external texture. Each decoded frame triggers onFrameAvailable(), which requests a draw, and
 * onDrawFrame() latches the frame and draws it with cameraFilter. While recording, the decode
 * thread waits after each frame until onDrawFrame() has also drawn it through recordFilter and
 * handed the pixels to VideoRecorder. finishRecording() ends a recording at the source's end, on
 * stop or on failure.
 */
package com.lorvofen.wemeet.base.camera.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.camera.gpuimage.filter.SlideLutFilter;
import com.lorvofen.wemeet.base.camera.gpuimage.filter.TextureFilter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 视频滤镜播放：解码线程把视频帧解到外部纹理，经滑动查找表滤镜画到屏幕；
 * 合成时从头解码一遍，每帧带涂鸦图层和所选滤镜离屏绘制并编码到新文件
 */
public class VideoGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "VideoGLSurfaceView";
    /**
     * Wait for codec buffers in microseconds, so each dequeue call waits at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Corners of a quad filling the view, in the same order as the texture coordinates below.
     */
    private static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] TEXTURE = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    /**
     * 合成结束回调，可能在非UI线程
     */
    public interface OnFinishedListener {
        void onFinished(boolean success, File newFile);
    }

    private final SlideLutFilter cameraFilter;
    private final Bitmap lookupBitmap;
    private SlideLutFilter recordFilter;
    private OnFinishedListener finishedListener;
    private String sourcePath;

    /**
     * Written by the UI thread and read by the decode loop on every turn; true ends the loop.
     */
    private volatile boolean stop;
    private Thread decodeThread;
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private Surface decoderSurface;
    private final float[] transform = new float[16];
    private final FloatBuffer cubeBuffer;
    private final FloatBuffer textureBuffer;
    private int videoWidth;
    private int videoHeight;

    // 合成状态：解码线程每送出一帧就等GL线程画完并编码
    private final Object frameLock = new Object();
    /**
     * Cleared by the decode thread before it releases a frame and set by onDrawFrame(); guarded by
     * frameLock.
     */
    private boolean frameDrawn;
    /**
     * Read by the GL thread in onDrawFrame() and written by the decode thread, hence volatile.
     */
    private volatile boolean recording;
    private VideoRecorder recorder;
    private File recordFile;
    private boolean recordAudio;
    /**
     * RGBA pixels of one recorded frame, allocated when the first frame is recorded.
     */
    private ByteBuffer recordPixels;

    public VideoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cubeBuffer = floatBuffer(CUBE);
        textureBuffer = floatBuffer(TEXTURE);
        lookupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tianmeikeren);
        // the scrawl layer lies above this view while editing, so the preview draws none
        cameraFilter = new SlideLutFilter(0);
        cameraFilter.setLookupBitmap(lookupBitmap);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setFinishedListener(OnFinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }

    /**
     * The filter the preview is drawn through; its preset and slide follow the user's swipes.
     */
    public TextureFilter getCameraFilter() {
        return cameraFilter;
    }

    public boolean isStopped() {
        return stop;
    }

    /**
     * true makes the decode thread end after its current frame.
     */
    public void setStop(boolean stop) {
        this.stop = stop;
    }

    /**
     * Starts decoding the source in a loop; before the surface exists it starts once the surface
     * is created.
     */
    public synchronized void startDecodeThread() {
        // Without a surface it returns, and onSurfaceCreated() calls it again; a set stop flag
        // also blocks a start.
        if (surfaceTexture == null || sourcePath == null || stop) {
            return;
        }
        // At most one decode thread runs at a time.
        if (decodeThread != null && decodeThread.isAlive()) {
            return;
        }
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }, "VideoGLDecode");
        decodeThread.start();
    }

    /**
     * Plays the source once more from its start and writes it to path with the scrawl layer and
     * the filter preset filterIndex; the sound of the source is kept when withAudio is set.
     * onFinished reports the result.
     */
    public void startRecording(String path, boolean withAudio, Bitmap scrawl, int filterIndex) {
        Thread running;
        synchronized (this) {
            running = decodeThread;
        }
        // The playing thread ends after its current turn. The join waits up to 2 s so the old
        // decoder releases the surface before the new one starts.
        stop = true;
        if (running != null) {
            try {
                running.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Built here, but initialised later on the GL thread in recordFrame(), because GL calls
        // need that thread's context.
        SlideLutFilter filter = new SlideLutFilter(filterIndex, 0, 0, 1);
        filter.setLookupBitmap(lookupBitmap);
        filter.setOverlayBitmap(scrawl);
        recordFilter = filter;
        recordFile = new File(path);
        recordAudio = withAudio;
        recorder = new VideoRecorder();
        // recording is set before the thread starts, so its first frame is already recorded; stop
        // is cleared so the new loop runs.
        recording = true;
        stop = false;
        startDecodeThread();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // Decoder frames arrive through a SurfaceTexture, which can only be sampled as an external
        // OES texture.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Same monitor as startDecodeThread(), so that method sees the surface and its texture
        // together.
        synchronized (this) {
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            decoderSurface = new Surface(surfaceTexture);
        }
        cameraFilter.init();
        startDecodeThread();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        cameraFilter.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Latches the newest decoded frame into textureId. This runs on the GL thread, which
        // SurfaceTexture requires.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transform);
        float[] coordinates = new float[8];
        float[] in = new float[]{0, 0, 0, 1};
        float[] out = new float[4];
        // Applies the SurfaceTexture's matrix to each corner on the CPU, so the filter needs no
        // matrix of its own. For corner (1, 0), the vector (1, 0, 0, 1) goes through the matrix,
        // and its x and y become that corner's coordinates.
        for (int i = 0; i < 4; i++) {
            in[0] = TEXTURE[i * 2];
            in[1] = TEXTURE[i * 2 + 1];
            Matrix.multiplyMV(out, 0, transform, 0, in, 0);
            coordinates[i * 2] = out[0];
            coordinates[i * 2 + 1] = out[1];
        }
        // Rewritten every frame; recordFrame() below draws with the same coordinates.
        textureBuffer.clear();
        textureBuffer.put(coordinates).position(0);
        cameraFilter.onDraw(textureId, cubeBuffer, textureBuffer);
        if (recording) {
            // getTimestamp() is in nanoseconds; dividing by 1000 gives the microseconds passed to
            // the encoder.
            recordFrame(surfaceTexture.getTimestamp() / 1000);
        }
        // Wakes the decode thread, which while recording waits for this before it moves to the
        // next frame.
        synchronized (frameLock) {
            frameDrawn = true;
            frameLock.notifyAll();
        }
    }

    private void recordFrame(long ptsUs) {
        SlideLutFilter filter = recordFilter;
        if (!filter.isInitialized()) {
            filter.init();
            // & ~1 clears the lowest bit, rounding odd sizes down to even. For example, 721 x 480
            // becomes 720 x 480, and the pixel buffer is then 720 * 480 * 4 bytes.
            filter.onOutputSizeChanged(videoWidth & ~1, videoHeight & ~1);
            recordPixels = ByteBuffer.allocateDirect((videoWidth & ~1) * (videoHeight & ~1) * 4)
                    .order(ByteOrder.nativeOrder());
            try {
                // The source path is passed only when its sound is to be kept.
                recorder.start(recordFile.getPath(), videoWidth, videoHeight, false, recordAudio ? sourcePath : null);
            } catch (IOException e) {
                Log.e(TAG, "recording not started", e);
            }
        }
        // Same texture and coordinates as the preview but through recordFilter. recordPixels goes
        // to the filter, then to the encoder with the frame's time.
        filter.drawToFramebuffer(textureId, cubeBuffer, textureBuffer, recordPixels);
        recorder.encodeFrame(recordPixels, true, ptsUs);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May be called on any thread; in this render mode, requestRender() is what makes the GL
        // thread draw.
        requestRender();
    }

    /**
     * The decode loop: paced to the clock while previewing and starting over at the end; frame by
     * frame, as fast as the GL thread draws, while recording, which ends at the end of the source.
     */
    private void decode() {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(sourcePath);
            MediaFormat format = null;
            // Only the first video track is selected and decoded.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    format = trackFormat;
                    break;
                }
            }
            // No video track means a pending recording ends as failed.
            if (format == null) {
                finishRecording(false);
                return;
            }
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // Configured with decoderSurface, so released output buffers are rendered into the
            // SurfaceTexture instead of being read as bytes.
            decoder.configure(format, decoderSurface, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            long startMs = System.currentTimeMillis();
            while (!stop) {
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer input = decoder.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(input, 0);
                        // A negative size means no samples are left; an empty buffer flagged
                        // end-of-stream tells the decoder so.
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // No output buffer yet, or only a format or buffer change; the loop just tries
                // again.
                if (outIndex < 0) {
                    continue;
                }
                // A buffer of size 0 is released without being rendered.
                boolean render = info.size != 0;
                if (recording) {
                    synchronized (frameLock) {
                        // Cleared before the release, so the flag waited on below can only come
                        // from drawing this frame.
                        frameDrawn = false;
                    }
                    decoder.releaseOutputBuffer(outIndex, render);
                    if (render) {
                        waitForFrame();
                    }
                } else {
                    // Compares presentation time with wall-clock time since the pass began. A pts
                    // of 500000 µs with 300 ms gone gives a 200 ms sleep; late frames show at
                    // once.
                    long delay = startMs + info.presentationTimeUs / 1000 - System.currentTimeMillis();
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                    decoder.releaseOutputBuffer(outIndex, render);
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (recording) {
                        // recording becomes false here, so after the seek the loop goes on as a
                        // normal preview.
                        finishRecording(true);
                    }
                    // plays on from the start, as the sound beside it does
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    // Flushing drops buffers from the old position; input starts over and the
                    // clock restarts for the new pass.
                    decoder.flush();
                    inputDone = false;
                    startMs = System.currentTimeMillis();
                }
            }
            // Reached only after stop; a recording still running is reported as failed.
            finishRecording(false);
        } catch (Exception e) {
            Log.e(TAG, "decode failed", e);
            finishRecording(false);
        } finally {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (RuntimeException ignored) {
                }
                decoder.release();
            }
            extractor.release();
        }
    }

    private void waitForFrame() throws InterruptedException {
        synchronized (frameLock) {
            long end = System.currentTimeMillis() + 1000;
            // Waits at most 1 s in 100 ms steps, so a frame that is never drawn, or a stop, cannot
            // stall the decoder.
            while (!frameDrawn && !stop && System.currentTimeMillis() < end) {
                frameLock.wait(100);
            }
        }
    }

    private void finishRecording(boolean decoded) {
        if (!recording) {
            return;
        }
        // Cleared first, so onDrawFrame() stops calling recordFrame() and a second call returns at
        // once.
        recording = false;
        File file = recorder.stop();
        final SlideLutFilter filter = recordFilter;
        // The filter's GL resources belong to the GL thread's context, so queueEvent frees them
        // there.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                filter.destroy();
                filter.destroyFramebuffers();
                filter.releaseTextures();
            }
        });
        if (finishedListener != null) {
            // Success needs both a complete pass and a file from the recorder; without that file,
            // the path that was asked for is reported.
            finishedListener.onFinished(decoded && file != null, file != null ? file : recordFile);
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // A direct buffer in native byte order, since GL reads vertex data from native memory;
        // each float takes 4 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
