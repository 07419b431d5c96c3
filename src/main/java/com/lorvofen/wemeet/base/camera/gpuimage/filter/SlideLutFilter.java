/*
 * Renders each camera frame through one of eight colour lookup tables packed into a second
 * texture, optionally splitting the frame at a vertical line so one side uses the current table
 * and the other side a neighbouring one, and optionally overlaying a third texture of drawn
 * strokes. Four integers (table index, slide direction, slide position, overlay mode) are kept in
 * fields and mirrored into shader uniforms. The constructors store them, onInit looks up the
 * uniform locations and pushes the stored values, and the setters update both the field and the
 * uniform afterwards.
 */
package com.lorvofen.wemeet.base.camera.gpuimage.filter;

import android.opengl.GLES20;

/**
 * 查找表滤镜，支持左右滑动切换滤镜及涂鸦叠加
 */

public class SlideLutFilter extends TextureFilter {

    /**
     * Each value field is paired with the uniform location that onInit fills in. The fields keep
     * the last value set, so onInit can reapply values given before the program existed.
     */
    private int filterNum;
    private int filterNumLocation;
    private int slideLR;
    private int slideLRLocation;
    private int slideLevel;
    private int slideLevelLocation;
    private int scrawl;
    private int scrawlLocation;

    /**
     * Starts on table 0 with no split (slide direction 0, slide position 0), so only the overlay
     * mode is chosen here.
     */
    public SlideLutFilter(int scrawl) {
        this(0,0,0,scrawl);
    }

