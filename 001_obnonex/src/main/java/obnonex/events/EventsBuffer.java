package obnonex.events;

/**
 * Queue of produced events from which batches of events can be retrieved to send
 * to the portal.
 * Implementations should be thread safe.
 *
 * @param <T> Type of event.
 */
public interface EventsBuffer<T> {
    
    /**
     * Appends event to the buffer (may discard the event to avoid overflow).
     * @param securityEvent the event.
     */
    void addEvent(T securityEvent);
    
    /**
     * Requests the creation of batch of events to be sent.
     * 
     * @param batchSize maximum number of events in the batch
     * @return the batch of events
     */
    EventBatch<T> getMessageBatch(int batchSize);

    /**
     * Provides the current usage of the buffer
     */
    EventBufferUsage getEventsBufferUsage();
}
