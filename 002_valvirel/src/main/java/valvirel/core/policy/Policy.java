package valvirel.core.policy;

import renlera.api.core.ArmrApp;

public interface Policy {

    // applies the mods as the whole new policy; true when any rule is in effect
    boolean applyArmrApps(Iterable<ArmrApp> apps);
}
