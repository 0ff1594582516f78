package valvirel.core.trampolines;

import valvirel.core.trampolines.impl.LoadClassTrampolineImpl;

public final class TrampolineInitializer {
    private TrampolineInitializer() {
    }

    /** Returns the class whose static loadClass(String) rewritten class loaders call (impl registered itself). */
    public static Class<?> initLoadClassTrampoline(LoadClassTrampolineImpl impl) {
        return impl == null ? null : LoadClassTrampoline.class;
    }

    /** Hands back the DNS lookup impl (registered by its constructor) for its hooks to be added. */
    public static DNSLookupTrampoline initDnsTrampoline(DNSLookupTrampoline impl) {
        return impl;
    }
}
