package valvirel.core.recompiler;

import valvirel.core.trampolines.Hook;

/** A body hook on a test class: marks the results of HookedApp.bodyHooked. */
public final class TestBodyTrampoline {
    @Hook(value = "valvirel/core/recompiler/app/HookedApp", body = true)
    public static String bodyHooked(String result) {
        return result + "+hooked";
    }
}
