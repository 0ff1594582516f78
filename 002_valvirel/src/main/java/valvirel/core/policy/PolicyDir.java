/*
 * Finds rule sources in one configured directory. createfromPath builds the instance and runs
 * checkInvalidSetup, which checks the path and scans its entries. Each problem becomes a
 * HIGH-severity RELOAD_RULES event and a console warning, and only the minor kind still yields an
 * instance. getArmrSources then lists the .armr files and the ZIP archive entries found directly
 * in the directory, without descending into subdirectories.
 */
package valvirel.core.policy;

import renlera.java.parser.ArmrSource;
import renlera.java.parser.FileArmrSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.ArraysUtils;

class PolicyDir {
	private final File             dir;
	private final SystemEventService systemEventService;

	static PolicyDir createfromPath(
		FixedOptionValue<String> policyDir,
		SystemEventService systemEventService)
	{
		// An empty option value means no directory is configured, so null is returned without any
		// logging.
		if (! "".equals(policyDir.getValue())) {
			VMLog.debug(LogCategory.RULES_UPDATER_SERVICE, "ArmrDir configured to " + policyDir.getValue());
			PolicyDir armrDir = new PolicyDir(policyDir.getValue(), systemEventService);
			try {
				armrDir.checkInvalidSetup();
				return armrDir;
			}
			catch (InvalidPolicyFilesException problem) {
				armrDir.logProblem(problem);
				ConsoleLogger.getInstance().warning(problem.getMessage());
				// Minor problems (missing, not a directory, unreadable) still return the instance
				// after being reported; an empty, hidden or non-absolute path falls through to
				// null.
				if (problem instanceof MinorInvalidPolicyFilesException) return armrDir;
			}
		}
		return null;
	}

	PolicyDir(String policyDir, SystemEventService systemEventService) {
		this.dir = new File(policyDir);
		this.systemEventService = systemEventService;
	}

	public List<ArmrSource> getArmrSources() {
		File[] files = dir.listFiles();
		// When ArraysUtils.containsElements rejects the listing, an empty list is returned instead
		// of iterating it.
		if (! ArraysUtils.containsElements(files)) return Collections.emptyList();

		ArrayList<ArmrSource> armrFiles = new ArrayList<>();
		for (File fileEntry : files) {
			// .armr files are tested first; files that match neither test are skipped silently
			// here, unlike in checkInvalidSetup.
			if (PolicyFileUtils.isValidArmrFile(fileEntry) && PolicyFileUtils.canAccessFile(fileEntry)) {
				armrFiles.add(new FileArmrSource(fileEntry));
			}
			else if (PolicyFileUtils.isZipFile(fileEntry) && PolicyFileUtils.canAccessFile(fileEntry)) {
				ArmrZipFile armrZip = ArmrZipFile.createfromPath(fileEntry.getAbsolutePath(), systemEventService);
				// A null archive adds nothing, so one unusable ZIP does not stop the other sources
				// from loading.
				if (armrZip != null) armrFiles.addAll(armrZip.getArmrFiles());
			}
		}
		return armrFiles;
	}

	public File getPolicyDir() {
		return dir;
	}

	private void validateConfiguration() throws InvalidPolicyFilesException {
		// Checks run in this order and the first failure wins; e.g. a hidden directory that does
		// not exist is reported as missing, not as hidden.
		if (dir.getPath().trim().length() == 0) {
			throw new InvalidPolicyFilesException(
				"Configured rules directory name should not be an empty string");
		}
		if (! dir.exists()) {
			throw new MinorInvalidPolicyFilesException(
				"Configured rules directory \"" + dir.getPath() + "\" does not exist");
		}
		if (! dir.isDirectory()) {
			throw new MinorInvalidPolicyFilesException(
				"Configured rules directory \"" + dir.getPath() + "\" must point to a valid directory on the file system");
		}
		if (! dir.canRead()) {
			throw new MinorInvalidPolicyFilesException(
				"Configured rules directory \"" + dir.getPath() + "\" is not accessible");
		}
		if (dir.isHidden()) {
			throw new InvalidPolicyFilesException(
				"Configured rules directory \"" + dir.getPath() + "\" should not be hidden");
		}
		// Any occurrence of "..", as in "/opt/rules/../x", is rejected even though such a path is
		// absolute.
		if ((! dir.isAbsolute()) || (dir.getPath().contains(".."))) {
			throw new InvalidPolicyFilesException(
				"Configured rules directory \"" + dir.getPath() + "\" is not absolute");
		}
	}

	void checkInvalidSetup() throws InvalidPolicyFilesException {
		validateConfiguration();

		// ZIP archives are opened and closed at once only to check them; other entries that are
		// not readable .armr files produce just a LOW-severity notice.
		for (File fileEntry : dir.listFiles()) {
			if (PolicyFileUtils.isZipFile(fileEntry)) {
				ArmrZipFile armrZip = ArmrZipFile.createfromPath(fileEntry.getAbsolutePath(), systemEventService);
				if (armrZip != null) armrZip.close();
			}
			else if (! (PolicyFileUtils.isValidArmrFile(fileEntry) && PolicyFileUtils.canAccessFile(fileEntry))) {
				logInfo("Configured rules directory contains unexpected file: " + fileEntry.getName());
			}
		}
	}

	private void log(String message, CefSeverity cefSeverity) {
		systemEventService.processEngineEvent(
			CefEventType.RELOAD_RULES,
			cefSeverity,
			message);
	}

	private void logProblem(Exception problem) {
		log(problem.getMessage(), CefSeverity.HIGH);
	}

	void logInfo(String message) {
		log(message, CefSeverity.LOW);
	}
}
