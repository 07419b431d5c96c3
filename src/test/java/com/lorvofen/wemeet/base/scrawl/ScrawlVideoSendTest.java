/*
 * Follows a recorded video from the camera page through ScrawlVideoActivity to the friend picker.
 * A temporary file path is reported through the controller's resultListener, which must start
 * ScrawlVideoActivity. Text is typed there and video_ok is tapped; the test then waits for the
 * surface view to start recording and checks that its record filter's overlay holds the text. The
 * encoder's output is written by hand to the view's recordFile and onFinished is called, after
 * which the picker intent must carry that file's path and media type 1.
 */
package com.lorvofen.wemeet.base.scrawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.camera.view.MeetCameraController;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.MainCameraF;
import com.lorvofen.wemeet.im.ui.im.burn.BurnToWeMeetFrendsActivity;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.BackendServer;

/**
 * A video recorded on the camera page, written on in the video scrawl screen and sent: the text
 * goes to the encoder as the overlay, and the exported file reaches the friend picker as a video.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrawlVideoSendTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void writtenOnVideoIsExportedToTheFriendPicker() throws Exception {
        WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
        Users.logIn(app, "13800000742", "Reel");
        Users.online(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the camera's recorder is the device: its file is handed in where it reports it (private fields, no getters)
        MainCameraF page = ReflectionHelpers.getField(main, "cameraFragment");
        MeetCameraController camera = ReflectionHelpers.getField(page, "cameraController");
        // TemporaryFolder.newFile creates the file empty; only its path matters to the controller.
        File recorded = folder.newFile("VID_1.mp4");
        MeetCameraController.ResultListener result = ReflectionHelpers.getField(camera, "resultListener");
        result.onPathReady(recorded.getPath());
        // Reporting the path must start the video scrawl screen at once, with no looper idling in
        // between.
        Intent scrawl = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ScrawlVideoActivity.class.getName(), scrawl.getComponent().getClassName());

        // visible() gives the activity a window, so its views lay out and the text layer can be
        // drawn.
        ScrawlVideoActivity activity = Robolectric.buildActivity(ScrawlVideoActivity.class, scrawl).setup().visible().get();
        activity.findViewById(R.id.img_text).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.pic_edit)).setText("HELLO WORLD");
        idle();
        // the typed text is still in the editor: sending fixes it on the layer first
        activity.findViewById(R.id.video_ok).performClick();
        // Waits up to 100 × 50 ms, about 5 seconds, for the surface view's recording field to
        // become true, idling the main looper between checks.
        for (int i = 0; i < 100 && !(Boolean) ReflectionHelpers.getField(activity.surfaceView, "recording"); i++) {
            Thread.sleep(50);
            idle();
        }
        Object filter = ReflectionHelpers.getField(activity.surfaceView, "recordFilter");
        Bitmap overlay = ReflectionHelpers.getField(filter, "overlayBitmap");
        // The overlay bitmap is never compressed, so exact Color.WHITE matches are counted; more
        // than 50 is taken as the text being there.
        assertTrue(whitePixels(overlay) > 50);

        // the GL thread and MediaCodec are the device: the encoder writes the file and reports it
        File exported = ReflectionHelpers.getField(activity.surfaceView, "recordFile");
        FileOutputStream out = new FileOutputStream(exported);
        // Eight bytes forming an MP4 box header with size 24 and type ftyp make the file non-empty
        // for the length check below.
        out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        out.close();
        // onFinished with success true and the written file is the call the activity answers by
        // starting the friend picker.
        activity.onFinished(true, exported);
        idle();

        Intent pick = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(BurnToWeMeetFrendsActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(exported.getAbsolutePath(), pick.getStringExtra("com.lorvofen.wemeet.extra.take_photos_path"));
        assertEquals(1, pick.getIntExtra("com.lorvofen.wemeet.extra.media_type", 0));
        assertTrue(new File(pick.getStringExtra("com.lorvofen.wemeet.extra.take_photos_path")).length() > 0);
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static int whitePixels(Bitmap bitmap) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Only pixels exactly equal to opaque white count, with no tolerance as in a JPEG
                // comparison.
                if (bitmap.getPixel(x, y) == Color.WHITE) {
                    n++;
                }
            }
        }
        return n;
    }
}
