/*
 * Lets the user decorate a picture with freehand strokes, emoji image stickers and text stickers,
 * and reports horizontal swipes and page flips to a listener. The caller sets a source bitmap and
 * calls loadBackground; after the first layout, cacheBackground copies the shown image into a
 * drawable base layer plus an untouched backup. Touches on the content image go to the gesture
 * detector first, then to handleTouch for sticker drag, pinch and rotate or for swipes, or to
 * handleDrawTouch once drawing mode is on. Strokes are drawn into the base layer and kept in an
 * undo stack, so undo restores the backup and replays the rest. Stickers are kept as
 * view-plus-bounding-rect entries that hit tests, deletion and capture all read.
 */
package com.lorvofen.wemeet.base.scrawl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.scrawl.stroke.PathStroke;
import com.lorvofen.wemeet.base.scrawl.stroke.PointStroke;
import com.lorvofen.wemeet.base.scrawl.stroke.Stroke;
import com.lorvofen.wemeet.base.scrawl.emoji.DrawHelper;
import com.lorvofen.wemeet.base.scrawl.scale.FloatRect;
import com.lorvofen.wemeet.base.scrawl.scale.ImageState;
import com.lorvofen.wemeet.base.scrawl.views.FaceSelectorDialog;
import com.lorvofen.wemeet.base.scrawl.views.MoveEditText;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.utils.DisplayUtil;
import com.lorvofen.wemeet.utils.RecycleUtils;
import com.lorvofen.wemeet.widget.RecycleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own gesture listener so flings can change the page and onDown can run the sticker
 * hit test, and as the face picker's callback so a chosen emoji becomes a sticker.
 */
public class ScrawlView extends RelativeLayout implements GestureDetector.OnGestureListener, FaceSelectorDialog.FaceSelectedListener {

    private Context context;
    private View rootView;
    private RelativeLayout contentRoot;
    private ImageView contentImage;
    private Drawable backgroundDrawable;
    private ImageView tempImage;
    private ImageView undoBtn;

    private ImageView faceBtn;
    private ImageView textBtn;

    /**
     * True while the drawing controls are shown; only setScrawlBtnStatus changes it, and once
     * enterDrawMode has installed its touch listener this flag decides whether touches draw or
     * move stickers.
     */
    private boolean inScrawlMode = false;

    /**
     * Set by any move during a stroke; on finger up it decides between keeping the path stroke and
     * drawing a single point stroke instead.
     */
    private boolean hasDrawn = false;
    private ImageView returnBtn;
    private ImageView scrawlBtn;
    private ImageView scrawlReturnBtn;

    /**
     * Picture shown under the drawing; when it is null, cacheBackground makes a blank base layer
     * the size of the display instead.
     */
    private Bitmap sourceBitmap;

    /**
     * May be null; every call through it is guarded by a null check.
     */
    protected ScrawlListener listener;

    public void setListener(ScrawlListener listener) {
        this.listener = listener;
    }

    /**
     * Gets each touch before the sticker and swipe logic; when it reports the event as handled,
     * handleTouch skips its own switch for that event.
     */
    private GestureDetector gestureDetector;

    /**
     * 绘图相关成员
     */
    private Paint drawPaint;
    // 绘制
    private Canvas drawCanvas;
    // 绘制层基底
    private Bitmap baseBitmap;
    // 可撤销的绘图操作
    private Stroke currentStroke;

    /**
     * Placed stickers in the order they were added; hit testing and removal walk it from the end,
     * so the newest matching sticker wins. Each entry's rect is an axis-aligned bounding box in
     * content coordinates that handleTouch keeps updated.
     */
    private ArrayList<ImageState> stickers;

    /**
     * 文本贴纸编辑框
     */
    private MoveEditText editText;

    private LinearLayout paintColorMenu;
    private ImageView redColorBtn;
    private ImageView skyBlueColorBtn;
    private ImageView greenColorBtn;
    private ImageView yellowColorBtn;

    /**
     * Face picker dialog
     */
    private FaceSelectorDialog pickerDialog;

    /**
     * 文本编辑相关成员
     */
    private boolean canAddText = true;
    private boolean textCentered = false;
    /**
     * Refreshed after every edit of the text box; drawTextBitmap sizes the text bitmap to
     * lineCount + 1 rows.
     */
    private int lineCount;

    /**
     * Stroke coordinates
     */
    private float lastX = 0.0F;
    /**
     * Last touch position in drawing mode; a tap without movement draws its point stroke here.
     */
    private float lastY = 0.0F;
    private float curX = 0.0F;
    private float curY = 0.0F;

    /**
     * True while a fitted sticker is being moved, with the face button showing the delete icon;
     * finger up uses it to try removal and then clears it.
     */
    boolean deleting = false;
    /**
     * Copy of the base layer taken before any stroke; restoreBase paints it back so undo can
     * replay strokes from a clean layer.
     */
    private Bitmap backupBitmap;

    /**
     * 目前的可撤销栈
     */
    private List<Stroke> undoStack = new ArrayList<Stroke>();
    /**
     * Replayed by undo before the undo stack's strokes; resetAll clears it.
     */
    private List<Stroke> redoStack = new ArrayList<Stroke>();


    /**
     * 绘制颜色相关参数
     */
    private final int defaultColor = 0xFFFF0000;
    private final float defaultStrokeWidth = 10.0F;
    private int paintColor = defaultColor;
    private float strokeWidth = defaultStrokeWidth;

    /**
     * Touch event params
     */
    private Matrix touchMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    /**
     * 0 means no sticker gesture, 1 a one-finger drag, 2 a two-finger scale and rotate; a second
     * finger lifting sets it back to 0.
     */
    int touchMode = 0;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();

    /**
     * Ratio from the latest pinch; on finger up it selects which removal test runs. Nothing resets
     * it between gestures, so a plain drag uses the ratio left by the last pinch.
     */
    private float scaleFactor;

