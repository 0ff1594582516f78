/*
 * An immutable snapshot of how full an event buffer is and when it was last flushed.
 */
package obnonex.events;

public class EventBufferUsage {
    
    private final int eventBufferSize;
    private final long eventBufferLastFlushTimestamp;
    private final int maxBufferSize;
    
    /**
     * All zeros, so isFull() returns true because 0 >= 0.
     */
    public static EventBufferUsage none() {
        return new EventBufferUsage(0, 0, 0);
    }
    
    public EventBufferUsage(int eventBufferSize, long eventBufferLastFlushTimestamp,
            int maxBufferSize) {
        this.eventBufferSize = eventBufferSize;
        this.eventBufferLastFlushTimestamp = eventBufferLastFlushTimestamp;
        this.maxBufferSize = maxBufferSize;
    }

    public int getEventBufferSize() {
        return eventBufferSize;
    }

    public long getEventBufferLastFlushTimestamp() {
        return eventBufferLastFlushTimestamp;
    }
    
    public boolean isFull(){
        // Uses >=, so a snapshot is full whenever the count has reached the maximum.
        return eventBufferSize >= maxBufferSize;
    }
    
    public int getMaxBufferSize() {
        return maxBufferSize;
    }
}
