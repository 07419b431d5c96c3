/*
 * Checks that the application and getInstance hand out the same stack, then registers plain and
 * list activities and finishes them by class in two rounds. The first round finishes only the list
 * activity. The second round adds one more of each and finishes everything except list activities,
 * including the plain activity left over from the first round.
 */
package com.lorvofen.wemeet.preference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Flows close the screens they leave behind by class: finishActivities closes the named ones,
 * finishAll every one but the named ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeMeetApplication.class)
public class ActivityStackTest {

	@Test
	public void screensAreClosedByClass() {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		ActivityStack stack = app.getActivityStack();
		// If these two were different objects, activities registered through one would never be
		// finished through the other.
		assertSame(stack, ActivityStack.getInstance(app));

		Activity chat = Robolectric.buildActivity(Activity.class).create().get();
		ListActivity camera = Robolectric.buildActivity(ListActivity.class).create().get();
		stack.addActivity(chat);
		stack.addActivity(camera);
		// Only ListActivity is named here, so camera finishes and chat stays open.
		stack.finishActivities(ListActivity.class);
		assertTrue(camera.isFinishing());
		assertFalse(chat.isFinishing());

		ListActivity main = Robolectric.buildActivity(ListActivity.class).create().get();
		Activity other = Robolectric.buildActivity(Activity.class).create().get();
		stack.addActivity(main);
		stack.addActivity(other);
		// Chat is still registered from the first round, so it is finished too. Main, a
		// ListActivity, is kept.
		stack.finishAll(ListActivity.class);
		assertTrue(chat.isFinishing());
		assertTrue(other.isFinishing());
		assertFalse(main.isFinishing());
	}
}
