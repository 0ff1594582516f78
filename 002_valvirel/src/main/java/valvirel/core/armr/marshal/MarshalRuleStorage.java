package valvirel.core.armr.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrActionType;
import renlera.api.marshal.ArmrMarshal;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.security.xml.DTD;
import valvirel.core.security.xml.Entity;
import valvirel.core.security.xml.Externable;

/**
 * marshal(...) rules in effect: deserialize(java) rce()/dos(), deserialize(xml) protect/detect (limits) and allow (uris)
 */
public final class MarshalRuleStorage implements ArmrStorageUtils.RuleStorage<ArmrMarshal> {
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private ArmrMarshal rceRule;
    private ArmrMarshal dosRule;
    private ArmrMarshal xxeRule;
    private ArmrMarshal xxeAllowRule;

    public MarshalRuleStorage(ArmrRuleServices services) {
        this.ruleLimiter = services.getRuleLimiterFactory().newRuleLimiter();
        this.ruleEventService = services.getRuleEventService();
    }

    @Override
    public boolean addRule(ArmrMarshal rule) {
        String error = "java".equals(rule.getFormat().toString()) ? addJavaRule(rule) : addXmlRule(rule);
        if (error != null) {
            ruleEventService.processRuleLinkError(rule, error);
            return false;
        }
        ruleEventService.processRuleLink(rule);
        return true;
    }

    // a rule without rce() and dos() stands for both
    private String addJavaRule(ArmrMarshal rule) {
        boolean rce = rule.isRce() == ArmrBoolean.TRUE || rule.isDos() != ArmrBoolean.TRUE;
        boolean dos = rule.isDos() == ArmrBoolean.TRUE || rule.isRce() != ArmrBoolean.TRUE;
        if ((rce && rceRule != null) || (dos && dosRule != null)) {
            return Messages.RulesValidation.DUPLICATE_MARSHAL_RULE;
        }
        rceRule = rce ? rule : rceRule;
        dosRule = dos ? rule : dosRule;
        return null;
    }

    private String addXmlRule(ArmrMarshal rule) {
        boolean hasLimits = rule.getReferenceLimit() != null || rule.getReferenceExpansionLimit() != null;
        if (rule.getAction().getActionType() == ArmrActionType.ALLOW) {
            if (hasLimits) {
                return Messages.RulesValidation.MISCONFIGURED_LIMITS_MARSHAL_RULE;
            }
            if (rule.getUris().size() == 0) {
                return Messages.RulesValidation.INCOMPLETE_XXE_ALLOW_RULE;
            }
            if (xxeAllowRule != null) {
                return Messages.RulesValidation.DUPLICATE_MARSHAL_ALLOW_RULE;
            }
            xxeAllowRule = rule;
            return null;
        }
        if (rule.getUris().size() > 0) {
            return Messages.RulesValidation.MISCONFIGURED_MARSHAL_RULE;
        }
        if (xxeRule != null) {
            return Messages.RulesValidation.DUPLICATE_MARSHAL_RULE;
        }
        xxeRule = rule;
        return null;
    }

    @Override
    public boolean isEmpty() {
        return rceRule == null && dosRule == null && xxeRule == null && xxeAllowRule == null;
    }

    public ArmrMarshal getRceRule() {
        return rceRule;
    }

    public ArmrMarshal getDosRule() {
        return dosRule;
    }

    public boolean hasXXEConfiguration() {
        return xxeRule != null;
    }

    // the allow rule when it lists the source, the protect/detect rule for any other external source
    public ArmrMarshal getXXERuleForExternable(Externable externable) {
        Externable.Source source = externable.getSource();
        if (xxeRule == null || source == null) {
            return null;
        }
        if (xxeAllowRule != null) {
            for (String uri : ArmrRuleReader.toStringArray(xxeAllowRule.getUris())) {
                if (uri.endsWith("*") ? source.getUri().startsWith(uri.substring(0, uri.length() - 1)) : uri.equals(source.getUri())) {
                    return xxeAllowRule;
                }
            }
        }
        return xxeRule;
    }

    public ArmrMarshal getXXERuleForCircularEntity(DTD dtd, Entity entity) {
        return xxeRule != null && dtd.isCircular(entity) ? xxeRule : null;
    }

    public ArmrMarshal getXXERuleForRefCount(long refCount) {
        return xxeRule != null && xxeRule.getReferenceLimit() != null
                && refCount > Long.parseLong(getConfiguredRefLimitMessage(xxeRule)) ? xxeRule : null;
    }

    public ArmrMarshal getXXERuleForExpansionLength(long length) {
        return xxeRule != null && xxeRule.getReferenceExpansionLimit() != null
                && length > Long.parseLong(getConfiguredRefExpansionLimitMessage(xxeRule)) ? xxeRule : null;
    }

    public static String getConfiguredRefLimitMessage(ArmrMarshal rule) {
        return String.valueOf(rule.getReferenceLimit());
    }

    public static String getConfiguredRefExpansionLimitMessage(ArmrMarshal rule) {
        return String.valueOf(rule.getReferenceExpansionLimit());
    }

    // value: the XML or the deserialized data involved
    public void log(ArmrMarshal rule, String reason, String value) {
        if (ArmrRuleReader.shouldLog(rule)) {
            ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, reason);
            event.addSystemExtension("reason", reason);
            event.addSystemExtension("value", value);
            ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
        }
    }
}
