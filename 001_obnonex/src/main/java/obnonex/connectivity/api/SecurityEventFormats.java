/*
 * Serialises security events for sending and for log lines, and checks the replies to bulk sends.
 * An EventFormat pairs a wire JSON form with a log form: LEGACY_FORMAT sends nodeId, triggeredDate
 * and message, while V1 sends a versioned object with five headers and a metadata map.
 * createRequest builds a newline-delimited body in which each event follows an index action line
 * naming a date-suffixed index. makeRequestV1 builds a plain JSON array of V1 objects. Two
 * response handlers require a 200; one of them also maps the JSON body onto an
 * ElasticsearchBulkResponseMessage.
 */
package obnonex.connectivity.api;

import static java.net.HttpURLConnection.HTTP_OK;

import com.obnonex.json.simple.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

public final class SecurityEventFormats {

    public abstract static class EventFormat {

        /**
         * The package-private constructor lets subclasses be created only inside this package.
         */
        EventFormat() {}

        public abstract String formatForSending(Long nodeId, SecurityEvent event);

        public abstract String formatForLog(SecurityEvent event, String nodeId);

    }

    public static final EventFormat LEGACY_FORMAT = new EventFormat() {

        public String formatForSending(final Long nodeId, final SecurityEvent event) {
            return toLegacyJsonString(nodeId, event);
        }

        public String formatForLog(final SecurityEvent event, final String nodeId) {
            // The legacy log line ignores nodeId and shows only the timestamp and message.
            return legacyLogMessage(event);
        }

    };

    public static final EventFormat V1 = new EventFormat() {

        public String formatForSending(final Long nodeId, final SecurityEvent event) {
            // The Long node id is turned back into text here, so a null nodeId throws
            // NullPointerException.
            return toJsonStringV1(event, nodeId.toString());
        }

        public String formatForLog(final SecurityEvent event, final String nodeId) {
            return v1LogMessage(event, nodeId);
        }

    };

    /**
     * A day-level pattern for index name suffixes, so events from different days go to different
     * indices.
     */
    private static final String INDEX_NAME_SUFFIX_DATE_PATTERN = "yyyy.MM.dd";

    /**
     * Includes milliseconds and a numeric zone offset. It is used both for triggeredDate in the
     * JSON and for log lines, and is rendered in the JVM default time zone.
     */
    private static final String LOG_FILE_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private SecurityEventFormats() {
        throw new UnsupportedOperationException();
    }

    static String toLegacyJsonString(final Long nodeId, final SecurityEvent event) {
        final JSONObject json = new JSONObject();
        json.put("nodeId", nodeId);
        json.put("triggeredDate", formatTimeAsDateTimeText(event.time));
        json.put("message", event.message);
        return json.toJSONString();
    }

    static String toJsonStringV1(final SecurityEvent event, final String nodeId) {
        final JSONObject json = new JSONObject();
        json.put("eventVersion", "1");
        json.put("triggeredDate", formatTimeAsDateTimeText(event.time));
        json.put("nodeId", nodeId);
        // The headers must hold at least five entries, in the order mod, modVersion, rule,
        // eventType, severity; fewer entries throw ArrayIndexOutOfBoundsException.
        json.put("mod", event.headers[0]);
        json.put("modVersion", event.headers[1]);
        json.put("rule", event.headers[2]);
        json.put("eventType", event.headers[3]);
        json.put("severity", event.headers[4]);
        // Each extension is a [key, value] pair. A repeated key keeps its last value, because
        // HashMap.put overwrites.
        final HashMap<String, String> extensions = new HashMap<>(event.extensions.length);
        for (final String[] extensionKeyValue : event.extensions) {
            extensions.put(extensionKeyValue[0], extensionKeyValue[1]);
        }
        json.put("metadata", extensions);
        return json.toJSONString();
    }

    /**
     * sizeHint only sets the builder's starting capacity. The delimiter is empty before the first
     * element and a comma after it, so two events give [a,b] and an empty iterable gives [].
     */
    public static String makeRequestV1(final String nodeId, final Iterable<SecurityEvent> eventsBulk, final int sizeHint) {
        final StringBuilder json = new StringBuilder(sizeHint);
        json.append('[');
        String delimiter = "";
        for (SecurityEvent event : eventsBulk) {
            json.append(delimiter).append(toJsonStringV1(event, nodeId));
            delimiter = ",";
        }
        json.append(']');
        return json.toString();
    }

    private static String legacyLogMessage(final SecurityEvent event) {
        final StringBuffer sb = new StringBuffer();
        sb.append(new SimpleDateFormat(LOG_FILE_DATE_TIME_PATTERN).format(new Date(event.time)));
        // A null message is left out, leaving just the timestamp.
        if (event.message != null) {
            sb.append(' ').append(event.message);
        }
        return sb.toString();
    }

