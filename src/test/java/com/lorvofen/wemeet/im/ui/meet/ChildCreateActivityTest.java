/*
 * Drives the child creation screen under Robolectric against a stub backend that is started once
 * per class, with the local stores reset before each test. Every test goes through openFor, which
 * logs a user in, creates a family on the backend, saves it locally with that user as creator, and
 * only then launches the screen with the family's id. The tests then act on real views by resource
 * id and check the result in the started intent, the latest toast, the local child store or a
 * view's text.
 */
package com.lorvofen.wemeet.im.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubserver.BackendServer;

/** A child created in a family is kept locally and its page opens; a one-letter name is refused; a picked birthday outlasts a return to the form. */
@RunWith(RobolectricTestRunner.class)
public class ChildCreateActivityTest {

	/**
	 * Runs before every test, so each test starts from empty stores and then fills them through
	 * openFor.
	 */
	@Before
	public void openFreshStores() {
		Users.freshStores();
	}

	/**
	 * One backend serves all tests in the class, both the GroupApi call in openFor and the
	 * screen's own requests; it is stopped after the last test.
	 */
	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	/**
	 * Each test passes its own telephone, so the users and families of different tests stay apart.
	 * The family is saved with its members before the screen is built, and setup() runs create,
	 * start and resume, so the returned controller holds a screen that is already showing.
	 */
	private static ActivityController<ChildCreateActivity> openFor(WeMeetApplication app, String telephone) {
		Users.logIn(app, telephone, "Eve");
		Group family = new GroupApi(app).createFamily("Nest");
		family.addCreator(app.getLoginUser());
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		return Robolectric.buildActivity(ChildCreateActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.group_id", family.getGid())).setup();
	}

	@Test
	public void createdChildOpensItsPage() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// A three-letter name passes the length rule that the one-letter test below trips.
		Activity create = openFor(app, "13800000331").get();
		((EditText) create.findViewById(R.id.meet_child_nickname)).setText("Tom");
		create.findViewById(R.id.meet_set_submit).performClick();

		// A null result fails the test here, before the component check could throw.
		Intent opened = Users.nextStarted(create);
		assertNotNull(opened);
		assertEquals(MyChildInfoActivity.class.getName(), opened.getComponent().getClassName());
		// The child id comes from the started intent's extra, with 0 as the default when it is
		// absent, and is looked up in the local child store, so the child must have been saved
		// locally and not only sent.
		Child child = app.getCoreClient().getChildDao().findChild(opened.getIntExtra("com.lorvofen.wemeet.extra.child_id", 0));
		assertNotNull(child);
		assertEquals("Tom", child.getName());
	}

	@Test
	public void oneLetterNameIsNotSent() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Activity create = openFor(app, "13800000332").get();
		((EditText) create.findViewById(R.id.meet_child_nickname)).setText("T");
		create.findViewById(R.id.meet_set_submit).performClick();
		// Nothing should start, so there is no event to poll for. The test sleeps a fixed 500 ms
		// and then drains the main looper, so that any late start or toast would be seen.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(Shadows.shadowOf(create).getNextStartedActivity());
		// The toast must be the screen's own too-short-name string, which tells a refusal apart
		// from a failed request.
		assertEquals(create.getString(R.string.meet_chat_child_name_lesstwo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickedBirthdayOutlastsReturn() throws Exception {
		ActivityController<ChildCreateActivity> controller = openFor((WeMeetApplication) RuntimeEnvironment.getApplication(), "13800000333");
		TextView birthday = (TextView) controller.get().findViewById(R.id.meet_child_birthday);
		// Clicking the birthday row must show a DatePickerDialog; the cast fails the test if the
		// latest dialog is of another kind.
		controller.get().findViewById(R.id.meet_set_childbirthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are 0-based in Calendar, so MARCH is 2. In year Y the picker is set to March 4 of
		// Y-2, so the choice is always in the past, whatever day the test runs.
		picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 2, Calendar.MARCH, 4);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		String picked = birthday.getText().toString();
		// Only the year prefix is checked, so the test does not depend on how the screen formats
		// month and day; the full text serves as the failure message.
		assertTrue(picked, picked.startsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2)));

		// The text is captured before the pause, so a resume that rebuilds the form would show up
		// as a changed value.
		controller.pause().resume(); // back from the camera or gallery
		assertEquals(picked, birthday.getText().toString());
	}
}
