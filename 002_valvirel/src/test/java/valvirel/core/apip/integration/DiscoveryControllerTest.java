package valvirel.core.apip.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;

class DiscoveryControllerTest {
    private final BlockingQueue<Object> delivered = new ArrayBlockingQueue<>(10);
    private final List<Runnable> listeners = new ArrayList<>();
    private volatile boolean shouldDiscover;
    private volatile String nodeId;

    private final ApiDiscoveryRequestStatus request = new ApiDiscoveryRequestStatus() {
        public boolean shouldDiscover() {
            return shouldDiscover;
        }

        public String getNodeId() {
            return nodeId;
        }

        public void addChangeListener(Runnable callback) {
            listeners.add(callback);
        }
    };

    private final ApiDiscoveryCallback callback = new ApiDiscoveryCallback() {
        public void discoveryStarted(long timestamp) {
            delivered.add("started");
        }

        public void discoveryCompleted(Collection<String> endpoints) {
            delivered.add(endpoints);
        }

        public void discoveryFailed(Throwable failure) {
            delivered.add(failure);
        }

        public long getDiscoveryTimestamp() {
            return 42;
        }
    };

    // as the boot agent's debug delay does: first the request, then the node id
    private void requested(String node) {
        shouldDiscover = true;
        listeners.forEach(Runnable::run);
        nodeId = node;
        listeners.forEach(Runnable::run);
    }

    @Test
    void requestedDiscoveryWaitsForTheApplicationAndDeliversItsEndpointsOncePerNode() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        AgentDiscoveryRequestAdapter adapter = new AgentDiscoveryRequestAdapter(request);
        DiscoveryController.install(adapter, new AgentDiscoveryStatusCallbackAdapter(callback, adapter),
                () -> asked.incrementAndGet() < 2 ? null : List.of(endpoint("GET", "/hello \"x\"")));
        assertEquals(0, asked.get());

        requested("n1");
        assertEquals("started", delivered.poll(5, TimeUnit.SECONDS));
        assertEquals(List.of("{\"nodeId\":\"n1\",\"timestamp\":42,\"method\":\"GET\",\"path\":\"/hello \\\"x\\\"\"}"),
                delivered.poll(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        requested("n1");
        assertTrue(delivered.isEmpty());
        assertEquals(2, asked.get());
    }

    private static Map<String, String> endpoint(String method, String path) {
        Map<String, String> endpoint = new LinkedHashMap<>();
        endpoint.put("method", method);
        endpoint.put("path", path);
        return endpoint;
    }

    @Test
    void aNewNodeIdWhileADiscoveryRunsAsksForAnother() throws Exception {
        AtomicBoolean applicationStarted = new AtomicBoolean();
        AgentDiscoveryRequestAdapter adapter = new AgentDiscoveryRequestAdapter(request);
        DiscoveryController.install(adapter, new AgentDiscoveryStatusCallbackAdapter(callback, adapter),
                () -> applicationStarted.get() ? List.of(endpoint("GET", "/a")) : null);
        requested("n1");
        requested("n2");
        applicationStarted.set(true);
        for (int discovery = 0; discovery < 2; discovery++) {
            assertEquals("started", delivered.poll(5, TimeUnit.SECONDS));
            assertEquals(List.of("{\"nodeId\":\"n2\",\"timestamp\":42,\"method\":\"GET\",\"path\":\"/a\"}"),
                    delivered.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void aFailingDiscoveryIsReported() throws Exception {
        AgentDiscoveryRequestAdapter adapter = new AgentDiscoveryRequestAdapter(request);
        IllegalStateException failure = new IllegalStateException("no mappings");
        DiscoveryController.install(adapter, new AgentDiscoveryStatusCallbackAdapter(callback, adapter), () -> {
            throw failure;
        });
        requested("n2");
        assertEquals(failure, delivered.poll(5, TimeUnit.SECONDS));
    }
}
