/*
 * Smooths and brightens an image on the GPU with an edge-aware blur. The vertex shader places
 * sample points above, below, left and right of each pixel, at a full step and at half a step. The
 * fragment shader averages those samples with weights that shrink as a sample's colour moves away
 * from the centre colour. The Java side caches the mode, the strength level and the radius scale,
 * looks up the uniform locations in onInit once the program is linked, and pushes each value
 * through its setter. setScale turns the scale into texture-space steps, and onOutputSizeChanged
 * calls it again whenever the frame size changes.
 */
package com.lorvofen.wemeet.base.camera.gpuimage.filter;

import android.opengl.GLES20;

/**
 * 磨皮及美白滤镜
 */

public class SkinSmoothFilter extends GPUFilter {

    // 是否固定相对大小
    private boolean scaleFixed = false;
    /**
     * 0 uses 4 axis-aligned taps at the full step. 1 also adds 4 taps at half the step and moves
     * weight to them, using 0.075 for the far taps and 0.1 for the near ones.
     */
    private int modSmooth;
    /**
     * Location of the fragment shader's modSmooth uniform; it holds Java's default 0 until onInit
     * assigns it.
     */
    private int modSmoothLocation;
    /**
     * Location of the sLevel uniform, assigned in onInit like the other locations.
     */
    private int sLevelLocation;
    // 模糊半径
    private float scale = 1.0f;
    /**
     * Horizontal offset of the full-step taps in texture coordinates (0..1 across the frame), not
     * in pixels; onInit treats 0 as "not computed yet".
     */
    private float xStep;
    /**
     * Vertical counterpart of xStep, derived from the output height instead of the width.
     */
    private float yStep;
    // 模糊强度
    private int sLevel = 6;
    /**
     * Both step uniforms are declared in the vertex shader, which builds the tap coordinates once
     * per vertex rather than once per pixel.
     */
    private int xStepLocation;
    /**
     * Location of mYStep, used together with xStepLocation by updateStepUniforms.
     */
    private int yStepLocation;

