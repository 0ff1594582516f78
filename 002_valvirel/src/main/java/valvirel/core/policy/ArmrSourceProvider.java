/*
 * Collects the rule sources for one load: the configured policy file, read as one file or expanded
 * into the entries of a zip archive, followed by the readable sources of the optional policy
 * directory. Unreadable inputs are left out and reported as warnings on the console and as low
 * severity reload events. The warning flag persists between calls, so a missing user-set policy
 * file is reported once rather than on every load, until it becomes readable again.
 */
package valvirel.core.policy;

import renlera.java.parser.ArmrSource;
import renlera.java.parser.FileArmrSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import valvirel.core.Messages;
import valvirel.core.config.Flag;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogging;
import valvirel.core.utils.FileUtils;

// Performs source file validation
class ArmrSourceProvider {

    /**
     * Cleared after the policy file warning prints and set again whenever the file is found
     * readable, so the warning repeats only after the file recovers and then fails again.
     */
    private boolean shouldPrintWarningForInaccessibleRulesFile = true;
    private final boolean isWindows;
    private final ConsoleLogging consoleLogging;
    private final File policyFile;
    private final PolicyDir policyDir;
    private final SystemEventService systemEventService;

    ArmrSourceProvider(ConsoleLogging consoleLogging, PolicyConfiguration armrFilesConfiguration, SystemEventService systemEventService, boolean isWindows) {
        this.consoleLogging = consoleLogging;
        this.policyFile = armrFilesConfiguration.getPolicyFile();
        this.policyDir = armrFilesConfiguration.getPolicyDir();
        this.systemEventService = systemEventService;
        this.isWindows = isWindows;
    }

    /**
     * Builds a new list on each call, with the policy file sources ahead of the directory sources.
     */
    public Collection<ArmrSource> getSources() {
        Collection<ArmrSource> sources = new ArrayList<>();
        addLocalFileSources(sources);
        addDirSources(sources);
        return sources;
    }

    private void addLocalFileSources(Collection<ArmrSource> sources) {

        if (!isFileReadable(policyFile, isWindows)) {

            // Stays quiet for the default path; only a path the user set through the local rules
            // flag produces a warning.
            if (shouldPrintWarningForInaccessibleRulesFile && isLocalRulesFilePathSpecifiedByUser()) {
                printWarningForInaccessibleRulesFile();
            }

            return;
        }

        if (PolicyFileUtils.isZipFile(policyFile)) {
            ArmrZipFile armrZip = ArmrZipFile.createfromPath(policyFile.getAbsolutePath(), systemEventService);
            // createfromPath returns null for a major archive problem, which it has already
            // logged, so such a file adds nothing.
            if (armrZip != null) {
                sources.addAll(armrZip.getArmrFiles());
            }

            shouldPrintWarningForInaccessibleRulesFile = true;
        } else {
            shouldPrintWarningForInaccessibleRulesFile = true;
            sources.add(new FileArmrSource(policyFile));
        }
    }

    private void addDirSources(Collection<ArmrSource> sources) {

        if (policyDir == null) {
            return;
        }

        for (ArmrSource armrSource : policyDir.getArmrSources()) {
            // skip unreadable files; entries inside zip archives are kept
            final String path = armrSource.getAbsoluteFilePath();
            if (path.contains(".zip::") || isFileReadable(new File(path), isWindows)) {
                sources.add(armrSource);
            } else {
                printWarningForInaccessibleRulesFileFileFromDir(armrSource);
            }
        }
    }

    protected void printWarningForInaccessibleRulesFile() {
        shouldPrintWarningForInaccessibleRulesFile = false;
        logWarningMessage(Messages.localRulesFileInvalid(policyFile.getAbsolutePath()));
    }

    private void printWarningForInaccessibleRulesFileFileFromDir(ArmrSource armrSource) {
        logWarningMessage(Messages.rulesFileFromDirInvalid(armrSource.getAbsoluteFilePath()));
    }

    protected boolean isLocalRulesFilePathSpecifiedByUser() {
        return Flag.isSpecifiedByUser("com.obnonex.rules.local");
    }

    private void logWarningMessage(String warningMessage) {
        consoleLogging.warning(warningMessage);
        systemEventService.processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, warningMessage);
    }

    /**
     * A file must be readable; on Windows a non-empty file must also pass a test line read, while
     * an empty file passes without one. On other systems canRead alone decides.
     */
    private static boolean isFileReadable(File file, boolean isWindows) {
        return (file.canRead() && (!isWindows || file.length() <= 0 || FileUtils.testTextFileReadLine(file)));
    }
}
