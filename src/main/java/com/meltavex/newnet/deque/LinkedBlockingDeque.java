package com.meltavex.newnet.deque;

/**
 * Unbounded blocking deque of linked nodes; FIFO when used as a plain queue (offer adds
 * at the tail, poll and take remove from the head).
 */
public class LinkedBlockingDeque<E> extends java.util.concurrent.LinkedBlockingDeque<E> {

    private static final long serialVersionUID = 1L;

    public LinkedBlockingDeque() {
        // With no capacity given, the bound is Integer.MAX_VALUE.
        super();
    }
}