    /**
     * A neighbour whose red is 0.30 or below is replaced by the centre colour at full weight and
     * counted. If 2 or more such taps are counted in mode 0, or 4 or more in mode 1, the blur is
     * dropped for that pixel. Every result is lifted 8% toward white, which gives the brightening
     * effect. Example: a value of 0.5 becomes 0.92 * 0.5 + 0.08 = 0.54.
     */
    public SkinSmoothFilter(int modSmooth) {
        // Each bright tap gets weight = tapWeight * (1 - min(distance(centre, sample) * sLevel,
        // 1)), the centre keeps a fixed 0.3, and the result is sum / total weight, so the total is
        // never zero. Example with sLevel 6 in mode 0: a colour distance of 0.1 scales to 0.6,
        // giving 0.175 * 0.4 = 0.07, and any distance of 1/6 or more gives weight 0, which
        // preserves edges. Mode 0 still computes the half-step coordinates, but the fragment
        // shader never samples them. Alpha is always written as 1.0.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "const int smoothNum = 8;\n" +
                "uniform mediump float mXStep;\n" +
                "uniform mediump float mYStep;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 blurCoordinates[smoothNum];\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    float halfStep = 0.5;\n" +
                "    blurCoordinates[0] = inputTextureCoordinate.xy + vec2(0.0 ,- mYStep);\n" +
                "    blurCoordinates[1] = inputTextureCoordinate.xy + vec2(0.0 ,- halfStep*mYStep);\n" +
                "    blurCoordinates[2] = inputTextureCoordinate.xy + vec2(- mXStep, 0.0);\n" +
                "    blurCoordinates[3] = inputTextureCoordinate.xy + vec2(- halfStep*mXStep, 0.0);\n" +
                "    blurCoordinates[4] = inputTextureCoordinate.xy + vec2(mXStep , 0.0);\n" +
                "    blurCoordinates[5] = inputTextureCoordinate.xy + vec2(halfStep*mXStep , 0.0);\n" +
                "    blurCoordinates[6] = inputTextureCoordinate.xy + vec2(0.0 , mYStep);\n" +
                "    blurCoordinates[7] = inputTextureCoordinate.xy + vec2(0.0 , halfStep*mYStep);\n" +
                "}",
                "uniform sampler2D inputImageTexture;\n" +
                        "uniform sampler2D inputImageTexture2;\n" +
                        "const lowp int smoothNum = 8;\n" +
                        "varying highp vec2 blurCoordinates[smoothNum];varying highp vec2 textureCoordinate;\n" +
                        "uniform mediump int sLevel;\n" +
                        "uniform lowp int modSmooth;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "\n" +
                        "   mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "   mediump int count = 0; \n" +
                        "\tmediump float distanceNormalizationFactor = float(sLevel);\n" +
                        "   lowp float sThreshold = 0.30;\n" +
                        "   lowp float lowWeight = 0.175;\n" +
                        "   lowp float highWeight = 0.0;\n" +
                        "   if(modSmooth == 1){\n" +
                        "       lowWeight = 0.075;\n" +
                        "       highWeight = 0.1;\n" +
                        "   }" +
                        "   lowp vec4 centralColor;\n" +
                        "   lowp float gaussianWeightTotal;\n" +
                        "   lowp vec4 sum;\n" +
                        "   lowp vec4 sampleColor;\n" +
                        "   lowp float distanceFromCentralColor;\n" +
                        "   lowp float gaussianWeight;\n" +
                        "   centralColor = base;\n" +
                        "   gaussianWeightTotal = 0.3;\n" +
                        "   sum = centralColor * 0.3;\n" +
                        "   sampleColor = texture2D(inputImageTexture, blurCoordinates[0]);\n" +
                        "   if(sampleColor.r > sThreshold){" +
                        "       distanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);\n" +
                        "       gaussianWeight = lowWeight * (1.0 - distanceFromCentralColor);\n" +
                        "       gaussianWeightTotal += gaussianWeight;\n" +
                        "       sum += sampleColor * gaussianWeight;\n" +
                        "   }else{\n" +
                        "       count += 1; \n" +
                        "       gaussianWeightTotal += lowWeight;\n" +
                        "       sum += centralColor * lowWeight;\n" +
                        "   }\n" +
                        "   if(modSmooth == 1){" +
                        "       sampleColor = texture2D(inputImageTexture, blurCoordinates[1]);\n" +
                        "       if(sampleColor.r > sThreshold){" +
                        "           distanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);\n" +
                        "           gaussianWeight = highWeight * (1.0 - distanceFromCentralColor);\n" +
                        "           gaussianWeightTotal += gaussianWeight;\n" +
                        "           sum += sampleColor * gaussianWeight;\n" +
                        "       }else{\n" +
                        "           count += 1; \n" +
                        "           gaussianWeightTotal += highWeight;\n" +
                        "           sum += centralColor * highWeight;\n" +
                        "       }\n" +
                        "   }\n" +
                        "   sampleColor = texture2D(inputImageTexture, blurCoordinates[2]);\n" +
                        "   if(sampleColor.r > sThreshold){" +
                        "       distanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);\n" +
                        "       gaussianWeight = lowWeight * (1.0 - distanceFromCentralColor);\n" +
                        "       gaussianWeightTotal += gaussianWeight;\n" +
                        "       sum += sampleColor * gaussianWeight;\n" +
                        "   }else{\n" +
                        "       count += 1; \n" +
                        "       gaussianWeightTotal += lowWeight;\n" +
                        "       sum += centralColor * lowWeight;\n" +
                        "   }\n" +
                        "   if(modSmooth == 1){" +
                        "       sampleColor = texture2D(inputImageTexture, blurCoordinates[3]);\n" +
                        "       if(sampleColor.r > sThreshold){" +
                        "           distanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);\n" +
                        "           gaussianWeight = highWeight * (1.0 - distanceFromCentralColor);\n" +
                        "           gaussianWeightTotal += gaussianWeight;\n" +
                        "           sum += sampleColor * gaussianWeight;\n" +
                        "       }else{\n" +
                        "           count += 1; \n" +
                        "           gaussianWeightTotal += highWeight;\n" +
                        "           sum += centralColor * highWeight;\n" +
                        "       }\n" +
                        "   }\n" +
                        "   sampleColor = texture2D(inputImageTexture, blurCoordinates[4]);\n" +
                        "   if(sampleColor.r > sThreshold){" +
                        "       distanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);\n" +
                        "       gaussianWeight = lowWeight * (1.0 - distanceFromCentralColor);\n" +
                        "       gaussianWeightTotal += gaussianWeight;\n" +
                        "       sum += sampleColor * gaussianWeight;\n" +
                        "   }else{\n" +
                        "       count += 1; \n" +
                        "       gaussianWeightTotal += lowWeight;\n" +
                        "       sum += centralColor * lowWeight;\n" +
                        "   }\n" +
                        "   if(modSmooth == 1){" +
                        "       sampleColor = texture2D(inputImageTexture, blurCoordinates[5]);\n" +
                        "       if(sampleColor.r > sThreshold){" +
                        "           distanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);\n" +
                        "           gaussianWeight = highWeight * (1.0 - distanceFromCentralColor);\n" +
                        "           gaussianWeightTotal += gaussianWeight;\n" +
                        "           sum += sampleColor * gaussianWeight;\n" +
                        "       }else{\n" +
                        "           count += 1; \n" +
                        "           gaussianWeightTotal += highWeight;\n" +
                        "           sum += centralColor * highWeight;\n" +
                        "       }\n" +
                        "   }\n" +
                        "   sampleColor = texture2D(inputImageTexture, blurCoordinates[6]);\n" +
                        "   if(sampleColor.r > sThreshold){" +
                        "       distanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);\n" +
                        "       gaussianWeight = lowWeight * (1.0 - distanceFromCentralColor);\n" +
                        "       gaussianWeightTotal += gaussianWeight;\n" +
                        "       sum += sampleColor * gaussianWeight;\n" +
                        "   }else{\n" +
                        "       count += 1; \n" +
                        "       gaussianWeightTotal += lowWeight;\n" +
                        "       sum += centralColor * lowWeight;\n" +
                        "   }\n" +
                        "   if(modSmooth == 1){" +
                        "       sampleColor = texture2D(inputImageTexture, blurCoordinates[7]);\n" +
                        "       if(sampleColor.r > sThreshold){" +
                        "           distanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);\n" +
                        "           gaussianWeight = highWeight * (1.0 - distanceFromCentralColor);\n" +
                        "           gaussianWeightTotal += gaussianWeight;\n" +
                        "           sum += sampleColor * gaussianWeight;\n" +
                        "       }else{\n" +
                        "           count += 1; \n" +
                        "           gaussianWeightTotal += highWeight;\n" +
                        "           sum += centralColor * highWeight;\n" +
                        "       }\n" +
                        "   }\n" +
                        "   if(modSmooth == 0){\n" +
                        "       if(count < 2){" +
                        "           base = sum / gaussianWeightTotal;\n" +
                        "       }\n" +
                        "       base = 0.92*base + 0.08*vec4(1.0);\n" +
                        "   }\n" +
                        "   if(modSmooth == 1){\n" +
                        "       if(count < 4){\n" +
                        "           base = sum / gaussianWeightTotal;\n" +
                        "       }\n" +
                        "       base = 0.92*base + 0.08*vec4(1.0);\n" +
                        "   }\n" +
                        "   mediump float curR = min(max(base.r, 0.0), 1.0);\n" +
                        "   mediump float curG = min(max(base.g, 0.0), 1.0);\n" +
                        "   mediump float curB = min(max(base.b, 0.0), 1.0);\n" +
                        "   gl_FragColor = vec4(curR, curG, curB, 1.0);\n" +
                        "}\n");
        // Only stored here; the uniform is written in onInit once the program exists.
        this.modSmooth = modSmooth;
    }

    /**
     * Selects mode 0, the four-tap variant.
     */
    public SkinSmoothFilter() {
        this(0);
    }

    /**
     * The location lookups must follow super.onInit. xStep stays 0 until setScale has run with an
     * output size, and in that case the step uniforms are left for onOutputSizeChanged to set.
     */
    @Override
    public void onInit() {
        super.onInit();
        // Each name must match a uniform in the shaders exactly; GL returns -1 for a name that is
        // absent or was optimised away.
        modSmoothLocation = GLES20.glGetUniformLocation(getProgram(), "modSmooth");
        sLevelLocation = GLES20.glGetUniformLocation(getProgram(), "sLevel");
        // mXStep and mYStep live in the vertex shader, yet they are looked up through the same
        // program handle as the fragment uniforms.
        xStepLocation = GLES20.glGetUniformLocation(getProgram(), "mXStep");
        yStepLocation = GLES20.glGetUniformLocation(getProgram(), "mYStep");

        // Pushes the values the constructor and any earlier setter calls cached, because those
        // calls ran before the locations were known.
        setModSmooth(modSmooth);
        setSLevel(sLevel);
        // A non-zero xStep means setScale already computed the steps against a known output size,
        // so those steps can be sent now.
        if (xStep != 0 ) {
            updateStepUniforms();
        }
    }

    /**
     * Recomputes the pixel steps for the new size so the blur radius stays a fixed number of
     * pixels. scaleFixed is always false here, so this recompute always happens.
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Runs before setScale, which reads getOutputWidth and getOutputHeight to build the new
        // steps.
        super.onOutputSizeChanged(width, height);
        if (!scaleFixed) {
            // Reapplies the cached scale. Example: scale 1.0 on a 720 by 1280 frame gives steps of
            // 16/720 ≈ 0.0222 and 16/1280 = 0.0125.
            setScale(scale);
        }
    }

    /**
     * Can be changed between frames without rebuilding the program, because the shader branches on
     * the uniform. A value other than 0 or 1 runs neither final block, so the pixel comes out as
     * the clamped centre colour with no blur and no brightening.
     */
    public void setModSmooth(int modSmooth) {
        // Cached so onInit can send it again after the program is linked.
        this.modSmooth = modSmooth;
        setInteger(modSmoothLocation, this.modSmooth);
    }

    /**
     * 设置模糊强度级别
     */
    @Override
    public void setSLevel(int sLevel) {
        // Scales the colour distance before it is capped at 1, so a higher level zeroes weights
        // sooner and blurs less across edges. At 0, every bright tap keeps its full weight
        // whatever its colour.
        this.sLevel = sLevel;
        // The shader reads it as an int and converts it to float for the distance factor.
        setInteger(sLevelLocation, this.sLevel);
    }

    /**
     * 设置模糊半径
     */
    public void setScale(float scale) {
        // Kept so onOutputSizeChanged can rebuild the steps from it when the frame size changes.
        this.scale = scale;
        // The radius is 16 pixels times scale, expressed as a fraction of the width. Example:
        // scale 0.5 on a 1080 pixel width gives 8/1080 ≈ 0.0074, and the half-step taps then sit 4
        // pixels away. The division is in float, so a width of 0 yields an infinite step rather
        // than an exception.
        xStep = scale * 16.0f / getOutputWidth();
        // Uses the height, so the vertical radius matches the horizontal one in pixels even when
        // the frame is not square.
        yStep = scale * 16.0f / getOutputHeight();
        // Sends both steps right away; if the program is not linked yet, onInit sends them again
        // later.
        updateStepUniforms();
    }

    /**
     * Sends the values cached by setScale to the GPU. This is also called from onInit, so a size
     * set before the program linked still takes effect.
     */
    private void updateStepUniforms() {
        // The value is in texture units, matching how the vertex shader adds it directly to
        // inputTextureCoordinate.
        setFloat(xStepLocation, this.xStep);
        // Both steps are always sent together, so the horizontal and vertical tap offsets never
        // get out of step.
        setFloat(yStepLocation, this.yStep);
    }
}
