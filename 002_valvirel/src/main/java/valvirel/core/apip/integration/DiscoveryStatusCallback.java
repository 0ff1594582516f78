package valvirel.core.apip.integration;

import java.util.Collection;
import java.util.Map;

/**
 * Told how an API discovery went; an endpoint is described by its "method", "path" and "handler".
 */
public interface DiscoveryStatusCallback {

    void discoveryStarted();

    void discoveryCompleted(Collection<Map<String, String>> endpoints);

    void discoveryFailed(Throwable failure);
}
