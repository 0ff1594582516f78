/*
 * Holds the events batch size and keeps it between 0 and 100000.
 */
package obnonex.events;

/**
 * Events dispatcher configuration.
 * Not thread safe.
 */
public final class EventsDispatcherConfiguration {
    
    private static final int MAX_BATCH_SIZE = 100000;
    public static final int DEFAULT_BATCH_SIZE = 1000;
    
    private int eventsBatchSize = DEFAULT_BATCH_SIZE;
    
    public void setEventsBatchSize(long eventsBatchSize) {
        // A negative value becomes 1000, and 250000 is capped at 100000. Zero stays zero, and the
        // dispatcher then sends nothing.
        this.eventsBatchSize = eventsBatchSize < 0 ? DEFAULT_BATCH_SIZE : (int)Math.min(eventsBatchSize, MAX_BATCH_SIZE);
    }
    
    public int getEventsBatchSize() {
        return eventsBatchSize;
    }
}
