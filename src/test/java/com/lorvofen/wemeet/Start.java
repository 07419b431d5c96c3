package com.lorvofen.wemeet;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvofen.wemeet.base.ui.LaunchActivity;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/**
 * The program's start, outside JUnit: runs the backend replacement (stubs/server) on 127.0.0.1,
 * boots base.ui.LaunchActivity in its host (Robolectric), follows the activities that it and its
 * successors start, and prints the screen reached and its visible texts.
 * MAVEN_OPTS="-Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -Djava.library.path=target/native" mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.lorvofen.wemeet.Start
 */
public class Start {

	public static void main(String[] args) throws Exception {
		BackendServer.start();
		// Boot runs through JUnitCore so that Robolectric's runner builds the host. Failures are
		// printed, not thrown, so the backend below still stops.
		Result result = new JUnitCore().run(Boot.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The backend is stopped before System.exit, since nothing after exit would run.
		BackendServer.stop();
		// The host leaves threads behind (its main looper, the app's pools and preference writer),
		// so the program ends here, as Android ends an app's process.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Boot {
		@Test
		public void boot() throws InterruptedException {
			// The binding is registered before the first activity is built, so a bind made during
			// its setup already finds the service.
			bindCoreService(RuntimeEnvironment.getApplication());
			Activity screen = follow(Robolectric.buildActivity(LaunchActivity.class).setup().get());
			System.out.println("screen: " + screen.getClass().getName());
			for (String text : visibleTexts(screen)) {
				System.out.println("  " + text);
			}
		}
	}

	/**
	 * Does the host's part: runs the main looper (its clock included) while the screen's
	 * background work ends, and opens each activity the screen starts, until one starts nothing
	 * for two seconds. Returns the last screen opened.
	 */
	public static Activity follow(Activity screen) throws InterruptedException {
		long quietSince = System.currentTimeMillis();
		// The two seconds are wall-clock time and restart at every screen opened, so a chain of
		// screens can run well past two seconds.
		while (System.currentTimeMillis() - quietSince < 2000) {
			// Each round moves the looper's own clock on by 100 ms, so delayed messages come due
			// even though little real time passes.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
			// An intent with no component names no class to open and is skipped.
			if (next != null && next.getComponent() != null) {
				screen = open(next);
				quietSince = System.currentTimeMillis();
			} else {
				// A short real sleep gives background threads time to post their results before
				// the next idle.
				Thread.sleep(20);
			}
		}
		return screen;
	}

	/**
	 * The host's part for the message service: binding it (action com.lorvofen.wemeet.service.msg)
	 * creates the core service and hands out its binder, as the system would.
	 */
	public static void bindCoreService(Application app) {
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction("com.lorvofen.wemeet.service.msg");
		WeMeetCoreService service = Robolectric.buildService(WeMeetCoreService.class, bind).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, WeMeetCoreService.class), service.onBind(bind));
	}

	/** Opens the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			// The named class must be on the classpath and be an Activity. A missing class ends
			// the run as an IllegalStateException.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the screen's shown text views, in layout order. */
	public static List<String> visibleTexts(Activity screen) {
		List<String> texts = new ArrayList<String>();
		collect(screen.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not shown hides its whole subtree, so the walk stops here.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are dropped and the others trimmed, e.g. "  Hi " is listed as "Hi".
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
