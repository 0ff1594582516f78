package valvirel.core.armr.http;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.http.validation.handler.InputValidator;
import valvirel.core.http.validation.logging.LogHandler;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriWildcardLocation;

/**
 * The http rules of one policy, by feature.
 */
public final class HttpRuleStorage {
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final CsrfRuleStorage csrfRuleStorage;
    private final List<ArmrHttp> rules = new ArrayList<ArmrHttp>();
    private final List<InputValidator> validators = new ArrayList<InputValidator>();

    HttpRuleStorage(boolean isDebug, ArmrRuleServices services) {
        this.ruleLimiter = services.getRuleLimiterFactory().newRuleLimiter();
        this.ruleEventService = services.getRuleEventService();
        this.csrfRuleStorage = new CsrfRuleStorage(isDebug, ruleLimiter, ruleEventService);
    }

    boolean addRule(ArmrHttp rule) {
        ArmrHttpFeaturePattern feature = rule.getSecurityFeature();
        if (feature == ArmrHttpFeaturePattern.CSRF && isSameOrigin(rule)) {
            return csrfRuleStorage.addRule(rule);
        }
        String duplicate = feature == ArmrHttpFeaturePattern.SESSION ? Messages.RulesValidation.DUPLICATE_HTTP_SESSION
                : feature == ArmrHttpFeaturePattern.OPEN_REDIRECT ? Messages.RulesValidation.DUPLICATE_OPEN_REDIRECT_RULE
                : feature == ArmrHttpFeaturePattern.CSRF ? Messages.RulesValidation.DUPLICATE_HTTP_CSRF_STP : null;
        if (duplicate != null && getRule(feature, null) != null) {
            ruleEventService.processRuleLinkError(rule, duplicate);
            return false;
        }
        if (feature == ArmrHttpFeaturePattern.INPUT_VALIDATION) {
            InputValidator validator;
            try {
                validator = new InputValidator(rule,
                        LogHandler.forRule(rule, ArmrRuleEventExtensionContainer.EMPTY, ruleLimiter, ruleEventService));
            } catch (PatternSyntaxException badPattern) {
                ruleEventService.processRuleLinkError(rule, badPattern.getDescription() + ": " + badPattern.getPattern());
                return false;
            }
            if (!validator.isValid()) {
                ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.HTTP_RULE_NOT_SUPPORTED);
                return false;
            }
            validators.add(validator);
        } else if (feature == ArmrHttpFeaturePattern.HEADER_INJECTION) {
            ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.HTTP_RULE_NOT_SUPPORTED);
            return false;
        }
        rules.add(rule);
        return true;
    }

    static boolean isSameOrigin(ArmrHttp rule) {
        return "same-origin".equals(String.valueOf(rule.getFeatureConfiguration().getMethod()));
    }

    boolean isEmpty() {
        return rules.isEmpty() && csrfRuleStorage.isEmpty();
    }

    public boolean hasAuthenticateSessionRule() {
        return getRule(ArmrHttpFeaturePattern.SESSION, null) != null;
    }

    // whether a csrf(same-origin) rule covers the URI
    public boolean shouldValidateOrigin(String uri) {
        return !csrfRuleStorage.isEmpty() && csrfRuleStorage.shouldValidateUri(uri);
    }

    public CsrfRuleStorage getCsrfRuleStorage() {
        return csrfRuleStorage;
    }

    // the first rule of the feature targeting the URI (any URI when null)
    public ArmrHttp getRule(ArmrHttpFeaturePattern feature, String uri) {
        List<ArmrHttp> found = getRules(feature, uri);
        return found.isEmpty() ? null : found.get(0);
    }

    public List<ArmrHttp> getRules(ArmrHttpFeaturePattern feature, String uri) {
        List<ArmrHttp> found = new ArrayList<ArmrHttp>();
        for (ArmrHttp rule : rules) {
            if (rule.getSecurityFeature() == feature && (uri == null || targets(rule, uri))) {
                found.add(rule);
            }
        }
        return found;
    }

    // sends an execution event of one of the rules
    public void logEvent(ArmrHttp rule, ArmrRuleEvent event) {
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
    }

    List<InputValidator> getValidators() {
        return validators;
    }

    ArmrRuleLimiter getRuleLimiter() {
        return ruleLimiter;
    }

    ArmrRuleEventService getRuleEventService() {
        return ruleEventService;
    }

    static boolean targets(ArmrHttp rule, String uri) {
        for (String path : HttpArmrRuleReader.getUris(rule)) {
            UriWildcardLocation location = URIUtils.findWildcardLocation(path);
            String bare = URIUtils.extractUriPathWithoutWildcards(path, location);
            boolean matches;
            switch (location) {
                case WILDCARD_ONLY: matches = true; break;
                case START: matches = uri.endsWith(bare); break;
                case END: matches = uri.startsWith(bare); break;
                case START_AND_END: matches = uri.contains(bare); break;
                default: matches = "/".equals(bare) || uri.equals(bare);
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }
}
