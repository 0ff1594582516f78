package valvirel.core.trampolines;

public abstract class TagTrampoline {
    private static TagTrampoline impl;

    protected TagTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected static TagTrampoline getImpl() {
        return impl;
    }
}
