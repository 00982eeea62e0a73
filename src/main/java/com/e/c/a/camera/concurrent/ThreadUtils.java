/*
 * Small thread helpers. sleep logs an interruption or a negative delay instead of throwing it, and
 * runOnMainThread queues a runnable on the Android main looper.
 */
package com.e.c.a.camera.concurrent;

import android.os.Handler;
import android.os.Looper;
import com.zenvalin.logging.Logger;

public class ThreadUtils {
	public static void sleep(long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException | IllegalArgumentException e) {
			Logger.error("ThreadUtils", e.toString());
		}
	}

	public static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
