/*
 * Checks that a saved day stamp reads as today, and that writing yesterday's date under the same
 * key makes it read as not today.
 */
package com.lorvofen.wemeet.im.util;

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
 * Sharing to the burn friends' platforms is preselected at most once a day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DayStampTest {

    @Test
    public void stampHoldsForTheDayItWasSaved() {
        Context context = RuntimeEnvironment.getApplication();
        // The key has not been saved yet in this application's preferences.
        assertFalse(DayStamp.isToday(context, "share_time"));

        DayStamp.saveToday(context, "share_time");
        assertTrue(DayStamp.isToday(context, "share_time"));

        // Yesterday is now minus 24 hours, formatted as yyyy-MM-dd. Saving it under the same key
        // replaces the stamp written just before.
        String yesterday = CommonUtils.formatMillis(System.currentTimeMillis() - 24L * 3600 * 1000, "yyyy-MM-dd");
        PreferenceUtils.saveBurnTimeValue(context, "share_time", yesterday);
        assertFalse(DayStamp.isToday(context, "share_time"));
    }
}
