/*
 * Takes one batch from HostEvents and sends it to an EventSender for a node. If the buffer
 * snapshot says it is full, it puts a buffer-full warning event in front. The batch is acked only
 * when send() returns true. Otherwise the buffer keeps those events and the next call gets the
 * same ones again, along with a new warning if the buffer is still full.
 */
package obnonex.events;

import java.io.IOException;
import java.util.Iterator;

import obnonex.connectivity.event.EventSender;

/**
 * Util to pull events from {@link HostEvents} and send them to a given receiver.
 */
public final class EventsDispatcher {
    
    private final EventSender sender;
    private final HostEvents hostEvents;
    private final EventsDispatcherConfiguration configuration;
    private final String nodeId;
    
    public EventsDispatcher(EventSender sender, HostEvents hostEvents, 
            EventsDispatcherConfiguration configuration, String nodeId) {
        this.sender = sender;
        this.hostEvents = hostEvents;
        this.configuration = configuration;
        this.nodeId = nodeId;
    }
    
    public void sendSecurityEvents() throws IOException {
        int eventsBatchSize = configuration.getEventsBatchSize();
        // A batch size of zero or less sends and acks nothing.
        if (eventsBatchSize < 1) {
            return;
        }
        
        EventBatch<SecurityEvent> eventsBatch = hostEvents.getEventsBatch(eventsBatchSize);
        Iterable<SecurityEvent> iterableEvents = eventsBatch;
        
        // Reads the snapshot taken when the batch was made, not the live buffer.
        boolean sendBufferFullEvent = eventsBatch.getBufferUsage().isFull();
        if (sendBufferFullEvent) {
            SecurityEvent bufferFullEvent = SecurityEvent.bufferIsFullEvent(
                    System.currentTimeMillis(), hostEvents.getEventsBufferUsage().getMaxBufferSize());
            iterableEvents = prepend(bufferFullEvent, iterableEvents);
        }
        
        // iterator() gives a new cursor each time, so this check does not use up anything that
        // send() later reads.
        if (!iterableEvents.iterator().hasNext()) {
            return;
        }
        
        // Counts every event in the buffer when the batch was made, not only the batch, plus one
        // for the warning. With 5000 buffered events, a batch of 1000 and a full buffer, the hint
        // is 5001.
        int sizeHint = eventsBatch.getBufferUsage().getEventBufferSize() + (sendBufferFullEvent ? 1 : 0);
        if (sender.send(nodeId, iterableEvents, sizeHint)) {
            eventsBatch.ack();
        }
    }
    
    private static Iterable<SecurityEvent> prepend(
            final SecurityEvent firstEvent, final Iterable<SecurityEvent> iterableEvents) {
        
        return new Iterable<SecurityEvent>() {
            @Override
            public Iterator<SecurityEvent> iterator() {
                return new PrependIterator(firstEvent, iterableEvents.iterator());
            }
        };
    }
    
    /**
     * Returns firstEvent once, then hands off to tail; hasNext() is true before the first event no
     * matter what tail holds.
     */
    private final static class PrependIterator implements Iterator<SecurityEvent> {
        
        private final SecurityEvent firstEvent;
        private final Iterator<SecurityEvent> tail;
        private boolean lookingAtTail;

        PrependIterator(SecurityEvent firstEvent, Iterator<SecurityEvent> tail) {
            this.firstEvent = firstEvent;
            this.tail = tail;
        }
        
        @Override
        public boolean hasNext() {
            return !lookingAtTail || tail.hasNext();
        }

        @Override
        public SecurityEvent next() {
            if (lookingAtTail) {
                return tail.next();
            } else {
                lookingAtTail = true;
                return firstEvent;
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
