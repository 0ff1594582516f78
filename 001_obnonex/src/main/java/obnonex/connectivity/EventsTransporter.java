/*
 * Contract for sending security events and API discovery messages to a remote endpoint, with every
 * call able to fail with IOException.
 */
package obnonex.connectivity;

import java.io.IOException;
import java.util.Collection;

import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;

public interface EventsTransporter {

  void testConnectivity() throws IOException;

  /**
   * Posts events under an index name in the given event format, and returns the bulk response.
   */
  ElasticsearchBulkResponseMessage postLegacyEvents(final String indexName, final String nodeId, final Iterable<SecurityEvent> eventsBulk, int sizeHint, final SecurityEventFormats.EventFormat eventFormat) throws IOException;

  EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(final String nodeId, final Iterable<SecurityEvent> eventsBulk, final int sizeHint) throws IOException;

  void sendApiDiscoveryMessage(final Collection<String> uriMessages) throws IOException;

}
