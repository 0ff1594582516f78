package valvirel.core.policy;

import renlera.api.core.ArmrRule;

import java.util.Collection;

import valvirel.core.events.armr.ArmrRuleEventService;

/**
 * Stands for a protection this agent does not have: each of its rules gets a Link Rule error.
 */
public final class UnavailableRulesBackend<T extends ArmrRule> implements ArmrRulesBackend<T> {
    private final ArmrRuleEventService ruleEventService;

    public UnavailableRulesBackend(ArmrRuleEventService ruleEventService) {
        this.ruleEventService = ruleEventService;
    }

    @Override
    public boolean applyRules(Collection<T> rules) {
        for (T rule : rules) {
            ruleEventService.processRuleLinkError(rule, "no " + rule.getRuleType() + " protection is available in this agent");
        }
        return false;
    }
}
