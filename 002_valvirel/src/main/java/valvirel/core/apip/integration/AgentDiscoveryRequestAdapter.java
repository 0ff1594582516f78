package valvirel.core.apip.integration;

import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;

/**
 * The boot agent's discovery request (controller status apiDiscovery, or the debug delay).
 */
public final class AgentDiscoveryRequestAdapter {
    private final ApiDiscoveryRequestStatus peer;

    public AgentDiscoveryRequestAdapter(ApiDiscoveryRequestStatus peer) {
        this.peer = peer;
    }

    // a discovery is asked for once the node id is known
    boolean isRequested() {
        return peer.shouldDiscover() && peer.getNodeId() != null;
    }

    String getNodeId() {
        return peer.getNodeId();
    }

    void addChangeListener(Runnable listener) {
        peer.addChangeListener(listener);
    }
}
