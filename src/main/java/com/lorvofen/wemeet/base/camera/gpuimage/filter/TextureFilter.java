/*
 * Blends a camera frame with two extra textures, a lookup image and an overlay, in one shader
 * pass. Bitmaps are stored at once but uploaded by tasks queued with runOnDraw, so the GL work
 * happens on the drawing thread. onInit resets the texture handles and queues the kept bitmaps
 * again for each new context. Before each draw, onDrawArraysPre binds the lookup to unit 3 and the
 * overlay to unit 4, and feeds both the frame's texture coordinates.
 */
package com.lorvofen.wemeet.base.camera.gpuimage.filter;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * 三输入滤镜：外部OES纹理（视频帧）、查找表图片（inputImageTexture2）和涂鸦图层（inputImageTexture3）
 */
public class TextureFilter extends GPUImageFilter {
    /**
     * A location is -1 when the shader does not declare that input; bindInput then skips feeding
     * coordinates to it.
     */
    private int attribTextureCoordinate2;
    private int attribTextureCoordinate3;
    private int uniformTexture2;
    private int uniformTexture3;
    /**
     * -1 means no texture has been made yet; both binding in bindInput and deletion check for it.
     */
    private int lookupTexture = -1;
    private int overlayTexture = -1;
    /**
     * Kept so that onInit can upload both again after the GL context is recreated.
     */
    private Bitmap lookupBitmap;
    private Bitmap overlayBitmap;

    public TextureFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        attribTextureCoordinate2 = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        attribTextureCoordinate3 = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate3");
        uniformTexture2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        uniformTexture3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        // A context made anew has none of the old textures: upload the kept bitmaps again.
        lookupTexture = -1;
        overlayTexture = -1;
        setLookupBitmap(lookupBitmap);
        setOverlayBitmap(overlayBitmap);
    }

    @Override
    protected int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /**
     * 查找表图片，上传在下一次绘制时进行
     */
    public void setLookupBitmap(final Bitmap bitmap) {
        lookupBitmap = bitmap;
        // A null bitmap is only stored and nothing is queued, so a texture already made keeps
        // being bound.
        if (bitmap == null) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // If the bitmap is recycled before the task runs, the previous lookup texture
                // stays in place.
                if (!bitmap.isRecycled()) {
                    if (lookupTexture != -1) {
                        GLES20.glDeleteTextures(1, new int[]{lookupTexture}, 0);
                    }
                    lookupTexture = GPUFilter.loadTexture(bitmap);
                }
            }
        });
    }

    /**
     * 涂鸦图层，替换之前的图层
     */
    public void setOverlayBitmap(final Bitmap bitmap) {
        overlayBitmap = bitmap;
        if (bitmap == null) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (overlayTexture != -1) {
                    GLES20.glDeleteTextures(1, new int[]{overlayTexture}, 0);
                }
                // Unlike the lookup, a recycled overlay deletes the old texture and leaves none,
                // so unit 4 is then left unbound.
                overlayTexture = bitmap.isRecycled() ? -1 : GPUFilter.loadTexture(bitmap);
            }
        });
    }

    @Override
    protected void onDrawArraysPre(FloatBuffer textureCoordinates) {
        bindInput(attribTextureCoordinate2, uniformTexture2, lookupTexture, 3, textureCoordinates);
        bindInput(attribTextureCoordinate3, uniformTexture3, overlayTexture, 4, textureCoordinates);
    }

    /**
     * unit is both the texture unit offset from GL_TEXTURE0 and the value given to the sampler
     * uniform, 3 for the lookup and 4 for the overlay.
     */
    private void bindInput(int attrib, int uniform, int texture, int unit, FloatBuffer textureCoordinates) {
        if (attrib >= 0) {
            GLES20.glEnableVertexAttribArray(attrib);
            // Rewinds because glVertexAttribPointer reads from the buffer's current position,
            // which an earlier read may have moved.
            textureCoordinates.position(0);
            GLES20.glVertexAttribPointer(attrib, 2, GLES20.GL_FLOAT, false, 0, textureCoordinates);
        }
        if (texture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            // The extra inputs are plain 2D textures, while getTextureTarget reports the external
            // OES target.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(uniform, unit);
        }
    }

    /**
     * Deletes the lookup and overlay textures and forgets their bitmaps.
     */
    public void releaseTextures() {
        // Calls GLES directly, so the GL context must be current on the calling thread. Because
        // the bitmaps are forgotten, a later onInit uploads nothing.
        int[] textures = new int[]{lookupTexture, overlayTexture};
        for (int texture : textures) {
            if (texture != -1) {
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            }
        }
        lookupTexture = -1;
        overlayTexture = -1;
        lookupBitmap = null;
        overlayBitmap = null;
    }
}
