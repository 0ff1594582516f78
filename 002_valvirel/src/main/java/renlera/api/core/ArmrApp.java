package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrString;

import java.util.Collections;
import java.util.List;

/**
 * An ARMR mod: app("name"): requires(version: ARMR/x.y) [version(n)] rules... endapp
 */
public final class ArmrApp {
    private final ArmrString appName;
    private final ArmrConstant appVersion;
    private final ArmrVersion requiredVersion;
    private final List<ArmrRule> rules;

    public ArmrApp(ArmrString appName, ArmrConstant appVersion, ArmrVersion requiredVersion, List<ArmrRule> rules) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.requiredVersion = requiredVersion;
        this.rules = Collections.unmodifiableList(rules);
    }

    public ArmrString getAppName() {
        return appName;
    }

    public ArmrConstant getAppVersion() {
        return appVersion;
    }

    public ArmrVersion getRequiredVersion() {
        return requiredVersion;
    }

    public List<ArmrRule> getRules() {
        return rules;
    }
}
