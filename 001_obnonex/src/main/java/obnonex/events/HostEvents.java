/*
 * Collects security events into a fixed-size cyclic buffer and gives out batches and usage for
 * sending. A suspend flag turns off collecting.
 */
package obnonex.events;

/**
 * The buffer for security events to be sent to the portal.
 * This class is thread safe.
 */
public class HostEvents {

    /**
     * Uses the default capacity of 100000; further events are dropped while it is full.
     */
    private final EventsBuffer<SecurityEvent> events = new CyclicEventBuffer<SecurityEvent>();
    /**
     * While this is set, events are dropped, not held back, so nothing raised during a suspension
     * is sent later.
     */
    private volatile boolean isSuspended;
    
    public void suspendEvents(){
        isSuspended = true;
    }
    
    public void resumeEvents(){
        isSuspended = false;
    }
    
    /**
     * Stamps the event with the current time at the moment of the call.
     */
    public void cefEvent(String message, String[] headers, String[][] ext) {
        if (!isSuspended) {
            events.addEvent(new SecurityEvent(System.currentTimeMillis(), message, headers, ext));
        }
    }

    @Deprecated
    public void cefEvent(long time, String message, String[] headers, String[][] ext) {
        if (!isSuspended) {
            events.addEvent(new SecurityEvent(time, message, headers, ext));
        }
    }
    
    public EventBufferUsage getEventsBufferUsage(){
        return events.getEventsBufferUsage();
    }
    
    public EventBatch<SecurityEvent> getEventsBatch(int eventsBatchSize) {
        return events.getMessageBatch(eventsBatchSize);
    }
}
