package valvirel.core.trampolines;

/** Called at the start of each rewritten catch handler with the caught throwable; the impl may rethrow it. */
public abstract class UncatchableThrowablesTrampoline {
    private static UncatchableThrowablesTrampoline impl;

    protected UncatchableThrowablesTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    public static void caught(Throwable t) {
        UncatchableThrowablesTrampoline i = impl;
        if (i != null) {
            i.caughtImpl(t);
        }
    }

    protected abstract void caughtImpl(Throwable t);
}
