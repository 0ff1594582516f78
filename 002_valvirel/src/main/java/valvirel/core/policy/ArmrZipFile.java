/*
 * Opens a configured rules zip archive, checks its path and contents, and turns its rule entries
 * into ZipArmrSource objects. createfromPath validates, opens and scans the archive through
 * checkInvalidSetup, and sorts the resulting problems into minor ones, which still yield an
 * instance, and major ones, which yield null. The zipFile field is set only by setupZipFolder and
 * is read by listFiles, getArmrFiles and close.
 */
package valvirel.core.policy;

import renlera.java.parser.ArmrSource;
import renlera.java.parser.ZipArmrSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import valvirel.core.Messages;
import valvirel.core.config.Flag;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogger;

class ArmrZipFile {

    private final File file;
    private ZipFile zipFile;
    private final SystemEventService systemEventService;

    /**
     * Returns null for a null path or a major problem, and the instance for a minor one; every
     * problem is first logged at high severity and warned on the console. A missing file is minor,
     * so the caller gets an instance whose archive was never opened and whose getArmrFiles returns
     * an empty list.
     */
    static  ArmrZipFile createfromPath(String configuredPath, SystemEventService systemEventService) {
        if (configuredPath != null){
            ArmrZipFile zipFile = new ArmrZipFile(configuredPath, systemEventService);
            try {
                zipFile.checkInvalidSetup();
                return zipFile;
            } catch (InvalidPolicyFilesException problem) {
                zipFile.logProblem(problem);
                ConsoleLogger.getInstance().warning(problem.getMessage());
                if(problem instanceof MinorInvalidPolicyFilesException){
                    return zipFile;
                }
            }
        }
        return null;
    }

    ArmrZipFile(String configuredPath, SystemEventService systemEventService) {
        this.file = new File(configuredPath);
        this.systemEventService = systemEventService;
    }

    /**
     * A null entry list means the archive was never opened, and the user-set flag decides whether
     * that is also warned. Of the listed entries, only non-directory ones with a valid rule file
     * name become sources.
     */
    public List<ArmrSource> getArmrFiles() {
        final List<ZipEntry> files = listFiles();
        close(); // the sources open the archive again when they are read
        if((files == null) && isZipRulesFilePathSpecifiedByUser()){
            printWarningForInaccessibleRulesFile(file.getAbsolutePath());
        }
        if (files == null || files.size() == 0) {
            return Collections.emptyList();
        }

        final List<ArmrSource> armrFiles = new ArrayList<>();
        for (ZipEntry fileEntry : files) {
            if (PolicyFileUtils.isValidArmrFile(new File(fileEntry.getName())) && !fileEntry.isDirectory()) {
                armrFiles.add(new  ZipArmrSource(zipFile, fileEntry));
            }
        }
        return armrFiles;
    }

    /**
     * Returns every entry, directories included, in archive order; null is kept distinct from an
     * empty list so getArmrFiles can tell an unopened archive from an empty one.
     */
    private List<ZipEntry> listFiles() {

        // the archive could not be opened
        if (zipFile == null) {
            return null;
        }

        List<ZipEntry> files = new ArrayList<>();

        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        while (entries.hasMoreElements()) {
            files.add(entries.nextElement());

        }
        return files;
    }

    public File getFile() {
        return file;
    }

    /**
     * Checks for an invalid configuration file.
     *
     * @throws InvalidPolicyFilesException
     *         If the configuration is invalid
     */
    private void validateConfiguration() throws InvalidPolicyFilesException {

        // Checks run in order: a blank path, or one equal to the zip extension alone, is major; a
        // missing or unreadable file is minor; a relative path or one containing .. is major.
        // Because existence is tested first, a missing relative path is reported as minor.
        if (file.getPath().trim().length() == 0 || file.getPath().trim().equalsIgnoreCase(PolicyFileUtils.ZIP_FILE_EXTENSION)) {
            throw new InvalidPolicyFilesException("Configured rules name should not be an empty string");
        }

        if (!file.exists()) {
            throw new MinorInvalidPolicyFilesException("Configured rules file \"" + file.getPath() + "\" does not exist");
        }

        if (!file.canRead()) {

            throw new MinorInvalidPolicyFilesException("Configured rules file \"" + file.getPath() + "\" is not accessible");
        }

        if (!file.isAbsolute() || file.getPath().contains("..")) {
            throw new InvalidPolicyFilesException("Configured rules file \"" + file.getPath() + "\" is not absolute");
        }
    }

    private void setupZipFolder() throws InvalidPolicyFilesException {

        try {
            zipFile = new  ZipFile(file);
        } catch (ZipException e) {
            // The message text is the only signal for an empty archive, which counts as minor;
            // other format errors are major. This catch must stay before the IOException one,
            // since ZipException is its subclass.
            if (e.getMessage().contains("zip file is empty")) {
                throw new MinorInvalidPolicyFilesException("\"Configured rules file \"" + file.getPath() + "\" is empty");
            } else {
                throw new InvalidPolicyFilesException("Configured rules file \"" + file.getPath() + "\" has a format error " + e);
            }
        } catch (IOException e) {
            throw new InvalidPolicyFilesException("Configured rules file \"" + file.getPath() + "\" could not be opened. " + e.getMessage());
        }
    }

    void checkInvalidSetup() throws InvalidPolicyFilesException {

        // By the time of the loop, setupZipFolder has either set zipFile or thrown, so listFiles
        // does not return null here. Unexpected entries are only logged at low severity;
        // getArmrFiles filters them out later.
        validateConfiguration();
        setupZipFolder();
        for (ZipEntry fileEntry : listFiles()) {
            if (!PolicyFileUtils.isValidArmrFile(new File(fileEntry.getName())) || fileEntry.isDirectory()) {
                logInfo("Configured rules directory contains unexpected file: " + fileEntry.getName());
            }
        }
    }

    private void log(String message, CefSeverity cefSeverity) {
        systemEventService.processEngineEvent(CefEventType.RELOAD_RULES, cefSeverity, message);
    }

    private void logProblem(Exception problem) {
        log(problem.getMessage(), CefSeverity.HIGH);
    }

    void logInfo(String message) {
        log(message, CefSeverity.LOW);
    }

    private void logWarningMessage(String warningMessage) {
        ConsoleLogger.getInstance().warning(warningMessage);
        systemEventService.processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, warningMessage);
    }

    private void printWarningForInaccessibleRulesFile(String filePath) {
        logWarningMessage(Messages.localRulesFileInvalid(filePath));
    }

    private boolean isZipRulesFilePathSpecifiedByUser() {
        return Flag.isSpecifiedByUser("com.obnonex.rules.local");
    }

    /**
     * Does nothing when the archive was never opened, and a failing close is ignored.
     */
    void close() {
        try {
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (IOException ignored) {
        }
    }

}
