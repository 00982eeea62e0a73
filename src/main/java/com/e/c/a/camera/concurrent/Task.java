/*
 * One unit of work that the worker loop calls again on each pass while its condition holds.
 */
package com.e.c.a.camera.concurrent;

public interface Task<E extends Throwable> {
	
		public void runTask();
}
