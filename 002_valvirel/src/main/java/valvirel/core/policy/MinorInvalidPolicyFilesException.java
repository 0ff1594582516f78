package valvirel.core.policy;

/**
 * A problem that is only warned about: the file, zip or directory is still watched and read.
 */
class MinorInvalidPolicyFilesException extends InvalidPolicyFilesException {

    MinorInvalidPolicyFilesException(String message) {
        super(message);
    }
}
