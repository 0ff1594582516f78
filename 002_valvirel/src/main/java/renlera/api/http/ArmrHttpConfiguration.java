package renlera.api.http;

import renlera.api.ArmrMap;
import renlera.api.ArmrObject;

/**
 * The arguments of an http feature: csrf(same-origin, hosts: [...], exclude: [...]) -> method same-origin, config map.
 */
public final class ArmrHttpConfiguration {
    private final ArmrObject method;
    private final ArmrMap configMap;

    public ArmrHttpConfiguration(ArmrObject method, ArmrMap configMap) {
        this.method = method;
        this.configMap = configMap;
    }

    public ArmrObject getMethod() {
        return method;
    }

    public ArmrMap getConfigMap() {
        return configMap;
    }
}
