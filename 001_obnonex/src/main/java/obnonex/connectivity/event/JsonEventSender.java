/*
 * Posts a batch of events as JSON through the transporter and reports success from the reply's OK
 * flag. When the reply is not OK, it logs one general failure message rather than naming
 * individual events.
 */
package obnonex.connectivity.event;

import java.io.IOException;

import obnonex.Messages;
import obnonex.connectivity.EventsTransporter;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

public final class JsonEventSender implements EventSender {
    private final EventsTransporter transporter;
    private final Logger logger;

    public JsonEventSender(EventsTransporter transporter, Logger logger) {
        this.transporter = transporter;
        this.logger = logger;
    }

    @Override
    public boolean send(String nodeId, Iterable<SecurityEvent> events, int sizeHint) throws IOException {
        final EventsInFormatV1BulkPureJsonResponseMessage response = transporter.postJsonEvents(nodeId, events, sizeHint);
        if(!response.isOK()) {
            logDeliveryFailures();
        }
        // false comes only from a reply that is not OK; transport failures surface as an
        // IOException instead.
        return response.isOK();
    }

    private void logDeliveryFailures() {
        logger.severe(Messages.EVENTS_DELIVERY_TO_PORTAL_FAILED);
    }
}
