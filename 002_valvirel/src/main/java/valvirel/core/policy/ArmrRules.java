/*
 * Turns rule apps into active protections: it reads every rule out of the apps, filters them,
 * sorts them by rule type into an ArmrPolicy, then hands each per-type list to its backend and
 * reports whether any backend took rules. A rule is rejected for the wrong operating system, an
 * unsupported required version, a refusal by the support strategy, a bad stacktrace attribute, or
 * a full stacktrace on an HTTP feature that may not carry one, and each outcome goes to the rule
 * event service. Sorting runs without the lock; only the backend step is serialized, so concurrent
 * calls never interleave backend updates.
 */
package valvirel.core.policy;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.armr.library.LibraryLoadingBackend;
import valvirel.core.armr.patch.CodeBlockLogger;
import valvirel.core.armr.patch.PatchBackend;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.servlet.ServletRequestTraps;

public class ArmrRules implements Policy {
    /**
     * A one-element list holding only the any key; a rule's target list must equal it exactly to
     * match every operating system, otherwise the current OS name is looked up in the list.
     */
    private static final ArmrList ANY_OPERATING_SYSTEM = ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY);

    /**
     * Only HTTP rules for these four security features may ask for a full stack trace; addRule
     * rejects a full stacktrace on any other feature.
     */
    private static final List<ArmrHttpFeaturePattern> STACKTRACE_SUPPORTED_HTTP_FEATURES =
            Arrays.asList(ArmrHttpFeaturePattern.INPUT_VALIDATION, ArmrHttpFeaturePattern.XSS,
                    ArmrHttpFeaturePattern.CSRF, ArmrHttpFeaturePattern.OPEN_REDIRECT);

    /**
     * Guards applyClassifiedRules so two policy loads cannot apply their rule lists to the
     * backends at the same time.
     */
    private final Object lock = new Object();
    private final ArmrCapabilities armrCapabilities;
    private final ArmrRuleSupportStrategy ruleSupportStrategy;
    private final ArmrRuleServices armrRuleServices;
    /**
     * Taken from armrRuleServices once, in the constructor, and used for all load, skip and error
     * events during sorting.
     */
    private final ArmrRuleEventService ruleEventService;
    private final SystemEventService systemEventService;
    private final Recompiler recompiler;
    private final JREInfo jreInfo;
    private final OSInfo osInfo;
    private final ArmrRulesBackend<ArmrMarshal> deserialBackend;
    private final ArmrRulesBackend<ArmrDns> dnsBackend;
    private final ArmrRulesBackend<ArmrFileSystem> fileSystemBackend;
    private final ArmrRulesBackend<ArmrHttp> httpBackend;
    private final ArmrRulesBackend<ArmrProcess> processBackend;
    private final ArmrRulesBackend<ArmrSocket> socketBackend;
    private final ArmrRulesBackend<ArmrSql> sqlRuleBackend;
    private final ArmrRulesBackend<RapidPatch> rapidPatchBackend;
    private final BootCheck bootCheck;
    private final ClassLoader obnonexSafezoneLoader;
    private final ArmrCodeBlockCompiler armrCodeBlockCompiler;
    private final CodeBlockLogger codeBlockLogger;

    public ArmrRules(ArmrCapabilities armrCapabilities,
                     ArmrRuleSupportStrategy ruleSupportStrategy,
                     ArmrRuleServices armrRuleServices,
                     SystemEventService systemEventService,
                     Recompiler recompiler, JREInfo jreInfo, OSInfo osInfo,
                     ArmrRulesBackend<ArmrMarshal> deserialBackend, ArmrRulesBackend<ArmrDns> dnsBackend,
                     ArmrRulesBackend<ArmrFileSystem> fileSystemBackend, ArmrRulesBackend<ArmrHttp> httpBackend,
                     ArmrRulesBackend<ArmrProcess> processBackend,
                     ArmrRulesBackend<ArmrSocket> socketBackend, ArmrRulesBackend<ArmrSql> sqlRuleBackend,
                     ArmrRulesBackend<RapidPatch> rapidPatchBackend, BootCheck bootCheck,
                     ClassLoader obnonexSafezoneLoader, ArmrCodeBlockCompiler armrCodeBlockCompiler,
                     CodeBlockLogger codeBlockLogger) {
        this.armrCapabilities = armrCapabilities;
        this.ruleSupportStrategy = ruleSupportStrategy;
        this.armrRuleServices = armrRuleServices;
        this.ruleEventService = armrRuleServices.getRuleEventService();
        this.systemEventService = systemEventService;
        this.recompiler = recompiler;
        this.jreInfo = jreInfo;
        this.osInfo = osInfo;
        this.deserialBackend = deserialBackend;
        this.dnsBackend = dnsBackend;
        this.fileSystemBackend = fileSystemBackend;
        this.httpBackend = httpBackend;
        this.processBackend = processBackend;
        this.socketBackend = socketBackend;
        this.sqlRuleBackend = sqlRuleBackend;
        this.rapidPatchBackend = rapidPatchBackend;
        this.bootCheck = bootCheck;
        this.obnonexSafezoneLoader = obnonexSafezoneLoader;
        this.armrCodeBlockCompiler = armrCodeBlockCompiler;
        this.codeBlockLogger = codeBlockLogger;
    }

    @Override
    public boolean applyArmrApps(Iterable<ArmrApp> apps) {
        // Flattens the rules of all apps and applies them; the result is true when at least one
        // backend reported rules.
        return applyRules(ArmrRuleReader.readAllRules(apps));
    }

    boolean applyRules(Iterable<ArmrRule> rules) {
        // we classify rules outside of the critical region
        ArmrPolicy armrPolicy = classifyRules(rules);
        // Only the backend step holds the lock, so sorting and its event reporting for one load do
        // not block another load's apply.
        synchronized (lock) {
            return applyClassifiedRules(armrPolicy);
        }
    }

    private boolean applyClassifiedRules(ArmrPolicy rules) {
        // Compared by identity against the WINDOWS constant; only the library backend receives
        // this flag.
        boolean isWindows = OSInfo.WINDOWS == osInfo;
        // Every backend is called in turn, since |= does not short-circuit, so each rule type's
        // list reaches its backend even when it is empty or an earlier backend already returned
        // true; hasAnyRules ends true if any one of them returned true.
        boolean hasAnyRules = deserialBackend.applyRules(rules.marshalRules);
        hasAnyRules |= dnsBackend.applyRules(rules.dnsRules);
        hasAnyRules |= fileSystemBackend.applyRules(rules.filesystemRules);
        hasAnyRules |= httpBackend.applyRules(rules.httpRules);
        // The library, patch and sanitization backends are static calls that take their
        // collaborators on each call instead of being injected as ArmrRulesBackend instances.
        hasAnyRules |= LibraryLoadingBackend.applyRules(
                rules.libraryRules,
                armrRuleServices,
                isWindows);
        hasAnyRules |= PatchBackend.applyRules(
                rules.patchRules,
                armrRuleServices.getRuleEventService(),
                recompiler,
                jreInfo,
                bootCheck,
                obnonexSafezoneLoader,
                armrCodeBlockCompiler,
                codeBlockLogger);
        hasAnyRules |= processBackend.applyRules(rules.processRules);
        hasAnyRules |= SanitizationBackend.applyRules(rules.sanitizationRules, armrRuleServices);
        hasAnyRules |= socketBackend.applyRules(rules.socketRules);
        hasAnyRules |= sqlRuleBackend.applyRules(rules.sqlRules);
        hasAnyRules |= rapidPatchBackend.applyRules(rules.rapidPatches);
        // Request context tracking is switched on only while some backend reports rules, and
        // switched off after a load that leaves none.
        ServletRequestTraps.setTrackRequestContext(hasAnyRules);
        return hasAnyRules;
    }

    /**
     * A rule with no stacktrace attribute passes; one with the attribute passes only if its value
     * is full in any case, so FULL is accepted and any other value rejects the rule.
     */
    private static boolean isStacktraceValid(ArmrActionableRule rule) {
        if (!ArmrPrimitives.toJavaBoolean(rule.getAction().hasStacktrace())) {
            return true;
        }
        // only "full" is accepted as an explicit stacktrace value
        return "full".equalsIgnoreCase(rule.getAction().getStacktrace().toString());
    }

    private static boolean isStacktraceAllowed(ArmrHttpFeaturePattern feature) {
        return STACKTRACE_SUPPORTED_HTTP_FEATURES.contains(feature);
    }

    /**
     * Builds a fresh ArmrPolicy on each call, so it holds only the rules passed in; rejected rules
     * are simply absent from it.
     */
    private ArmrPolicy classifyRules(Iterable<ArmrRule> rules) {
        ArmrPolicy classifiedRules = new ArmrPolicy();
        for (ArmrRule rule : rules) {
            addSupportedRule(classifiedRules, rule);
        }
        return classifiedRules;
    }

    /**
     * Every rule gets a load event first, then the checks run in order and the first failure ends
     * processing with one event: an OS mismatch is reported as skipped, while a version, support
     * strategy or stacktrace failure is a link error. Only a rule that passes every check reaches
     * addRule.
     */
    private void addSupportedRule(ArmrPolicy rules, ArmrRule rule) {
        ruleEventService.processRuleLoad(rule);
        if (!isRuleIsApplicableToOs(rule)) {
            ruleEventService.processRuleLinkSkipped(rule,
                    "rule is not applicable to the currently running operating system");
            return;
        }
        // The version checked is the one the rule's app requires, so all rules of an app with an
        // unsupported version are rejected the same way.
        if (!armrCapabilities.isSupportedVersion(rule.getApp().getRequiredVersion())) {
            ruleEventService.processRuleLinkError(rule,
                    Messages.unsupportedArmrVersion(rule.getApp().getRequiredVersion()));
            return;
        }
        if (!ruleSupportStrategy.supportsArmrRule(rule)) {
            ruleEventService.processRuleLinkError(rule,
                    Messages.ruleNotSupportedOnRuleSupportStrategy(ruleSupportStrategy));
            return;
        }
        // Only actionable rules have an action to check; other rule kinds skip the stacktrace
        // test.
        if (rule instanceof ArmrActionableRule) {
            if (!isStacktraceValid((ArmrActionableRule) rule)) {
                ruleEventService.processRuleLinkError(rule, "rule action stacktrace attribute is invalid");
                return;
            }
        }
        addRule(rules, rule);
    }

    private void addRule(ArmrPolicy rules, ArmrRule rule) {
        // Each case casts to the type its rule type names, so getRuleType must agree with the
        // rule's runtime class; a type with no case gets a link error and is left out.
        switch (rule.getRuleType()) {
            case DNS:
                rules.dnsRules.add((ArmrDns) rule);
                break;
            case FILESYSTEM:
                rules.filesystemRules.add((ArmrFileSystem) rule);
                break;
            case HTTP:
                ArmrHttp armrHttpRule = (ArmrHttp) rule;
                // A rule is dropped only when both conditions hold: its feature is outside the
                // four allowed ones and its stacktrace is full. For example, an XSS rule with a
                // full stacktrace is kept, and a rule for any other feature without one is kept
                // too.
                if (!isStacktraceAllowed(armrHttpRule.getSecurityFeature()) &&
                        ArmrRuleReader.isStacktraceFull(armrHttpRule)) {
                    ruleEventService.processRuleLinkError(rule, "rule action stacktrace attribute is not allowed");
                    return;
                }
                rules.httpRules.add(armrHttpRule);
                break;
            case LIBRARY:
                rules.libraryRules.add((ArmrLibrary) rule);
                break;
            case MARSHAL:
                rules.marshalRules.add((ArmrMarshal) rule);
                break;
            case PATCH:
                rules.patchRules.add((ArmrPatch) rule);
                break;
            case PROCESS:
                rules.processRules.add((ArmrProcess) rule);
                break;
            case SANITIZATION:
                rules.sanitizationRules.add((ArmrSanitization) rule);
                break;
            case SOCKET:
                rules.socketRules.add((ArmrSocket) rule);
                break;
            case SQL:
                rules.sqlRules.add((ArmrSql) rule);
                break;
            case RAPIDPATCH:
                rules.rapidPatches.add((RapidPatch) rule);
                break;
            default:
                ruleEventService.processRuleLinkError(rule, Messages.unsupportedRuleType(rule.getRuleType()));
                break;
        }
    }

    /**
     * Lowercases the OS value's string form and looks it up in the rule's target list, so if it
     * prints as WINDOWS the list must hold windows.
     */
    private boolean isRuleIsApplicableToOs(ArmrRule rule) {
        ArmrList targetedOSList = rule.getTargetOSList();
        if (targetedOSList.equals(ANY_OPERATING_SYSTEM)) {
            return true;
        }
        return ArmrPrimitives.toJavaBoolean(
                targetedOSList.contains(ArmrPrimitives.newArmrConstant(osInfo.toString().toLowerCase())));
    }
}
