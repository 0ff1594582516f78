package valvirel.core.env;

import valvirel.core.trampolines.InitTrampoline;

public final class InitTrampolineImpl extends InitTrampoline {
    public InitTrampolineImpl(boolean enabled) {
    }
}
