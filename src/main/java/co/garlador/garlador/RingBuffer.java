/*
 * Keeps at most a fixed number of items in arrival order and overwrites the oldest when full.
 * readIndex marks the oldest item, writeIndex the next slot to fill, and size the count.
 * removeFirst and the iterator both start at readIndex, so iteration and toArray run oldest to
 * newest.
 */
package co.garlador.garlador;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides a simple ringbuffer implementation for arbitrary objects. This implementation is not thread-safe.
 */
final class RingBuffer<T> implements Iterable<T> {
    private final T[] items;
    private int size = 0;
    private int readIndex = 0;
    private int writeIndex = 0;

    /**
     * length must be positive; with 0, the first add indexes an empty array.
     */
    RingBuffer(int length) {
        // Using unchecked cast here is ok because materialized array will only contain elements of type T
        //noinspection unchecked
        items = (T[]) new Object[length];
    }

    boolean isEmpty() {
        return size == 0;
    }

    public int getSize() {
        return size;
    }

    public void add(T object) {
        items[writeIndex] = object;
        writeIndex = (writeIndex + 1) % items.length;
        // When full, the slot just written held the oldest item, so the read position moves on
        // with it. With length 3, adding a, b, c, d leaves items [d, b, c], readIndex 1,
        // writeIndex 1 and size 3, and iteration gives b, c, d.
        if (size == items.length) {
            readIndex = (readIndex + 1) % items.length;
        }
        size = Math.min(size + 1, items.length);
    }

    T removeFirst() {
        if (isEmpty()) {
            throw new RuntimeException("Ring buffer underflow");
        }
        T result = items[readIndex];
        // The slot is cleared so the buffer no longer holds a reference to the removed item.
        items[readIndex] = null;
        size--;
        readIndex = (readIndex + 1) % items.length;
        return result;
    }

    T[] toArray() {
        //noinspection unchecked
        T[] array = (T[]) new Object[size];
        int i = 0;
        for (T item : this) {
            array[i] = item;
            i++;
        }
        return array;
    }

    @Override
    public Iterator<T> iterator() {
        return new RingBufferIterator();
    }

    private class RingBufferIterator implements Iterator<T> {
        private int position = 0;

        @Override
        public boolean hasNext() {
            return position < size;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Positions count from the oldest item and wrap around the end of the array.
            T item = items[(readIndex + position) % items.length];
            position++;
            return item;
        }
    }
}
