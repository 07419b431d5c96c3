/*
 * Encodes RGBA frames to H.264 with MediaCodec and writes them through one MediaMuxer into an MP4,
 * optionally with AAC audio from the microphone or samples copied from another file's audio track.
 * start configures the encoder and muxer and counts the tracks it expects. encodeFrame converts
 * each frame to YUV and drains the encoder's output, while an AudioThread feeds and drains the AAC
 * encoder in parallel. Both threads reach the muxer only under muxerLock; the muxer starts when
 * the last expected track is added, and samples that arrive earlier are copied into pendingSamples
 * and written then. stop ends each stream in turn, finishes the muxer and deletes the file if the
 * muxer never started or failed.
 */
package com.lorvofen.wemeet.base.camera.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 把RGBA帧编码为H.264 MP4文件，可附带麦克风声音（AAC）或从另一个文件拷贝的音轨
 */
public class VideoRecorder {
    private static final String TAG = "VideoRecorder";
    private static final int FRAME_RATE = 30;
    private static final int SAMPLE_RATE = 44100;
    /**
     * Ten milliseconds, the wait used when asking a codec for a buffer.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Shared instance from getInstance; encodeBitmaps creates its own recorder instead, so it
     * never touches this one.
     */
    private static VideoRecorder instance;

    /**
     * 录制开始回调
     */
    public interface CaptureListener {
        void onCaptureRequested();
    }

    private CaptureListener captureListener;

    /**
     * Guards muxer, muxerStarted, the track counts, pendingSamples and audioThread.track, which
     * both the caller's thread and the AudioThread change.
     */
    private final Object muxerLock = new Object();
    private MediaMuxer muxer;
    private boolean muxerStarted;
    /**
     * Tracks needed before the muxer may start: one for video plus one for each audio source in
     * use, while tracksAdded counts those registered so far.
     */
    private int tracksExpected;
    private int tracksAdded;
    // samples written before every track had its format
    private final List<PendingSample> pendingSamples = new ArrayList<PendingSample>();

    private MediaCodec videoEncoder;
    private int videoTrack = -1;
    private int width;
    private int height;
    private MediaExtractor audioSource;
    private int audioSourceTrack = -1;
    private AudioThread audioThread;
    /**
     * volatile because the AudioThread polls it to decide when to end its stream.
     */
    private volatile boolean recording;
    /**
     * All timestamps are microseconds since this System.nanoTime value.
     */
    private long startNanos;
    private String path;

    /**
     * The camera's recorder, whose listener hears when a recording begins.
     */
    public static synchronized VideoRecorder getInstance() {
        if (instance == null) {
            instance = new VideoRecorder();
        }
        return instance;
    }

    public void setCaptureListener(CaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Starts a recording of width x height frames (rounded down to even numbers) into path. With
     * withMicrophone the microphone is recorded beside it; with audioSourcePath the first audio
     * track of that file is copied in when the recording stops.
     */
    public synchronized void start(String path, int width, int height, boolean withMicrophone,
                                   String audioSourcePath) throws IOException {
        // A second start while recording is ignored and the current file is kept.
        if (recording) {
            return;
        }
        this.path = path;
        // Clearing the low bit makes the size even, which 4:2:0 chroma needs: 721 becomes 720.
        this.width = width & ~1;
        this.height = height & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // Four bits per pixel per second: 1280x720 gives 3,686,400 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.width * this.height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        videoEncoder.start();

        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxerStarted = false;
        tracksAdded = 0;
        // The counts are reset for this file; video is the one track that is always expected.
        tracksExpected = 1;
        videoTrack = -1;
        pendingSamples.clear();
        // The file's audio track is registered with the muxer now, before any video format exists,
        // so it can never start the muxer on its own.
        if (audioSourcePath != null && new File(audioSourcePath).exists()) {
            openAudioSource(audioSourcePath);
        }
        // startNanos is set before recording becomes true, so the audio thread's first stamp is
        // already relative to this start.
        startNanos = System.nanoTime();
        recording = true;
        if (withMicrophone) {
            audioThread = new AudioThread();
            // When the microphone cannot be opened, recording goes on without it and
            // tracksExpected stays unchanged, so the muxer does not wait for an audio track.
            if (audioThread.prepare()) {
                tracksExpected++;
                audioThread.start();
            } else {
                audioThread = null;
            }
        }
        // The listener is told only once everything is running; it runs on the caller's thread
        // while this object's lock is held.
        if (captureListener != null) {
            captureListener.onCaptureRequested();
        }
    }

    /**
     * Takes the first track whose MIME type starts with "audio/", selects it for reading and adds
     * its format to the muxer; with no such track the extractor is released and audioSource stays
     * null, so stop copies nothing.
     */
    private void openAudioSource(String audioSourcePath) throws IOException {
        audioSource = new MediaExtractor();
        audioSource.setDataSource(audioSourcePath);
        for (int i = 0; i < audioSource.getTrackCount(); i++) {
            MediaFormat trackFormat = audioSource.getTrackFormat(i);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                audioSource.selectTrack(i);
                synchronized (muxerLock) {
                    audioSourceTrack = muxer.addTrack(trackFormat);
                    tracksAdded++;
                }
                tracksExpected++;
                return;
            }
        }
        audioSource.release();
        audioSource = null;
    }

