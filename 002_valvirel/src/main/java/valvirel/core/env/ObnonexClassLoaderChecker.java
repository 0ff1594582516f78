package valvirel.core.env;

/** Recognises the class loaders of the agent: the loader of core.jar and the loaders the core creates. */
public final class ObnonexClassLoaderChecker {

    private final ClassLoader safezoneLoader;

    public ObnonexClassLoaderChecker(ClassLoader safezoneLoader) {
        this.safezoneLoader = safezoneLoader;
    }

    public boolean isObnonexLoader(ClassLoader loader) {
        return loader != null && (loader == safezoneLoader || loader instanceof ValvirelClassLoader);
    }
}
