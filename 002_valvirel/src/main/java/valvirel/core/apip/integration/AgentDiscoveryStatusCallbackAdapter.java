package valvirel.core.apip.integration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import valvirel.core.ai.apip.ApiDiscoveryCallback;

/**
 * Hands the discovered endpoints to the boot agent as JSON documents (one per endpoint) for delivery.
 */
public final class AgentDiscoveryStatusCallbackAdapter implements DiscoveryStatusCallback {
    private final ApiDiscoveryCallback peer;
    private final AgentDiscoveryRequestAdapter request;

    public AgentDiscoveryStatusCallbackAdapter(ApiDiscoveryCallback peer, AgentDiscoveryRequestAdapter request) {
        this.peer = peer;
        this.request = request;
    }

    @Override
    public void discoveryStarted() {
        peer.discoveryStarted(System.currentTimeMillis());
    }

    @Override
    public void discoveryCompleted(Collection<Map<String, String>> endpoints) {
        List<String> documents = new ArrayList<>();
        for (Map<String, String> endpoint : endpoints) {
            StringBuilder document = new StringBuilder("{\"nodeId\":").append(quote(request.getNodeId()))
                    .append(",\"timestamp\":").append(peer.getDiscoveryTimestamp());
            for (Map.Entry<String, String> field : endpoint.entrySet()) {
                document.append(',').append(quote(field.getKey())).append(':').append(quote(field.getValue()));
            }
            documents.add(document.append('}').toString());
        }
        peer.discoveryCompleted(documents);
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    @Override
    public void discoveryFailed(Throwable failure) {
        peer.discoveryFailed(failure);
    }
}
