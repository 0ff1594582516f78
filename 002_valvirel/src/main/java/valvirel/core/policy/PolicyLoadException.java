package valvirel.core.policy;

public class PolicyLoadException extends Exception {

    public PolicyLoadException(Throwable cause) {
        super(cause);
    }
}
