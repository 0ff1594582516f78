package valvirel.core.events.armr;

import renlera.api.core.ArmrRule;

import valvirel.core.events.cef.CefSeverity;

/**
 * Logs the life cycle events of ARMR rules (load, link, unlink, unload, execution failure).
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

    public void processRuleLinkSuppressed(ArmrRule rule, String reason) {
        processEvent(ArmrRuleEventCreator.createRuleLinkSuppressedEvent(rule, reason), false);
    }

    public void processRuleLinkError(ArmrRule rule, String reason) {
        processEvent(ArmrRuleEventCreator.createRuleLinkError(rule, reason), false);
    }

    public void processRuleUnlink(ArmrRule rule) {
        processEvent(ArmrRuleEventCreator.createRuleUninkEvent(rule), false);
    }

    public void processRuleUnlinkFailure(ArmrRule rule, String reason) {
        processEvent(ArmrRuleEventCreator.createRuleUnlinkFailureEvent(rule, reason), false);
    }

    public void processRuleUnload(ArmrRule rule) {
        processEvent(ArmrRuleEventCreator.createRuleUnloadEvent(rule), false);
    }

    public void processRuleExecutionFailure(ArmrRule rule, String reason, CefSeverity severity) {
        processEvent(ArmrRuleEventCreator.createRuleExecutionFailureEvent(rule, reason, severity), false);
    }
}
