/*
 * Keeps one process-wide capability map in a volatile static field, null until setCapabilities
 * first stores one.
 */
package obnonex.ai;

import java.util.Map;

public final class CapabilityContainer {

    private static volatile Map<String, Object> impls;

    private CapabilityContainer() {}

    public static void setCapabilities(Map<String, Object> caps) {
        impls = caps;
    }

    public static Map<String, Object> getCapabilities() {
        return impls;
    }
}
