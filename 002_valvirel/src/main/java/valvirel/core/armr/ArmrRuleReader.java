package valvirel.core.armr;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import valvirel.core.tainting.TaintSource;

public final class ArmrRuleReader {

    private ArmrRuleReader() {}

    public static Iterable<ArmrRule> readAllRules(Iterable<ArmrApp> apps) {
        List<ArmrRule> rules = new ArrayList<>();
        for (ArmrApp app : apps) {
            rules.addAll(app.getRules());
        }
        return rules;
    }

    public static boolean isStacktraceFull(ArmrActionableRule rule) {
        return ArmrPrimitives.toJavaBoolean(rule.getAction().hasStacktrace())
                && "full".equalsIgnoreCase(rule.getAction().getStacktrace().toString());
    }

    // protect and detect always log; allow logs only when it has a message
    public static boolean shouldLog(ArmrActionableRule rule) {
        return rule.getAction().getActionType() != ArmrActionType.ALLOW
                || !ArmrPrimitives.toJavaBoolean(rule.getAction().getLogMessage().isEmpty());
    }

    public static boolean isProtect(ArmrActionableRule rule) {
        return rule.getAction().getActionType() == ArmrActionType.PROTECT;
    }

    public static boolean isAllowedOrDetect(ArmrActionableRule rule) {
        return !isProtect(rule);
    }

    // input(http, database, deserialization) -> the taint sources
    public static EnumSet<TaintSource> createTaintSources(ArmrList dataInputs) {
        EnumSet<TaintSource> sources = EnumSet.noneOf(TaintSource.class);
        for (String input : toStringArray(dataInputs)) {
            sources.add("http".equals(input) ? TaintSource.HTTP_SERVLET
                    : "database".equals(input) ? TaintSource.DATABASE : TaintSource.DESERIALIZATION);
        }
        return sources;
    }

    public static String[] toStringArray(ArmrList list) {
        String[] strings = new String[list.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = list.get(i).toString();
        }
        return strings;
    }
}
