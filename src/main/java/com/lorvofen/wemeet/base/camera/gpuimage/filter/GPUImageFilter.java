/*
 * Wraps one OpenGL ES 2.0 shader program that draws an input texture onto a four-vertex strip,
 * unchanged by default. init and onInit compile the program and look up attribute and uniform
 * locations on the GL thread. Other threads change uniforms by queueing tasks with runOnDraw,
 * which onDraw runs after selecting the program. drawToFramebuffer performs the same draw into an
 * offscreen texture of the output size and reads the pixels back, keeping one framebuffer that is
 * rebuilt when the size changes. Subclasses extend onInit, onDrawArraysPre, getTextureTarget and
 * onDestroy.
 */
package com.lorvofen.wemeet.base.camera.gpuimage.filter;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * 基础滤镜：一个OpenGL ES 2.0着色器程序，原样绘制输入纹理
 */
public class GPUImageFilter {
    /**
     * Positions pass through unchanged and texture coordinates are forwarded as textureCoordinate.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    // 在GL线程绘制前执行的任务，uniform只能在GL线程设置
    private final LinkedList<Runnable> runOnDraw = new LinkedList<Runnable>();
    private final String vertexShader;
    private final String fragmentShader;
    /**
     * 0 before init, after destroy, or when compiling or linking failed.
     */
    private int program;
    protected int attribPosition;
    protected int uniformTexture;
    protected int attribTextureCoordinate;
    private int outputWidth;
    private int outputHeight;
    /**
     * Set only after onInit returns; onDraw draws nothing while it is false.
     */
    private boolean initialized;
    // 离屏绘制（录制、截图）用的帧缓冲及其颜色纹理
    private int[] frameBuffer;
    private int[] frameBufferTexture;
    /**
     * The size the framebuffer was made at, compared with the output size to decide whether to
     * rebuild it.
     */
    private int frameBufferWidth;
    private int frameBufferHeight;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Must run on the GL thread with a current context.
     */
    public final void init() {
        // Overrides call super.onInit first, so the base locations exist before a subclass looks
        // up its own.
        onInit();
        initialized = true;
    }

    public void onInit() {
        program = loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
    }

    public final void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(program);
        program = 0;
        onDestroy();
    }

    protected void onDestroy() {
    }

    public void onOutputSizeChanged(final int width, final int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Draws the texture over the current viewport; cube holds the vertex positions and
     * textureCoordinates the matching texture positions.
     */
    public void onDraw(int textureId, FloatBuffer cube, FloatBuffer textureCoordinates) {
        // The program is made current before the queued tasks run, so their glUniform calls set
        // this program's uniforms.
        GLES20.glUseProgram(program);
        runPendingOnDrawTasks();
        // Queued tasks are used up even before init, but nothing is drawn until then.
        if (!initialized) {
            return;
        }
        cube.position(0);
        // Two floats per vertex; the four vertices make a strip that covers the quad.
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cube);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureCoordinates.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoordinates);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        // A textureId of -1 skips binding and leaves whatever is already bound on unit 0.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(uniformTexture, 0);
        }
        // Subclass inputs are bound last, after the main texture is on unit 0.
        onDrawArraysPre(textureCoordinates);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        // Unbinding leaves none of this filter's textures bound for the next user.
        GLES20.glBindTexture(getTextureTarget(), 0);
    }

    /**
     * Draws offscreen at the output size and reads the result into pixels as RGBA rows, bottom
     * row first; the screen framebuffer is bound again afterwards.
     */
    public void drawToFramebuffer(int textureId, FloatBuffer cube, FloatBuffer textureCoordinates, ByteBuffer pixels) {
        // Built on first use and rebuilt when the output size changes, with the old objects
        // deleted first.
        if (frameBuffer == null || frameBufferWidth != outputWidth || frameBufferHeight != outputHeight) {
            destroyFramebuffers();
            frameBuffer = new int[1];
            frameBufferTexture = new int[1];
            frameBufferWidth = outputWidth;
            frameBufferHeight = outputHeight;
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            GLES20.glGenTextures(1, frameBufferTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture[0]);
            // Storage is allocated with no data; the draw fills it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outputWidth, outputHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTexture[0], 0);
            // Only the texture is unbound here; the framebuffer is bound again below for the draw.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        int[] viewport = new int[4];
        // The caller's viewport is saved so the on-screen drawing that follows is unaffected.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        onDraw(textureId, cube, textureCoordinates);
        pixels.position(0);
        // pixels must hold outputWidth*outputHeight*4 bytes: 720x1280 needs 3,686,400.
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // Framebuffer 0 is the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    public void destroyFramebuffers() {
        // Each array is nulled after deletion, so repeated calls and the next drawToFramebuffer
        // find nothing to free.
        if (frameBufferTexture != null) {
            GLES20.glDeleteTextures(1, frameBufferTexture, 0);
            frameBufferTexture = null;
        }
        if (frameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            frameBuffer = null;
        }
    }

    /**
     * The kind of texture the first input is: a plain 2D texture here.
     */
    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /**
     * Binds the extra inputs of subclasses before the draw call.
     */
    protected void onDrawArraysPre(FloatBuffer textureCoordinates) {
    }

    protected void runPendingOnDrawTasks() {
        while (true) {
            Runnable task;
            synchronized (runOnDraw) {
                // Only the poll holds the lock; each task runs outside it, so a task may queue
                // another, which then runs in the same pass.
                task = runOnDraw.poll();
            }
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getProgram() {
        return program;
    }

    /**
     * Queued rather than set at once, since uniforms can only be set on the GL thread and for the
     * current program.
     */
    protected void setInteger(final int location, final int intValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }

    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        int fragmentShader = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        // If either shader fails to compile, the result is 0 and no program is created.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Shaders are flagged for deletion once linked; the program keeps them until it is deleted
        // itself.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // A link failure is logged, the program is deleted and 0 is returned.
        if (linked[0] == 0) {
            Log.e("GPUImageFilter", "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The compile log is written out and the shader deleted, and 0 tells loadProgram it
        // failed.
        if (compiled[0] == 0) {
            Log.e("GPUImageFilter", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
