package valvirel.core.events.armr;

import renlera.api.core.ArmrRule;

/**
 * Logs the life cycle events of ARMR rules (load, link).
 */
public abstract class ArmrRuleEventService {

    public abstract void processEvent(ArmrRuleEvent event, boolean isHighFrequency);

    public void processRuleLoad(ArmrRule rule) {
        processEvent(ArmrRuleEventCreator.createRuleLoadEvent(rule), false);
    }

    public void processRuleLink(ArmrRule rule) {
        processEvent(ArmrRuleEventCreator.createRuleLinkEvent(rule), false);
    }

    public void processRuleLinkSkipped(ArmrRule rule, String reason) {
        processEvent(ArmrRuleEventCreator.createRuleLinkSkippedEvent(rule, reason), false);
    }

    public void processRuleLinkError(ArmrRule rule, String reason) {
        processEvent(ArmrRuleEventCreator.createRuleLinkError(rule, reason), false);
    }
}
