package valvirel.core.apip.integration;

import java.util.Collection;
import java.util.Map;

/**
 * Runs an API discovery when one is requested, once the application can say what its endpoints are.
 */
public final class DiscoveryController {
    private static final long WAIT_FOR_APPLICATION_MILLIS = 1000;

    public interface EndpointProvider {
        // the application's endpoints, or null while it is not started
        Collection<Map<String, String>> discoverEndpoints() throws Exception;
    }

    private final AgentDiscoveryRequestAdapter request;
    private final DiscoveryStatusCallback callback;
    private final EndpointProvider provider;
    private boolean running;
    private String discoveredNodeId;

    private DiscoveryController(AgentDiscoveryRequestAdapter request, DiscoveryStatusCallback callback, EndpointProvider provider) {
        this.request = request;
        this.callback = callback;
        this.provider = provider;
    }

    public static void install(AgentDiscoveryRequestAdapter request, DiscoveryStatusCallback callback, EndpointProvider provider) {
        DiscoveryController controller = new DiscoveryController(request, callback, provider);
        request.addChangeListener(controller::requestChanged);
        controller.requestChanged();
    }

    // one discovery per request: a new node id, or the request turned off and on again, asks for another
    synchronized void requestChanged() {
        if (!request.isRequested()) {
            discoveredNodeId = null;
            return;
        }
        if (running || request.getNodeId().equals(discoveredNodeId)) {
            return;
        }
        running = true;
        discoveredNodeId = request.getNodeId();
        Thread thread = new Thread(this::discover, "Obnonex API Discovery");
        thread.setDaemon(true);
        thread.start();
    }

    private void discover() {
        try {
            Collection<Map<String, String>> endpoints;
            while ((endpoints = provider.discoverEndpoints()) == null) {
                Thread.sleep(WAIT_FOR_APPLICATION_MILLIS);
            }
            callback.discoveryStarted();
            callback.discoveryCompleted(endpoints);
        } catch (Throwable t) {
            callback.discoveryFailed(t);
        } finally {
            synchronized (this) {
                running = false;
                requestChanged(); // a change while this discovery ran asks for another
            }
        }
    }
}
