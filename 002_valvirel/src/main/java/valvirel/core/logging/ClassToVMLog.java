package valvirel.core.logging;

import valvirel.core.utils.Base64Helper;

/**
 * A central class to simplify writing all the various Class information into
 * the VMLog.
 */
public class ClassToVMLog {
	/*
	 * Write all the information in the arguments to the VMLog.
	 */
	public static void writeClassFileToLog(LogCategory logCategory, String errorType, String className, Throwable cause, String desc, byte[] classFile, int off, int len) {
		// Every failure is swallowed, so logging a bad class can never throw into the caller.
		try {
			VMLog.info(logCategory, "Class file error:");
			VMLog.info(logCategory, "errorType=" + errorType);
			VMLog.info(logCategory, "className=" + className);
			VMLog.info(logCategory, "cause=" + cause);
			VMLog.info(logCategory, "desc=" + desc);
			// Without a cause, a fresh exception records the current stack.
			VMLog.info(logCategory, (cause == null ? new Exception("stack trace") : cause));
			VMLog.info(logCategory, "offset=" + off);
			VMLog.info(logCategory, "length=" + len);
			// The entire classFile array is encoded, not just off..len; those values are logged
			// above.
			VMLog.info(logCategory, "data:\n\n" + Base64Helper.encode(classFile) + "\n\n");
		} catch (Throwable ignore) {}
	}
}
