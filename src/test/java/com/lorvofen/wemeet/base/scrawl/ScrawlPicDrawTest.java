/*
 * Exercises the scrawl tools of the camera page on a black 64 × 48 photo and checks what the send
 * button produces. Each test sets up one tool: text, an emoji from the face dialog, or a pen
 * stroke. send() then taps OK, waits for the BurnToWeMeetFrendsActivity start and decodes the
 * picture file named in that intent. count() tallies pixels near the expected colour, so the
 * assertions need only enough matching pixels, not exact positions. setUp builds a fresh logged-in
 * MainActivity for each test, so tests share no drawing state.
 */
package com.lorvofen.wemeet.base.scrawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.camera.view.MeetCameraController;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.MainCameraF;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;
import com.lorvofen.wemeet.im.ui.im.burn.BurnToWeMeetFrendsActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;


/**
 * Text, emoji and pen colours drawn on a black photo on the camera page reach the friend picker in the
 * saved picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrawlPicDrawTest {

    private MainActivity main;
    private MainCameraF page;

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        Users.freshStores();
        WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
        Users.logIn(app, "13800000741", "Ink");
        Users.online(app);
        // visible() attaches the activity's window so its views are laid out and can draw.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // the GL renderer is the device: the black photo is handed in where it would be (private fields, no getters)
        page = ReflectionHelpers.getField(main, "cameraFragment");
        MeetCameraController camera = ReflectionHelpers.getField(page, "cameraController");
        // A black background makes white text and the emoji and pen colours stand out when pixels
        // are counted.
        Bitmap black = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        camera.onPhotoTaken(black);
        idle();
    }

    @Test
    public void typedTextIsInTheSentPicture() throws Exception {
        // The first tap on the text button shows the editor.
        page.scrawlView.findViewById(R.id.img_text).performClick();
        EditText edit = (EditText) page.scrawlView.findViewById(R.id.pic_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        idle();
        edit.setText("HELLO WORLD");
        // centre, then fix the text as a sticker
        page.scrawlView.findViewById(R.id.img_text).performClick();
        page.scrawlView.findViewById(R.id.img_text).performClick();
        assertEquals(View.GONE, edit.getVisibility());

        Bitmap sent = send();
        // More than 50 near-white pixels count as the typed text having been drawn, since the
        // black photo contributes none.
        assertTrue(count(sent, Color.WHITE) > 50);
    }

    @Test
    public void chosenEmojiIsInTheSentPicture() throws Exception {
        page.scrawlView.findViewById(R.id.img_face).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        GridView grid = (GridView) dialog.findViewById(R.id.faceShow);
        // Position 7 is clicked with the adapter's own view and id, the same arguments a real item
        // tap would pass.
        int face = 7;
        grid.performItemClick(grid.getAdapter().getView(face, null, grid), face, grid.getAdapter().getItemId(face));
        assertTrue(!dialog.isShowing());

        Bitmap icon = BitmapFactory.decodeResource(main.getResources(), R.drawable.scrawl_face_kiss);
        // The expected colour is the centre pixel of the scrawl_face_kiss drawable, which the test
        // takes to be the emoji at position 7.
        int colour = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        Bitmap sent = send();
        assertTrue(count(sent, colour) > 100);
    }

    @Test
    public void penColourIsInTheSentPicture() throws Exception {
        // The first tap switches to the pen and the second picks sky blue; the drag then draws a
        // horizontal line at y = 60 from x = 20 to x = 200 on the image root.
        page.scrawlView.findViewById(R.id.img_scrawl_temp).performClick();
        page.scrawlView.findViewById(R.id.paint_color_skyblue).performClick();
        drag(page.scrawlView.findViewById(R.id.rl_content_root_img), 20, 60, 200, 60);

        Bitmap sent = send();
        assertTrue(count(sent, main.getResources().getColor(R.color.skyblue)) > 100);
    }

    /**
     * Taps send with the bar's burn time and reads back the picture the friend picker gets.
     */
    private Bitmap send() throws Exception {
        idle();
        page.bottomView.findViewById(R.id.img_ok).performClick();
        Intent next = null;
        // Tries up to 100 times at 50 ms, about 5 seconds, and skips any other started activities
        // until the friend picker appears.
        for (int i = 0; i < 100 && (next == null || !BurnToWeMeetFrendsActivity.class.getName().equals(next.getComponent().getClassName())); i++) {
            Thread.sleep(50);
            idle();
            next = Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertEquals(BurnToWeMeetFrendsActivity.class.getName(), next.getComponent().getClassName());
        // The burn time passed on is the bar's, "3" here because no test changes it.
        assertEquals("3", next.getStringExtra("burn_time"));
        return BitmapFactory.decodeFile(next.getStringExtra("com.lorvofen.wemeet.extra.take_photos_path"));
    }

    /**
     * The screen is drawn between the user's taps.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pixels within a JPEG's tolerance of the colour.
     */
    private static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts when each of red, green and blue differs by less than 24 from the
                // colour, and alpha is ignored; against white (255, 255, 255), a pixel of (240,
                // 250, 235) counts, but one with red 230 does not.
                if (Math.abs(Color.red(p) - Color.red(colour)) < 24 && Math.abs(Color.green(p) - Color.green(colour)) < 24
                        && Math.abs(Color.blue(p) - Color.blue(colour)) < 24) {
                    n++;
                }
            }
        }
        return n;
    }

    private void drag(View view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        // Four events one second apart: down at the start, a move to the midpoint, a move to the
        // end, then up at the end; from (20, 60) to (200, 60) the midpoint is (110, 60).
        float[][] points = {{fromX, fromY}, {(fromX + toX) / 2, (fromY + toY) / 2}, {toX, toY}, {toX, toY}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            time += 1000;
            MotionEvent event = MotionEvent.obtain(time, time, actions[i], points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            // Each obtained event is recycled after dispatch, which returns it to MotionEvent's
            // pool.
            event.recycle();
        }
    }
}
