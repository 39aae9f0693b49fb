package utils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Retired buffers of one size, kept for reuse.
 */
public class SizedRetireBuffer<T> {

	private final Queue<T> retiredBuffers = new ConcurrentLinkedQueue<>();

	public boolean isQEmpty() {
		return retiredBuffers.isEmpty();
	}

	/**
	 * @return a retired buffer, or null when there is none
	 */
	public T poll() {
		return retiredBuffers.poll();
	}
}
