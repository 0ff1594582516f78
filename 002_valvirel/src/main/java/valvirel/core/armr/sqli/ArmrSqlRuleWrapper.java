/*
 * Wraps one ArmrSql rule and reads its taint sources, vendor and flags once in the constructor, so
 * callers query plain fields instead of the rule. logEvent turns a detected threat into a rule
 * event, adding the caller's extensions and extensions built from the taint data, then hands it to
 * the event service together with the limiter's verdict. Equality and hash code depend only on the
 * wrapped rule, so two wrappers around equal rules are interchangeable as set or map keys even
 * when their limiters or services differ.
 */
package valvirel.core.armr.sqli;

import renlera.api.ArmrBoolean;
import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.api.sql.ArmrVendor;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public class ArmrSqlRuleWrapper {

    private final ArmrSql rule;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    private final EnumSet<TaintSource> taintSources;
    private final ArmrVendor vendor;
    private final boolean isFailedAttempt;
    private final boolean isProtect;
    private final boolean isSuccessfulAttempt;
    private final boolean shouldLog;
    private final boolean shouldPermitQueryProvided;

    public ArmrSqlRuleWrapper(ArmrSql rule,
                              ArmrRuleLimiter ruleLimiter,
                              ArmrRuleEventService ruleEventService) {
        this.rule = rule;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;

        // The taint sources are derived once here and reused by logEvent to filter the taint data
        // into event extensions.
        taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
        vendor = rule.getVendor();

        ArmrSqlInjectionType sqlInjectionType = rule.getSqlInjectionType();
        // Only ArmrBoolean.TRUE sets a flag; any other value of the tri-state leaves it false, and
        // the same holds for the two flags below.
        isFailedAttempt = sqlInjectionType.onFailedAttempt() == ArmrBoolean.TRUE;
        isProtect = ArmrRuleReader.isProtect(rule);
        isSuccessfulAttempt = sqlInjectionType.onSuccessfulAttempt() == ArmrBoolean.TRUE;
        shouldLog = ArmrRuleReader.shouldLog(rule);
        shouldPermitQueryProvided = sqlInjectionType.shouldPermitQueryProvided() == ArmrBoolean.TRUE;
    }

    public ArmrSql getRule() {
        return rule;
    }

    void logEvent(String threatName,
                  ArmrRuleEventExtensionContainer additionalCefExtensions,
                  TaintData[] data) {
        // When the rule does not ask for logging, nothing is built and the limiter is not
        // consulted.
        if (!shouldLog) {
            return;
        }

        // Caller extensions are added before the taint extensions, and both are added before the
        // event reaches the service, which receives it already complete.
        ArmrRuleEvent ruleEvent = ArmrRuleEventCreator.createRuleExecutionEvent(rule, threatName);
        additionalCefExtensions.addExtensions(ruleEvent);
        ArmrTaintedRuleStorage.buildRuleExtensionsFrom(data, taintSources).addExtensions(
                ruleEvent);
        // The limiter result is passed along with the event, so the service decides what to do
        // with an event that is over the limit.
        ruleEventService.processEvent(ruleEvent, ruleLimiter.isAboveLimit(rule));
    }

    public EnumSet<TaintSource> getTaintSources() {
        return taintSources;
    }

    public ArmrVendor getVendor() {
        return vendor;
    }

    public boolean isProtect() {
        return isProtect;
    }

    public boolean isFailedAttempt() {
        return isFailedAttempt;
    }

    public boolean isSuccessfulAttempt() {
        return isSuccessfulAttempt;
    }

    public boolean shouldPermitQueryProvided() {
        return shouldPermitQueryProvided;
    }

    /**
     * Hashing only the rule keeps hashCode consistent with equals, which also compares only the
     * rule.
     */
    @Override
    public int hashCode() {
        return rule.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArmrSqlRuleWrapper)) {
            return false;
        }
        ArmrSqlRuleWrapper other = (ArmrSqlRuleWrapper) obj;
        return ObjectsUtils.equals(this.rule, other.rule);
    }

}
