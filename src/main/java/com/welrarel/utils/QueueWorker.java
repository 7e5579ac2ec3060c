package com.welrarel.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A queue of byte buffers drained by work() on its own thread. It owns its thread rather than
 * extending Thread, whose stop() is final.
 */
public abstract class QueueWorker {
	private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();
	private Thread thread;
	/** Set by stop(); work() loops until it is true. */
	protected volatile boolean stopped;

	/**
	 * Runs until stopped; waits or sleeps while the queue is empty.
	 */
	public abstract void work();

	public final synchronized void start() {
		if (thread == null) {
			stopped = false;
			thread = new Thread(this::work);
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Ends work(): sets stopped and wakes the thread whether it waits or sleeps.
	 */
	public final void stop() {
		Thread t;
		synchronized (this) {
			stopped = true;
			t = thread;
			thread = null;
			notifyAll();
		}
		if (t != null) {
			t.interrupt();
		}
	}

	public final void enqueue(byte[] data) {
		if (data != null) {
			queue.add(data);
		}
	}

	/**
	 * The oldest buffer, or null when the queue is empty.
	 */
	public final byte[] poll() {
		return queue.poll();
	}

	public final int size() {
		return queue.size();
	}

	/**
	 * Notifies a worker waiting on this object (SipSender).
	 */
	public final synchronized void wake() {
		notifyAll();
	}

	/**
	 * Interrupts a worker sleeping while its queue was empty (SipWorker, RtpWorker).
	 */
	public final void signal() {
		Thread t = thread;
		if (t != null) {
			t.interrupt();
		}
	}
}
