package com.e.c.a.camera.concurrent;

import com.zenvalin.logging.Logger;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadWorker<E extends Throwable> {

	private static final String TAG = Logger.tagOf(ThreadWorker.class);

	private AtomicInteger busyFlag = new AtomicInteger(1); // 0 if running, 1 if free
	
	public void execute(Task<E> task, Condition condition){
		WorkerLoop<E> loop = new WorkerLoop<E>(this, condition, task);
		loop.runLoop();
	}
	

	
	protected boolean tryStart(){
		return busyFlag.compareAndSet(1	, 0);
	}

	protected synchronized void release() {
		if(!busyFlag.compareAndSet(0, 1)){
			Logger.error(TAG, "Somehow found not 0 at end of worker thread. Current value: "+busyFlag.get());
			busyFlag.set(1);
		}
		
		// wake up workers waiting in pause()
		notifyAll();
	}
	
	protected synchronized void pause(){
		try {
			wait(2000);
		} catch (InterruptedException e) {
			// interruption only ends the wait; the loop re-checks its condition
		}
	}

}
