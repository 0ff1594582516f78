package valvirel.core.armr.http;

import java.util.Collection;
import java.util.EnumSet;

import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.http.validation.handler.InputValidator;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;

/**
 * http(...) rules: keeps the storage of the current policy and answers the input validation questions.
 */
public final class HttpRuleBackend implements ArmrRulesBackend<ArmrHttp>, HttpRuleService {
    private static final EnumSet<TaintSource> HTTP_SOURCES = EnumSet.of(TaintSource.HTTP_SERVLET);

    private final boolean isDebug;
    private final ArmrRuleServices armrRuleServices;
    private final TaintSwitch taintSwitch;
    private volatile HttpRuleStorage storage;
    private boolean taintingEnabled;

    public HttpRuleBackend(boolean isDebug, ArmrRuleServices armrRuleServices, TaintInformationService taintInformationService, TaintSwitch taintSwitch) {
        this.isDebug = isDebug;
        this.armrRuleServices = armrRuleServices;
        this.taintSwitch = taintSwitch;
    }

    @Override
    public synchronized boolean applyRules(Collection<ArmrHttp> rules) {
        HttpRuleStorage newStorage = new HttpRuleStorage(isDebug, armrRuleServices);
        for (ArmrHttp rule : rules) {
            if (newStorage.addRule(rule)) {
                armrRuleServices.getRuleEventService().processRuleLink(rule);
            }
        }
        storage = newStorage.isEmpty() ? null : newStorage;
        // XSS and open redirect follow request input through its taint
        boolean needsTaint = storage != null && (storage.getRule(ArmrHttpFeaturePattern.XSS, null) != null
                || storage.getRule(ArmrHttpFeaturePattern.OPEN_REDIRECT, null) != null);
        if (needsTaint != taintingEnabled) {
            if (needsTaint) {
                taintSwitch.setTaintingEnabled(HTTP_SOURCES);
            } else {
                taintSwitch.setTaintingDisabled(HTTP_SOURCES);
            }
            taintingEnabled = needsTaint;
        }
        return storage != null;
    }

    @Override
    public HttpRuleStorage getHttpRuleStorage() {
        return storage;
    }

    // the xss rule of the URI, or of every URI
    public HttpXssRuleWrapper getXssRule(String uri) {
        HttpRuleStorage current = storage;
        ArmrHttp rule = current == null ? null : current.getRule(ArmrHttpFeaturePattern.XSS, uri == null ? "/" : uri);
        return rule == null ? null : new HttpXssRuleWrapper(rule, current.getRuleLimiter(), current.getRuleEventService());
    }

    @Override
    public boolean isInputValidationEnabled() {
        HttpRuleStorage current = storage;
        return current != null && !current.getValidators().isEmpty();
    }

    private String validate(String kind, String name, String value) {
        HttpRuleStorage current = storage;
        if (current == null) {
            return value;
        }
        String uri = ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent());
        for (InputValidator validator : current.getValidators()) {
            if (value != null && validator.appliesTo(kind, name) && (uri == null || HttpRuleStorage.targets(validator.getRule(), uri))) {
                value = validator.validate(value);
            }
        }
        return value;
    }

    @Override
    public String validateParameter(String name, String value) {
        return validate("parameters", name, value);
    }

    @Override
    public String[] validateParameter(String name, String[] values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && validateParameter(name, value) == null) {
                return null;
            }
        }
        return values;
    }

    @Override
    public String validateMethod(String method) {
        return validate("methods", null, method);
    }

    @Override
    public String validateRequestHeader(String name, String value) {
        return name == null ? value : validate("headers", name, value);
    }

    @Override
    public String validateCookie(String name, String value) {
        return validate("cookies", name, value);
    }

    // Cookie: a=1; b=2 -> the cookies that pass validation
    @Override
    public String getValidatedCookieHeader(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        StringBuilder valid = new StringBuilder();
        for (String pair : cookieHeader.split(";")) {
            int eq = pair.indexOf('=');
            String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
            if (validateCookie(name, eq < 0 ? "" : pair.substring(eq + 1).trim()) != null) {
                valid.append(valid.length() == 0 ? "" : "; ").append(pair.trim());
            }
        }
        return valid.length() == 0 ? null : valid.toString();
    }
}
