package valvirel.core.exception;

import renlera.api.core.ArmrActionableRule;

/**
 * Thrown by a protection to block; rewritten catch (Throwable)/(Error) handlers rethrow it
 * (UncatchableThrowableConsumerFactory), so it reaches the end of the request, where the rule's action is applied.
 */
public class UncatchableThrowable extends Error {
    private static final long serialVersionUID = 1L;

    private final ArmrActionableRule ruleCause;

    public UncatchableThrowable(ArmrActionableRule ruleCause, String message) {
        super(message);
        this.ruleCause = ruleCause;
    }

    public ArmrActionableRule getRuleCause() {
        return ruleCause;
    }
}
