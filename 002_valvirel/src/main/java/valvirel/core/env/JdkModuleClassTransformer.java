package valvirel.core.env;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.trampolines.TrampolineInitializer;

/**
 * Once, before JDK classes are rewritten: every module of the boot layer reads the trampolines (unnamed module of
 * the boot loader) and opens its packages to the agent, so rewritten JDK code links and ModuleSupport may open packages.
 */
public final class JdkModuleClassTransformer {
    private static boolean transformed;

    private JdkModuleClassTransformer() {
    }

    public static synchronized void transformOnce(Instrumentation inst) {
        if (transformed) {
            return;
        }
        transformed = true;
        Module trampolines = TrampolineInitializer.class.getModule();
        Set<Module> agent = Collections.singleton(JdkModuleClassTransformer.class.getModule());
        for (Module module : ModuleLayer.boot().modules()) {
            if (inst.isModifiableModule(module)) {
                Map<String, Set<Module>> opens = new HashMap<String, Set<Module>>();
                for (String pkg : module.getPackages()) {
                    opens.put(pkg, agent);
                }
                inst.redefineModule(module, Collections.singleton(trampolines), Collections.<String, Set<Module>>emptyMap(),
                        opens, Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
            }
        }
    }
}
