package valvirel.core.http.validation.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.http.ArmrHttp;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.http.validation.logging.LogHandler;
import valvirel.core.http.validation.predicate.PatternPredicate;
import valvirel.core.http.validation.predicate.Predicate;

/**
 * One validate(...) rule: validate(parameters|headers|cookies: [names or "*"], is: [...]) or validate(methods: [GET, ...]).
 */
public final class InputValidator {
    public static final String[] TARGETS = {"parameters", "headers", "cookies", "methods"};

    private final ArmrHttp rule;
    private final String target;
    private final Set<String> names = new HashSet<String>();
    private final PredicatesAndLogging predicates;

    public InputValidator(ArmrHttp rule, LogHandler logHandler) {
        this.rule = rule;
        String found = null;
        for (String key : TARGETS) {
            if (rule.getFeatureConfiguration().getConfigMap().get(key) != null) {
                found = key;
            }
        }
        this.target = found;
        List<Predicate<String>> list = new ArrayList<Predicate<String>>();
        if ("methods".equals(found)) {
            final List<String> methods = Arrays.asList(toStrings(found));
            list.add(new Predicate<String>() {
                @Override
                public boolean accepts(String method) {
                    return methods.contains(method);
                }

                @Override
                public String getDescription() {
                    return "methods: " + methods;
                }
            });
        } else if (found != null) {
            for (String name : toStrings(found)) {
                names.add("headers".equals(found) ? name.toLowerCase() : name);
            }
            for (String name : toStrings("is")) {
                list.add(new PatternPredicate(name));
            }
        }
        this.predicates = new PredicatesAndLogging(list, logHandler);
    }

    private String[] toStrings(String key) {
        ArmrObject value = rule.getFeatureConfiguration().getConfigMap().get(key);
        if (value == null) {
            return new String[0];
        }
        return value instanceof ArmrList ? ArmrRuleReader.toStringArray((ArmrList) value) : new String[]{value.toString()};
    }

    public ArmrHttp getRule() {
        return rule;
    }

    public boolean isValid() {
        return target != null;
    }

    public boolean appliesTo(String kind, String name) {
        return kind.equals(target) && ("methods".equals(kind) || names.contains("*")
                || names.contains("headers".equals(kind) ? name.toLowerCase() : name));
    }

    // the value, or null when a protect rule rejects it; rejections are logged
    public String validate(String value) {
        if (value == null || !predicates.mismatchesAnyPredicate(value)) {
            return value;
        }
        return ArmrRuleReader.isProtect(rule) ? null : value;
    }
}