    private static String v1LogMessage(final SecurityEvent event, final String nodeId) {
        final StringBuffer sb = new StringBuffer();
        sb.append(new SimpleDateFormat(LOG_FILE_DATE_TIME_PATTERN).format(new Date(event.time))).append(' ').append(nodeId);
        sb.append(' ').append("headers: ");
        // Each header is followed by a space, so the line keeps a trailing space before
        // "extensions:" and at its end.
        for (Object header : event.headers) {
            sb.append(header).append(' ');
        }
        sb.append("extensions: ");
        for (String[] extension : event.extensions) {
            sb.append(extension[0]).append('=').append(extension[1]).append(' ');
        }
        return sb.toString();
    }

    private static String formatTimeAsDateTimeText(final long time) {
        // A fresh SimpleDateFormat is made on each call because that class is not thread-safe, and
        // these static methods may run concurrently.
        return new SimpleDateFormat(LOG_FILE_DATE_TIME_PATTERN).format(new Date(time));
    }

    /**
     * Pairs a finished bulk body with the number of events it holds.
     */
    public static final class LegacyRequest {

        public final String request;

        public final int messageCount;

        LegacyRequest(final String request, final int messageCount) {
            this.request = request;
            this.messageCount = messageCount;
        }

    }

    public static LegacyRequest createRequest(final Logger logger,
                                              final String nodeId,
                                              final Iterable<SecurityEvent> events,
                                              final EventFormat eventFormat,
                                              final String indexName) {
        // A non-numeric nodeId throws NumberFormatException before any event is processed. An
        // empty events iterable yields an empty request with messageCount 0.
        final Long longNodeId = Long.valueOf(nodeId);
        final StringBuffer newLineDelimitedBulk = new StringBuffer();
        int eventCount = 0;
        for (SecurityEvent event : events) {
            eventCount++;
            appendEvent(longNodeId, newLineDelimitedBulk, event, eventFormat, indexName);
        }
        final String request = newLineDelimitedBulk.toString();
        final LegacyRequest legacyRequest = new LegacyRequest(request, eventCount);
        // The whole request body is written to the debug log.
        logger.debug("creating new LegacyReqest, with attributes request=" + request + ", eventCount=" + eventCount);
        return legacyRequest;
    }

    private static void appendEvent(final Long nodeId,
                                    final StringBuffer newLineDelimitedBulk,
                                    final SecurityEvent eventMessage,
                                    final EventFormat eventFormat,
                                    final String indexName) {
        // The action line comes before the document line, and both end in a newline, so the body
        // always ends with a newline, as the Elasticsearch bulk format requires.
        newLineDelimitedBulk.append(defineCompleteIndexOperationJson(indexName, eventMessage.time));
        newLineDelimitedBulk.append('\n');
        newLineDelimitedBulk.append(eventFormat.formatForSending(nodeId, eventMessage));
        newLineDelimitedBulk.append('\n');
    }

    private static String defineCompleteIndexOperationJson(final String indexName, final long time) {
        // With indexName "events", this gives {"index":{"_index": "events-" followed by the
        // yyyy.MM.dd date of the event, then "}}.
        return new StringBuilder().append("{\"index\":{\"_index\": \"").append(getIndexValue(indexName, time)).append("\"}")
                .append("}").toString();
    }

    static String getIndexValue(final String indexName, final long time) {
        // The suffix comes from the event's own time, not from the time of sending.
        return indexName + '-' + formatAsIndexNameSuffixDate(time);
    }

    private static String formatAsIndexNameSuffixDate(final long time) {
        return new SimpleDateFormat(INDEX_NAME_SUFFIX_DATE_PATTERN).format(new Date(time));
    }

    public static final HttpResponseHandler<EventsInFormatV1BulkPureJsonResponseMessage> JSON_V1_RESPONSE_PARSER = new HttpResponseHandler<>() {

        @Override
        public EventsInFormatV1BulkPureJsonResponseMessage parseResponse(final Logger logger, final HttpResponse connection) throws IOException {
            if (connection.getResponseCode() != HTTP_OK) {
                throw ApiExceptions.badStatusCode(connection);
            }
            // On 200 the body is never read, and an empty message object is returned.
            return new EventsInFormatV1BulkPureJsonResponseMessage();
        }

    };

    public static final HttpResponseHandler<ElasticsearchBulkResponseMessage> LEGACY_RESPONSE_PARSER = new HttpResponseHandler<>() {

        @Override
        public ElasticsearchBulkResponseMessage parseResponse(final Logger logger, final HttpResponse connection) throws IOException {
            if (connection.getResponseCode() != HTTP_OK) {
                throw ApiExceptions.badStatusCode(connection);
            }
            final InputStream inputStream = connection.getInputStream();
            // The stream is closed in finally even if mapping the JSON throws.
            try {
                return JsonMessagesTranslator.mapJsonToResponseMessage(logger, inputStream, new ElasticsearchBulkResponseMessage());
            } finally {
                inputStream.close();
            }
        }

    };

}
