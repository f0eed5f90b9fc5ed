/*
 * A bounded FIFO backed by an ArrayDeque. Each override is synchronized on the queue, so threads
 * can offer and poll at the same time. When the queue is full, offer drops the head instead of
 * refusing the new element.
 */
package util;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A FIFO queue that holds at most its capacity; offering to a full queue drops the oldest entry.
 */
public class BoundedQueue<E> extends AbstractQueue<E> {
    private final int capacity;
    private final ArrayDeque<E> items;

    public BoundedQueue(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayDeque<>(capacity);
    }

    @Override
    public synchronized boolean offer(E e) {
        // Null is refused with false rather than an exception.
        if (e == null) return false;
        // For example, with capacity 3 holding a, b, c, offering d drops a and leaves b, c, d.
        if (items.size() >= capacity) items.pollFirst();
        return items.offerLast(e);
    }

    @Override
    public synchronized E poll() { return items.pollFirst(); }

    @Override
    public synchronized E peek() { return items.peekFirst(); }

    /**
     * Iterates over a copy taken under the lock, so later offers or polls do not disturb an
     * iteration in progress.
     */
    @Override
    public synchronized Iterator<E> iterator() { return new ArrayDeque<>(items).iterator(); }

    @Override
    public synchronized int size() { return items.size(); }

    @Override
    public synchronized void clear() { items.clear(); }

    @Override
    public synchronized boolean remove(Object o) { return items.remove(o); }
}
