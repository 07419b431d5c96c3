package com.lorvofen.wemeet.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The "seen" flags and the burn timer are written by one screen and read by another, under the
 * names each screen uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceUtilsTest {

    @Test
    public void flagWrittenUnderOneNameIsReadUnderAnother() {
        Context context = RuntimeEnvironment.getApplication();
        // the burn chat writes the back tip, the chat screen reads it
        assertFalse(PreferenceUtils.getBoolean(context, "burn_chat_back_tip", false));
        // The writing and reading screens use different methods, and setFlag and getBoolean must
        // resolve to the same stored key.
        PreferenceUtils.setFlag(context, "burn_chat_back_tip", true);
        assertTrue(PreferenceUtils.getBoolean(context, "burn_chat_back_tip", false));
        // the story guide: set by one story screen, read by the other
        PreferenceUtils.setBooleanFlag(context, "story_guide", true);
        assertTrue(PreferenceUtils.getJuweimiFlag(context, "story_guide", false));
    }

    @Test
    public void burnTimerComesBackAsTextOfItsDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // The default comes back until a value is saved. The value keeps the type of its default:
        // a String stays a String, a Boolean a Boolean.
        assertEquals("3", PreferenceUtils.loadBurnTimeValue(context, "BurnTimer", "3"));
        PreferenceUtils.saveBurnTimeValue(context, "BurnTimer", "7");
        assertEquals("7", PreferenceUtils.loadBurnTimeValue(context, "BurnTimer", "3"));
        PreferenceUtils.saveBurnTimeValue(context, "guide_anim", Boolean.FALSE);
        assertEquals(Boolean.FALSE, PreferenceUtils.loadBurnTimeValue(context, "guide_anim", Boolean.TRUE));
    }
}