    /**
     * Finger spacing when the second finger went down; move events divide the new spacing by it,
     * and the default of 1 keeps that division defined before any pinch.
     */
    float startDistance = 1f;
    float startAngle = 0f;

    /**
     * Index into stickers of the sticker under the finger, or -1 when the touch is not on a
     * sticker.
     */
    int selectedIndex = -1;

    /**
     * Display size in pixels, filled when a sticker is added; handleTouch uses it to refuse moves
     * that push a sticker more than its own size past the screen.
     */
    int viewHeight = 0;
    int viewWidth = 0;
    /**
     * Size of the most recently added sticker bitmap; the near and far removal tests apply it to
     * every sticker.
     */
    int bitmapWidth = 0;
    int bitmapHeight = 0;

    private long touchDownTime;
    private long touchUpTime;
    /**
     * Display width split into 255 steps with integer division, e.g. 1080 px gives 4 px per step;
     * swipe progress and the page-change distance count in these steps.
     */
    private int unitWidth = 0;
    private float downX = 0.0F;
    private float upX = 0.0F;

    /**
     * Current page, kept in 0..7 by wrapping in both directions.
     */
    private int pageIndex = 0;

    /**
     * Callbacks for the host; onSlide gets direction 2 for a rightward drag and 1 for a leftward
     * one.
     */
    public interface ScrawlListener {
        void onTouchStart();
        void onIndexChanged(int pageIndex);
        void onSlide(int progress, int direction);
        void onFlip(boolean isFlipRight, int pageIndex);
        void onClose();
    }

    /**
     * Each constructor only hands off to initView, so the layout is built the same way whichever
     * one the framework uses.
     */
    public ScrawlView(Context context) {
        super(context);
        initView(context);
    }

    public ScrawlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ScrawlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * 初始化视图
     */
    public void initView(Context context) {
        this.context = context;
        // Inflated without a parent, so the XML root's layout parameters are not applied and
        // addView gives it default ones.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.scrawl_view, null);
        contentRoot = (RelativeLayout) rootView.findViewById(R.id.rl_content_root);
        contentImage = (RecycleImageView) rootView.findViewById(R.id.rl_content_root_img);
        editText = (MoveEditText) rootView.findViewById(R.id.pic_edit);
        stickers = new ArrayList<ImageState>();

        pickerDialog = new FaceSelectorDialog(this.context);

        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        unitWidth = display.getWidth() / 255;

        gestureDetector = new GestureDetector(this);

        // 绑定布局的各个组件事件
        bindViews();
        bindListeners();
        addView(rootView);
    }


    /**
     * Hides the entry points for stickers, text and drawing and disables the content image; the
     * return button stays usable.
     */
    public void hideControls() {
        faceBtn.setVisibility(View.GONE);
        scrawlBtn.setVisibility(View.GONE);
        tempImage.setVisibility(View.GONE);
        textBtn.setVisibility(View.GONE);
        contentImage.setEnabled(false);
    }

