/*
 * Runs with a plain Application, so no app-level setup takes part. The test walks every face
 * FaceManager reports, from index 0 up to its count. For each face it renders the face's name
 * through replaceFaces and compares the first ImageSpan's drawable with the drawable loaded from
 * the face's resource id.
 */
package com.lorvofen.wemeet.widget.emoji;

import static org.junit.Assert.assertSame;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.lorvofen.wemeet.im.core.entity.chat.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The faces of the comment and chat pickers: a face put into text shows the picture it has in the
 * picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceManagerTest {

    @Test
    public void eachPickedFaceShowsItsOwnPicture() {
        Application app = RuntimeEnvironment.getApplication();
        FaceManager faces = FaceManager.getInstance();
        for (Face face : faces.getFaces(0, faces.getFaceCount())) {
            // Faces with resource id 0 are skipped, since they have no drawable to compare.
            if (face.getResId() != 0) {
                Spanned text = (Spanned) faces.replaceFaces(app, face.getName());
                // Each load returns a new Drawable object, but loads of the same resource share
                // one constant state, so comparing the states matches the pictures. The face name
                // serves as the failure message.
                assertSame(face.getName(), app.getResources().getDrawable(face.getResId()).getConstantState(),
                        text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable().getConstantState());
            }
        }
    }
}
