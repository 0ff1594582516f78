package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

public interface ArmrRuleLimiter {

    /** Counts one event of the rule; true when the rule is over its event limit. */
    boolean isAboveLimit(ArmrRule rule);
}
