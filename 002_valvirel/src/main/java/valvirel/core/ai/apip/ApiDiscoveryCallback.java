package valvirel.core.ai.apip;

import java.util.Collection;

/** Mirrors the boot agent's API discovery listener (obnonex.apip.ApiDiscoveryAndDeliveryStatus). */
public interface ApiDiscoveryCallback {

    void discoveryStarted(long timestamp);

    void discoveryCompleted(Collection<String> discoveredEndpoints);

    void discoveryFailed(Throwable failure);

    long getDiscoveryTimestamp();
}
