/*
 * Posts a batch of security events to the named index through the transporter and logs every event
 * that was not stored, judging each one by its item status in the bulk reply. send returns true
 * whenever the post completes without an exception, even if some items failed.
 */
package obnonex.connectivity.event;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import obnonex.Messages;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.controller.messages.ElasticsearchBulkResponseIndex;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

public final class ElasticsearchEventSender implements EventSender {
    private final EventsTransporter transporter;
    private final Logger logger;
    private final String indexName;
    private final SecurityEventFormats.EventFormat eventFormat;

    public ElasticsearchEventSender(EventsTransporter transporter, Logger logger, String indexName,
                                    SecurityEventFormats.EventFormat eventFormat) {
        this.transporter = transporter;
        this.logger = logger;
        this.indexName = indexName;
        this.eventFormat = eventFormat;
    }

    @Override
    public boolean send(String nodeId, Iterable<SecurityEvent> events, int sizeHint) throws IOException {
        final ElasticsearchBulkResponseMessage response = transporter.postLegacyEvents(indexName, nodeId, events, sizeHint, eventFormat);
        logDeliveryFailures(response, events, nodeId);
        return true;
    }

    private void logDeliveryFailures(ElasticsearchBulkResponseMessage response, Iterable<SecurityEvent> eventsBulk,
                                     String nodeId) {
        final ElasticsearchBulkResponseIndex[] items = response.getItems();

        // Let the user know if fewer elements came back than were requested
        if (response.getRequestedElementCount() > items.length) {
            logger.severe(Messages.eventsDeliveryFailed(response.getRequestedElementCount(), items.length));
        }

        // Log every event whose response status is not 201
        final Iterator<SecurityEvent> iterator = eventsBulk.iterator();
        // Items are matched to events by position, so the i-th item's status describes the i-th
        // event of the batch; events past the reply's length are covered only by the count message
        // above.
        for (int i = 0; i < items.length; i++) {
            final SecurityEvent event = iterator.next();
            final ElasticsearchBulkResponseIndex index = items[i];
            // Only 201 Created counts as delivered; a 400 item, for example, logs the event in log
            // format together with the item's error.
            if (index.getStatus() != HttpURLConnection.HTTP_CREATED) {
                logger.severe(Messages.eventsDeliveryFailed(eventFormat.formatForLog(event, nodeId),
                        index.getError().toString()));
            }
        }
    }
}
