package com.meltavex.newnet.deque;

import java.util.concurrent.TimeUnit;

/**
 * Deque that serves the newest element first when used as a queue: every queue-style insert goes
 * to the head, where poll and take also remove from. A thread pool built on it runs the most
 * recently submitted task next.
 */
public class LIFOLinkedBlockingDeque<T> extends LinkedBlockingDeque<T> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean offer(T e) {
        // The deque is unbounded, so this fails only after Integer.MAX_VALUE elements.
        return super.offerFirst(e);
    }

    @Override
    public boolean offer(T e, long timeout, TimeUnit unit) throws InterruptedException {
        return super.offerFirst(e, timeout, unit);
    }

    @Override
    public boolean add(T e) {
        // addFirst throws instead of returning false when full, so true is the only value
        // returned.
        super.addFirst(e);
        return true;
    }

    @Override
    public void put(T e) throws InterruptedException {
        super.putFirst(e);
    }
}
