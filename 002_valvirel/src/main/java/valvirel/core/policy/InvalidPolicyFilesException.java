package valvirel.core.policy;

/**
 * The configured rules file, zip or directory cannot be used.
 */
class InvalidPolicyFilesException extends Exception {

    InvalidPolicyFilesException(String message) {
        super(message);
    }
}
