/*
 * Drives the video scrawl activity with synthetic touches on its content view and reads the slide
 * level of the surface's SlideLutFilter. Swipe distances are given in units of one 255th of the
 * screen width, so they map straight onto the 0 to 255 slide level.
 */
package com.lorvofen.wemeet.base.scrawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.camera.gpuimage.filter.SlideLutFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * On the video scrawl screen a horizontal swipe slides the next filter preset over the video; on
 * release the split fades to one side and the chosen preset takes the whole frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrawlVideoFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private long time = SystemClock.uptimeMillis();

    @Test
    public void swipeSlidesThePresetInAndTheFadeSettlesIt() throws Exception {
        // An empty temporary file is enough as the video path for the activity to start without
        // finishing.
        File video = folder.newFile("VID_1.mp4");
        Intent intent = new Intent().putExtra("com.lorvofen.wemeet.extra.burn_video_path", video.getPath());
        ScrawlVideoActivity activity = Robolectric.buildActivity(ScrawlVideoActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        SlideLutFilter filter = (SlideLutFilter) activity.surfaceView.getCameraFilter();
        View content = activity.findViewById(R.id.scrawl_view).findViewById(R.id.rl_content_root_img);
        // Integer division: on a 1080 px wide screen the unit is 4, so 250 units is x 1000.
        int unit = activity.getResources().getDisplayMetrics().widthPixels / 255;

        touch(content, MotionEvent.ACTION_DOWN, 250 * unit);
        touch(content, MotionEvent.ACTION_MOVE, 50 * unit);
        // a left swipe of 200 units: the split stands at 255 - 200
        assertEquals(55, filter.getSlideLevel());

        touch(content, MotionEvent.ACTION_UP, 50 * unit);
        // Running the main looper two seconds ahead lets the fade animation finish before the
        // level is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(0, filter.getSlideLevel());
    }

    private void touch(View view, int action, float x) {
        // Each event lands a second after the last one, far too slow to count as a fling.
        time += 1000;
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 300, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
