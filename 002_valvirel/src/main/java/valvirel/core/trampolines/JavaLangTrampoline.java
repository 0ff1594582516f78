package valvirel.core.trampolines;

/** Throwables: the impl may remove the agent's frames from the stack traces the application reads, and trace creation. */
public abstract class JavaLangTrampoline {
    private static JavaLangTrampoline impl;

    protected JavaLangTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook(value = "java/lang/Throwable", body = true)
    public static StackTraceElement[] getStackTrace(Throwable t, StackTraceElement[] trace) {
        JavaLangTrampoline i = impl;
        return i == null ? trace : i.getStackTraceImpl(trace);
    }

    @Hook(value = "java/lang/Thread", body = true)
    public static StackTraceElement[] getStackTrace(Thread t, StackTraceElement[] trace) {
        JavaLangTrampoline i = impl;
        return i == null ? trace : i.getStackTraceImpl(trace);
    }

    /** Called at the end of the Throwable constructors when exceptions are traced (TraceExceptionsTransformer). */
    public static void created(Throwable t) {
        JavaLangTrampoline i = impl;
        if (i != null) {
            i.createdImpl(t);
        }
    }

    protected abstract StackTraceElement[] getStackTraceImpl(StackTraceElement[] trace);

    protected abstract void createdImpl(Throwable t);
}
