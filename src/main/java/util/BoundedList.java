package util;

import java.util.ArrayList;

/**
 * A list that holds at most its capacity; adding to a full list drops the oldest entry.
 */
public class BoundedList<E> extends ArrayList<E> {
    private final int capacity;

    public BoundedList(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    @Override
    public boolean add(E e) {
        while (size() >= capacity) remove(0);
        return super.add(e);
    }
}
