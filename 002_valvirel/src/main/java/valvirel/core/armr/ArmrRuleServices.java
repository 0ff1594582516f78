package valvirel.core.armr;

import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;

public final class ArmrRuleServices {
    private final ArmrRuleLimiterFactory ruleLimiterFactory;
    private final ArmrRuleEventService ruleEventService;

    public ArmrRuleServices(ArmrRuleLimiterFactory ruleLimiterFactory, ArmrRuleEventService ruleEventService) {
        this.ruleLimiterFactory = ruleLimiterFactory;
        this.ruleEventService = ruleEventService;
    }

    public ArmrRuleLimiterFactory getRuleLimiterFactory() {
        return ruleLimiterFactory;
    }

    public ArmrRuleEventService getRuleEventService() {
        return ruleEventService;
    }
}