    /**
     * Encodes one RGBA frame of the recording's size. bottomUp says the rows come bottom first
     * (as glReadPixels gives them). A negative ptsUs stamps the frame with the time since start.
     */
    public synchronized void encodeFrame(ByteBuffer rgba, boolean bottomUp, long ptsUs) {
        if (!recording) {
            return;
        }
        // A negative ptsUs passed 2.5 s after start gives 2,500,000.
        long pts = ptsUs >= 0 ? ptsUs : (System.nanoTime() - startNanos) / 1000;
        try {
            // a busy encoder is drained and asked again rather than the frame dropped
            for (int tries = 0; tries < 50; tries++) {
                // Up to 50 attempts of 10 ms each; if no input buffer frees up within about half a
                // second, the frame is not queued.
                int index = videoEncoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    Image image = videoEncoder.getInputImage(index);
                    // getInputImage gives planes in the encoder's own layout, and writeYuv writes
                    // through their strides.
                    writeYuv(image, rgba, width, height, bottomUp);
                    // Size of a 4:2:0 frame: 640x480 gives 460,800 bytes.
                    videoEncoder.queueInputBuffer(index, 0, width * height * 3 / 2, pts, 0);
                    break;
                }
                drain(videoEncoder, false);
            }
            // Output is drained after every frame; the first drain also delivers the format change
            // that adds the video track.
            drain(videoEncoder, false);
        } catch (RuntimeException e) {
            Log.e(TAG, "encode failed", e);
        }
    }

    /**
     * 把一组图片编成视频：totalCount帧平均分布在times秒内，第i帧是bitmaps中的第(i % 张数)张。
     * Returns whether the file was written.
     */
    public static boolean encodeBitmaps(int totalCount, int times, List<Bitmap> bitmaps, String videoPath)
            throws IOException {
        // Empty input or a count that is not positive returns false before any file is opened.
        if (bitmaps == null || bitmaps.isEmpty() || totalCount <= 0) {
            return false;
        }
        // The first bitmap sets the size of every frame.
        int frameWidth = bitmaps.get(0).getWidth() & ~1;
        int frameHeight = bitmaps.get(0).getHeight() & ~1;
        VideoRecorder recorder = new VideoRecorder();
        recorder.start(videoPath, frameWidth, frameHeight, false, null);
        ByteBuffer pixels = ByteBuffer.allocate(frameWidth * frameHeight * 4);
        // Frames are spaced evenly: 3 seconds over 90 frames gives 33,333 µs per frame, so frame
        // 10 is stamped 333,330.
        long frameUs = times * 1000000L / totalCount;
        for (int i = 0; i < totalCount; i++) {
            // Bitmaps repeat in turn: with 4 bitmaps, frame 5 uses bitmap 1.
            Bitmap bitmap = bitmaps.get(i % bitmaps.size());
            Bitmap frame = bitmap;
            // Other sizes or configs are scaled into a temporary ARGB_8888 bitmap, so
            // copyPixelsToBuffer yields exactly frameWidth*frameHeight*4 RGBA bytes.
            if (bitmap.getWidth() != frameWidth || bitmap.getHeight() != frameHeight
                    || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                new Canvas(frame).drawBitmap(bitmap, null, new Rect(0, 0, frameWidth, frameHeight), null);
            }
            pixels.clear();
            // Bitmap rows run top first, so encodeFrame is told bottomUp is false.
            frame.copyPixelsToBuffer(pixels);
            if (frame != bitmap) {
                // Only the temporary copy is recycled; the caller's bitmaps are left as they were.
                frame.recycle();
            }
            recorder.encodeFrame(pixels, false, i * frameUs);
        }
        return recorder.stop() != null;
    }

    /**
     * Finishes the file and returns it, or null when nothing could be written.
     */
    public synchronized File stop() {
        if (!recording) {
            return null;
        }
        // Cleared first, so the AudioThread sees the end and any later encodeFrame calls are
        // ignored.
        recording = false;
        boolean ok = true;
        try {
            // End of stream is an empty buffer carrying the EOS flag; drain with endOfStream then
            // waits for the encoder's last buffer.
            int index = videoEncoder.dequeueInputBuffer(TIMEOUT_US * 10);
            if (index >= 0) {
                videoEncoder.queueInputBuffer(index, 0, 0, (System.nanoTime() - startNanos) / 1000,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(videoEncoder, true);
        } catch (RuntimeException e) {
            Log.e(TAG, "video end failed", e);
        }
        // Joined after the video ends; the thread queues its own end of stream and drains before
        // it exits, so all its samples are written before the muxer stops.
        if (audioThread != null) {
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            audioThread = null;
        }
        if (audioSource != null) {
            // The source file's audio is copied only now, after the video track is registered, so
            // the muxer has normally started and the samples go straight to it.
            copyAudioSource();
            audioSource.release();
            audioSource = null;
        }
        try {
            videoEncoder.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        videoEncoder.release();
        videoEncoder = null;
        synchronized (muxerLock) {
            try {
                // A muxer that never started holds no playable file, so this counts as a failure.
                if (muxerStarted) {
                    muxer.stop();
                } else {
                    ok = false;
                }
            } catch (RuntimeException e) {
                ok = false;
            }
            muxer.release();
            muxer = null;
            muxerStarted = false;
        }
        // On any failure the partial file is deleted and null is returned.
        if (!ok) {
            new File(path).delete();
            return null;
        }
        return new File(path);
    }

    private void copyAudioSource() {
        // Each sample must fit in this 256 KiB buffer.
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = audioSource.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            // Extractor sync samples are marked as key frames for the muxer; no other sample flag
            // is carried over.
            info.set(0, size, audioSource.getSampleTime(),
                    (audioSource.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            writeSample(audioSourceTrack, buffer, info);
            audioSource.advance();
        }
    }

    /**
     * Moves the encoder's output into the muxer; at the end of the stream it waits for the last
     * buffer.
     */
    private void drain(MediaCodec encoder, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idleTries = 0;
        while (true) {
            // Outside end of stream the poll does not wait and stops at the first empty result; at
            // end of stream each poll waits 10 ms and gives up after 100 empty polls, about one
            // second.
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idleTries > 100) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The first output an encoder gives is this format change; it registers the
                // encoder's track and may start the muxer.
                addTrack(encoder, encoder.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data is not written as a sample; the muxer takes it from the track
                // format added above.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size > 0 && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    // Any encoder other than the video one belongs to the AudioThread.
                    writeSample(encoder == videoEncoder ? videoTrack : audioThread.track, data, info);
                }
                // The buffer goes back to the codec right after writeSample returns, which is why
                // writeSample copies any data it has to hold.
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void addTrack(MediaCodec encoder, MediaFormat format) {
        synchronized (muxerLock) {
            // muxer.addTrack must come before muxer.start; the count check below makes sure every
            // track is in.
            int track = muxer.addTrack(format);
            if (encoder == videoEncoder) {
                videoTrack = track;
            } else {
                audioThread.track = track;
            }
            tracksAdded++;
            startMuxerWhenAllTracksAdded();
        }
    }

    /** Called under muxerLock: starts the muxer once every expected track is added and writes the held samples. */
    private void startMuxerWhenAllTracksAdded() {
        // For example, video plus microphone gives tracksExpected 2, so the muxer starts when the
        // second format arrives.
        if (tracksAdded == tracksExpected) {
            muxer.start();
            muxerStarted = true;
            // Held samples are written in the order they arrived, with video and audio interleaved
            // as they came.
            for (PendingSample sample : pendingSamples) {
                muxer.writeSampleData(sample.track, sample.data, sample.info);
            }
            pendingSamples.clear();
        }
    }

    private void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        synchronized (muxerLock) {
            if (muxerStarted) {
                muxer.writeSampleData(track, data, info);
            } else {
                PendingSample sample = new PendingSample();
                sample.track = track;
                // The codec reuses its buffer once it is released, so the bytes are copied into a
                // new heap buffer and the info is rebased to offset 0.
                sample.data = ByteBuffer.allocate(info.size);
                data.position(info.offset);
                data.limit(info.offset + info.size);
                sample.data.put(data);
                sample.data.flip();
                sample.info = new MediaCodec.BufferInfo();
                sample.info.set(0, info.size, info.presentationTimeUs, info.flags);
                pendingSamples.add(sample);
            }
        }
    }

    /**
     * RGBA to YUV 4:2:0 (BT.601, video range) into the encoder's image, whatever its plane
     * layout.
     */
    static void writeYuv(Image image, ByteBuffer rgba, int width, int height, boolean bottomUp) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRow = planes[0].getRowStride();
        int yPixel = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride();
        int uPixel = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride();
        int vPixel = planes[2].getPixelStride();
        // Input rows are width*4 bytes with no padding.
        int stride = width * 4;
        for (int y = 0; y < height; y++) {
            // For bottomUp input, output row 0 reads the last input row.
            int srcRow = (bottomUp ? height - 1 - y : y) * stride;
            for (int x = 0; x < width; x++) {
                int p = srcRow + x * 4;
                int r = rgba.get(p) & 0xff;
                int g = rgba.get(p + 1) & 0xff;
                int b = rgba.get(p + 2) & 0xff;
                // Integer BT.601 luma: white (255,255,255) gives 235 and black gives 16.
                yBuffer.put(y * yRow + x * yPixel, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                // One chroma sample per 2x2 block, taken from its top-left pixel rather than
                // averaged.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int cx = x >> 1;
                    int cy = y >> 1;
                    // Using each plane's pixel stride lets this serve both planar and semi-planar
                    // layouts; gray input gives 128 for U and V.
                    uBuffer.put(cy * uRow + cx * uPixel, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    vBuffer.put(cy * vRow + cx * vPixel, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }

    /**
     * A sample held until the muxer starts, with its own copy of the bytes and an info at offset
     * 0.
     */
    private static class PendingSample {
        int track;
        ByteBuffer data;
        MediaCodec.BufferInfo info;
    }

    /**
     * 麦克风录音并编码为AAC
     */
    private class AudioThread extends Thread {
        /**
         * Muxer track for the AAC output, set by addTrack under muxerLock; it stays -1 until the
         * encoder reports its format.
         */
        int track = -1;
        private AudioRecord audioRecord;
        private MediaCodec audioEncoder;
        private int bufferSize;

        boolean prepare() {
            try {
                // Each read takes at least 4096 bytes, and the AudioRecord is given twice that as
                // its buffer.
                bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 4096);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
                // A device that fails to initialise is released and prepare returns false.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    return false;
                }
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                // Every input buffer must be able to take one full PCM read.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
                audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "no microphone", e);
                if (audioRecord != null) {
                    audioRecord.release();
                }
                return false;
            }
        }

        @Override
        public void run() {
            try {
                audioRecord.startRecording();
                byte[] pcm = new byte[bufferSize];
                boolean ending = false;
                while (!ending) {
                    // ending is taken before the read, so after stop clears recording, one more
                    // buffer is read and queued with the end-of-stream flag.
                    ending = !recording;
                    int read = audioRecord.read(pcm, 0, pcm.length);
                    int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = audioEncoder.getInputBuffer(index);
                        input.clear();
                        // A negative read, which is an error code, queues an empty buffer.
                        int size = Math.max(read, 0);
                        input.put(pcm, 0, size);
                        // Stamped with the same clock as the video, so the two tracks line up.
                        audioEncoder.queueInputBuffer(index, 0, size, (System.nanoTime() - startNanos) / 1000,
                                ending ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                    // With ending set, drain waits for the final buffer before the loop exits.
                    drain(audioEncoder, ending);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "audio failed", e);
                synchronized (muxerLock) {
                    // If the audio track was never added, the expected count drops so the tracks
                    // already in can start the muxer without it.
                    if (track < 0 && !muxerStarted) {
                        tracksExpected--;
                        startMuxerWhenAllTracksAdded();
                    }
                }
            } finally {
                // The device and the encoder are released whether the loop ended normally or
                // failed.
                audioRecord.stop();
                audioRecord.release();
                audioEncoder.stop();
                audioEncoder.release();
            }
        }
    }
}
