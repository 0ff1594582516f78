/*
 * Sends security events and API discovery data to the portal over one AwsHttpTransport, resolving
 * every endpoint through the UrlFactory. testConnectivity probes the events route with a HEAD
 * request. postJsonEvents and postLegacyEvents both POST a GZIP-encoded UTF-8 body to that same
 * route; they differ only in how SecurityEventFormats builds the body and which parser reads the
 * reply. sendApiDiscoveryMessage joins raw JSON strings into an array and posts them uncompressed
 * to a separate route. Every call passes null as the first transport argument, where
 * PortalMessageTransporter passes basic authentication.
 */
package obnonex.connectivity.portal;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.ContentEncoder;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.api.ApiDiscoveryResponseHandler;
import obnonex.connectivity.api.DummyStatusCodeHandler;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.connectivity.aws.AwsHttpTransport;
import obnonex.connectivity.http.UrlFactory;
import obnonex.controller.ControllerException;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

public class PortalEventsTransporter implements EventsTransporter {
    private static final String EVENTS_API_ROUTE = "/events/2";
    private static final String API_DISCOVERY_URL = "/api_discovery/1";
    /**
     * Used for every request body, so the bytes sent are UTF-8 whatever the platform default
     * charset is.
     */
    private static final Charset IO_CHARSET = Charset.forName("UTF-8");

    private final Logger logger;
    private final AwsHttpTransport httpTransport;
    private final UrlFactory urlFactory;

    public PortalEventsTransporter(Logger logger,
                                   UrlFactory urlFactory,
                                   AwsHttpTransport httpTransport) throws ControllerException {
        this.logger = logger;
        this.urlFactory = urlFactory;
        this.httpTransport = httpTransport;
    }

    /**
     * Returns nothing, so the caller learns the outcome only from whether the call throws. The
     * empty header map means the probe carries none of the JSON default headers.
     */
    public void testConnectivity() throws IOException {
        final URL endpointUrl = urlFactory.getUrl(EVENTS_API_ROUTE);

        logger.debug("test events connectivity to portal: " + endpointUrl);

        httpTransport.query(null,
                HttpRequestMethod.HEAD,
                endpointUrl,
                new HashMap<String, String>(),
                DummyStatusCodeHandler.HTTP_HANDLER);
    }

    public EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(String nodeId,
                                                                      Iterable<SecurityEvent> events,
                                                                      int sizeHint) throws IOException {
        // sizeHint reaches only the V1 request builder; the legacy path below never receives it.
        final String request = SecurityEventFormats.makeRequestV1(nodeId, events, sizeHint);
        final URL targetUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        return httpTransport.send(null,
                HttpRequestMethod.POST,
                targetUrl,
                headers,
                request.getBytes(IO_CHARSET),
                ContentEncoder.GZIP,
                SecurityEventFormats.JSON_V1_RESPONSE_PARSER);
    }


    public ElasticsearchBulkResponseMessage postLegacyEvents(String indexName,
                                                             String nodeId,
                                                             Iterable<SecurityEvent> events,
                                                             int sizeHint,
                                                             SecurityEventFormats.EventFormat eventFormat) throws IOException {
        final SecurityEventFormats.LegacyRequest legacyRequest =
                SecurityEventFormats.createRequest(logger,
                        nodeId,
                        events,
                        eventFormat,
                        indexName);
        final URL targetUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        final ElasticsearchBulkResponseMessage response =
                httpTransport.send(null,
                        HttpRequestMethod.POST,
                        targetUrl,
                        headers,
                        legacyRequest.request.getBytes(IO_CHARSET),
                        ContentEncoder.GZIP,
                        SecurityEventFormats.LEGACY_RESPONSE_PARSER);
        // The parser sees only the reply body, so the number of messages actually built into the
        // request is copied onto the response here before it is returned.
        response.setRequestedElementCount(legacyRequest.messageCount);
        return response;
    }

    public void sendApiDiscoveryMessage(Collection<String> messages) throws IOException {
        final URL endpointUrl = urlFactory.getUrl(API_DISCOVERY_URL);

        // Messages are appended as they are, between brackets and commas, so each must already be
        // a JSON value for the result to be a valid array. For example, {"a":1} and {"b":2} give
        // [{"a":1},{"b":2}], and an empty collection gives []. The first element is written before
        // the loop so it gets no leading comma.
        StringBuilder request = new StringBuilder();
        Iterator<String> messageIterator = messages.iterator();

        request.append('[');
        if (messageIterator.hasNext()) {
            request.append(messageIterator.next());
        }
        while (messageIterator.hasNext()) {
            request.append(',').append(messageIterator.next());
        }
        request.append(']');

        Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        // Unlike the event posts, this body is sent without compression.
        httpTransport.send(null, HttpRequestMethod.POST, endpointUrl, headers,
                request.toString().getBytes(IO_CHARSET),
                ContentEncoder.NO_ENCODING,
                ApiDiscoveryResponseHandler.HTTP_HANDLER);
    }
}
