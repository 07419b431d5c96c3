/*
 * Thin front for a GPUImageRenderer: every call goes straight to the renderer, which draws the
 * camera preview through one filter and the recording through the other. setUpSurfaceView() ties
 * that renderer to the view that shows it.
 */
package com.lorvofen.wemeet.base.camera.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.lorvofen.wemeet.base.camera.gpuimage.filter.GPUImageFilter;
import com.lorvofen.wemeet.base.camera.gpuimage.render.GPUImageRenderer;
import com.lorvofen.wemeet.base.camera.gpuimage.tools.Rotation;

/**
 * 相机预览滤镜的入口：把相机、GLSurfaceView、预览滤镜和录制滤镜连在一起
 */
public class GPUImage {
    private final GPUImageRenderer renderer;
    private GLSurfaceView surfaceView;

    /**
     * The context is the view's; the filters draw the preview and the recording.
     */
    public GPUImage(Context context, GPUImageFilter previewFilter, GPUImageFilter recordFilter) {
        renderer = new GPUImageRenderer(previewFilter, recordFilter);
    }

    public void setUpSurfaceView(GLSurfaceView view) {
        surfaceView = view;
        renderer.setSurfaceView(view);
        // GLSurfaceView needs the client version before setRenderer() and the render mode after
        // it, so this order must stay.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(renderer);
        // In this mode a frame is drawn only on requestRender(); the call below draws the first
        // one.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        surfaceView.requestRender();
    }

    public void setImageCallback(GPUImageRenderer.BitmapCallback callback) {
        renderer.setBitmapCallback(callback);
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        renderer.setRotation(rotation, flipHorizontal, flipVertical);
    }

    /**
     * true asks for the next frame as a picture (onBitmapReady); false withdraws the request.
     */
    public void setCaptureRequested(boolean capture) {
        renderer.setCaptureRequested(capture);
    }

    public void setUpCamera(Camera camera) {
        renderer.setUpCamera(camera);
    }

    /**
     * Records the filtered preview into the video file at path.
     */
    public void startRecording(String path) {
        renderer.startRecording(path);
    }

    /**
     * Ends the recording and closes its file.
     */
    public void stopRecording() {
        renderer.stopRecording();
    }

    public boolean isRecording() {
        return renderer.isRecording();
    }

    public void updateFilter(GPUImageFilter previewFilter, GPUImageFilter recordFilter) {
        // Both filters are replaced together, as one pair.
        renderer.setFilters(previewFilter, recordFilter);
    }

    public Bitmap getCurrentBitmap() {
        return renderer.getCurrentBitmap();
    }
}