    /**
     * 设置资源图片
     */
    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    /**
     * Shows the source image, then waits for the next layout pass so the drawing cache holds the
     * image at its laid-out size before cacheBackground copies it. The listener removes itself, so
     * one call caches at most once, and cacheBackground also returns early if a base layer already
     * exists.
     */
    public void loadBackground() {
        // Kept only so releaseBackground and recycleAll can drop it.
        backgroundDrawable = new BitmapDrawable(sourceBitmap);
        contentImage.setImageBitmap(sourceBitmap);
        contentImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cacheBackground();
                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // older name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // 不推荐使用，保证向下兼容性
                    contentImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    contentImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * All lookups go through the inflated rootView, as this view's own hierarchy holds nothing
     * else yet.
     */
    private void bindViews() {
        returnBtn = (ImageView) rootView.findViewById(R.id.img_return);
        scrawlBtn = (ImageView) rootView.findViewById(R.id.img_scrawl);
        tempImage = (ImageView) rootView.findViewById(R.id.img_scrawl_temp);
        faceBtn = (ImageView) rootView.findViewById(R.id.img_face);
        scrawlReturnBtn = (ImageView) rootView.findViewById(R.id.img_scrawl_return);
        textBtn = (ImageView) rootView.findViewById(R.id.img_text);
        undoBtn = (ImageView) rootView.findViewById(R.id.img_ctrlz);

        /**
         * 颜色相关组件
         */
        redColorBtn = (ImageView) rootView.findViewById(R.id.paint_color_red);
        skyBlueColorBtn = (ImageView) rootView.findViewById(R.id.paint_color_skyblue);
        greenColorBtn = (ImageView) rootView.findViewById(R.id.paint_color_green);
        yellowColorBtn = (ImageView) rootView.findViewById(R.id.paint_color_yellow);

        paintColorMenu = (LinearLayout) rootView.findViewById(R.id.paintColorMenu);
    }

    /**
     * 绑定组件事件处理
     */
    private void bindListeners() {
        returnBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Background is released before the host is told, so the host can close without
                // the drawable still being referenced.
                releaseBackground();

                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        // Entry into drawing: stops the text box from moving and drops the keyboard so finger
        // strokes are not taken by the editor; startDrawing ignores the tap while the undo button
        // is visible.
        tempImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText != null && editText.getVisibility() == View.VISIBLE)
                    editText.setMove(false); // 禁止EditText贴纸模式移动

                hideKeyboard(contentRoot);
                contentImage.requestFocus();

                startDrawing();
            }
        });

        faceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });

        undoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });

        // Leaves drawing mode, makes the text box movable again and hides the keyboard.
        scrawlReturnBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setMove(true); // 恢复EditText贴纸移动模式
                setScrawlBtnStatus(View.GONE);

                hideKeyboard(contentImage);
                contentImage.requestFocus();
            }
        });

        // Each colour button passes a resource colour; setPaintColor compares against the same
        // resources to pick the indicator background.
        redColorBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPaintColor(getResources().getColor(R.color.red));
            }
        });

        skyBlueColorBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPaintColor(getResources().getColor(R.color.skyblue));
            }
        });

        greenColorBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPaintColor(getResources().getColor(R.color.green));
            }
        });

        yellowColorBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPaintColor(getResources().getColor(R.color.yellow));
            }
        });

        // Tapping text cycles: a hidden editor opens; with non-blank text the first tap centres it
        // and drops the keyboard, the next turns it into a drawn sticker; blank text just closes
        // the editor.
        textBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getVisibility() == GONE) {
                    showTextEditor();
                } else {
                    if (editText.getText().toString().trim().length() > 0) {
                        if (!textCentered) { // 页面区中
                            editText.setGravity(Gravity.CENTER);
                            textCentered = true;

                            contentRoot.requestFocus();
                            hideKeyboard(v);
                        } else {
                            textCentered = false;
                            editText.setGravity(Gravity.LEFT);

                            hideKeyboard(v);
                            // Draws the text into a bitmap rather than snapshotting the view, and
                            // hides the editor.
                            addTextSticker(true);
                        }
                    } else {
                        editText.setVisibility(GONE);
                        hideKeyboard(v);
                    }
                }
            }
        });

        // Initial routing only; enterDrawMode replaces this listener with one that also handles
        // drawing.
        contentImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Line count is read after the edit is applied, so drawTextBitmap sees the current
                // number of lines.
                lineCount = editText.getLineCount();
            }
        });

        // Tapping the placed text reopens it for editing, left-aligned and with the keyboard
        // shown.
        editText.setClickCallback(new MoveEditText.ClickCallback() {
            @Override
            public void onClick() {
                editText.setGravity(Gravity.LEFT);
                showKeyboard(editText);
                editText.requestFocus();
                textCentered = false;
            }
        });
    }

    /**
     * Clears the image view's background and detaches the held drawable's callback so neither
     * keeps the other referenced.
     */
    public void releaseBackground() {
        if (contentImage != null) {
            contentImage.setBackgroundDrawable(null);
        }

        if (backgroundDrawable != null) {
            backgroundDrawable.setCallback(null);
            backgroundDrawable = null;
        }
    }

    /**
     * Returns the view to its initial state for reuse: leaves drawing mode, clears both stroke
     * stacks and all stickers, recycles the three bitmaps, and resets colour, width, gesture state
     * and the text box.
     */
    public void resetAll() {
        setScrawlBtnStatus(View.GONE);
        inScrawlMode = false;
        canAddText = true;
        textCentered = false;
        hasDrawn = false;
        lastX = 0.0F;
        lastY = 0.0F;
        curX = 0.0F;
        curY = 0.0F;
        deleting = false;

        undoStack.clear();
        redoStack.clear();

        baseBitmap = ImageUtils.recycleBitmap(baseBitmap);
        backupBitmap = ImageUtils.recycleBitmap(backupBitmap);
        sourceBitmap = ImageUtils.recycleBitmap(sourceBitmap);

        // Removes every child of the content root, sticker views included, then puts back only the
        // content image.
        contentRoot.removeAllViews();

        if (contentImage != null) {
            contentImage.setImageBitmap(null);
        }

        contentRoot.addView(contentImage);

        paintColor = defaultColor;
        strokeWidth = defaultStrokeWidth;
        touchMatrix.reset();
        savedMatrix.reset();

        touchMode = 0;
        startPoint = new PointF();
        midPoint = new PointF();
        startDistance = 1f;
        startAngle = 0f;

        stickers.clear();
        selectedIndex = -1;
        viewHeight = 0;
        viewWidth = 0;
        bitmapWidth = 0;
        bitmapHeight = 0;

        // Keyboard is hidden before the text box is emptied and hidden, and its translation is
        // cleared so the next edit starts at the layout position.
        hideKeyboard(editText);
        editText.setText("");
        editText.setVisibility(GONE);
        editText.setTranslationX(0);
        editText.setTranslationY(0);
    }

    /**
     * 根据当前状态提交文本
     */
    private void commitText() {
        if (editText.getVisibility() == GONE) {
            if (canAddText) {
                showTextEditor();
            }
        } else {
            if (editText.getText().toString().trim().length() > 0) {
                if (!textCentered) { // 页面区中
                    editText.setGravity(Gravity.CENTER);
                    textCentered = true;
                } else {
                    textCentered = false;
                }

                canAddText = false;
            } else {
                editText.setVisibility(GONE);
            }

            contentRoot.requestFocus();
            hideKeyboard(contentImage);
        }
    }

    /**
     * 显示键盘编辑输入框
     */
    public void showTextEditor() {
        for (int i = 0; i < stickers.size(); i++) {
            if (!stickers.get(i).isFitted()) {
                contentRoot.removeView(stickers.get(i).getImageView());
                stickers.remove(i);
                i--;
            }
        }

        textCentered = false;
        editText.setVisibility(View.VISIBLE);
        editText.setGravity(Gravity.LEFT);
        editText.setMove(true);
        editText.setFocusable(true);
        editText.requestFocus();
        showKeyboard(editText);
    }

    /**
     * 从editText中生成贴图文本
     */
    public void addTextSticker(boolean capture) {
        Bitmap bitmap = renderText(editText.getText().toString(), capture);
        editText.setVisibility(View.GONE);

        // Sticker views cover the whole display so their image matrix can move the bitmap anywhere
        // without clipping.
        viewHeight = getResources().getDisplayMetrics().heightPixels;
        viewWidth = getResources().getDisplayMetrics().widthPixels;

        ImageView imageView = new ImageView(context);
        LayoutParams params = new LayoutParams(viewWidth, viewHeight);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageBitmap(bitmap);
        contentRoot.addView(imageView);
        // laid out at once: send and publish capture the layer right after committing the text
        imageView.layout(0, 0, viewWidth, viewHeight);

        // Starts from the view's current matrix and shifts it by the box position; e.g. a box at
        // (100, 300) with a 400×90 bitmap gives the rect 100, 300, 500, 390.
        Matrix imageMatrix = new Matrix(imageView.getImageMatrix());
        imageMatrix.postTranslate(editText.getX(), editText.getY());
        imageView.setImageMatrix(imageMatrix);

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        FloatRect rect = new FloatRect();

        float[] values = new float[9];
        imageMatrix.getValues(values);

        rect.setLeft(values[Matrix.MTRANS_X]);
        rect.setTop(values[Matrix.MTRANS_Y]);
        rect.setRight(values[Matrix.MTRANS_X] + bitmapWidth * values[Matrix.MSCALE_X]);
        rect.setBottom(values[Matrix.MTRANS_Y] + bitmapHeight * values[Matrix.MSCALE_X]);

        ImageState imageState = new ImageState();
        imageState.setImageView(imageView);
        imageState.setRect(rect);
        // Unfitted marks a text sticker: showTextEditor discards these, and dragging one never
        // arms the delete state.
        imageState.setFitted(false);

        stickers.add(imageState);

        editText.setGravity(Gravity.LEFT);
    }

    /**
     * Width of a single line of text in pixels, truncated to an int.
     */
    private int measureTextWidth(String text, Paint paint) {
        return (int) paint.measureText(text);
    }

    /**
     * Line height from the top of the font to its descent plus 20 px of padding; since top is
     * negative, top -84 and descent 21 give 105 + 20 = 125.
     */
    private int measureTextHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return (int) Math.ceil((fontMetrics.descent - fontMetrics.top)) + 20;
    }

    /**
     * 生成带渲染的Bitmap，可选editText中截取的位图或直接绘制的位图
     *
     * @param fromDraw 是否通过文字绘制得到，如果不是，则通过View截取
     */
    public Bitmap renderText(String content, boolean fromDraw) {
        return !fromDraw ? captureEditText() : drawTextBitmap(content);
    }

    /**
     * 文本输入框内容捕捉成图片
     */
    public Bitmap captureEditText() {
        contentRoot.setFocusable(true);
        Bitmap b = Bitmap.createBitmap(editText.getWidth(), editText.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        editText.draw(c);

        return b;
    }

    /**
     * Draws white text at 80 px into a bitmap as wide as one line of text but no wider than the
     * display, and lineCount + 1 rows high. StaticLayout wraps and centres the text inside that
     * width, starting 6 px in from the top-left. With lineCount 2 and a row height of 125, the
     * bitmap is 375 px tall.
     */
    public Bitmap drawTextBitmap(String text) {
        Paint paint = new Paint();
        paint.setTextSize(80);
        Rect bounds = new Rect();

        paint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = measureTextWidth(text, paint);
        int textHeight = measureTextHeight(paint);

        Bitmap testBitmap = Bitmap.createBitmap(textWidth > getResources().getDisplayMetrics().widthPixels ? getResources().getDisplayMetrics().widthPixels : textWidth, textHeight * (lineCount + 1),
                Bitmap.Config.ARGB_4444);
        Canvas canvasTemp = new Canvas(testBitmap);
        canvasTemp.drawBitmap(testBitmap, 0, 0, null);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.meet_white_color));
        textPaint.setTextSize(80);

        // Spacing multiplier 1 and extra 0 keep the font's own line height; includepad false omits
        // extra font padding.
        @SuppressWarnings("deprecation")
        StaticLayout staticLayout = new StaticLayout(text, textPaint,
                testBitmap.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
                false);
        canvasTemp.translate(6, 6); //绘制文字的起始位置
        staticLayout.draw(canvasTemp);
        return testBitmap;
    }

    /**
     * 根据选取资源创建图像贴图
     */
    public void addImageSticker(int resourceId) {
        viewHeight = getResources().getDisplayMetrics().heightPixels;
        viewWidth = getResources().getDisplayMetrics().widthPixels;

        ImageView imageView = new ImageView(context);
        LayoutParams params = new LayoutParams(viewWidth, viewHeight);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageResource(resourceId);

        contentRoot.addView(imageView);

        Matrix matrix = new Matrix(imageView.getImageMatrix());
        matrix.postTranslate(viewWidth / 2, viewHeight / 2);
        imageView.setImageMatrix(matrix);

        // Decoded only to learn the image's pixel size for the rect and the removal tests.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        FloatRect rect = new FloatRect();

        float[] values = new float[9];
        matrix.getValues(values);

        rect.setLeft(values[Matrix.MTRANS_X]);
        rect.setTop(values[Matrix.MTRANS_Y]);
        rect.setRight(values[Matrix.MTRANS_X] + bitmapWidth * values[Matrix.MSCALE_X]);
        rect.setBottom(values[Matrix.MTRANS_Y] + bitmapHeight * values[Matrix.MSCALE_X]);

        ImageState imageState = new ImageState();
        imageState.setImageView(imageView);
        imageState.setRect(rect);
        imageState.setFitted(true);

        stickers.add(imageState);
    }

    /**
     * Sticker and swipe handling. A touch on a sticker drags it with one finger or scales and
     * rotates it about the finger midpoint with two, and each event's result passes a bounds check
     * before it is applied. Touches elsewhere report slide progress while moving, commit text on a
     * short tap, and step the page after a long enough swipe.
     */
    private boolean handleTouch(MotionEvent event) {
        boolean result = true;

        // onDown returns false, so downs still reach the switch; a fling makes the detector report
        // the up as handled, so the swipe code below does not also move the page.
        if (gestureDetector.onTouchEvent(event)) {
            result = true;
        } else {
            // Masking the action lets second-finger down and up events match their cases whatever
            // pointer index they carry.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (listener != null) {
                        listener.onTouchStart();
                    }

                    findTouchedSticker(event);
                    if (selectedIndex != -1) {
                        // The sticker's current matrix becomes the base that each move restarts
                        // from.
                        touchMatrix.set(stickers.get(selectedIndex).getImageView().getImageMatrix());
                        savedMatrix.set(touchMatrix);

                        startPoint.set(event.getX(), event.getY());
                        touchMode = 1;
                    } else {
                        // No sticker hit: remember where and when the finger went down for swipe
                        // and tap detection.
                        downX = event.getX();
                        touchDownTime = System.currentTimeMillis();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    findTouchedSticker(event);
                    if (selectedIndex != -1) {
                        // Scale and rotate start only when the fingers are more than 10 px apart;
                        // closer fingers leave the one-finger mode in place.
                        startDistance = spacing(event);
                        if (startDistance > 10f) {
                            savedMatrix.set(touchMatrix);
                            midPoint(midPoint, event);
                            startAngle = rotation(event);

                            touchMode = 2;
                        }
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (selectedIndex != -1) {
                        if (touchMode == 1) {
                            // Restarting from the saved matrix makes each move an absolute offset
                            // from the down point instead of adding up every move.
                            touchMatrix.set(savedMatrix);
                            touchMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                        } else if (touchMode == 2) {
                            float newDistance = spacing(event);
                            float newAngle = rotation(event) - startAngle;

                            if (newDistance > 10f) {
                                // E.g. fingers 200 px apart at the start and 300 px now give scale
                                // 1.5 about the saved midpoint, plus a rotation by the angle
                                // change.
                                float scale = newDistance / startDistance;
                                scaleFactor = scale;

                                touchMatrix.set(savedMatrix);
                                touchMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                                touchMatrix.postRotate(newAngle, midPoint.x, midPoint.y);
                            }
                        }

                        // First move of a fitted sticker swaps the face button to its delete icon;
                        // finger up then checks whether the sticker reached it.
                        if (!deleting && stickers.get(selectedIndex).isFitted()) {
                            deleting = true;
                            faceBtn.setImageResource(R.drawable.btn_delete);
                        }
                    } else {
                        upX = event.getX();

                        float diffX = (upX - downX);

                        int progress = 0;

                        // Rightward drag counts steps up from 0, leftward counts down from 255:
                        // with 4 px steps, 200 px right gives 50 and 200 px left gives 205.
                        if (upX - downX > 0) {
                            progress = (int) (Math.abs(upX - downX) / unitWidth);
                        } else {
                            progress = (int) (255.0F - Math.abs(upX - downX) / unitWidth);
                        }

                        if (listener != null)
                            listener.onSlide(progress, diffX > 0 ? 2 : 1);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting a finger ends the gesture; the remaining finger does not resume
                    // dragging until a new down.
                    touchMode = 0;
                    break;
                case MotionEvent.ACTION_UP:
                    // Picks the removal test by the last pinch ratio: below 2 the stored rect is
                    // used, from 2 to 3 and from 3 up a rect adjusted by the ratio. A test passes
                    // when any corner of the face button lies inside a sticker's rect.
                    if (deleting) {
                        Rect faceRect = new Rect(faceBtn.getLeft(), faceBtn.getTop(), faceBtn.getRight(), faceBtn.getBottom());

                        if (scaleFactor < 2.0f) {
                            removeStickerAtRect(faceRect, event);
                        } else if (scaleFactor < 3.0f) {
                            removeStickerNearRect(faceRect, event);
                        } else {
                            removeStickerFarRect(faceRect, event);
                        }
                    }
                    // The face icon is restored on every up, whether or not a sticker was removed.
                    faceBtn.setImageResource(R.drawable.btn_face);
                    deleting = false;


                    touchUpTime = System.currentTimeMillis();

                    // A tap under 800 ms with under 20 px of travel commits text. When a move was
                    // seen, a swipe over 127 steps changes the page: with 4 px steps that needs at
                    // least 512 px, leftward to the next page, rightward to the previous one,
                    // wrapping to 7. The index is reported even when unchanged, and the swipe
                    // points are cleared.
                    if (selectedIndex == -1) {
                        int intervalX = (int) Math.abs(event.getX() - downX);
                        if ((touchUpTime - touchDownTime) < 800 && intervalX < 20) {
                            commitText();
                        }

                        if (upX != 0) {
                            if (intervalX / unitWidth > 127) {
                                if (upX - downX < 0) {
                                    pageIndex = (pageIndex + 1) % 8;
                                } else if (upX - downX > 0) {
                                    pageIndex = pageIndex - 1 >= 0 ? pageIndex - 1 : 7;
                                }

                            }

                            if (listener != null) {
                                listener.onIndexChanged(pageIndex);
                            }

                            downX = 0;
                            upX = 0;
                        }

                    }
                    break;
            }

            // After each event on a selected sticker, maps the four corners of its drawable
            // through the matrix to get the axis-aligned box. E.g. width 100, scale 2, shift (50,
            // 50) with no rotation gives x from 50 to 250.
            if (selectedIndex != -1) {
                float[] values = new float[9];
                touchMatrix.getValues(values);
                Rect bounds = stickers.get(selectedIndex).getImageView().getDrawable().getBounds();

                int width = bounds.width();
                int height = bounds.height();

                float x1 = values[Matrix.MTRANS_X];
                float y1 = values[Matrix.MTRANS_Y];

                float x2 = values[Matrix.MSCALE_X] * width + values[Matrix.MTRANS_X];
                // Point mapping is x' = MSCALE_X·x + MSKEW_X·y + MTRANS_X and y' = MSKEW_Y·x +
                // MSCALE_Y·y + MTRANS_Y, applied to corners (width, 0), (0, height) and (width,
                // height).
                float y2 = values[Matrix.MSKEW_Y] * width + values[Matrix.MTRANS_Y];

                float x3 = values[Matrix.MSKEW_X] * height + values[Matrix.MTRANS_X];
                float y3 = values[Matrix.MSCALE_Y] * height + values[Matrix.MTRANS_Y];

                float x4 = values[Matrix.MSCALE_X] * width + values[Matrix.MSKEW_X] * height + values[Matrix.MTRANS_X];
                float y4 = values[Matrix.MSKEW_Y] * width + values[Matrix.MSCALE_Y] * height + values[Matrix.MTRANS_Y];

                float minX = Math.min(x4, Math.min(x3, Math.min(x1, x2)));
                float maxX = Math.max(x4, Math.max(x3, Math.max(x1, x2)));

                float minY = Math.min(y4, Math.min(y3, Math.min(y1, y2)));
                float maxY = Math.max(y4, Math.max(y3, Math.max(y1, y2)));

                //贴纸超出边界时不更新矩阵
                if (minX < -width || maxX > viewWidth + width || minY < -height || maxY > viewHeight + height) {
                    // Too far out: neither the rect nor the view matrix changes, so the sticker
                    // stays at its last accepted place.
                    return true;
                }

                // Stored rect follows the rotated and scaled sticker so later hit tests and
                // removal see its current extent.
                stickers.get(selectedIndex).getRect().setLeft(minX);
                stickers.get(selectedIndex).getRect().setTop(minY);
                stickers.get(selectedIndex).getRect().setRight(maxX);
                stickers.get(selectedIndex).getRect().setBottom(maxY);

                stickers.get(selectedIndex).getImageView().setImageMatrix(touchMatrix);
            }
        }

        return result;
    }

    /**
     * Drawing touches, handled only in drawing mode; otherwise it returns false. The action is not
     * masked, so second-finger events match no case and are consumed without effect.
     */
    private boolean handleDrawTouch(MotionEvent event) {
        if (inScrawlMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    // Each stroke takes the colour and width current at finger down.
                    currentStroke = new PathStroke(lastX, lastY, strokeWidth, paintColor);

                    break;
                case MotionEvent.ACTION_MOVE:
                    hasDrawn = true;
                    curX = event.getX();
                    curY = event.getY();

                    // Extends the path and draws the stroke through drawCanvas, which
                    // enterDrawMode built on the base layer, then invalidates the image showing
                    // it.
                    currentStroke.lineTo(curX, curY);
                    currentStroke.draw(drawCanvas, drawPaint);
                    contentImage.invalidate();

                    lastX = curX;
                    lastY = curY;

                    break;
                case MotionEvent.ACTION_UP:
                    // A finger that moved keeps its path stroke; a finger that did not move is
                    // drawn as a single point at the down position before being pushed.
                    if (hasDrawn) {
                        pushStroke();

                        hasDrawn = false;
                    } else {
                        currentStroke = new PointStroke(lastX, lastY, paintColor);
                        currentStroke.draw(drawCanvas, drawPaint);
                        pushStroke();
                    }

                    // Cleared so no stroke is reused by the next gesture.
                    currentStroke = null;

                    break;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Hit test on screen coordinates against the stored rects, newest sticker first; a hit brings
     * that sticker's view to the front and selects it.
     */
    public void findTouchedSticker(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();

        selectedIndex = -1;
        for (int i = stickers.size() - 1; i >= 0; i--) {
            ImageState imageState = stickers.get(i);
            Rect stickerRect = new Rect((int) imageState.getRect().getLeft(), (int) imageState.getRect().getTop(),
                    (int) imageState.getRect().getRight(), (int) imageState.getRect().getBottom());

            //触点向左上偏移20像素后检测
            if (stickerRect.contains((int) (x - 20), (int) (y - 20))) {
                stickers.get(i).getImageView().bringToFront();
                selectedIndex = i;
                contentImage.invalidate();
                break;
            }

            // Each non-matching sticker clears the selection. A hit breaks out first, so only a
            // hit leaves selectedIndex set, and an empty list leaves it cleared.
            selectedIndex = -1;
        }
    }

    /**
     * Removes at most one sticker, the newest whose stored rect holds any corner of the given
     * rect, along with its view, and restores the face icon.
     */
    public void removeStickerAtRect(Rect rect, MotionEvent event) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            ImageState imageState = stickers.get(i);
            Rect stickerRect = new Rect((int) imageState.getRect().getLeft(), (int) imageState.getRect().getTop(),
                    (int) imageState.getRect().getRight(), (int) imageState.getRect().getBottom());

            if (stickerRect.contains(rect.left, rect.top) || stickerRect.contains(rect.right, rect.top)
                    || stickerRect.contains(rect.left, rect.bottom) || stickerRect.contains(rect.right, rect.bottom)) {
                selectedIndex = i;

                contentRoot.removeView(stickers.get(selectedIndex).getImageView());
                stickers.remove(i);

                faceBtn.setImageResource(R.drawable.btn_face);
                selectedIndex = -1;
                contentImage.invalidate();
                break;
            }
        }
    }

    /**
     * Same search with each rect narrowed horizontally and widened vertically by (ratio − 1.5) ×
     * size / 2; with ratio 2.5 and a 100×100 bitmap, left moves in 50, right in 50, top up 50 and
     * bottom down 50.
     */
    public void removeStickerNearRect(Rect rect, MotionEvent event) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            ImageState imageState = stickers.get(i);
            Rect stickerRect = new Rect((int) (imageState.getRect().getLeft() + (scaleFactor - 1.5) * bitmapWidth / 2),
                    (int) (imageState.getRect().getTop() - (scaleFactor - 1.5) * bitmapHeight / 2),
                    (int) (imageState.getRect().getRight() - (scaleFactor - 1.5) * bitmapWidth / 2),
                    (int) (imageState.getRect().getBottom() + (scaleFactor - 1.5) * bitmapHeight / 2));

            if (stickerRect.contains(rect.left, rect.top) || stickerRect.contains(rect.right, rect.top)
                    || stickerRect.contains(rect.left, rect.bottom) || stickerRect.contains(rect.right, rect.bottom)) {
                selectedIndex = i;

                contentRoot.removeView(stickers.get(selectedIndex).getImageView());
                stickers.remove(i);

                faceBtn.setImageResource(R.drawable.btn_face);
                selectedIndex = -1;
                contentImage.invalidate();
                break;
            }
        }
    }

    /**
     * As the near test but with an offset of 2.5; a ratio of 3.5 gives the same 50 px shift for a
     * 100 px bitmap.
     */
    public void removeStickerFarRect(Rect rect, MotionEvent event) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            ImageState imageState = stickers.get(i);
            Rect stickerRect = new Rect((int) (imageState.getRect().getLeft() + (scaleFactor - 2.5) * bitmapWidth / 2),
                    (int) (imageState.getRect().getTop() - (scaleFactor - 2.5) * bitmapHeight / 2),
                    (int) (imageState.getRect().getRight() - (scaleFactor - 2.5) * bitmapWidth / 2),
                    (int) (imageState.getRect().getBottom() + (scaleFactor - 2.5) * bitmapHeight / 2));

            if (stickerRect.contains(rect.left, rect.top) || stickerRect.contains(rect.right, rect.top)
                    || stickerRect.contains(rect.left, rect.bottom) || stickerRect.contains(rect.right, rect.bottom)) {
                selectedIndex = i;

                contentRoot.removeView(stickers.get(selectedIndex).getImageView());
                stickers.remove(i);

                faceBtn.setImageResource(R.drawable.btn_face);
                selectedIndex = -1;
                contentImage.invalidate();
                break;
            }
        }
    }

    /**
     * Turns a visible, non-blank edit box into a sticker by snapshotting the view, so its look
     * matches the screen.
     */
    public void commitPendingText() {
        if (editText.getVisibility() == View.VISIBLE && editText.getText().toString().trim().length() > 0) {
            addTextSticker(false);
        }
    }

    /**
     * 缓存背景图层并创建绘制层
     */
    @SuppressLint("NewApi")
    public void cacheBackground() {
        if (baseBitmap != null)
            return;

        if (sourceBitmap != null) {
            contentImage.setDrawingCacheEnabled(true);
            Bitmap bitmap = contentImage.getDrawingCache();
            if (bitmap != null && !bitmap.isRecycled()) {
                baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                contentImage.setDrawingCacheEnabled(false);
                backupBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            baseBitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels,
                    Bitmap.Config.ARGB_8888);
            backupBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * 当前是否存在绘制的图像
     */
    public boolean hasContent() {
        return (stickers.size() > 0) || (undoStack.size() > 0);
    }

    /**
     * Needs the base layer; without it a toast is shown and drawing is not set up. Builds the
     * drawing canvas and paint, shows the base layer in the image view so strokes appear, and
     * installs a listener that routes by inScrawlMode.
     */
    public void enterDrawMode() {
        if (baseBitmap == null) {
            Toast.makeText(context, "获取不到图片", Toast.LENGTH_LONG).show();
            return;
        } else {
            drawCanvas = DrawHelper.createCanvas(baseBitmap);
        }

        // Each call builds a new paint; stroke objects carry the colour and width given when they
        // were created.
        drawPaint = DrawHelper.createPaint(10, Color.RED);
        drawCanvas.drawBitmap(baseBitmap, DrawHelper.createMatrix(), drawPaint);

        contentImage.setImageBitmap(baseBitmap);
        contentImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return inScrawlMode ? handleDrawTouch(event) : handleTouch(event);
            }
        });
    }

    /**
     * A visible undo button means drawing is already on with strokes kept, so the tap is ignored.
     * The controls switch first, setting inScrawlMode, then the layers are set up.
     */
    private void startDrawing() {
        if (undoBtn.getVisibility() == View.VISIBLE)
            return;

        setScrawlBtnStatus(View.VISIBLE);
        enterDrawMode();
    }

    /**
     * VISIBLE shows the drawing controls and hides the sticker, text and return buttons; GONE does
     * the reverse. Undo shows only while drawing with at least one stroke kept. scrawlBtn gets a
     * new click listener on every call.
     */
    private void setScrawlBtnStatus(int visibility) {
        int basePenBtnIndicator = visibility == View.VISIBLE ? View.GONE : View.VISIBLE;
        inScrawlMode = visibility == View.VISIBLE;


        if (undoStack.size() > 0 && inScrawlMode) {
            undoBtn.setVisibility(View.VISIBLE);
        } else {
            undoBtn.setVisibility(View.GONE);
        }

        returnBtn.setVisibility(basePenBtnIndicator);
        scrawlReturnBtn.setVisibility(visibility);
        faceBtn.setVisibility(basePenBtnIndicator);
        textBtn.setVisibility(basePenBtnIndicator);

        tempImage.setEnabled(visibility == View.VISIBLE ? false : true);
        tempImage.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        scrawlBtn.setVisibility(visibility);
        scrawlBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setMove(true); // 恢复EditText贴纸移动模式
                setScrawlBtnStatus(View.GONE);

                hideKeyboard(contentRoot);
                contentImage.requestFocus();
            }
        });

        paintColorMenu.setVisibility(visibility);

        // Reapplying the current colour refreshes the indicator before the menu animates in.
        if (visibility == View.VISIBLE) {
            setPaintColor(paintColor);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_menu_show);
            paintColorMenu.startAnimation(animation);
        }
    }

    /**
     * Restores the backup layer, drops the newest stroke and redraws what remains in order; with
     * three strokes, the first two are redrawn. On an empty stack it only shows a toast.
     */
    private void undo() {
        if (undoStack.size() > 0) {
            restoreBase(contentRoot, drawCanvas);

            popStroke();

            for (int i = 0; i < redoStack.size(); i++) {
                redoStack.get(i).draw(drawCanvas, drawPaint);
            }

            for (int i = 0; i < undoStack.size(); i++) {
                undoStack.get(i).draw(drawCanvas, drawPaint);
            }
        } else {
            Toast.makeText(context, "当前无操作可回退", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the whole canvas to transparent, then draws the backup with the drawing paint and
     * invalidates the given parent.
     */
    public void restoreBase(RelativeLayout parent, Canvas canvas) {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawBitmap(backupBitmap, DrawHelper.createMatrix(), drawPaint);

        parent.invalidate();
    }

    /**
     * Stores the colour for new strokes, updates the paint if drawing has started, and picks the
     * indicator by comparing with the resource colours; any other value, the default red included,
     * gets the red background.
     */
    private void setPaintColor(int colorObj) {
        paintColor = colorObj;

        if (drawPaint != null)
            drawPaint.setColor(paintColor);

        if (colorObj == getResources().getColor(R.color.green)) {
            scrawlBtn.setBackgroundResource(R.drawable.roundbtn_green);
        } else if (colorObj == getResources().getColor(R.color.skyblue)) {
            scrawlBtn.setBackgroundResource(R.drawable.roundbtn_skyblue);
        } else if (colorObj == getResources().getColor(R.color.yellow)) {
            scrawlBtn.setBackgroundResource(R.drawable.roundbtn_yellow);
        } else {
            scrawlBtn.setBackgroundResource(R.drawable.roundbtn_red);
        }
    }

    /**
     * 固化单笔画并记录其至【可撤销】栈中
     */
    private void pushStroke() {
        if (undoStack != null) {
            undoStack.add(currentStroke);

            if (inScrawlMode)
                undoBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the newest stroke and hides undo once none remain.
     */
    private void popStroke() {
        if (undoStack != null && undoStack.size() > 0) {
            undoStack.remove(undoStack.size() - 1);
        }

        if (undoStack == null || undoStack.size() == 0) {
            undoBtn.setVisibility(View.GONE);
        }
    }


    /**
     * Renders base layer, then the content root with image and stickers, then a watermark at the
     * bottom right, inset 66 dp across and 60 dp up. On a 1080 px wide view at density 3 with a
     * 200 px mark, the left edge is 1080 − 200 − 198 = 682. The content image must be laid out and
     * the base layer must exist.
     */
    public Bitmap captureWithWatermark() {
        Bitmap bitmap = Bitmap.createBitmap(contentImage.getWidth(), contentImage
                .getHeight(), Bitmap.Config.ARGB_8888);

        Bitmap waterMark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
        int markLeft = bitmap.getWidth() - waterMark.getWidth() - DisplayUtil.dpToPx(context, 66);
        int markTop = bitmap.getHeight() - waterMark.getHeight() - DisplayUtil.dpToPx(context, 60);

        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(baseBitmap, 0, 0, new Paint());
        canvas.save(Canvas.ALL_SAVE_FLAG);
        contentRoot.draw(canvas);
        canvas.restore();
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(waterMark, markLeft, markTop, new Paint());
        canvas.restore();

        return bitmap;
    }

    /**
     * Renders only the content root, image and stickers, at the content image's size.
     */
    public Bitmap captureLayout() {
        Bitmap bitmap = Bitmap.createBitmap(contentImage.getWidth(), contentImage
                .getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        contentRoot.draw(canvas);
        canvas.restore();

        return bitmap;
    }

    /**
     * Registers this view before showing, so a picked face comes back to onFaceSelected.
     */
    private void showPicker() {
        pickerDialog.setCancelable(true);
        pickerDialog.setListener(this);
        pickerDialog.show();
    }

    @Override
    public void onFaceSelected(int resourceId) {
        if (resourceId > 0) {
            pickerDialog.dismiss();
            addImageSticker(resourceId);
        }
    }

    /**
     * Distance between the first two pointers; only meaningful with two fingers down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from the second pointer to the first.
     */
    private float rotation(MotionEvent event) {
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        findTouchedSticker(event);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (selectedIndex != -1)
            return false;

        boolean result = false;
        if (e1.getX() - e2.getX() > 20 && Math.abs(velocityX) > 500) {
            this.pageIndex = (this.pageIndex + 1) % 8;
            Log.i("ScrawlVideoActivity", "the velocityX is left: " + Math.abs(velocityX));
            if (listener != null) {
                listener.onFlip(true, this.pageIndex);
            }
            result = true;
        } else if (e2.getX() - e1.getX() > 20 && Math.abs(velocityX) > 500) {
            this.pageIndex = this.pageIndex - 1 >= 0 ? this.pageIndex - 1 : 7;
            Log.i("ScrawlVideoActivity", "the velocityX is right: " + Math.abs(velocityX));
            if (listener != null) {
                listener.onFlip(false, this.pageIndex);
            }
            result = true;
        }

        return result;
    }

    /**
     * Drops the image from the content view, recycles the three bitmaps through the helper, then
     * each control's image view and the content image, and forgets the background drawable.
     */
    public void recycleAll() {
        if (contentImage != null) {
            contentImage.setImageBitmap(null);
        }

        baseBitmap = RecycleUtils.recycleBitmap(baseBitmap);
        backupBitmap = RecycleUtils.recycleBitmap(backupBitmap);
        sourceBitmap = RecycleUtils.recycleBitmap(sourceBitmap);

        RecycleUtils.recycleImageView(tempImage);
        RecycleUtils.recycleImageView(redColorBtn);
        RecycleUtils.recycleImageView(yellowColorBtn);
        RecycleUtils.recycleImageView(skyBlueColorBtn);
        RecycleUtils.recycleImageView(greenColorBtn);
        RecycleUtils.recycleImageView(scrawlBtn);
        RecycleUtils.recycleImageView(faceBtn);
        RecycleUtils.recycleImageView(textBtn);
        RecycleUtils.recycleImageView(undoBtn);
        RecycleUtils.recycleImageView(scrawlReturnBtn);

        RecycleUtils.recycleImageView(contentImage);

        RecycleUtils.recycleImageView(scrawlReturnBtn);

        backgroundDrawable = null;
    }

    /**
     * Works only while the view is attached, when it has a window token; returns whether the input
     * method hid the keyboard.
     */
    protected boolean hideKeyboard(View view) {
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return false;
    }

    /**
     * Asks for an implicit show while attached; the result is always false, whatever the input
     * method does.
     */
    protected boolean showKeyboard(View view) {
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }

        return false;
    }
}
