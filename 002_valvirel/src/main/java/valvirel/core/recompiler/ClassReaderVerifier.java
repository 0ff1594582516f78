package valvirel.core.recompiler;

import valvirel.core.logging.ClassToVMLog;
import valvirel.core.logging.LogCategory;

final class ClassReaderVerifier {
    private ClassReaderVerifier() {
    }

    /** Logs the rejected class file (debug) and returns the error for the caller to throw. */
    static ClassFormatError classFileErrorDuringLoading(boolean isDebug, String classNameOrEmpty,
            ClassFormatError error, String message, byte[] classFile, int off, int len) {
        if (isDebug) {
            ClassToVMLog.writeClassFileToLog(LogCategory.RECOMPILER, error.getClass().getName(), classNameOrEmpty,
                    error, message, classFile, off, len);
        }
        return error;
    }
}