    public SlideLutFilter(int filterNum, int slideLR, int slideLevel, int scrawl) {
        // The fragment shader reads the camera image as an external OES texture, the tables from
        // inputImageTexture2 and the strokes from inputImageTexture3, all at the same coordinate.
        // processFunction uses blue times 63 to pick tiles: blue 0.5 gives 31.5, so floor 31 is
        // row 3, column 7 and ceil 32 is row 4, column 0. Each tile steps 1/32 across and 1/16
        // down, so a table spans 0.25 by 0.5 and the texture holds a 4 by 2 grid of tables. Red
        // and green choose the spot inside a tile. The two samples are blended by the fraction of
        // blue, then mixed with the source by level.
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "attribute vec4 inputTextureCoordinate2;\n" +
                        "attribute vec4 inputTextureCoordinate3;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        "varying vec2 textureCoordinate2;\n" +
                        "varying vec2 textureCoordinate3;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                        "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
                        "}",
                "#extension GL_OES_EGL_image_external : require\n" +
                        " varying highp vec2 textureCoordinate;\n" +
                        " varying highp vec2 textureCoordinate2;\n" +
                        " varying highp vec2 textureCoordinate3;\n" +
                        " \n" +
                        " uniform samplerExternalOES inputImageTexture;\n" +
                        " uniform sampler2D inputImageTexture2;\n" +
                        " uniform sampler2D inputImageTexture3;\n" +
                        " uniform lowp int filterNum;\n" +
                        " uniform lowp int slideLR;\n" +
                        " uniform lowp int slideLevel;\n" +
                        " uniform lowp int scrawl;\n" +
                        " \n" +
                        " lowp vec4 processFunction(highp vec4 base,highp vec2 offset,highp float level)\n" +
                        " {\n" +
                        "     highp float colorB = base.b * 63.0;\n" +
                        "     \n" +
                        "     highp vec2 position1;\n" +
                        "     position1.y = floor(floor(colorB) / 8.0);\n" +
                        "     position1.x = floor(colorB) - (position1.y * 8.0);\n" +
                        "     \n" +
                        "     highp vec2 position2;\n" +
                        "     position2.y = floor(ceil(colorB) / 8.0);\n" +
                        "     position2.x = ceil(colorB) - (position2.y * 8.0);\n" +
                        "     \n" +
                        "     position1.x = position1.x * 0.03125 + 0.03076171875 * base.r + 0.000244140625;\n" +
                        "     position1.x = clamp(position1.x, 0.0, 1.0);\n" +
                        "     position1.y = position1.y * 0.0625 + 0.0615234375 * base.g + 0.00048828125;\n" +
                        "     position1.y = clamp(position1.y, 0.0, 1.0);\n" +
                        "     \n" +
                        "     position2.x = position2.x * 0.03125 + 0.03076171875 * base.r + 0.000244140625;\n" +
                        "     position2.x = clamp(position2.x, 0.0, 1.0);\n" +
                        "     position2.y = position2.y * 0.0625 + 0.0615234375 * base.g + 0.00048828125;\n" +
                        "     position2.y = clamp(position2.y, 0.0, 1.0);\n" +
                        "     \n" +
                        "     lowp vec4 newColor1 = texture2D(inputImageTexture2, position1+offset);\n" +
                        "     lowp vec4 newColor2 = texture2D(inputImageTexture2, position2+offset);\n" +
                        "     \n" +
                        "     lowp vec4 newColor = mix(newColor1, newColor2, fract(colorB));\n" +
                        "     return mix(base, vec4(newColor.rgb, base.w), level);\n" +
                        " }\n" +
                        " void main()\n" +
                        " {\n" +
                        "     highp float slide =float(slideLevel)/255.0;\n" +
                        "     highp vec2 XYStartMid = vec2(0.0,0.0);\n" +
                        "     highp vec2 XYStartLeft = vec2(0.0,0.0);\n" +
                        "     highp vec2 XYStartRight = vec2(0.0,0.0);\n" +
                        "     highp float midLevel = 0.0;\n" +
                        "     highp float leftLevel = 0.0;\n" +
                        "     highp float rightLevel = 0.0;\n" +
                        "     highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "     textureColor.r = clamp(textureColor.r, 0.0, 1.0);\n" +
                        "      textureColor.g = clamp(textureColor.g, 0.0, 1.0);\n" +
                        "      textureColor.b = clamp(textureColor.b, 0.0, 1.0);\n" +
                        "      lowp vec4 outColor = textureColor;\n" +
                        "     if(scrawl == 2){\n" +
                        "         highp vec4 scrawlColor = texture2D(inputImageTexture3, textureCoordinate);\n" +
                        "         if(scrawlColor.a == 1.0){\n" +
                        "             textureColor = scrawlColor;\n" +
                        "         }\n" +
                        "     }\n" +
                        "     if(filterNum == 0){\n" +
                        "         XYStartMid = vec2(0.0,0.0);\n" +
                        "         midLevel = 1.0;\n" +
                        "         XYStartLeft = vec2(0.75,0.5);\n" +
                        "         leftLevel = 1.0;\n" +
                        "         XYStartRight = vec2(0.25,0.0);\n" +
                        "         rightLevel = 1.0;\n" +
                        "     }\n" +
                        "     if(filterNum == 1){\n" +
                        "         XYStartMid = vec2(0.25,0.0);\n" +
                        "         midLevel = 1.0;\n" +
                        "         XYStartLeft = vec2(0.0,0.0);\n" +
                        "         leftLevel = 1.0;\n" +
                        "         XYStartRight = vec2(0.5,0.0);\n" +
                        "         rightLevel = 0.8;\n" +
                        "     }\n" +
                        "     if(filterNum == 2){\n" +
                        "         XYStartMid = vec2(0.5,0.0);\n" +
                        "         midLevel = 0.8;\n" +
                        "         XYStartLeft = vec2(0.25,0.0);\n" +
                        "         leftLevel = 1.0;\n" +
                        "         XYStartRight = vec2(0.75,0.0);\n" +
                        "         rightLevel = 1.0;\n" +
                        "     }\n" +
                        "     if(filterNum == 3){\n" +
                        "         XYStartMid = vec2(0.75,0.0);\n" +
                        "         midLevel = 1.0;\n" +
                        "         XYStartLeft = vec2(0.5,0.0);\n" +
                        "         leftLevel = 0.8;\n" +
                        "         XYStartRight = vec2(0.0,0.5);\n" +
                        "         rightLevel = 0.6;\n" +
                        "     }\n" +
                        "     if(filterNum == 4){\n" +
                        "         XYStartMid = vec2(0.0,0.5);" +
                        "         midLevel = 0.6;\n" +
                        "         XYStartLeft = vec2(0.75,0.0);\n" +
                        "         leftLevel = 1.0;\n" +
                        "         XYStartRight = vec2(0.25,0.5);\n" +
                        "         rightLevel = 0.5;\n" +
                        "     }\n" +
                        "     if(filterNum == 5){\n" +
                        "         XYStartMid = vec2(0.25,0.5);\n" +
                        "         midLevel = 0.5;\n" +
                        "         XYStartLeft = vec2(0.0,0.5);\n" +
                        "         leftLevel = 0.6;\n" +
                        "         XYStartRight = vec2(0.5,0.5);\n" +
                        "         rightLevel = 0.8;\n" +
                        "     }\n" +
                        "     if(filterNum == 6){\n" +
                        "         XYStartMid = vec2(0.5,0.5);\n" +
                        "         midLevel = 0.8;\n" +
                        "         XYStartLeft = vec2(0.25,0.5);\n" +
                        "         leftLevel = 0.5;\n" +
                        "         XYStartRight = vec2(0.75,0.5);\n" +
                        "         rightLevel = 1.0;\n" +
                        "     }\n" +
                        "     if(filterNum == 7){\n" +
                        "         XYStartMid = vec2(0.75,0.5);\n" +
                        "         midLevel = 1.0;\n" +
                        "         XYStartLeft = vec2(0.5,0.5);\n" +
                        "         leftLevel = 0.8;\n" +
                        "         XYStartRight = vec2(0.0,0.0);\n" +
                        "         rightLevel = 1.0;\n" +
                        "     }\n" +
                        "     if(slideLR == 0){\n" +
                        "         outColor = processFunction(textureColor, XYStartMid, midLevel);\n" +
                        "     }\n" +
                        "     if(slideLR == 1){\n" +
                        "         if(textureCoordinate.x < slide){\n" +
                        "             outColor = processFunction(textureColor, XYStartMid, midLevel);\n" +
                        "         }else{\n" +
                        "             outColor = processFunction(textureColor, XYStartRight, rightLevel);\n" +
                        "         }\n" +
                        "     }\n" +
                        "     if(slideLR == 2){\n" +
                        "         if(textureCoordinate.x > slide){\n" +
                        "             outColor = processFunction(textureColor, XYStartMid, midLevel);\n" +
                        "         }else{\n" +
                        "             outColor = processFunction(textureColor, XYStartLeft, leftLevel);\n" +
                        "         }\n" +
                        "     }\n" +
                        "     if(scrawl == 1){\n" +
                        "         highp vec4 scrawlColor = texture2D(inputImageTexture3, textureCoordinate);\n" +
                        "         if(scrawlColor.a == 1.0){\n" +
                        "             outColor = scrawlColor;\n" +
                        "         }\n" +
                        "     }\n" +
                        "     outColor.r = clamp(outColor.r, 0.0, 1.0);\n" +
                        "      outColor.g = clamp(outColor.g, 0.0, 1.0);\n" +
                        "      outColor.b = clamp(outColor.b, 0.0, 1.0);\n" +
                        "      gl_FragColor = vec4(outColor.rgb, 1.0);\n" +
                        " }");
        // These are plain stores with no GL calls. They take effect on the GPU only when onInit
        // runs.
        this.filterNum =  filterNum;
        this.slideLR = slideLR;
        this.slideLevel = slideLevel;
        this.scrawl = scrawl;
    }

    /**
     * Because location lookup needs the program, this must run after super.onInit; any setter
     * called before then has only its field value carried over by the calls below.
     */
    @Override
    public void onInit() {
        super.onInit();
        // The names must match the uniform declarations in the fragment source exactly, or the
        // lookup finds nothing.
        filterNumLocation = GLES20.glGetUniformLocation(getProgram(), "filterNum");
        slideLRLocation = GLES20.glGetUniformLocation(getProgram(), "slideLR");
        slideLevelLocation = GLES20.glGetUniformLocation(getProgram(), "slideLevel");
        scrawlLocation = GLES20.glGetUniformLocation(getProgram(), "scrawl");

        // Replays the constructor or pre-init values so the first draw uses them rather than the
        // shader's default of zero in every uniform.
        setFilterNum(filterNum);
        setSlideLR(slideLR);
        setSlideLevel(slideLevel);
        setScrawl(scrawl);
    }

    /**
     * Values 0 to 7 select a table: table n sits at x offset (n mod 4) times 0.25 and y offset (n
     * / 4) times 0.5. Its left neighbour is n minus 1 and its right neighbour is n plus 1,
     * wrapping, so 0 and 7 are adjacent. Tables carry fixed strengths: 2 and 6 use 0.8, 4 uses
     * 0.6, 5 uses 0.5, and the rest use 1.0. Any other value leaves every offset at zero and every
     * strength at zero, so the image passes through unfiltered.
     */
    public void setFilterNum(int filterNum) {
        this.filterNum = filterNum;
        setInteger(filterNumLocation, this.filterNum);
    }

    /**
     * Returns the last stored value, which may not yet be on the GPU if onInit has not run.
     */
    public int getSlideLevel() {
        return slideLevel;
    }

    /**
     * 0 applies the current table to the whole frame. 1 keeps the current table left of the split
     * and uses the right neighbour beyond it. 2 keeps the current table right of the split and
     * uses the left neighbour before it. With any other value no table is applied, and the overlay
     * in mode 2 is also lost, because the output colour was taken before the stroke pixels were
     * substituted.
     */
    public void setSlideLR(int slideLR) {
        this.slideLR = slideLR;
        setInteger(slideLRLocation, this.slideLR);
    }

    /**
     * Divided by 255 in the shader to get the split's x position in texture coordinates: 128 gives
     * about 0.502, so roughly the left half versus the right half. Values outside 0 to 255 push
     * the split off one edge, so a single table covers the frame.
     */
    public void setSlideLevel(int slideLevel) {
        this.slideLevel = slideLevel;
        setInteger(slideLevelLocation, this.slideLevel);
    }

    /**
     * Only stroke pixels whose alpha is exactly 1.0 are drawn. Mode 2 substitutes them before the
     * lookup, so strokes are tinted with the table. Mode 1 pastes them after, so strokes keep
     * their own colour. Other values show no strokes. In both modes the output alpha is forced to
     * 1.
     */
    public void setScrawl(int scrawl) {
        this.scrawl = scrawl;
        setInteger(scrawlLocation, this.scrawl);
    }
}
