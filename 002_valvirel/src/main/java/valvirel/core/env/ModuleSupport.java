package valvirel.core.env;

import valvirel.core.SingletonGuard;
import valvirel.core.logging.BuiltInSelfTest;

/**
 * Opens JDK packages to the agent for deep reflection. The implementation depends on the Java version
 * (java.lang.Module exists on Java 9+ only), so it is installed at start-up.
 */
public abstract class ModuleSupport {

    private static volatile ModuleSupport impl;

    public static void install(ModuleSupport moduleSupport) {
        if (impl != null) {
            SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.ENVIRONMENT, "ModuleSupport already installed");
        }
        impl = moduleSupport;
    }

    public static void addOpensForJRE(String... packageNames) {
        ModuleSupport current = impl;
        if (current == null) {
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.ENVIRONMENT, "ModuleSupport not installed");
        }
        current.addOpensForJREImpl(packageNames);
    }

    protected abstract void addOpensForClassImpl(Class<?>[] classesFromPackage);

    protected abstract void addOpensForJREImpl(String[] packageNames);
}
