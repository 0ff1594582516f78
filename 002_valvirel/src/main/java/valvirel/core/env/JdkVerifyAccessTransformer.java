package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.trampolines.TrampolineInitializer;

/**
 * Named modules defined after boot (application layers) must read the trampolines too, or their rewritten classes
 * fail access verification: the read edge is added when the module's first class is loaded.
 */
public final class JdkVerifyAccessTransformer implements ClassFileTransformer {
    private final Instrumentation inst;
    private final Module trampolines = TrampolineInitializer.class.getModule();

    private JdkVerifyAccessTransformer(Instrumentation inst) {
        this.inst = inst;
    }

    public static void install(Instrumentation inst) {
        inst.addTransformer(new JdkVerifyAccessTransformer(inst), false);
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (module != null && module.isNamed() && !module.canRead(trampolines) && inst.isModifiableModule(module)) {
            inst.redefineModule(module, Collections.singleton(trampolines), Collections.<String, Set<Module>>emptyMap(),
                    Collections.<String, Set<Module>>emptyMap(), Collections.<Class<?>>emptySet(),
                    Collections.<Class<?>, List<Class<?>>>emptyMap());
        }
        return null;
    }
}
