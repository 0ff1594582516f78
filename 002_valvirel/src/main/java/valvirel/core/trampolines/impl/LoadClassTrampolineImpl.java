package valvirel.core.trampolines.impl;

import valvirel.core.trampolines.LoadClassTrampoline;

/** Resolves the trampoline classes from this jar for loaders that do not delegate them to the boot loader. */
public final class LoadClassTrampolineImpl extends LoadClassTrampoline {
    private static final String TRAMPOLINES = "valvirel.core.trampolines.";

    @Override
    protected Class<?> loadClassImpl(String name) {
        if (name == null || !name.startsWith(TRAMPOLINES)) {
            return null;
        }
        try {
            return Class.forName(name, false, LoadClassTrampolineImpl.class.getClassLoader());
        } catch (ClassNotFoundException notATrampoline) {
            return null;
        }
    }
}
