package valvirel.core.env;

import java.io.PrintStream;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;

/**
 * Debug tracer of exceptions (option com.obnonex.TraceExceptions=&lt;class name prefixes&gt; or "all"): keeps the
 * last traced exceptions so that a self-test failure can show them before the JVM halts.
 */
public final class TraceExceptions {

    private static final String[] TRACED = Flag.getArrayValue(DebugOptions.TRACE_EXCEPTIONS);
    public static final boolean ENABLED = TRACED.length > 0;

    private static final Throwable[] LAST = new Throwable[16];
    private static int count;

    private TraceExceptions() {}

    /** Records an exception as it is created (called from the code TraceExceptionsTransformer instruments). */
    public static void trace(Throwable exception) {
        if (ENABLED && isTraced(exception.getClass().getName())) {
            synchronized (LAST) {
                LAST[count++ % LAST.length] = exception;
            }
        }
    }

    private static boolean isTraced(String className) {
        for (String traced : TRACED) {
            if (traced.equals("all") || className.startsWith(traced)) {
                return true;
            }
        }
        return false;
    }

    public static void showNow() {
        if (!ENABLED) {
            return;
        }
        PrintStream err = System.err;
        synchronized (LAST) {
            err.println("Valvirel debug (TraceExceptions): " + count + " exception(s) traced, last ones:");
            for (int i = Math.max(0, count - LAST.length); i < count; i++) {
                LAST[i % LAST.length].printStackTrace(err);
            }
        }
    }
}
