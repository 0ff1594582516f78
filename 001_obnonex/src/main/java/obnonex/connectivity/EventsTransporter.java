package obnonex.connectivity;

import java.io.IOException;
import java.util.Collection;

import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;

public interface EventsTransporter {

  void testConnectivity() throws IOException;

  ElasticsearchBulkResponseMessage postLegacyEvents(final String type, final String index, final Iterable<SecurityEvent> eventsBulk, int limit, final SecurityEventFormats.EventFormat eventFormat) throws IOException;

  EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(final String requestUri, final Iterable<SecurityEvent> eventsBulk, final int limit) throws IOException;

  void sendApiDiscoveryMessage(final Collection<String> uriMessages) throws IOException;

}
