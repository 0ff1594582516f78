package valvirel.core.trampolines;

public abstract class InitTrampoline {
    private static InitTrampoline impl;

    protected InitTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected static InitTrampoline getImpl() {
        return impl;
    }
}
