package valvirel.core.trampolines;

import java.lang.reflect.Method;

/**
 * Called before each Method.invoke of rewritten code; returns {method, receiver, args} for that invoke, which stays
 * at the caller (Method.invoke is caller sensitive). The impl may substitute the trampoline entry of a hooked method.
 */
public abstract class ReflectTrampoline {
    private static ReflectTrampoline impl;

    protected ReflectTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    public static Object[] redirect(Method method, Object receiver, Object[] args) {
        ReflectTrampoline i = impl;
        return i == null ? new Object[] { method, receiver, args } : i.redirectImpl(method, receiver, args);
    }

    protected abstract Object[] redirectImpl(Method method, Object receiver, Object[] args);
}
