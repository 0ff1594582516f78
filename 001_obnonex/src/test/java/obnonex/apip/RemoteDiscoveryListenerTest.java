package obnonex.apip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import obnonex.events.EventsDispatcherConfiguration;

class RemoteDiscoveryListenerTest {

    @Test
    void anInterruptedDeliveryStopsRetryingAndIsReportedFailed() throws Exception {
        final RemoteDiscoveryListener listener = RemoteDiscoveryListener.newInstance(new EventsDispatcherConfiguration());
        final AtomicReference<Thread> sender = new AtomicReference<>();
        listener.setEventTransport(messages -> {
            sender.set(Thread.currentThread());
            throw new IOException("console unreachable");
        });
        listener.discoveryStarted(1L);
        listener.discoveryCompleted(List.of("{\"path\":\"/a\"}"));
        while (sender.get() == null) {
            Thread.sleep(10);
        }

        sender.get().interrupt(); // as an executor shutting down does
        sender.get().join(5000);

        assertFalse(sender.get().isAlive());
        assertEquals(DiscoveryStatus.DELIVERY_FAILED, listener.getDiscoveryStatus());
    }
}
