package obnonex.events;

/**
 * An sendable batch of messages.
 *
 * @param <T> Type of message.
 */
public interface EventBatch<T> extends Iterable<T> {
    
    /**
     * Buffer usage as of when the batch was made; EventsDispatcher reads isFull from it.
     */
    public EventBufferUsage getBufferUsage();
    
    /**
     * Marks this batch as 'consumed' and allows remove the corresponding
     * messages from the originating buffer.
     */
    void ack();
}
