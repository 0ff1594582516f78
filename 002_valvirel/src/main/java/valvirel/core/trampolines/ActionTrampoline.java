package valvirel.core.trampolines;

public abstract class ActionTrampoline {
    private static ActionTrampoline impl;

    protected ActionTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected static ActionTrampoline getImpl() {
        return impl;
    }
}
