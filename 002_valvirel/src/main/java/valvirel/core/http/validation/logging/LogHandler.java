/*
 * Builds the callback that reports which validation predicate decided a check. forRule returns the
 * shared do-nothing handler when the rule is not set to log. Otherwise it returns a handler that
 * turns each call into a rule execution event carrying the predicate description and the checked
 * value. The event gets the caller's extensions and goes to the event service along with whether
 * the rule is over its limit.
 */
package valvirel.core.http.validation.logging;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

public abstract class LogHandler {
    /**
     * Shared handler whose log ignores its arguments; it is returned for rules that do not log.
     */
    static final LogHandler NOOP = new LogHandler() {
        @Override
        public void log(String predicateDescription, String valueChecked) {
        }
    };

    protected LogHandler() {
    }

    public abstract void log(String predicateDescription, String valueChecked);

    public static LogHandler forRule(final ArmrActionableRule rule,
                                          ArmrRuleEventExtensionContainer extensions,
                                          ArmrRuleLimiter ruleLimiter,
                                          ArmrRuleEventService ruleEventService) {
        if (!ArmrRuleReader.shouldLog(rule)) {
            return NOOP;
        }

        return new LogHandler() {
            @Override
            public void log(String predicateDescription, String valueChecked) {
                ArmrRuleEvent ruleExecutionEvent = ArmrRuleEventCreator.createRuleExecutionEvent(rule, "HTTP input validation");

                ruleExecutionEvent.addSystemExtension("validationRule", predicateDescription);
                ruleExecutionEvent.addSystemExtension("value", valueChecked);

                extensions.addExtensions(ruleExecutionEvent);

                ruleEventService.processEvent(ruleExecutionEvent, ruleLimiter.isAboveLimit(rule));
            }
        };
    }
}
