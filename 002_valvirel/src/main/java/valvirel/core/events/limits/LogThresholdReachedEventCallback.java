package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

/**
 * Logs that a rule reached its event threshold and for how long its events are held back.
 */
public class LogThresholdReachedEventCallback {

    private final ArmrRuleEventService ruleEventService;

    public LogThresholdReachedEventCallback(ArmrRuleEventService ruleEventService) {
        this.ruleEventService = ruleEventService;
    }

    void thresholdReached(ArmrRule rule, int maxEvents, long resetInterval) {
        ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.EXECUTE_RULE, CefSeverity.LOW);
        event.addSystemExtension("msg", Messages.eventThresholdReached(maxEvents, resetInterval));
        ruleEventService.processEvent(event, false);
    }
}
