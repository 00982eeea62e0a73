/*
 * Repeats a task while its condition holds, using the ThreadWorker's shared flag so only one loop
 * per worker runs the task at a time. A loop that misses the flag waits up to two seconds, or
 * until release wakes it.
 */
package com.e.c.a.camera.concurrent;

class WorkerLoop<E extends Throwable> {
	private Condition condition;
	private Task<E> task;
	private ThreadWorker<E> worker;
	
	
	protected WorkerLoop(ThreadWorker<E> worker, Condition condition, Task<E> task){
		this.worker = worker;
		this.condition = condition;
		this.task = task;
	}
	
	protected void runLoop(){
		while(condition.isRunning()){
			if(worker.tryStart()){
				try{
					task.runTask();
				}finally{
					// In finally, so a task that throws still frees the flag for waiting loops.
					worker.release();
				}
			}else{
				worker.pause();
			}
		}
	}
	
	
}
