package valvirel.core.trampolines;

/** Called with the result of every latestUserDefinedLoader() call (see LatestUserDefinedLoaderConsumerFactory). */
public abstract class LatestUserDefinedLoaderTrampoline {
    private static LatestUserDefinedLoaderTrampoline impl;

    protected LatestUserDefinedLoaderTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    public static ClassLoader latestUserDefinedLoader(ClassLoader loader) {
        LatestUserDefinedLoaderTrampoline i = impl;
        return i == null ? loader : i.latestUserDefinedLoaderImpl(loader);
    }

    protected abstract ClassLoader latestUserDefinedLoaderImpl(ClassLoader loader);
}
