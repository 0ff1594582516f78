package obnonex.connectivity.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

class ElasticsearchEventSenderTest {

    @Test
    void logsEachRejectedBulkItemAndMissingItems() throws Exception {
        // second event rejected without an "error" member; third event has no item at all
        final String bulkAnswer = "{\"errors\":true,\"items\":[{\"index\":{\"status\":201}},"
                                  + "{\"index\":{\"_index\":\"event-x\",\"status\":429}}]}";
        EventsTransporter transporter = new EventsTransporter() {
            public void testConnectivity() {
            }

            public ElasticsearchBulkResponseMessage postLegacyEvents(String index, String nodeId,
                    Iterable<SecurityEvent> events, int sizeHint, SecurityEventFormats.EventFormat format)
                    throws java.io.IOException {
                ElasticsearchBulkResponseMessage response = JsonMessagesTranslator.mapJsonToResponseMessage(Logger.NOOP,
                        new ByteArrayInputStream(bulkAnswer.getBytes(StandardCharsets.UTF_8)),
                        new ElasticsearchBulkResponseMessage());
                response.setRequestedElementCount(3);
                return response;
            }

            public EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(String nodeId, Iterable<SecurityEvent> events, int sizeHint) {
                throw new UnsupportedOperationException();
            }

            public void sendApiDiscoveryMessage(Collection<String> messages) {
                throw new UnsupportedOperationException();
            }
        };
        final List<String> severe = new ArrayList<String>();
        Logger logger = new Logger() {
            public void severe(Throwable error) { }
            public void severe(String message) { severe.add(message); }
            public void warning(String message) { }
            public void info(String message) { }
            public void config(String message) { }
            public void debug(String message) { }
            public void debugRootCause(Throwable problem) { }
            public void debugStackTrace(Throwable t) { }
            public void prompt(String message) { }
            public boolean isDebugMC() { return false; }
        };
        List<SecurityEvent> events = Arrays.asList(event("first"), event("second"), event("third"));

        new ElasticsearchEventSender(transporter, logger, "event", SecurityEventFormats.LEGACY_FORMAT)
                .send("1001", events, 3);

        assertEquals(2, severe.size(), severe.toString());
        assertTrue(severe.get(0).contains("Events count=3") && severe.get(0).contains("received=2"), severe.get(0));
        assertTrue(severe.get(1).contains("second") && severe.get(1).contains("429"), severe.get(1));
    }

    private static SecurityEvent event(String message) {
        return new SecurityEvent(0L, message, new String[] {"ARMR", "1", "r", "t", "Low"}, new String[0][]);
    }
}
