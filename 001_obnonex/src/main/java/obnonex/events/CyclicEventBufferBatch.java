/*
 * A read-only view of up to size events from the CyclicEventBuffer's shared array, starting at
 * readStart and wrapping at the array end. Iterating copies and removes nothing. ack() hands size
 * back to the owner once, and the owner then moves its read position past these events.
 */
package obnonex.events;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Not thread safe on its own; the "ack" operation must be done in a synchronized fashion
 * with the parent {@link CyclicEventBuffer}.
 *
 * @param <T> Type of the event.
 */
final class CyclicEventBufferBatch<T> implements EventBatch<T> {
    
    /**
     * The same array the owning buffer writes into, not a copy.
     */
    private final T[] items;
    private final int capacity;
    /**
     * The size is fixed when the batch is made, so events added to the buffer later are not part
     * of this batch.
     */
    private final int readStart;
    private final int size;
    private final CyclicEventBuffer<T> owner;
    private boolean acked;
    private final EventBufferUsage bufferUsage;
    
    CyclicEventBufferBatch(T[] items, int readStart, int size, EventBufferUsage bufferUsage, CyclicEventBuffer<T> owner) {
        this.items = items;
        this.capacity = items.length;
        this.readStart = readStart;
        this.size = size;
        this.bufferUsage = bufferUsage;
        this.owner = owner;
    }
    
    @Override
    public Iterator<T> iterator() {
        return new BufferIterator();
    }
    
    @Override
    public EventBufferUsage getBufferUsage() {
        return bufferUsage;
    }
    
    @Override
    public void ack() {
        // A repeated ack() returns here, so the owner never drops the same events twice.
        if (acked) {
            return;
        }
        acked = true;
        owner.ackEvents(size);
    }
    
    /**
     * Each iterator() call gets its own cursor, so a batch can be read more than once. With
     * capacity 5, readStart 3 and size 4, it returns indices 3, 4, 0, 1.
     */
    private final class BufferIterator implements Iterator<T> {
        
        private int itemsRemaining = size;
        private int readPosition = readStart;
        
        @Override
        public boolean hasNext() {
            return itemsRemaining > 0;
        }

        @Override
        public T next() {
            if (itemsRemaining == 0) {
                throw new NoSuchElementException();
            }
            itemsRemaining--;
            T res = items[readPosition++];
            // Wraps at the array length, which is the owner's capacity.
            if (readPosition == capacity) {
                readPosition = 0;
            }
            return res;
        }

        @Override
        public void remove() {
            // batches can only be consumed via the ack operation.
            throw new UnsupportedOperationException();
        }
    }
}
