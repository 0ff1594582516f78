/*
 * Adapts the API discovery transport contract onto an EventsTransporter. Each batch of messages is
 * handed straight to sendApiDiscoveryMessage, with no buffering or formatting added here.
 */
package obnonex.controller;

import java.io.IOException;
import java.util.Collection;

import obnonex.apip.ApiDiscoveryTransport;
import obnonex.connectivity.EventsTransporter;

/**
 * An {@code ApiDiscoveryTransport} that sends the discovered API data
 * via the {@code EventsTransporter}.
 */
public final class ApiDiscoveryController implements ApiDiscoveryTransport {
    private final EventsTransporter eventsTransporter;

    /**
     * Package-private, so only code in this package creates it.
     */
    ApiDiscoveryController(EventsTransporter eventsTransporter) {
        this.eventsTransporter = eventsTransporter;
    }

    @Override
    public void sendApiDiscoveryRequest(Collection<String> messages) throws IOException {
        eventsTransporter.sendApiDiscoveryMessage(messages);
    }
}
