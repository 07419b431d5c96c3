/*
 * Robolectric tests of ScrawlView, driven by synthesized touches on its content image view and by
 * clicks on its buttons. The listener set in setUp turns index, slide and flip callbacks into
 * strings in events, which the tests then compare. Drawn strokes are checked by reading pixels of
 * the bitmap the content view shows. Each touch moves a shared clock on by one second, so every
 * gesture reads as slow.
 */
package com.lorvofen.wemeet.base.scrawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The scrawl layer of the camera page: pen strokes with undo, and the horizontal swipes that
 * choose the filter preset (page 0..7).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrawlViewTest {

    private ScrawlView scrawlView;
    private ImageView content;
    /**
     * Filled by the listener in the order the callbacks arrive; tests clear it between gestures.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Clock for the synthesized events; touch advances it, so each event is later than the one
     * before.
     */
    private long time;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        scrawlView = new ScrawlView(activity);
        activity.setContentView(scrawlView);
        // no photo: the drawing layer is a blank bitmap the size of the screen
        scrawlView.cacheBackground();
        scrawlView.setListener(new ScrawlView.ScrawlListener() {
            @Override
            public void onTouchStart() {
            }

            @Override
            public void onIndexChanged(int pageIndex) {
                events.add("index " + pageIndex);
            }

            @Override
            public void onSlide(int progress, int direction) {
                events.add("slide " + progress + " " + direction);
            }

            @Override
            public void onFlip(boolean isFlipRight, int pageIndex) {
                events.add("flip " + pageIndex);
            }

            @Override
            public void onClose() {
            }
        });
        // Touches are sent to this view, and its drawable's bitmap is the layer the strokes land
        // on.
        content = (ImageView) scrawlView.findViewById(R.id.rl_content_root_img);
        time = SystemClock.uptimeMillis();
    }

    @Test
    public void strokesAreUndoneLastFirst() {
        // Undo is checked as hidden before any stroke, shown once strokes exist, and hidden again
        // after the last one is undone.
        scrawlView.findViewById(R.id.img_scrawl_temp).performClick();
        View undo = scrawlView.findViewById(R.id.img_ctrlz);
        assertEquals(View.GONE, undo.getVisibility());

        drag(20, 50, 120, 50);
        scrawlView.findViewById(R.id.paint_color_green).performClick();
        drag(20, 100, 120, 100);
        assertEquals(View.VISIBLE, undo.getVisibility());
        assertTrue(scrawlView.hasContent());
        // Each stroke is checked at its midpoint, x = 70 between 20 and 120; the first stroke is
        // red, the colour in use before green is picked.
        assertEquals(Color.RED, layerPixel(70, 50));
        assertEquals(activityColor(R.color.green), layerPixel(70, 100));

        // The first undo removes the green stroke and leaves the red one.
        undo.performClick();
        assertEquals(Color.RED, layerPixel(70, 50));
        assertEquals(Color.TRANSPARENT, layerPixel(70, 100));

        undo.performClick();
        assertEquals(Color.TRANSPARENT, layerPixel(70, 50));
        assertEquals(View.GONE, undo.getVisibility());
    }

    @Test
    public void swipesPastHalfTheWidthChooseTheNextOrPreviousFilter() {
        // unit is width/255 in whole pixels, so the swipes scale with the screen: a 1080-pixel
        // screen gives unit 4, making a 200-unit swipe 800 pixels.
        int width = scrawlView.getResources().getDisplayMetrics().widthPixels;
        int unit = width / 255;
        // a slow swipe to the left over more than 127 units: next preset
        swipe(width - 10, width - 10 - 200 * unit);
        // The first slide event reports progress 255 - 200 = 55 and direction 1 for the leftward
        // move.
        assertEquals("slide " + (255 - 200) + " 1", events.get(0));
        assertEquals("index 1", events.get(events.size() - 1));

        events.clear();
        // two to the right: back to 0, then round to 7
        swipe(10, 10 + 200 * unit);
        assertEquals("index 0", events.get(events.size() - 1));
        // A right swipe from page 0 goes to page 7, so the eight presets wrap around.
        swipe(10, 10 + 200 * unit);
        assertEquals("index 7", events.get(events.size() - 1));

        events.clear();
        // a short swipe only slides the preview and keeps the preset
        swipe(10, 10 + 100 * unit);
        // 100 of 255 units stays below the 127 needed, so the last event still reports index 7.
        assertEquals("index 7", events.get(events.size() - 1));
    }

    @Test
    public void touchAfterTheTextStickerIsReplacedSelectsNoSticker() {
        View textButton = scrawlView.findViewById(R.id.img_text);
        EditText edit = (EditText) scrawlView.findViewById(R.id.pic_edit);
        textButton.performClick();
        // Runs any tasks the click posted to the main looper before the text is set.
        shadowOf(Looper.getMainLooper()).idle();
        edit.setText("HI");
        scrawlView.commitPendingText();
        // a tap on the text sticker selects it
        float x = edit.getLeft() + 30;
        float y = edit.getTop() + 30;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // the text button drops the text sticker for a new editor
        textButton.performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());

        // with no sticker left the tap reaches the editor, which centres the text
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        assertEquals(Gravity.CENTER, edit.getGravity());
    }

    @Test
    public void draggedTextKeepsItsPlaceWhenTheFieldIsLaidOutAgain() {
        scrawlView.findViewById(R.id.img_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText edit = (EditText) scrawlView.findViewById(R.id.pic_edit);
        edit.setText("HI");
        // dragged 100 px down, then a second line typed lays the field out again
        edit.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 300, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
        edit.setText("HI\nTHERE");
        shadowOf(Looper.getMainLooper()).idle();
        // After the relayout, the field's y must still be exactly its new top plus the 100 px
        // drag.
        assertEquals(edit.getTop() + 100, edit.getY(), 0);
    }

    private int layerPixel(int x, int y) {
        // Reads the bitmap the content view shows, which is the blank layer cacheBackground made
        // in setUp.
        Bitmap layer = ((BitmapDrawable) content.getDrawable()).getBitmap();
        return layer.getPixel(x, y);
    }

    private int activityColor(int id) {
        return scrawlView.getResources().getColor(id);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Two moves, to the midpoint and then to the end, give the stroke a point between its
        // ends.
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private void swipe(float fromX, float toX) {
        // A single move at a fixed y of 200 covers the whole distance.
        touch(MotionEvent.ACTION_DOWN, fromX, 200);
        touch(MotionEvent.ACTION_MOVE, toX, 200);
        touch(MotionEvent.ACTION_UP, toX, 200);
    }

    /**
     * One event a second: far too slow for a fling.
     */
    private void touch(int action, float x, float y) {
        time += 1000;
        // Each event's down time equals its event time, and the event is recycled right after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        content.dispatchTouchEvent(event);
        event.recycle();
    }
}
