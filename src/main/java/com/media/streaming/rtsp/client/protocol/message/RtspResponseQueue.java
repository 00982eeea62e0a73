/*
 * Passes RTSP replies from the thread that reads them to the thread waiting for a given CSeq. add
 * stores the reply with its receive time and wakes waiters; awaitResponse blocks on the queue's
 * monitor until a reply with that CSeq is present or 30 seconds pass, then removes and returns it.
 * A static Timer runs each queue's cleanup task every minute and drops receive times older than 90
 * seconds, which is what hasCseq reads. Replies stay in the list until awaited.
 */
package com.media.streaming.rtsp.client.protocol.message;

import static com.zenvalin.logging.Logger.debug;
import static com.zenvalin.logging.Logger.error;
import static com.zenvalin.logging.Logger.tagOf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

public class RtspResponseQueue {
	private static final String TAG = tagOf(RtspResponseQueue.class);
	/**
	 * One timer thread is shared by all queues; each constructor schedules its own task on it.
	 */
	private static Timer timer = new Timer();

	private List<RtspResponse> responses;
	private Map<Integer,Long> timestamps;

	// Drops CSeq timestamps older than 90 seconds
	private TimerTask cleanupTask =
			new TimerTask() {
				@Override
				public void run() {
					try {
						long threshold = System.currentTimeMillis()-90000;

						synchronized (RtspResponseQueue.this) {
							Iterator<Map.Entry<Integer,Long>> iter = timestamps.entrySet().iterator();
							while( iter.hasNext() ) {
								if( iter.next().getValue()<threshold) {iter.remove();}
							}
						}
					} catch (Throwable e) {
						error(TAG, e.getMessage(), e);
					}
				}
			};


	public RtspResponseQueue() {
		responses = new ArrayList<RtspResponse>();
		timestamps = new TreeMap<Integer, Long>();
		// First run after 60 seconds, then every 60 seconds, until cancelCleanup is called.
		timer.schedule(cleanupTask, 60000, 60000);
	}

	public void cancelCleanup() {
		if( cleanupTask !=null) {this.cleanupTask.cancel();}
	}

	public synchronized void add(RtspResponse response) {
		debug(TAG, "add response: " + response);
		// A later reply with the same CSeq overwrites the stored time.
		timestamps.put(response.getCseq(), System.currentTimeMillis());
		responses.add(response);
		notifyAll();
	}

	public synchronized boolean hasCseq(int cseq) {
		return timestamps.containsKey(cseq);
	}
	public synchronized RtspResponse awaitResponse(int Cseq) throws TimeoutException {
		RtspResponse response = new RtspResponse(Cseq);
		long deadline = System.currentTimeMillis() + 30000;

		// wait releases the monitor so add can run; the 3 second cap rechecks the deadline even if
		// no notify comes.
		while (!responses.contains(response) && deadline > System.currentTimeMillis()) {
			try {
				wait(3000L);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops waiting; the check below then throws
				// unless the reply had already arrived.
				Thread.currentThread().interrupt();
				break;
			}
		}

		if (!responses.contains(response)) {throw new TimeoutException();}

		debug(TAG, "found response: " + response);
		// Uses the CSeq-only equals, so the first stored reply with that CSeq is removed and
		// returned.
		return responses.remove(responses.indexOf(response));
	}
}
