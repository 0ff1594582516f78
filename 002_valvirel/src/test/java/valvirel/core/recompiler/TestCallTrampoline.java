package valvirel.core.recompiler;

import valvirel.core.trampolines.Hook;

/** A call hook on a test class: the calls that resolve to Greeter.greet() answer "hooked". */
public final class TestCallTrampoline {
    @Hook(value = "valvirel/core/recompiler/app/Greeter", desc = "()Ljava/lang/String;")
    public static Object greet(Object greeter) {
        return "hooked";
    }
}
