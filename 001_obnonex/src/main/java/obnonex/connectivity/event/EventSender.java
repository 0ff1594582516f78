package obnonex.connectivity.event;

import java.io.IOException;

import obnonex.events.SecurityEvent;

/**
 * Sends security events in a specific format.
 */
public interface EventSender {
    /**
     * Send the requested events, performing any additional logging that is required for the caller to know about a
     * failure to send an event to the event receiver should one occur.
     *
     * @param nodeId The node that events have been collected from
     * @param events All events in the batch currently being sent to the event receiver
     * @param sizeHint Size hint for the batch
     * @return if the send operation was successful
     * @throws IOException if sending fails
     */
    boolean send(String nodeId, Iterable<SecurityEvent> events, int sizeHint) throws IOException;
}
