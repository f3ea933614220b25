/*
 * Shared test steps: freshServer puts the API server back to its data files, and idleUntil
 * repeatedly runs queued main-looper work and checks a condition, pausing 20 ms between rounds for
 * background threads.
 */
package com.fm1039.taxi.passenger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** What every test shares: the API replacement, fresh for each test, and waiting for the app's AsyncTasks. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the API replacement (once a JVM) and resets it to its data files. */
	public static void freshServer() {
		ApiServer.start();
		ApiServer.reset();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round idles first, so work that a background thread posted since the last round
			// runs before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
