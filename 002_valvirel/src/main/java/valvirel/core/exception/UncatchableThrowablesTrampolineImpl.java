package valvirel.core.exception;

import valvirel.core.trampolines.UncatchableThrowablesTrampoline;

public class UncatchableThrowablesTrampolineImpl extends UncatchableThrowablesTrampoline {
    @Override
    protected void caughtImpl(Throwable t) {
        if (t instanceof UncatchableThrowable) {
            throw (UncatchableThrowable) t;
        }
    }
}
