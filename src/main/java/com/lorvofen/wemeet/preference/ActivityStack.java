package com.lorvofen.wemeet.preference;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The screens the app has opened, in opening order, so that a flow can close the screens it has
 * left behind by class. Entries are weak, so a destroyed screen drops out by itself.
 */
public class ActivityStack {

	/**
	 * Entries are weak, so a screen destroyed without passing through here is not held in memory.
	 * Cleared entries are pruned on the next finish pass.
	 */
	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	public static ActivityStack getInstance(Context context) {
		return WeMeetApplication.from(context).getActivityStack();
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(new WeakReference<Activity>(activity));
	}

	/** Finishes every open screen of the given class. */
	public void finishActivity(Class<?> cls) {
		finishActivities(cls);
	}

	/** Finishes every open screen whose class is one of the given ones. */
	public synchronized void finishActivities(Class<?>... classes) {
		// Matches exact classes only, so a subclass of a listed screen stays open.
		List<Class<?>> targets = Arrays.asList(classes);
		Iterator<WeakReference<Activity>> it = activities.iterator();
		while (it.hasNext()) {
			Activity activity = it.next().get();
			if (activity == null) {
				it.remove();
			} else if (targets.contains(activity.getClass())) {
				it.remove();
				// A screen already finishing is not finished again, but its entry is still
				// dropped.
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		}
	}

	/** Finishes every open screen except those of the given classes. */
	public synchronized void finishAll(Class<?>... except) {
		// With no arguments, every screen is finished, as exitApp does.
		List<Class<?>> kept = Arrays.asList(except);
		Iterator<WeakReference<Activity>> it = activities.iterator();
		while (it.hasNext()) {
			Activity activity = it.next().get();
			if (activity == null) {
				it.remove();
			} else if (!kept.contains(activity.getClass())) {
				it.remove();
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		}
	}
}
