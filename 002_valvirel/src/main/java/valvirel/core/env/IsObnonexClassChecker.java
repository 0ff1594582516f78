package valvirel.core.env;

import valvirel.core.Packages;

/** Recognises the agent's own classes, which are never instrumented. */
public final class IsObnonexClassChecker {

    private final ObnonexClassLoaderChecker loaderChecker;

    public IsObnonexClassChecker(ObnonexClassLoaderChecker loaderChecker) {
        this.loaderChecker = loaderChecker;
    }

    public boolean isObnonexClass(Class<?> clazz) {
        return isObnonexClass(clazz.getClassLoader(), clazz.getName().replace('.', '/'));
    }

    /** Classes of the agent's loaders, and classes of the agent packages whatever their loader (boot path). */
    public boolean isObnonexClass(ClassLoader loader, String slashName) {
        return loaderChecker.isObnonexLoader(loader) || (slashName != null && Packages.isObnonexPackageInt(slashName));
    }
}
