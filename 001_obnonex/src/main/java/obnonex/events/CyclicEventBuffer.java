package obnonex.events;

/**
 * A fixed size FIFO-queue for security events.
 * This class is thread-safe.
 * Events can be added, retrieved in batches and "acked"
 * for removal from the queue.
 * While the queue is full, newly added events are discarded.
 *
 * @param <T> Type of the event.
 */
public final class CyclicEventBuffer<T> implements EventsBuffer<T> {

    private static final int DEFAULT_CAPACITY = 100000;
    private final Object lock = new Object();
    /**
     * Ring storage: the oldest unacked event sits at readPosition and size events follow it,
     * wrapping at capacity. Example: capacity 4, readPosition 3, size 2 gives items at 3 and 0,
     * and writePosition 1.
     */
    private final T[] items;
    private final int capacity;
    private int size;
    private int writePosition;
    private int readPosition;
    private long lastFlushTimestamp;
    
    /**
     * With capacity 0 every addEvent is discarded, since size equals capacity. A negative value
     * throws NegativeArraySizeException.
     */
    public CyclicEventBuffer(int capacity) {
        this.capacity = capacity;
        this.items = (T[])new Object[capacity];
    }
    
    public CyclicEventBuffer() {
        this(DEFAULT_CAPACITY);
    }
    
    @Override
    public void addEvent(T securityEvent) {
        synchronized(lock) {
            if (size == capacity) {
                // buffer is full, event is discarded without storing it.
                return;
            }
            
            size++;
            items[writePosition++] = securityEvent;
            if (writePosition == capacity) {
                writePosition = 0;
            }
        }
    }
    
    @Override
    public EventBufferUsage getEventsBufferUsage() {
        synchronized(lock) {
            return new EventBufferUsage(size, lastFlushTimestamp, capacity);
        }
    }
    
    @Override
    public EventBatch<T> getMessageBatch(int batchSize){
        synchronized(lock) {
            // The batch shares the backing array and records only start and count, so events added
            // later are not part of it.
            return new CyclicEventBufferBatch<T>(items, readPosition, Math.min(batchSize, size), getEventsBufferUsage(), this);
        }
    }
    
    void ackEvents(int ackSize) {
        synchronized(lock) {
            size -= ackSize;
            readPosition += ackSize;
            // A single subtraction wraps correctly as long as ackSize does not exceed capacity.
            if (readPosition >= capacity) {
                readPosition -= capacity;
            }
            
            // This time is reported as the last flush in buffer usage; it stays 0 until the first
            // ack.
            lastFlushTimestamp = System.currentTimeMillis();
        }
    }
}
