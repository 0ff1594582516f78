/*
 * Reads ARMR app definitions from the configured policy sources, applies them to a Policy, and
 * reports the outcome as CEF engine events. A reload opens a privileged context only around
 * reading the sources. The apps are then handed to the Policy, and its result picks the summary
 * message that is sent. Invalid apps and syntax errors each raise a SYNTAX_ERROR event, and
 * reading then continues. Any other read failure sends a VERY_HIGH RELOAD_RULES event and surfaces
 * as PolicyLoadException. Both reload entry points synchronize on the instance, so reloads never
 * overlap.
 */
package valvirel.core.policy;

import renlera.api.core.ArmrApp;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.MultiArmrAppReader;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import valvirel.core.Main;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.EngineEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.privileges.PrivilegedContextController;

/**
 * Loads ARMR policy definitions.
 *
 */
@SuppressWarnings("PMD.AtLeastOneConstructor")
public final class ArmrPolicyLoader implements PolicyUpdaterService.RuleWatcher {

    private static final String NO_RULES_MESSAGE = "No ARMR policy is in effect";
    private static final String NEW_RULES_MESSAGE = "New ARMR policy has been applied";
    /**
     * Default "file" value for a syntax-error event, replaced by the path carried by either
     * exception type.
     */
    private static final String MISSING_FILENAME = "";

    private final PolicyConfiguration policyConfiguration;

    private final ArmrSourceProvider sourceProvider;
    private final SystemEventService systemEventService;
    private final PrivilegedContextController privilegedContextController;

    private final Policy policy;

    /**
     * Constructs a {@link ArmrPolicyLoader} instance.
     *
     * @param policyDir the configured policy directory option
     * @param systemEventService an instance to send apply rules CEF events
     * @param policyFilePath the path to rules configuration file relative to user/valvirel/ or an absolute path (it is advised to specify rules policy directory relative to user/valvirel/)
     * @param privilegedContextController controller for privileged execution context
     * @param policy an instance to apply ARMR apps to
     * @param isWindows if all files names/paths in generated policies should be windows-proof
     */
    public ArmrPolicyLoader(final FixedOptionValue<String> policyDir,
                            final SystemEventService systemEventService,
                            final String policyFilePath,
                            final PrivilegedContextController privilegedContextController,
                            final Policy policy,
                            final boolean isWindows) {
        // The agent jar's parent directory is passed to the resolver as the base for locating
        // policy files.
        this(PolicyConfiguration.resolveAgentConfiguration(policyDir, Main.getAgentJarFile().getParentFile(), policyFilePath),
             systemEventService,
             privilegedContextController,
             policy,
             isWindows);
    }

    /*package*/ ArmrPolicyLoader(final PolicyConfiguration policyConfiguration,
                                 final SystemEventService systemEventService,
                                 final PrivilegedContextController privilegedContextController,
                                 final Policy policy,
                                 final boolean isWindows) {
        this.policyConfiguration = policyConfiguration;
        this.systemEventService = systemEventService;
        this.privilegedContextController = privilegedContextController;

        this.policy = policy;

        // Built once here and reused by every reload.
        this.sourceProvider = new ArmrSourceProvider(ConsoleLogger.getInstance(), policyConfiguration, systemEventService, isWindows);
    }

    @Override
    public File getPolicyFile() {
        return this.policyConfiguration.getPolicyFile();
    }

    @Override
    public PolicyDir getPolicyDir() {
        return this.policyConfiguration.getPolicyDir();
    }

    private void logPolicySummary(String message) {
        // Marked as a successful outcome in both cases; only the message tells whether any rule
        // took effect.
        EngineEvent regulatorApplyRules = new EngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW);
        EngineEvent.setOutcomeSuccess(regulatorApplyRules);

