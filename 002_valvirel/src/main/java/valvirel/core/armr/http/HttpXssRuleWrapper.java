package valvirel.core.armr.http;

import java.util.Arrays;
import java.util.EnumSet;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.http.ArmrHttp;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/**
 * An xss(html[, options: [safe-injection]]) rule.
 */
public final class HttpXssRuleWrapper {
    public static final EnumSet<TaintSource> TAINT_SOURCES = EnumSet.of(TaintSource.HTTP_SERVLET);

    private final ArmrHttp rule;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    HttpXssRuleWrapper(ArmrHttp rule, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.rule = rule;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    public boolean isSafeInjectionEnabled() {
        ArmrObject options = rule.getFeatureConfiguration().getConfigMap().get("options");
        return options != null && Arrays.asList(options instanceof ArmrList
                ? ArmrRuleReader.toStringArray((ArmrList) options) : new String[]{options.toString()}).contains("safe-injection");
    }

    // logs the tag-forming tainted output; true when the output must be refused
    public boolean logAndIsProtect(String output, TaintData[] taintData) {
        if (ArmrRuleReader.shouldLog(rule)) {
            ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, "Cross-site scripting");
            event.addSystemExtension("value", output);
            ArmrTaintedRuleStorage.buildRuleExtensionsFrom(taintData, TAINT_SOURCES).addExtensions(event);
            ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
        }
        return ArmrRuleReader.isProtect(rule);
    }
}
