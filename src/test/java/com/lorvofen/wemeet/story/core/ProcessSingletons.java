package com.lorvofen.wemeet.story.core;

import java.lang.reflect.Field;

/**
 * Test helper. The databases are process-wide singletons that keep the first caller's context,
 * but Robolectric gives each test a new application (and data folder) in the same class loader:
 * tests forget the singletons first so each one opens its own database.
 */
public final class ProcessSingletons {

	private ProcessSingletons() {
	}

	/** Clears the static field "instance" of each class. */
	public static void forget(Class<?>... owners) {
		for (Class<?> owner : owners) {
			try {
				// Each class must declare a static field named "instance". Anything else fails the
				// test instead of silently keeping an old database.
				Field instance = owner.getDeclaredField("instance");
				instance.setAccessible(true);
				// The target is null because the field is static.
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}
}
