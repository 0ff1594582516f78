package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

public interface ArmrRuleLimiterFactory {

    ArmrRuleLimiterFactory NO_LIMIT = new ArmrRuleLimiterFactory() {
        @Override
        public ArmrRuleLimiter newRuleLimiter() {
            return new ArmrRuleLimiter() {
                @Override
                public boolean isAboveLimit(ArmrRule rule) {
                    return false;
                }
            };
        }
    };

    ArmrRuleLimiter newRuleLimiter();
}
