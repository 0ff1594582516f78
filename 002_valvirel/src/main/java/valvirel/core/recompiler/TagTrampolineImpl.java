package valvirel.core.recompiler;

import valvirel.core.trampolines.TagTrampoline;

public final class TagTrampolineImpl extends TagTrampoline {
}