        regulatorApplyRules.addExtension("msg", message);
        systemEventService.processEngineEvent(regulatorApplyRules);
    }

    public synchronized void reloadAndApplyRules() throws PolicyLoadException {
        Collection<ArmrApp> apps = loadApplications();
        boolean anyRuleApplied = applyArmrApps(apps);
        reportOnRulesPolicy(anyRuleApplied);
    }

    private Collection<ArmrApp> loadApplications() throws PolicyLoadException {
        List<ArmrApp> result = new ArrayList<>();

        // The finally block ends the privileged context even when reading throws
        // PolicyLoadException.
        this.privilegedContextController.startPrivilegedContext();
        try {
            appendAppsFromFiles(result, this.sourceProvider);
        } finally {
            this.privilegedContextController.endPrivilegedContext();
        }

        return result;
    }

    @Override
    public synchronized void refreshRules() {
        try {
            reloadAndApplyRules();
        } catch (Throwable e) {
            VMLog.info(LogCategory.RULES_UPDATER_SERVICE, "Unexpected exception:");
            VMLog.info(LogCategory.RULES_UPDATER_SERVICE, e);
        }
    }

    private void reportOnRulesPolicy(boolean anyRuleApplied) {
        // anyRuleApplied is whatever Policy.applyArmrApps returned for the loaded apps.
        logPolicySummary(anyRuleApplied ? NEW_RULES_MESSAGE : NO_RULES_MESSAGE);
    }

    private void logObnonexInternalError() {
        this.systemEventService.processEngineEvent(CefEventType.RELOAD_RULES,
                                                           CefSeverity.VERY_HIGH,
                                                           "Unexpected exception while parsing rule app. Check Examplecorp internal logging");
    }

    private boolean applyArmrApps(Collection<ArmrApp> apps) {
        return this.policy.applyArmrApps(apps);
    }

    private void appendAppsFromFiles(Collection<ArmrApp> result,
                                            ArmrSourceProvider armrSourceProvider) throws PolicyLoadException {
        try {
            // The apps are added only once readArmrApps returns; on PolicyLoadException the result
            // stays empty and the error event is sent before rethrowing.
            result.addAll(readArmrApps(new ArmrSourceArmrAppReader(armrSourceProvider.getSources())));
        } catch (PolicyLoadException exception) {
            logObnonexInternalError();
            throw exception;
        }
    }

    private Collection<ArmrApp> readArmrApps(MultiArmrAppReader<? extends BufferedReader> armrAppReader)
        throws PolicyLoadException {

        // Each invalid app or syntax error produces one event, and readApps is then called again
        // on the same reader; the first call that returns ends the loop.
        while (true) {
            try {
                return armrAppReader.readApps();
            } catch (Throwable e) {
                // invalid apps are reported and skipped, any other failure aborts loading
                if (e instanceof InvalidArmrAppException || e instanceof InvalidArmrSyntaxError) {
                    String armrFilePath = MISSING_FILENAME;
                    if (e instanceof InvalidArmrAppException) {
                        // This exception carries its path as an object, so it is converted with
                        // toString; the syntax error below already gives a String.
                        armrFilePath = ((InvalidArmrAppException) e).getFilePath().toString();
                    }
                    if (e instanceof InvalidArmrSyntaxError) {
                        armrFilePath = ((InvalidArmrSyntaxError) e).getFilePath();
                    }
                    reportSyntaxErrorEvent(e.getMessage(), armrFilePath);

                    continue;
                }
                // Anything else, Errors included, is wrapped so that callers only need to handle
                // PolicyLoadException.
                throw new PolicyLoadException(e);
            }
        }
    }

    private void reportSyntaxErrorEvent(String message, String armrFilePath) {
        // Sent at VERY_HIGH severity with the parser message, a fixed reason and the offending
        // file path.
        EngineEvent regulatorSyntaxError = new EngineEvent(CefEventType.SYNTAX_ERROR, CefSeverity.VERY_HIGH);
        regulatorSyntaxError.addExtension("msg", message);
        regulatorSyntaxError.addExtension("reason", "error loading ARMR mod");
        regulatorSyntaxError.addExtension("file", armrFilePath);
        systemEventService.processEngineEvent(regulatorSyntaxError);
    }
}
