/*
 * Tells a worker loop whether to go on; the loop asks before every attempt to run its task.
 */
package com.e.c.a.camera.concurrent;

public interface Condition {
	public boolean isRunning();
}
