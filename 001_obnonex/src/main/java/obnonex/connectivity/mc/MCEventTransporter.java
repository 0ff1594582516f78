/*
 * Sends security events and API discovery records to an Elasticsearch cluster over an
 * HttpTransport, using the credentials given at construction for every request. The urlFactory
 * turns fixed routes into full URLs: the cluster root for a HEAD connectivity check, and "/_bulk"
 * for all three kinds of upload. Event bodies are built by SecurityEventFormats, and their
 * responses are parsed by its JSON V1 or legacy parsers. Discovery records are framed into a bulk
 * body here, and every body is encoded as UTF-8.
 */
package obnonex.connectivity.mc;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.api.ApiDiscoveryResponseHandler;
import obnonex.connectivity.api.DummyStatusCodeHandler;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.connectivity.http.HttpTransport;
import obnonex.connectivity.http.UrlFactory;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

public class MCEventTransporter implements EventsTransporter
{
    private static final String ES_CLUSTER_ROOT = "/";
    private static final String BULK_REQUEST_MARKER = "_bulk";
    /**
     * Resolves to "/_bulk", the Elasticsearch bulk API path shared by every upload method.
     */
    private static final String EVENTS_API_ROUTE = "/" + BULK_REQUEST_MARKER;
    private static final Charset IO_CHARSET = Charset.forName("UTF-8");

    private final Logger logger;
    private final HttpTransport httpTransport;
    private final UrlFactory urlFactory;
    /**
     * Stored as BasicAuthentication, so the constructor's ElasticsearchCredentials argument is
     * handed to the transport through that type.
     */
    private final BasicAuthentication elasticsearchCredentials;

    public MCEventTransporter(final Logger logger, final UrlFactory urlFactory,
                              final ElasticsearchCredentials elasticsearchCredentials,
                              final HttpTransport httpTransport)
    {
        this.logger = logger;
        this.urlFactory = urlFactory;
        this.httpTransport = httpTransport;
        this.elasticsearchCredentials = elasticsearchCredentials;
    }

    @Override
    public void testConnectivity() throws IOException
    {
        final URL endpointUrl = urlFactory.getUrl(ES_CLUSTER_ROOT);
        logger.debug("test events connectivity to: " + endpointUrl);
        // HEAD with an empty header map asks for no body, so the call only exercises reachability
        // and the status of the cluster root.
        httpTransport.query(
                elasticsearchCredentials,
                HttpRequestMethod.HEAD,
                endpointUrl,
                new HashMap<String, String>(),
                DummyStatusCodeHandler.HTTP_HANDLER);
    }

    @Override
    public EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(final String nodeId,
                                                                      final Iterable<SecurityEvent> events,
                                                                      final int sizeHint)
        throws IOException
    {
        // sizeHint goes only to the request builder, and the whole body is built in memory before
        // the URL is resolved.
        final String request = SecurityEventFormats.makeRequestV1(nodeId, events, sizeHint);
        final URL targetUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        return httpTransport.send(elasticsearchCredentials, HttpRequestMethod.POST, targetUrl, headers,
                                  request.getBytes(IO_CHARSET), SecurityEventFormats.JSON_V1_RESPONSE_PARSER);
    }

    @Override
    public ElasticsearchBulkResponseMessage postLegacyEvents(final String indexName, final String nodeId,
                                                             final Iterable<SecurityEvent> events,
                                                             final int sizeHint,
                                                             final SecurityEventFormats.EventFormat eventFormat)
            throws IOException
    {
        final SecurityEventFormats.LegacyRequest legacyRequest =
                SecurityEventFormats.createRequest(logger, nodeId, events, eventFormat, indexName);
        final URL targetUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        final ElasticsearchBulkResponseMessage response = httpTransport.send(elasticsearchCredentials,
                                                                             HttpRequestMethod.POST,
                                                                             targetUrl, headers,
                                                                             legacyRequest.request.getBytes(IO_CHARSET),
                                                                             SecurityEventFormats.LEGACY_RESPONSE_PARSER);
        // Copies the number of messages in the built request onto the parsed response, so the
        // caller gets the sent count together with the response.
        response.setRequestedElementCount(legacyRequest.messageCount);
        return response;
    }

    @Override
    public void sendApiDiscoveryMessage(final Collection<String> messages) throws IOException
    {
        final StringBuilder request = new StringBuilder();
        // Each message becomes two NDJSON lines: an index action naming api_discovery, then the
        // document itself, each ending in a newline as the bulk API requires. For example, one
        // message {"a":1} yields the action line, then {"a":1}, then a final newline. An empty
        // collection still posts an empty body.
        for (final String message : messages)
        {
            request.append("{\"index\":{\"_index\": \"api_discovery\"}}\n").append(message).append("\n");
        }
        final URL targetUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        // The returned value is ignored, so failures reach the caller only as exceptions.
        httpTransport.send(elasticsearchCredentials, HttpRequestMethod.POST, targetUrl, headers,
                           request.toString().getBytes(IO_CHARSET), ApiDiscoveryResponseHandler.HTTP_HANDLER);
    }
}
