package valvirel.core.armr.sanitization;

import java.util.regex.Pattern;

import renlera.api.sanitization.ArmrSanitization;
import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

/**
 * The sanitization rule: request payloads matching an unsafe pattern (XSS, SQL injection, path traversal) are malicious,
 * those matching the safe pattern are not, the rest are undetermined and treated as the rule's undetermined(safe|unsafe) says.
 */
final class SanitizationRuleStorage implements ArmrStorageUtils.RuleStorage<ArmrSanitization> {
    private static final Pattern UNSAFE = Pattern.compile(
            "<\\s*[a-z!/?]|javascript:|vbscript:|\\bon[a-z]+\\s*="                       // XSS
                    + "|'\\s*(or|and)\\s|\\bunion\\s+(all\\s+)?select\\b|;\\s*(drop|delete|insert|update|exec)\\s|--|/\\*"  // SQLi
                    + "|\\.\\.[/\\\\]",                                                  // path traversal
            Pattern.CASE_INSENSITIVE);
    private static final Pattern UNSAFE_XML = Pattern.compile("<!doctype|<!entity|<\\s*script", Pattern.CASE_INSENSITIVE);
    private static final Pattern SAFE = Pattern.compile("[\\p{L}\\p{N}\\s.,@_+:/=#&%()-]*");

    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final UriPathWithWildcardLookupTable<ArmrSanitization> paths = new UriPathWithWildcardLookupTable<ArmrSanitization>();
    private ArmrSanitization rule;
    private boolean allPaths;

    SanitizationRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    @Override
    public boolean addRule(ArmrSanitization newRule) {
        if (rule != null) {
            ruleEventService.processRuleLinkError(newRule, Messages.RulesValidation.DUPLICATE_SANITIZATION_RULE);
            return false;
        }
        rule = newRule;
        allPaths = rule.getPaths().size() == 0;
        for (String path : ArmrRuleReader.toStringArray(rule.getPaths())) {
            UriWildcardLocation location = URIUtils.findWildcardLocation(path);
            allPaths |= location == UriWildcardLocation.WILDCARD_ONLY;
            paths.add(URIUtils.extractUriPathWithoutWildcards(path, location), location, rule);
        }
        ruleEventService.processRuleLink(rule);
        return true;
    }

    @Override
    public boolean isEmpty() {
        return rule == null;
    }

    SanitizerResult logAndSanitize(String[] values, LoggingDetails details, String uri) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (logAndSanitize(values[i], details, uri) == SanitizerResult.ATTACK) {
                return SanitizerResult.ATTACK;
            }
        }
        return SanitizerResult.SAFE;
    }

    SanitizerResult logAndSanitize(String value, LoggingDetails details, String uri) {
        if (value == null || (!allPaths && uri != null && paths.match(uri) == null)) {
            return SanitizerResult.SAFE;
        }
        Boolean malicious = classify(value);
        if (malicious == null && "safe".equals(rule.getUndetermined().toString())) {
            log(Messages.Sanitization.UNDETERMINED_MESSAGE, details, value);
            return SanitizerResult.SAFE;
        }
        if (malicious == Boolean.FALSE) {
            return SanitizerResult.SAFE;
        }
        log(malicious == null ? Messages.Sanitization.UNDETERMINED_MESSAGE : Messages.Sanitization.DEFAULT_SANITIZATION_MESSAGE, details, value);
        return ArmrRuleReader.isProtect(rule) ? SanitizerResult.ATTACK : SanitizerResult.SAFE;
    }

    // true: malicious, false: safe, null: undetermined
    private Boolean classify(String value) {
        String trimmed = value.trim();
        if (trimmed.startsWith("<") && hasPayload("xml")) {
            return UNSAFE_XML.matcher(value).find() ? Boolean.TRUE : Boolean.FALSE;
        }
        if (UNSAFE.matcher(value).find()) {
            return Boolean.TRUE;
        }
        if ((trimmed.startsWith("{") || trimmed.startsWith("[")) && hasPayload("json")) {
            return Boolean.FALSE;
        }
        return SAFE.matcher(value).matches() ? Boolean.FALSE : null;
    }

    private boolean hasPayload(String type) {
        for (String payload : ArmrRuleReader.toStringArray(rule.getPayloads())) {
            if (payload.equals(type)) {
                return true;
            }
        }
        return false;
    }

    private void log(String message, LoggingDetails details, String value) {
        if (!ArmrRuleReader.shouldLog(rule)) {
            return;
        }
        ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, message);
        event.addSystemExtension("reason", details.getFormattedAttributeName());
        event.addSystemExtension("value", value);
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
    }
}
