/*
 * Extends the basic filter with a second input texture made from a bitmap and sampled as
 * inputImageTexture2 on texture unit 3. setBitmap keeps the bitmap and uploads it on the GL thread
 * through the draw queue. onInit uploads it again for a new program, and onDrawArraysPre binds it
 * before each draw, reusing the main texture coordinates. Subclasses supply the shaders and
 * setSLevel.
 */
package com.lorvofen.wemeet.base.camera.gpuimage.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

/**
 * 带第二输入纹理（inputImageTexture2，来自一张图片）的滤镜基类，强度级别由子类实现
 */
public abstract class GPUFilter extends GPUImageFilter {
    /**
     * -1 when the vertex shader has no inputTextureCoordinate2, in which case no coordinates are
     * fed to it.
     */
    private int attribTextureCoordinate2;
    private int uniformTexture2;
    /**
     * -1 while no texture has been uploaded.
     */
    private int texture2 = -1;
    private Bitmap bitmap;

    public GPUFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        attribTextureCoordinate2 = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        uniformTexture2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        // A bitmap given before the program existed is uploaded now; a context made anew has
        // none of the old textures.
        texture2 = -1;
        // A recycled bitmap is skipped so the upload never reads freed pixels.
        if (bitmap != null && !bitmap.isRecycled()) {
            setBitmap(bitmap);
        }
    }

    /**
     * The bitmap is uploaded on the GL thread at the next draw and kept for re-initialisation.
     */
    public void setBitmap(final Bitmap bitmap) {
        // null is ignored and any earlier bitmap is kept.
        if (bitmap == null) {
            return;
        }
        this.bitmap = bitmap;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Checked again on the GL thread, since the bitmap may be recycled between
                // queueing and drawing.
                if (bitmap.isRecycled()) {
                    return;
                }
                // The previous texture is deleted before the new upload, so repeated calls hold
                // only one texture.
                if (texture2 != -1) {
                    GLES20.glDeleteTextures(1, new int[]{texture2}, 0);
                }
                texture2 = loadTexture(bitmap);
            }
        });
    }

    /**
     * 设置滤镜强度级别
     */
    public abstract void setSLevel(int sLevel);

    @Override
    protected void onDrawArraysPre(FloatBuffer textureCoordinates) {
        if (attribTextureCoordinate2 >= 0) {
            GLES20.glEnableVertexAttribArray(attribTextureCoordinate2);
            // The same coordinates as the first input, so both textures line up pixel for pixel.
            textureCoordinates.position(0);
            GLES20.glVertexAttribPointer(attribTextureCoordinate2, 2, GLES20.GL_FLOAT, false, 0, textureCoordinates);
        }
        if (texture2 != -1) {
            // Unit 3 stays clear of unit 0, which onDraw uses for the main input.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2);
            GLES20.glUniform1i(uniformTexture2, 3);
        }
    }

    @Override
    protected void onDestroy() {
        if (texture2 != -1) {
            GLES20.glDeleteTextures(1, new int[]{texture2}, 0);
            texture2 = -1;
        }
    }

    /**
     * Uploads a bitmap as a clamped, linearly filtered 2D texture and returns its name.
     */
    static int loadTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Clamping keeps edge texels from wrapping around, and in ES 2.0 it lets sizes that are
        // not a power of two be sampled.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textures[0];
    }
}
