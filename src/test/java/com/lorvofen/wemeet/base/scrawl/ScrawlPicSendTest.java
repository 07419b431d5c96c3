/*
 * Opens ScrawlPicActivity on a 40 × 30 JPEG written to a temporary folder, taps OK without drawing
 * and checks the intent sent to BurnToWeMeetFrendsActivity. The photo path must come through
 * unchanged, together with burn time "3".
 */
package com.lorvofen.wemeet.base.scrawl;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.im.burn.BurnToWeMeetFrendsActivity;
import com.lorvofen.wemeet.im.util.PreferenceUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Sending a photo that was not drawn on hands the original file and the burn time of the bottom
 * bar to the friend picker.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrawlPicSendTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void untouchedPhotoGoesToTheFriendPickerAsItIs() throws Exception {
        File photo = folder.newFile("temp_camera_1.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A blank bitmap compressed at quality 90 gives a real JPEG file that the activity can
        // decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // the guide tips were seen before (their animation would run for ever)
        PreferenceUtils.saveBurnTimeValue(RuntimeEnvironment.getApplication(), "picture_time_tip", false);
        // The photo reaches the activity only through this extra, the same key the friend picker
        // later receives.
        Intent intent = new Intent().putExtra("com.lorvofen.wemeet.extra.take_photos_path", photo.getPath());
        ScrawlPicActivity activity = Robolectric.buildActivity(ScrawlPicActivity.class, intent).setup().get();

        activity.findViewById(R.id.img_ok).performClick();

        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(BurnToWeMeetFrendsActivity.class.getName(), next.getComponent().getClassName());
        // The picker gets the original path, not the path of a redrawn copy.
        assertEquals(photo.getPath(), next.getStringExtra("com.lorvofen.wemeet.extra.take_photos_path"));
        assertEquals("3", next.getStringExtra("burn_time"));
    }
}
