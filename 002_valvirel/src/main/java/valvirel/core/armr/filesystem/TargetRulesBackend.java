package valvirel.core.armr.filesystem;

import renlera.api.ArmrList;
import renlera.api.core.ArmrDataInputsRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;

/**
 * Rules that name their targets (file paths, commands, addresses, host names) with '*' wildcards, and with input(...)
 * apply only to targets tainted by those sources (filesystem, process, socket and dns rules). The first rule that
 * applies decides: it logs, and a protect rule refuses the operation as the JDK refuses a denied access.
 */
public abstract class TargetRulesBackend<R extends ArmrDataInputsRule> implements ArmrRulesBackend<R> {
    private static final class Target<R> {
        final R rule;
        final Pattern pattern;
        final EnumSet<TaintSource> sources;

        Target(R rule, Pattern pattern, EnumSet<TaintSource> sources) {
            this.rule = rule;
            this.pattern = pattern;
            this.sources = sources;
        }
    }

    private final ArmrRuleServices services;
    private final PrivilegedContextController privilegedContext;
    private final TaintInformationService taintInformation;
    private final TaintSwitch taintSwitch;
    private final boolean ignoreCase;
    private volatile List<Target<R>> targets = Collections.emptyList();
    private volatile ArmrRuleLimiter ruleLimiter;
    private EnumSet<TaintSource> enabledSources = EnumSet.noneOf(TaintSource.class);

    protected TargetRulesBackend(ArmrRuleServices services, PrivilegedContextController privilegedContext,
            TaintInformationService taintInformation, TaintSwitch taintSwitch, boolean ignoreCase) {
        this.services = services;
        this.privilegedContext = privilegedContext;
        this.taintInformation = taintInformation;
        this.taintSwitch = taintSwitch;
        this.ignoreCase = ignoreCase;
    }

    @Override
    public synchronized boolean applyRules(Collection<R> rules) {
        List<Target<R>> linked = new ArrayList<Target<R>>();
        EnumSet<TaintSource> sources = EnumSet.noneOf(TaintSource.class);
        for (R rule : rules) {
            String error = link(rule);
            if (error != null) {
                services.getRuleEventService().processRuleLinkError(rule, error);
                continue;
            }
            Target<R> target = new Target<R>(rule, compile(getTargets(rule)),
                    ArmrRuleReader.createTaintSources(rule.getDataInputs()));
            sources.addAll(target.sources);
            linked.add(target);
            services.getRuleEventService().processRuleLink(rule);
        }
        // taint sources are counted per user: take the new ones before releasing the old ones
        taintSwitch.setTaintingEnabled(sources);
        taintSwitch.setTaintingDisabled(enabledSources);
        enabledSources = sources;
        ruleLimiter = services.getRuleLimiterFactory().newRuleLimiter();
        targets = linked;
        return !linked.isEmpty();
    }

    // a link error for the rule, or null when it is taken
    protected String link(R rule) {
        return null;
    }

    protected abstract ArmrList getTargets(R rule);

    protected boolean appliesTo(R rule, Object operation) {
        return true;
    }

    // false when no rule can apply to the current thread (no rules, or the agent's own privileged work)
    protected final boolean isActive() {
        return !targets.isEmpty() && (privilegedContext == null || !privilegedContext.isInsidePrivilegedContext());
    }

    protected final TaintData[] taintOf(String... values) {
        List<TaintData> taint = new ArrayList<TaintData>();
        for (String value : values) {
            TaintData[] data = taintInformation.getTaintData(value);
            if (data != null) {
                taint.addAll(Arrays.asList(data));
            }
        }
        return taint.toArray(new TaintData[0]);
    }

    protected final void check(Object operation, String target, TaintData[] taint, String message, String extension) {
        for (Target<R> next : targets) {
            if (appliesTo(next.rule, operation) && next.pattern.matcher(target).matches()
                    && (next.sources.isEmpty() || TaintDataUtils.hasAnyOfTaintSouces(taint, next.sources))) {
                execute(next, target, taint, message, extension);
                return;
            }
        }
    }

    private void execute(Target<R> target, String value, TaintData[] taint, String message, String extension) {
        if (ArmrRuleReader.shouldLog(target.rule)) {
            ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(target.rule, message);
            event.addSystemExtension(extension, value);
            ArmrTaintedRuleStorage.buildRuleExtensionsFrom(taint, target.sources).addExtensions(event);
            services.getRuleEventService().processEvent(event, ruleLimiter.isAboveLimit(target.rule));
        }
        if (ArmrRuleReader.isProtect(target.rule)) {
            throw new SecurityException(Messages.Protect.ACCESS_DENIED);
        }
    }

    // "*.evil.com", "/etc/*" -> one pattern for all targets of the rule
    private Pattern compile(ArmrList patterns) {
        StringBuilder regex = new StringBuilder();
        for (String pattern : ArmrRuleReader.toStringArray(patterns)) {
            regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
        }
        return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }
}
