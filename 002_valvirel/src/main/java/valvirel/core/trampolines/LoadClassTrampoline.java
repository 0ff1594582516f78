package valvirel.core.trampolines;

/** Called first by the loadClass methods of rewritten class loaders; a non-null result is returned at once. */
public abstract class LoadClassTrampoline {
    private static LoadClassTrampoline impl;

    protected LoadClassTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    public static Class<?> loadClass(String name) {
        LoadClassTrampoline i = impl;
        return i == null ? null : i.loadClassImpl(name);
    }

    protected abstract Class<?> loadClassImpl(String name);
}
