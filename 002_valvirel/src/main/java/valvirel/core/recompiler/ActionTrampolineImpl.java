package valvirel.core.recompiler;

import valvirel.core.trampolines.ActionTrampoline;

public final class ActionTrampolineImpl extends ActionTrampoline {
}
