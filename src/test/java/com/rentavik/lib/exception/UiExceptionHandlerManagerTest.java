/*
 * Checks that a handler added through UiExceptionHandlerManager hears an uncaught exception before
 * the default handler that was in place when it was added. It throws from a fresh thread and
 * records both handlers' calls in order.
 */
package com.rentavik.lib.exception;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiExceptionHandlerManagerTest {

	@Test
	public void registeredHandlerRunsBeforeThePlatformHandler() throws Exception {
		List<String> heard = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> heard.add("platform " + e.getMessage()));
		try {
			UiExceptionHandlerManager.addHandler((thread, e) -> heard.add("registered " + e.getMessage()));
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			thread.start();
			// Uncaught-exception handlers run on the dying thread, so join makes sure both have
			// run before the list is compared.
			thread.join();
			assertEquals(List.of("registered boom", "platform boom"), heard);
		} finally {
			// Restoring the earlier default handler keeps this test's recording handler from
			// catching later tests' exceptions.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
