package se.dradedex.util;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A blocking queue that hands out the newest element first, so a thread pool using it serves
 * the latest request first.
 */
public class BlockingLifoQueue<E> extends LinkedBlockingDeque<E> {

	@Override
	public boolean offer(E e) {
		// Inserting at the head means take and poll return the newest element first.
		return offerFirst(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		return offerFirst(e, timeout, unit);
	}

	@Override
	public void put(E e) throws InterruptedException {
		putFirst(e);
	}

	@Override
	public boolean add(E e) {
		// addFirst throws when the deque is full, so reaching the return means the element was
		// added.
		addFirst(e);
		return true;
	}
}
