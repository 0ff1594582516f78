/*
 * Opens packages to the module that contains this class. The packages are named either by sample
 * classes or by package names from the boot layer. Both entry points resolve each package to its
 * owning module and pass it to addOpensImpl. That method calls Module.addOpens and absorbs any
 * failure, so one package that cannot be opened does not stop the rest of the array.
 */
package valvirel.core.env;

import valvirel.core.config.Flag;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

public final class ModuleSupportImpl extends ModuleSupport {
    /**
     * Read once at class initialization. When true, each open attempt and each unresolved package
     * name is written as a debug message.
     */
    private static final boolean TRACE_MODULE_SUPPORT = Flag.getBoolean("com.obnonex.TraceModuleSupport");

    /**
     * A null module means no owner was found, and it is skipped without a message.
     */
    private static void addOpensImpl(Module module, String packageName) {
        if (module != null) {
            try {
                module.addOpens(packageName, getAgentModule());
                if (TRACE_MODULE_SUPPORT) {
                    ConsoleLogger.getInstance().debug("com.obnonex.TraceModuleSupport", "addOpens enabled for package '" + packageName + "' of module '" + module + "'");
                }
            } catch (Throwable t) {
                if (TRACE_MODULE_SUPPORT) {
                    ConsoleLogger.getInstance().debug("com.obnonex.TraceModuleSupport", "addOpens failed for package '" + packageName + "' of module '" + module + "'");
                }
                // Any Throwable from addOpens stops here and is handed to the RECOMPILER self-test
                // instead of propagating.
                BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
            }
        }
    }

    private static Module getAgentModule() {
        return ModuleSupportImpl.class.getModule();
    }

    @Override protected void addOpensForClassImpl(Class<?>[] classesFromPackage) {
        if (classesFromPackage != null && classesFromPackage.length != 0) {
            for (Class<?> clazz : classesFromPackage) {
                String className = clazz.getName();
                // For example "java.util.HashMap" gives "java.util" and "a.b.Outer$Inner" gives
                // "a.b". A name with no dot belongs to the unnamed package and is skipped.
                int lastPackageIndex = className.lastIndexOf('.');
                if (lastPackageIndex >= 0) {
                    String packageName = className.substring(0, lastPackageIndex);
                    ClassLoader classLoader = clazz.getClassLoader();
                    // classes of the bootstrap loader live in a named JRE module
                    Module module = (classLoader == null) ? getJREModuleForPackage(packageName) : clazz.getModule();
                    addOpensImpl(module, packageName);
                }
            }
        }
    }

    /**
     * Scans the boot layer's modules in turn and returns the first that contains the package, or
     * null if none does.
     */
    private static Module getJREModuleForPackage(String packageName) {
        for (Module nextModule : ModuleLayer.boot().modules()) {
            if (nextModule.getPackages().contains(packageName)) return nextModule;
        }
        return null;
    }

    @Override protected void addOpensForJREImpl(String[] packageNames) {
        if (packageNames != null && packageNames.length != 0) {
            for (String nextName : packageNames) {
                if (nextName != null) {
                    Module module = getJREModuleForPackage(nextName);
                    if (module != null) {
                        addOpensImpl(module, nextName);
                    } else {
                        if (TRACE_MODULE_SUPPORT) {
                            ConsoleLogger.getInstance().debug("com.obnonex.TraceModuleSupport", "no module found for package '" + nextName + "'");
                        }
                    }
                }
            }
        }
    }
}
