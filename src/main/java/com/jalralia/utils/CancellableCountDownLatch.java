package com.jalralia.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A count-down latch over a set of runner threads: await() returns once every runner has
 * counted down, and throws once the latch is cancelled, which also cancels every runner.
 */
public class CancellableCountDownLatch {
	private final List<CancelableThread> runners = new ArrayList<CancelableThread>();
	private int count;
	private boolean cancelled;

	public synchronized void addRunner(CancelableThread runner) {
		runners.add(runner);
		count++;
	}

	public synchronized void startAll() {
		for (CancelableThread runner : runners) {
			runner.start();
		}
	}

	public synchronized void await() throws InterruptedException {
		while (count > 0 && !cancelled) {
			wait();
		}
		if (cancelled) {
			throw new InterruptedException("cancelled");
		}
	}

	public synchronized void countDown() {
		if (count > 0 && --count == 0) {
			notifyAll();
		}
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	/** Repeated calls do nothing. The runners are cancelled outside this latch's monitor. */
	public void cancel() {
		List<CancelableThread> toCancel;
		synchronized (this) {
			if (cancelled) {
				return;
			}
			cancelled = true;
			notifyAll();
			toCancel = new ArrayList<CancelableThread>(runners);
		}
		for (CancelableThread runner : toCancel) {
			runner.cancel();
		}
	}

	public static abstract class CancelableThread extends Thread {
		public abstract void cancel();
	}
}
