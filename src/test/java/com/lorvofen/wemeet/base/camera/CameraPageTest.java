/*
 * Checks that ChatBurnCameraActivity, once set up under Robolectric, opens the back camera and
 * starts its preview while the take-photo control stays disabled. One preview frame is then pushed
 * through the camera's shadow, and after that the control must be enabled, the camera view visible
 * and not recording.
 */
package com.lorvofen.wemeet.base.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.camera.view.CameraView;
import com.lorvofen.wemeet.im.ui.im.burn.ChatBurnCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera screen opens the back camera into the filtered preview; its controls wait for the
 * first preview frame.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {

    @Test
    public void controlsWaitForTheFirstPreviewFrame() {
        ChatBurnCameraActivity activity = Robolectric.buildActivity(ChatBurnCameraActivity.class).setup().get();
        CameraView cameraView = (CameraView) activity.findViewById(R.id.chat_meet_camera);
        View takePhoto = activity.findViewById(R.id.chat_meet_camera_take_photo);
        // The Camera instance is read from the view's field named camera so that its Robolectric
        // shadow can report the preview state and deliver a frame.
        Camera camera = ReflectionHelpers.getField(cameraView, "camera");
        ShadowCamera shadowCamera = Shadows.shadowOf(camera);

        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowCamera.isPreviewing());
        assertFalse(takePhoto.isEnabled());

        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer holds width × height × 3 / 2 bytes, the size of one NV21 frame; a 640 × 480
        // preview, for example, gives 460,800 bytes.
        shadowCamera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

        assertTrue(takePhoto.isEnabled());
        assertEquals(View.VISIBLE, cameraView.getVisibility());
        assertFalse(cameraView.isRecording());
    }
}
